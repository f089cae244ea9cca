/*
 * Base class for the screen tests. Subclasses open activities through start, which sets each one
 * up under Robolectric, drains the main looper and records its controller so that endScreens can
 * pause, stop and destroy every one of them after the test. The static helpers send touches
 * straight to a view, draw a view into a bitmap for pixel checks, and clear the preferences
 * HelpUtils holds so that first-time hints show again. Every screen runs in a 400x800 dp window at
 * mdpi, so dp and pixels match one to one.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.editor2.utils.HelpUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts screens and ends them after each test: LocalBroadcastManager is one for the whole run,
 * so screens left alive would receive the next tests' broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public abstract class ScreenTest {

    /**
     * JUnit makes a new instance for each test, so this list only ever holds the current test's
     * screens, in the order they were started.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

    /**
     * setup() takes the activity through create, start, post-create, resume and visible. idle then
     * runs the work queued on the main looper, so posted tasks have already run when the activity
     * is returned.
     */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mStarted.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Builds an explicit intent on the application context. Callers chain putExtra on it, which
     * returns the same intent.
     */
    protected static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * Runs after each test, including tests that fail. A screen the test already finished still
     * goes through pause, stop and destroy.
     */
    @After
    public void endScreens() {
        for (ActivityController<?> controller : mStarted) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** HelpUtils keeps the preferences of the run's first app: its hints are forgotten here. */
    protected static void forgetHints() throws Exception {
        // sPrefs is static, so get(null) reads it without an instance. commit writes the clear at
        // once, before the next screen reads its hints.
        Field prefs = HelpUtils.class.getDeclaredField("sPrefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();
    }

    /**
     * downTime, eventTime and meta state are all 0. The coordinates are in the view's own frame
     * because the event goes straight to this view.
     */
    protected static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The single move at the midpoint gives the view a path: dragging from (50,300) to (150,300)
     * sends moves at (100,300) and then (150,300). When the start and end are the same point, all
     * four events land on that one spot.
     */
    protected static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    protected static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Draws the view as it stands into an ARGB_8888 bitmap. The view must already be laid out,
     * because a zero width or height makes createBitmap throw.
     */
    protected static Bitmap shot(View v) {
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot;
    }
}
