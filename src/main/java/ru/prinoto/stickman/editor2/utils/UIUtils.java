/*
 * Window setup helpers for activities.
 */
package ru.prinoto.stickman.editor2.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class UIUtils {

    /**
     * Call before setContentView: no title, full screen.
     */
    public static void basicWindowSetup(Activity activity) {
        // Android throws if a window feature is requested after the content is set, hence the
        // order.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
