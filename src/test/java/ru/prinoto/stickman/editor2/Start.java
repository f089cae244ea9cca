/*
 * Runs one activity as a JUnit test started from main, so the Robolectric runner and the screen
 * qualifiers apply to a plain java launch. main hands the class to JUnitCore, prints each
 * failure's trace to standard error and sets the exit code from the result. The test loads the
 * class named by the property, sets it up, drains the looper, saves the drawn decor view as a PNG
 * and walks the view tree for its texts.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen under Robolectric (the launcher, or the class under ru.prinoto.stickman.editor2
 * named by -Dactivity), lets it settle, writes its window to target/<class>.png and prints the
 * texts it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit code 0 only when no test failed, so a shell can tell the two outcomes apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The name is relative to this class's package, so the default resolves to
        // ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity. An unknown name ends the run
        // with ClassNotFoundException.
        String name = System.getProperty("activity", "skeleton.EditorLandingActivity");
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Drains the posted work so the decor view has its final layout and size before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // target is resolved against the working directory. FileOutputStream throws if that folder
        // does not exist.
        File png = new File("target", cls.getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window: " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree, and TextViews with empty text print nothing.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
