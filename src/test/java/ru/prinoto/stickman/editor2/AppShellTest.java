/*
 * Robolectric tests of the ad screen, SVG rasterising and help counters. Each test goes through
 * public static entry points and checks the results through shadows, logs and bitmaps.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.prinoto.stickman.editor2.test.AppnextAd;
import ru.prinoto.stickman.editor2.utils.HelpUtils;
import ru.prinoto.stickman.editor2.utils.SVGUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void appnextAdServesNoAdAndATapFinishesIt() {
        // The test expects show to start AppnextAd from the host rather than draw anything itself.
        // The shadow records that intent, so it can be checked and then used to build the ad
        // activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppnextAd.show(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AppnextAd.class.getName(), started.getComponent().getClassName());

        AppnextAd ad = Robolectric.buildActivity(AppnextAd.class, started).setup().get();
        ViewGroup content = ad.findViewById(android.R.id.content);
        // The test expects the content's first child to be an image view with no drawable, sized
        // exactly like the decor view.
        ImageView blank = (ImageView) content.getChildAt(0);
        assertNull(blank.getDrawable());
        View window = ad.getWindow().getDecorView();
        assertEquals(window.getWidth(), blank.getWidth());
        assertEquals(window.getHeight(), blank.getHeight());
        boolean noAds = false;
        // ShadowLog collects the log lines; any entry under that tag whose message is "no ads" is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mModule")) {
            noAds |= item.msg.equals("no ads");
        }
        assertTrue(noAds);

        // A click anywhere on the blank view is expected to finish the activity.
        blank.performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void rasterSvgCoversTheAskedSizeWithAMargin() {
        // vector_icon.svg is 100x50: asked for 300x300 it is drawn 1.2 * 6 times larger
        Bitmap bm = SVGUtils.rasterSVG(300, 300, "vector_icon.svg", Color.BLACK);
        // 720 = 100 × 6 × 1.2 and 360 = 50 × 6 × 1.2. The 6 is 300/50, the larger of the two fits,
        // so both sides reach at least 300.
        assertEquals(720, bm.getWidth());
        assertEquals(360, bm.getHeight());
        assertEquals(Color.BLACK, bm.getPixel(5, 5));
        assertNotEquals(Color.BLACK, bm.getPixel(360, 200));

        // A missing asset is expected to give null rather than an exception.
        assertNull(SVGUtils.rasterSVG(300, 300, "no_such.svg", Color.BLACK));
    }

    @Test
    public void helpCountsEventsAndRemembersFirstTimes() {
        // A key counts as first-time until it is committed. A counter's first increase returns 1.
        assertTrue(HelpUtils.isFirstTime("shell_hint"));
        HelpUtils.commitFirstTime("shell_hint");
        assertFalse(HelpUtils.isFirstTime("shell_hint"));

        assertEquals(1, HelpUtils.increaseEventNumber("shell_count"));
        assertEquals(2, HelpUtils.increaseEventNumber("shell_count"));

        // After turnOff, even a key never committed is expected to report false.
        HelpUtils.turnOff();
        assertFalse(HelpUtils.isFirstTime("sett_off"));
    }
}
