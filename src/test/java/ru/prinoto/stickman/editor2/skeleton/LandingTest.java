/*
 * Covers the landing screen and the saved-scene chooser. freshScene resets the static
 * UnitDrawingScene singleton and points BitmapUtils.sUtilDir at the cache dir before each test,
 * because both outlive any single screen. Templates are opened by taking the intent the landing
 * grid starts and starting SkeletonActivity with it by hand. Saved scenes are written through
 * CustomUnitIO and then opened, shared, copied and deleted through the chooser. Its context menu
 * is driven by calling onMenuItemSelected directly with a menu item whose menu info points at a
 * grid cell.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalivka.fingerpaint.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import ru.prinoto.stickman.editor2.ScreenTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingTest extends ScreenTest {

    /**
     * External storage root, where the saved scenes appear as name.ati files.
     */
    private final File mRoot = Environment.getExternalStorageDirectory();

    @Before
    public void freshScene() {
        UnitDrawingScene.getInstance().reset();
        BitmapUtils.sUtilDir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void templatesOpenInTheEditorAndNewOpensTheInitialUnit() {
        EditorLandingActivity landing = start(EditorLandingActivity.class, intent(EditorLandingActivity.class));
        GridView templates = landing.findViewById(R.id.land_editor_templates);
        // The landing grid lists two templates, and each cell's icon is 90 px wide.
        assertEquals(2, templates.getAdapter().getCount());
        View cell = templates.getAdapter().getView(0, null, templates);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.template_icon)).getDrawable()).getBitmap();
        assertEquals(90, thumb.getWidth());

        // The cell at position 1 asks for "stickman.ati". Started with a temp dir, the editor
        // unpacks it to invis/stickman.ati there, and the scene then holds 7 points and 4 used
        // pictures.
        templates.performItemClick(cell, 1, 0);
        Intent open = shadowOf(landing).getNextStartedActivity();
        assertEquals("stickman.ati", open.getStringExtra(SkeletonActivity.EXTRA_LOAD_TEMPLATE));
        File temp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "host");
        start(SkeletonActivity.class, open.putExtra(SkeletonActivity.EXTRA_TEMP_DIR, temp.getPath()));
        assertTrue(new File(temp, "invis/stickman.ati").exists());
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        assertEquals(7, unit.mPoints.size());
        assertEquals(4, UnitDrawingScene.getInstance().getUsedPictures().size());

        // The scene is reset first, so the single point seen after "new" comes from a fresh unit
        // and not from the template left in the singleton.
        UnitDrawingScene.getInstance().reset();
        landing.findViewById(R.id.land_editor_new).performClick();
        Intent fresh = shadowOf(landing).getNextStartedActivity();
        assertNull(fresh.getAction());
        start(SkeletonActivity.class, fresh);
        assertEquals(1, UnitDrawingScene.getInstance().unit().mPoints.size());
    }

    private void saveUnit(String name) throws Exception {
        // Resets the scene, then adds one edge from the base point so the saved unit holds two
        // points. The 90x90 red thumb is what the chooser cell later shows at (45,45).
        UnitDrawingScene.getInstance().reset();
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        unit.addPointWithEdge(unit.getBasePoint());
        Bitmap thumb = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        CustomUnitIO.save(RuntimeEnvironment.getApplication(), name, thumb);
    }

    private static void contextItem(Activity activity, int id, final GridView grid, final int pos) {
        // FEATURE_CONTEXT_MENU routes the call to the activity's context-item handling. The
        // overridden getMenuInfo points it at the cell at pos, using pos as both position and id.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(grid.getChildAt(pos), pos, pos);
            }
        });
    }

    @Test
    public void savedScenesOpenDeleteShareAndCopy() throws Exception {
        saveUnit("hero");
        // The scene saved under NAME_UNDO is written but left out of the chooser, which lists only
        // "hero".
        saveUnit(CustomUnitIO.NAME_UNDO);
        Activity chooser = start(OpenItemActivity.class, intent(OpenItemActivity.class));
        GridView grid = chooser.findViewById(R.id.open_item_grid);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("hero", ((TextView) cell.findViewById(R.id.saved_label)).getText().toString());
        assertTrue(((TextView) cell.findViewById(R.id.modified)).getText().toString().startsWith("Saved "));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.save_thumb)).getDrawable()).getBitmap();
        assertEquals(Color.RED, thumb.getPixel(45, 45));

        grid.performItemClick(cell, 0, 0);
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(new File(mRoot, "hero.ati").getAbsolutePath(), open.getStringExtra(SkeletonActivity.EXTRA_LOAD_PATH));

        // Item 2 starts a chooser whose wrapped intent is ACTION_SEND, with the file's URI as the
        // stream.
        contextItem(chooser, 2, grid, 0);
        Intent share = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(mRoot, "hero.ati")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 3 copies hero.ati to hero_1.ati. The grid grows to 2, and the copy keeps the inner
        // name "hero".
        contextItem(chooser, 3, grid, 0);
        assertTrue(new File(mRoot, "hero_1.ati").exists());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("hero", CustomUnitIO.getName(new File(mRoot, "hero_1.ati").getAbsolutePath()));

        // The two items' order is not fixed, so the position of hero.ati is looked up. The
        // adapter's items are file names.
        int pos = grid.getAdapter().getItem(0).equals("hero.ati") ? 0 : 1;
        // Item 1 deletes the file. The cell stays in the grid, showing the deleted text, and
        // neither a click on it nor item 0 starts anything.
        contextItem(chooser, 1, grid, pos);
        assertFalse(new File(mRoot, "hero.ati").exists());
        View deleted = grid.getAdapter().getView(pos, null, grid);
        assertEquals(chooser.getString(R.string.deleted), ((TextView) deleted).getText().toString());
        grid.performItemClick(deleted, pos, pos);
        contextItem(chooser, 0, grid, pos);
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }
}
