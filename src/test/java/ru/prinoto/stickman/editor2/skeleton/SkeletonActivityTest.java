/*
 * Each test opens a fresh SkeletonActivity on the reset UnitDrawingScene singleton and keeps its
 * editor view, the scene's unit and that unit's base point. The helpers turn points into taps and
 * offsets into drags on the editor and read editor pixels from shot, so point coordinates and
 * pixel positions share the editor's frame. Tests change the unit both through the UI and by
 * calling EditUnit directly, then check the buttons' enabled state, the points and edges, the
 * gallery fed by SaveTools.saveStickmanEdge, the point dialog, and the drawer's actions, which
 * write .ati files to external storage.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalivka.fingerpaint.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import ru.prinoto.stickman.editor2.ScreenTest;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SkeletonActivityTest extends ScreenTest {

    /**
     * Fetched when the test instance is made. The reset in start keeps one test's points out of
     * the next.
     */
    private UnitDrawingScene mScene = UnitDrawingScene.getInstance();
    private SkeletonActivity mActivity;
    private EditView mEditor;
    private EditUnit mUnit;
    private EditPoint mBase;

    /**
     * This start takes no arguments, so it does not clash with the inherited start(Class, Intent)
     * it calls.
     */
    @Before
    public void start() {
        mScene.reset();
        BitmapUtils.sUtilDir = RuntimeEnvironment.getApplication().getCacheDir();
        mActivity = start(SkeletonActivity.class, intent(SkeletonActivity.class));
        mEditor = mActivity.findViewById(R.id.editor_view);
        mUnit = mScene.unit();
        mBase = mUnit.getBasePoint();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * x and y are the start point, and dx and dy the offset, in editor pixels.
     */
    private void drag(float x, float y, float dx, float dy) {
        drag(mEditor, x, y, x + dx, y + dy);
    }

    private void tap(EditPoint p) {
        tap(mEditor, p.x, p.y);
    }

    private int pixel(float x, float y) {
        return shot(mEditor).getPixel((int) x, (int) y);
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals text exactly, or null
     * when there is none.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void editorJoinsMovesDeletesAndUndoes() {
        assertEquals(mEditor.getWidth() / 2f, mBase.x, 1);
        assertFalse(view(R.id.editor_undo).isEnabled());
        click(R.id.add_edge);
        assertTrue(view(R.id.editor_undo).isEnabled());
        // The drag starts at (50,50) on the free edge that add_edge created and ends on the base
        // point, which joins the edge to the base. The new arm ends 100 px right of the base, and
        // the edge is gray at its midpoint.
        drag(50, 50, mBase.x - 50, mBase.y - 50);
        assertEquals(2, mUnit.mPoints.size());
        EditPoint arm = mUnit.mPoints.get(1);
        assertSame(mBase, mUnit.getUpperEdgeOf(arm).mStart);
        assertEquals(mBase.x + 100, arm.x, 1);
        assertEquals(Color.GRAY, pixel(mBase.x + 50, mBase.y));

        tap(arm);
        assertSame(arm, mEditor.getSelectedPoint());
        assertTrue(view(R.id.editor_delete_node).isEnabled());
        assertTrue(view(R.id.editor_node_props).isEnabled());
        // move_up is disabled because the arm's edge is the only one.
        assertFalse(view(R.id.editor_move_up).isEnabled());
        drag(arm.x, arm.y, 0, 40);
        assertEquals(mBase.y + 40, arm.y, 1);
        click(R.id.editor_delete_node);
        assertEquals(1, mUnit.mPoints.size());

        tap(mBase);
        assertFalse(view(R.id.editor_delete_node).isEnabled());
        // Deleting the base point does nothing and records no undo step: exactly four undos below
        // empty the history.
        mEditor.deleteSelected();
        assertEquals(1, mUnit.mPoints.size());

        // Undos run in reverse order: the first restores the deleted arm at base.y+40, the second
        // undoes the 40 px move, the third undoes the join and leaves the free edge starting at x
        // 50, and the fourth removes that edge and disables undo.
        click(R.id.editor_undo);
        assertEquals(mBase.y + 40, mUnit.mPoints.get(1).y, 1);
        click(R.id.editor_undo);
        assertEquals(mBase.y, mUnit.mPoints.get(1).y, 1);
        click(R.id.editor_undo);
        assertEquals(1, mUnit.mPoints.size());
        assertEquals(50, mUnit.mFreeEdges.get(0).mStart.x, 0);
        click(R.id.editor_undo);
        assertTrue(mUnit.mFreeEdges.isEmpty());
        assertFalse(view(R.id.editor_undo).isEnabled());
    }

    @Test
    public void drawOrderButtonsFollowTheSelectedEdge() {
        EditPoint a = mUnit.addPointWithEdge(mBase);
        EditPoint b = mUnit.addPointWithEdge(mBase);
        // b is moved 50 px down so that tapping a selects only a.
        b.y += 50;
        tap(a);
        assertTrue(view(R.id.editor_move_up).isEnabled());
        assertFalse(view(R.id.editor_move_down).isEnabled());
        // Moving a up puts a's edge after b's in mEdges, so up means later in the list. With a now
        // last, up is disabled and down enabled.
        click(R.id.editor_move_up);
        assertSame(a, mUnit.mEdges.get(1).mEnd);
        assertFalse(view(R.id.editor_move_up).isEnabled());
        assertTrue(view(R.id.editor_move_down).isEnabled());
        assertSame(b, mUnit.mEdges.get(0).mEnd);
    }

    private void sendPicture(int id, int color) {
        // The picture is 120x20: 100 units of length plus a 10 px pad at each end.
        // saveStickmanEdge hands it over as the painter would, and the idle lets the activity take
        // it in.
        SaveTools.Edge edge = new SaveTools.Edge();
        edge.mBitmap = Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888);
        edge.mBitmap.eraseColor(color);
        edge.mXPad = 10;
        edge.mYPad = 10;
        edge.mLength = 100;
        edge.mEdgeId = id;
        SaveTools.saveStickmanEdge(edge);
        idle();
    }

    @Test
    public void galleryTakesPicturesFromThePainterAndGrowsEdges() {
        ListView list = (ListView) view(R.id.bonesList);
        list.getChildAt(0).performClick();
        Intent paint = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FingerPaint.class.getName(), paint.getComponent().getClassName());
        // The first row starts the painter with a new edge id equal to BonePicture.nextId().
        int id = paint.getBundleExtra("edge_bundle").getInt("edge_id");
        assertEquals(BonePicture.nextId(), id);

        sendPicture(id, Color.RED);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // With no point selected, attaching gives a toast and adds nothing. With the base
        // selected, the click adds an edge of length 100 carrying the picture, drawn red just
        // below the base.
        row.findViewById(R.id.item_view).performClick();
        assertEquals("Select a point to attach a picture", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mUnit.mPoints.size());

        tap(mBase);
        row.findViewById(R.id.item_view).performClick();
        EditEdge edge = mUnit.mEdges.get(0);
        assertEquals(100, edge.getLength());
        assertEquals(id, edge.getPictureId());
        assertEquals(Color.RED, pixel(mBase.x + 50, mBase.y + 5));

        // A long click reopens the painter with the picture's id, pads, length and a saved file
        // path.
        row.findViewById(R.id.item_view).performLongClick();
        Bundle edit = shadowOf(mActivity).getNextStartedActivity().getBundleExtra("edge_bundle");
        assertEquals(id, edit.getInt("edge_id"));
        assertEquals(10, edit.getInt("xpad"));
        assertEquals(100, edit.getInt("edge_length"));
        assertTrue(new File(edit.getString("path")).exists());

        BonePicture pic = mScene.getPictureById(id, false);
        // A picture sent again under the same id updates the existing BonePicture object rather
        // than adding one, and the editor redraws it blue.
        sendPicture(id, Color.BLUE);
        assertSame(pic, mScene.getPictureById(id, false));
        assertEquals(Color.BLUE, pixel(mBase.x + 50, mBase.y + 5));

        // The row's more button opens a popup. Its "Copy" entry adds a second picture and a third
        // list row.
        row.findViewById(R.id.bone_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(more.getContentView(), "Copy").performClick();
        assertEquals(2, mScene.getBonesPictures().size());
        assertEquals(3, list.getAdapter().getCount());

        // rows built after a highlight show it; rows taken off the screen hear no more of it
        View old = list.getChildAt(1);
        ((ViewGroup) list.getParent()).removeView(list);
        tap(edge.mEnd);
        idle();
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.elem_highlight).getVisibility());
        assertEquals(View.GONE, old.findViewById(R.id.elem_highlight).getVisibility());
    }

    @Test
    public void pointDialogSetsFlagsAndBackClosesHelpFirst() {
        EditPoint arm = mUnit.addPointWithEdge(mBase);
        tap(arm);
        click(R.id.editor_node_props);
        EditPointDialog dialog = (EditPointDialog) ShadowDialog.getLatestDialog();
        CheckBox fixed = dialog.findViewById(R.id.fixed_type);
        assertFalse(dialog.findViewById(R.id.attach_type_slave).isEnabled());
        fixed.setChecked(true);
        dialog.findViewById(R.id.attach_type_master).performClick();
        dialog.findViewById(R.id.edit_point_ok).performClick();
        assertTrue(arm.mFixed);
        assertEquals(1, arm.mAttachable);
        assertFalse(dialog.isShowing());

        tap(mBase);
        click(R.id.editor_node_props);
        dialog = (EditPointDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.fixed_type).isEnabled());
        RadioButton slave = dialog.findViewById(R.id.attach_type_slave);
        slave.performClick();
        assertFalse(((RadioButton) dialog.findViewById(R.id.attach_type_none)).isChecked());
        dialog.findViewById(R.id.edit_point_help).performClick();
        PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(help.isShowing());
        dialog.onBackPressed();
        assertFalse(help.isShowing());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(0, mBase.mAttachable);
    }

    private void nameAndSave(String name) {
        // The dialog's custom frame holds the name EditText as its first child.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawerSavesLoadsResetsAndPreviews() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        click(R.id.open_sidebar);
        // the drawer slides as the window is drawn
        View window = mActivity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            // Ten steps of 50 ms, each followed by drawing the window, give the drawer 500 ms to
            // open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(((DrawerLayout) view(R.id.editor_drawer_layout)).isDrawerOpen(Gravity.LEFT));
        // Saving a unit with one point gives the add_more_points toast. Resetting a unit with one
        // point writes no ~undo.ati.
        click(R.id.editor_save);
        assertEquals(mActivity.getString(R.string.add_more_points), ShadowToast.getTextOfLatestToast());
        click(R.id.editor_reset);
        assertFalse(new File(root, "~undo.ati").exists());

        mUnit.addPointWithEdge(mUnit.getBasePoint());
        click(R.id.editor_save);
        nameAndSave("");
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        click(R.id.editor_save);
        // After the empty name is refused, "hero" is saved as hero.ati, and its thumb.png is
        // THUMB_SIZE wide.
        nameAndSave("hero");
        File saved = new File(root, "hero.ati");
        assertEquals(SkeletonActivity.THUMB_SIZE, ZipUtils.getBitmap(saved, "thumb.png").getWidth());

        click(R.id.editor_load);
        assertEquals(OpenItemActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Preview writes ~preview.ati to external storage and starts ItemPreview with its path.
        click(R.id.editor_preview);
        Intent preview = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("ru.prinoto.stickman.ItemPreview", preview.getComponent().getClassName());
        assertEquals(new File(root, "~preview.ati").getAbsolutePath(), preview.getStringExtra("path"));

        // Resetting a two-point unit first writes ~undo.ati and leaves one point. The view with
        // the text "UNDO" brings both points back.
        click(R.id.editor_reset);
        assertTrue(new File(root, "~undo.ati").exists());
        assertEquals(1, mScene.unit().mPoints.size());
        find(mActivity.getWindow().getDecorView(), "UNDO").performClick();
        idle();
        assertEquals(2, mScene.unit().mPoints.size());
    }
}
