/*
 * Drives the cut flow across three screens. The painter's cut tool starts VectorCropActivity.
 * pickRed answers its album request with a red square, taps outline a polygon, and apply leads to
 * CroppedSetupActivity, which places the piece on the painter's drawing, where undo takes it back.
 * The cropped bitmap is read back from StubApp.sResult. The hint preference decides whether the
 * crop screen shows its demo before the picker, so each test sets it first: it is cleared in one
 * test and marked as seen in the other.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalivka.fingerpaint.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.utils.HelpUtils;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VectorCropTest extends ScreenTest {

    /** Answers the album picker with a 100x100 red picture, put in the middle of the surface. */
    private static View pickRed(VectorCropActivity crop) throws Exception {
        // The pick intent must be the next activity the crop screen started. Answering with that
        // same intent makes receiveResult deliver the result to the screen's own request.
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        // The file's URI is sent back as RESULT_OK. The pixel checks at (200,400) rely on the
        // picture being placed at the centre of the 400x800 surface.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return crop.findViewById(R.id.surface);
    }

    @Test
    public void cutIsOutlinedPlacedOnTheBoneAndUndone() throws Exception {
        // Cleared hints make the crop screen show its demo first and hold the album picker back
        // until the demo's okay button is pressed.
        forgetHints();
        Bundle edge = new Bundle();
        edge.putInt(FingerPaint.EXTRA_EDGE_LENGTH, 100);
        // An edge bundle of length 100 opens the painter with a bone. The cut intent it starts is
        // kept and used again at the end for a second crop screen.
        FingerPaint fp = start(FingerPaint.class, intent(FingerPaint.class).putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, edge));
        ((ViewGroup) fp.findViewById(R.id.tools_string)).getChildAt(0).performLongClick();
        fp.findViewById(R.id.raster_cut).performClick();
        Intent cut = shadowOf(fp).getNextStartedActivity();

        VectorCropActivity crop = start(VectorCropActivity.class, cut);
        // While the demo shows, nothing has been started and apply is GONE.
        assertNull(shadowOf(crop).getNextStartedActivity());
        assertEquals(View.GONE, crop.findViewById(R.id.apply).getVisibility());
        ((DemoBezier) crop.findViewById(R.id.demo_bezier)).mOkay.performClick();
        View surface = pickRed(crop);
        assertEquals(View.GONE, crop.findViewById(R.id.demo_bezier).getVisibility());
        assertEquals(Color.RED, shot(surface).getPixel(200, 400));
        // The four taps are the corners of a 60x60 square around the surface centre (200,400). The
        // cut piece is therefore red at its middle and transparent at its corner (0,0).
        tap(surface, 170, 370);
        tap(surface, 230, 370);
        tap(surface, 230, 430);
        tap(surface, 170, 430);
        crop.findViewById(R.id.apply).performClick();
        assertTrue(crop.isFinishing());
        Bitmap result = StubApp.sResult;
        assertEquals(Color.RED, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));

        // The setup screen starts from the intent the crop screen queued. Dragging its first frame
        // child 50 px to the right, from (200,400) to (250,400), moves the piece, so the drawing
        // is red at x 250 and not at x 200.
        CroppedSetupActivity setup = start(CroppedSetupActivity.class, shadowOf(crop).getNextStartedActivity());
        drag(((ViewGroup) setup.findViewById(R.id.setup_frame)).getChildAt(0), 200, 400, 250, 400);
        setup.findViewById(R.id.apply).performClick();
        idle();
        assertTrue(setup.isFinishing());
        View drawing = ((ViewGroup) fp.findViewById(R.id.raster_frame)).getChildAt(0);
        assertEquals(Color.RED, shot(drawing).getPixel(250, 420));
        assertNotEquals(Color.RED, shot(drawing).getPixel(200, 420));
        // Undo on the painter removes the placed piece, leaving white where it was.
        fp.findViewById(R.id.raster_undo).performClick();
        assertEquals(Color.WHITE, shot(drawing).getPixel(250, 420));

        // no hint the second time: the album picker at once
        crop = start(VectorCropActivity.class, cut);
        assertEquals(Intent.ACTION_PICK, shadowOf(crop).getNextStartedActivity().getAction());
    }

    @Test
    public void cropIsRefusedUnderThreePoints() throws Exception {
        // Marks the crop hint as seen, so the picker opens at once and pickRed finds the pick
        // intent without the demo step.
        HelpUtils.commitFirstTime("showCropHint");
        VectorCropActivity crop = start(VectorCropActivity.class, intent(VectorCropActivity.class));
        View surface = pickRed(crop);
        tap(surface, 170, 370);
        tap(surface, 230, 370);
        // Two points are refused with the add_more_points toast and nothing is started. A third
        // tap at (200,430) closes a triangle, and apply then starts CroppedSetupActivity.
        crop.findViewById(R.id.apply).performClick();
        assertEquals(crop.getString(R.string.add_more_points), ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
        assertNull(shadowOf(crop).getNextStartedActivity());
        tap(surface, 200, 430);
        crop.findViewById(R.id.apply).performClick();
        assertEquals(CroppedSetupActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }
}
