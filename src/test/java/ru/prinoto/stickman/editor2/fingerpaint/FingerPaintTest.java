/*
 * Drives FingerPaint through its views. mFp holds the painter opened last by open, and the helpers
 * reach its drawing view, press tool buttons, choose palette cells or wheel colours and save
 * through the name dialog, draining the looper after each action. Pixels are read from shot of the
 * drawing view: untouched canvas is white, and a fresh brush paints ORANGE. Some settings outlive
 * a screen: brush width, colour, opacity and custom palette colours come back on a later open.
 * Results leave either as a local "bonepic" broadcast carrying an edge bundle or as an activity
 * result whose path points to a PNG or a zip.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.zalivka.fingerpaint.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.prinoto.stickman.editor2.ScreenTest;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.*;

public class FingerPaintTest extends ScreenTest {

    /**
     * The colour a fresh painter draws with before any colour is chosen, as the tests' first
     * strokes show.
     */
    private static final int ORANGE = 0xffff9a10;

    /**
     * Replaced by each open. Earlier painters stay alive until endScreens, which lets a test
     * compare values across two starts.
     */
    private FingerPaint mFp;

    private void open(Intent intent) {
        mFp = start(FingerPaint.class, intent);
    }

    private static Intent paint() {
        return intent(FingerPaint.class);
    }

    /**
     * The drawing view is the first child of raster_frame. Its shot gives the pixels the tests
     * check.
     */
    private FingerDrawView view() {
        return (FingerDrawView) ((ViewGroup) mFp.findViewById(R.id.raster_frame)).getChildAt(0);
    }

    /**
     * The idle lets work the click posted, such as a dialog or a tool change, finish before the
     * next step.
     */
    private void click(int id) {
        mFp.findViewById(id).performClick();
        idle();
    }

    /** The tools of the string are reached through a long press on it. */
    private void shapeTool(int id) {
        ((ViewGroup) mFp.findViewById(R.id.tools_string)).getChildAt(0).performLongClick();
        click(id);
    }

    private GridView palette() {
        return mFp.findViewById(R.id.palette_grip);
    }

    /**
     * pos serves as both the child index and the adapter position. getChildAt counts only
     * on-screen children, so the two match only while the grid is scrolled to the top.
     */
    private void swatch(int pos) {
        palette().performItemClick(palette().getChildAt(pos), pos, 0);
        idle();
    }

    /** The plus cell opens the picker: the colour at x on the wheel's middle row is chosen. */
    private int pickColour(float x) {
        // The plus cell is the last one. getCount grows as custom colours are added, so its index
        // is taken again on every call.
        swatch(palette().getCount() - 1);
        return chooseOnWheel(x);
    }

    private int chooseOnWheel(float x) {
        // The picker is found by its fragment tag "picker". A zero-length drag at x on the wheel's
        // vertical middle selects the colour there, and the method returns whatever the wheel then
        // reports. The tests only rely on x 258 and x 26 giving different colours.
        PickerFragment picker = (PickerFragment) mFp.getFragmentManager().findFragmentByTag("picker");
        ColorPicker wheel = picker.getDialog().findViewById(R.id.picker);
        drag(wheel, x, wheel.getHeight() / 2f, x, wheel.getHeight() / 2f);
        idle();
        return wheel.getColor();
    }

    private void saveAs(String name) {
        // do_create_item opens the name dialog. Its view is the EditText, and the positive button
        // submits the name.
        click(R.id.do_create_item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int middle(View v) {
        return shot(v).getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void plainDrawingToolsAndSaveUnderAName() {
        open(paint());
        FingerDrawView v = view();
        // Each shape is dragged from its start point. The square takes its corners from the drag,
        // and the circle appears centred on (100,500) with a radius of the 60 px drag, as the
        // checks below show.
        drag(v, 50, 300, 150, 300);
        shapeTool(R.id.raster_square);
        drag(v, 200, 100, 300, 200);
        shapeTool(R.id.raster_circle);
        drag(v, 100, 500, 160, 500);
        click(R.id.raster_erase);
        drag(v, 100, 280, 100, 320);
        click(R.id.raster_move);
        // Move shifts the whole picture by the drag, here 10 right and 20 down. So (70,320) was
        // (60,300) on the first stroke, (110,320) was (100,300) under the eraser, (210,190) was
        // (200,170) on the square's left side, and (170,520) was (160,500) on the circle's rim.
        drag(v, 0, 0, 10, 20);
        Bitmap b = shot(v);
        assertEquals(ORANGE, b.getPixel(70, 320));
        assertEquals(Color.WHITE, b.getPixel(110, 320));
        assertEquals(ORANGE, b.getPixel(210, 190));
        assertEquals(Color.WHITE, b.getPixel(260, 190));
        assertEquals(ORANGE, b.getPixel(170, 520));
        assertEquals(Color.WHITE, b.getPixel(110, 520));

        // An empty name is refused with a toast. "mine" is written to Pictures/zalivka/mine.png
        // under external storage, with the same pixels as the shot taken before saving.
        saveAs("");
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        saveAs("mine");
        Bitmap saved = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "Pictures/zalivka/mine.png").getPath());
        assertTrue(saved.sameAs(b));
    }

    @Test
    public void brushIsKeptAcrossStartsAndOpacityOutlivesColourChanges() {
        open(paint());
        click(R.id.open_brush_sett);
        SeekBar width = mFp.findViewById(R.id.seek_brush_width);
        SeekBar opacity = mFp.findViewById(R.id.seek_brush_opacity);
        // A tap near the right end of the width bar sets it to its maximum, which the second start
        // reads back. The opacity tap lands at the bar's middle.
        tap(width, width.getWidth() - 1, 5);
        tap(opacity, opacity.getWidth() / 2f, 5);
        click(R.id.raster_move);
        // a colour picked in move mode brings the brush back
        swatch(0);
        drag(view(), 50, 700, 300, 700);
        int painted = shot(view()).getPixel(100, 720);
        // Red at partial alpha over white keeps red at 255 and lowers green to about 255 minus the
        // opacity progress, within 2. For example, a progress of 128 gives green near 127. This
        // shows the opacity survived the swatch choice.
        assertEquals(255 - opacity.getProgress(), Color.green(painted), 2);
        assertEquals(255, Color.red(painted));

        // The second painter repeats the same stroke without touching any setting and must match
        // the first pixel exactly, so width, colour and opacity all came back.
        open(paint());
        assertEquals(width.getMax(), ((SeekBar) mFp.findViewById(R.id.seek_brush_width)).getProgress());
        drag(view(), 50, 700, 300, 700);
        assertEquals(painted, shot(view()).getPixel(100, 720));
    }

    @Test
    public void toolStringHintAndBackInTurn() throws Exception {
        forgetHints();
        open(paint());
        View hint = mFp.findViewById(R.id.fs_hint);
        // The hint stays GONE for the first and second fill presses and appears after the third.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, hint.getVisibility());
            click(R.id.raster_fill);
        }
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Back closes the hint before anything else. A further fill press does not show it again.
        mFp.onBackPressed();
        assertEquals(View.GONE, hint.getVisibility());
        click(R.id.raster_fill);
        assertEquals(View.GONE, hint.getVisibility());

        ViewGroup string = mFp.findViewById(R.id.tools_string);
        View circle = mFp.findViewById(R.id.raster_circle);
        // A long press opens the string and shows the hidden tools. Choosing circle puts it first
        // in the string and hides fill.
        string.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(View.VISIBLE, mFp.findViewById(R.id.raster_bg).getVisibility());
        click(R.id.raster_circle);
        assertSame(circle, string.getChildAt(0));
        assertEquals(View.GONE, mFp.findViewById(R.id.raster_fill).getVisibility());
        idle();
        assertEquals(Color.WHITE, shot(circle).getPixel(9, circle.getHeight() - 10));

        // With brush settings open and the string opened on top of them, the first back closes the
        // colour settings and leaves the string. The second closes the string, keeping circle
        // first, and only the third finishes the activity.
        click(R.id.open_brush_sett);
        string.getChildAt(0).performLongClick();
        mFp.onBackPressed();
        assertEquals(View.GONE, mFp.findViewById(R.id.color_container).getVisibility());
        assertEquals(View.VISIBLE, mFp.findViewById(R.id.raster_square).getVisibility());
        mFp.onBackPressed();
        assertEquals(View.GONE, mFp.findViewById(R.id.raster_square).getVisibility());
        assertSame(circle, string.getChildAt(0));
        assertFalse(mFp.isFinishing());
        mFp.onBackPressed();
        assertTrue(mFp.isFinishing());
    }

    @Test
    public void swatchPickerAndBackgroundColours() {
        open(paint());
        click(R.id.open_brush_sett);
        swatch(3);
        // the selected swatch carries the mark in its middle
        assertNotEquals(0xffff6600, middle(palette().getChildAt(3)));
        // Unselected cells show their plain colour in the middle: cell 0 is red, and cell 3 paints
        // 0xffff6600 once chosen.
        assertEquals(Color.RED, middle(palette().getChildAt(0)));
        drag(view(), 50, 300, 150, 300);
        assertEquals(0xffff6600, shot(view()).getPixel(100, 300));

        // A colour chosen on the wheel becomes the brush colour and is put first in the palette
        // adapter.
        int chosen = pickColour(258);
        drag(view(), 50, 400, 150, 400);
        assertEquals(chosen, shot(view()).getPixel(100, 400));
        assertEquals(chosen, palette().getAdapter().getItem(0));

        // The background tool opens the same picker. The new colour fills untouched canvas at
        // (100,600) but leaves the stroke at (100,400) as it was.
        shapeTool(R.id.raster_bg);
        int bg = chooseOnWheel(26);
        assertNotEquals(chosen, bg);
        Bitmap b = shot(view());
        assertEquals(bg, b.getPixel(100, 600));
        assertEquals(chosen, b.getPixel(100, 400));
    }

    @Test
    public void customColoursAreKeptFirstOnceEachAcrossStarts() {
        open(paint());
        click(R.id.open_brush_sett);
        int defaults = palette().getCount();
        // Picking the same spot twice gives the same colour and adds no second cell. So a, then a
        // again, then b adds exactly 2 cells, and after a restart a and b fill the first two
        // places in either order.
        int a = pickColour(258);
        assertEquals(a, pickColour(258));
        int b = pickColour(26);

        open(paint());
        assertEquals(defaults + 2, palette().getCount());
        Set<Object> firsts = new HashSet<Object>(Arrays.asList(palette().getAdapter().getItem(0), palette().getAdapter().getItem(1)));
        assertEquals(new HashSet<Object>(Arrays.asList(a, b)), firsts);
    }

    @Test
    public void edgePictureGoesBackInEdgeUnitsAndComesBackTheSame() {
        Bundle edge = new Bundle();
        edge.putInt(EXTRA_EDGE_LENGTH, 100);
        edge.putInt(EXTRA_EDGE_ID, 7);
        open(paint().putExtra(EXTRA_EDGE_BUNDLE, edge));
        // the bone: 200 view pixels from (100, 400)
        Bitmap b = shot(view());
        assertNotEquals(Color.WHITE, b.getPixel(290, 400));
        assertEquals(Color.WHITE, b.getPixel(310, 400));
        // an 18 px outline: drawn from (112, 372) to (190, 450)
        shapeTool(R.id.raster_square);
        drag(view(), 121, 381, 181, 441);
        // Against a 100-unit bone drawn 200 px long, one edge unit is 2 view pixels. The 78 px
        // outline from (112,372) to (190,450) becomes 39x39. The x pad is -(112-100)/2 = -6, and
        // the y pad is (400-372)/2 = 14.
        Bundle first = applyEdge();
        assertEquals(-6, first.getInt(EXTRA_XPAD));
        assertEquals(14, first.getInt(EXTRA_YPAD));
        assertEquals(100, first.getInt(EXTRA_EDGE_LENGTH));
        assertEquals(7, first.getInt(EXTRA_EDGE_ID));
        Bitmap picture = BitmapFactory.decodeFile(first.getString(EXTRA_BM_PATH));
        assertEquals(39, picture.getWidth());
        assertEquals(39, picture.getHeight());

        // the result has the keys of SkeletonActivity.packEdgeData
        open(paint().putExtra(EXTRA_EDGE_BUNDLE, first));
        // The reopened painter draws the returned picture back in place: y 375 lies on the
        // outline's top side. Applying again gives the same pads and pixels, so the round trip
        // loses nothing.
        assertEquals(ORANGE, shot(view()).getPixel(150, 375));
        Bundle again = applyEdge();
        assertEquals(-6, again.getInt(EXTRA_XPAD));
        assertEquals(14, again.getInt(EXTRA_YPAD));
        assertTrue(picture.sameAs(BitmapFactory.decodeFile(again.getString(EXTRA_BM_PATH))));
    }

    /** Applies, catching the "bonepic" broadcast that SkeletonActivity receives. */
    private Bundle applyEdge() {
        // A one-element array holds the result because the anonymous receiver can only capture
        // final locals. It stays null if no broadcast arrives.
        final Bundle[] got = new Bundle[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getBundleExtra(EXTRA_EDGE_BUNDLE);
            }
        };
        // The receiver is registered before the click and removed after the click's idle, so only
        // a broadcast sent while do_create_item is handled lands in got.
        LocalBroadcastManager.getInstance(mFp).registerReceiver(receiver, new IntentFilter("bonepic"));
        click(R.id.do_create_item);
        LocalBroadcastManager.getInstance(mFp).unregisterReceiver(receiver);
        assertTrue(mFp.isFinishing());
        return got[0];
    }

    @Test
    public void rigidItemAndBackgroundsGoBackAsTheirZips() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Bitmap item = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        item.eraseColor(Color.BLUE);
        // saveTo writes the 40x30 blue item to the cache dir, and the painter opens on the path it
        // returns.
        open(paint().putExtra(EXTRA_EDIT_RIGID_ITEM, BitmapUtils.saveTo(item, dir, "item.png")));
        // the starting picture is no command
        click(R.id.raster_undo);
        click(R.id.do_create_item);
        // Undo leaves the starting picture in place, so the zip's src.png equals the item.
        assertTrue(item.sameAs(ZipUtils.getBitmap(resultPath(), "src.png")));

        open(paint().putExtra(EXTRA_BG, "")
                .putExtra(EXTRA_TEMP_DIR, new File(dir, "missing").getPath()));
        click(R.id.do_create_item);
        assertTrue(mFp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mFp).getResultCode());

        open(paint().putExtra(EXTRA_BG, "")
                .putExtra(EXTRA_TEMP_DIR, dir.getPath()));
        drag(view(), 50, 300, 150, 300);
        click(R.id.do_create_item);
        String zip = resultPath();
        // The background zip is bg.zip in the temp dir. It holds bg.png with the shot's pixels and
        // a 196x196 thumb.png.
        assertEquals(new File(dir, "bg.zip").getPath(), zip);
        Bitmap bg = ZipUtils.getBitmap(zip, "bg.png");
        assertTrue(bg.sameAs(shot(view())));
        Bitmap thumb = ZipUtils.getBitmap(zip, "thumb.png");
        assertEquals(196, thumb.getWidth());
        assertEquals(196, thumb.getHeight());

        // Editing a saved background and applying at once returns the same pixels.
        open(paint().putExtra(EXTRA_EDIT_BG, BitmapUtils.saveTo(bg, dir, "bg.png")));
        click(R.id.do_create_item);
        assertTrue(bg.sameAs(ZipUtils.getBitmap(resultPath(), "bg.png")));
    }

    private String resultPath() {
        // Asserts that the painter finished with RESULT_OK before it returns EXTRA_PATH from the
        // result intent.
        assertTrue(mFp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mFp).getResultCode());
        return shadowOf(mFp).getResultIntent().getStringExtra(EXTRA_PATH);
    }

    @Test
    public void floodFillStopsAtTheOutlineAndReachesTheEdges() {
        open(paint());
        shapeTool(R.id.raster_square);
        drag(view(), 100, 100, 200, 200);
        shapeTool(R.id.raster_fill);
        // The fill at (150,150) stays inside the square's outline, in orange. The red fill at
        // (300,300) spreads to the far corners (0,0) and (399,799) and to (150,80) just above the
        // square, but not inside it.
        tap(view(), 150, 150);
        click(R.id.open_brush_sett);
        swatch(0);
        tap(view(), 300, 300);
        Bitmap b = shot(view());
        assertEquals(ORANGE, b.getPixel(110, 110));
        assertEquals(ORANGE, b.getPixel(189, 150));
        assertEquals(Color.RED, b.getPixel(300, 300));
        assertEquals(Color.RED, b.getPixel(0, 0));
        assertEquals(Color.RED, b.getPixel(399, 799));
        assertEquals(Color.RED, b.getPixel(150, 80));
    }

    @Test
    public void undoTakesBackOneCommandAtATime() {
        open(paint());
        drag(view(), 50, 100, 150, 100);
        drag(view(), 50, 200, 150, 200);
        // The first undo removes only the second stroke. The second removes the first stroke, and
        // the third, with nothing left to undo, leaves the canvas white.
        click(R.id.raster_undo);
        assertEquals(ORANGE, shot(view()).getPixel(100, 100));
        assertEquals(Color.WHITE, shot(view()).getPixel(100, 200));
        click(R.id.raster_undo);
        click(R.id.raster_undo);
        assertEquals(Color.WHITE, shot(view()).getPixel(100, 100));
    }
}
