/*
 * Answers device questions from the resource configuration and hands saved files to the media
 * scanner. The no-argument checks read StubApp.sInstance as their context.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;

import ru.prinoto.stickman.editor2.StubApp;

public class EnvUtils {

    /**
     * Tablet means a smallest width of at least 600 dp, so the answer stays the same in either
     * orientation.
     */
    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A portrait tablet gives false here, as does any landscape device.
     */
    public static boolean isPortPhone() {
        return !isTablet(StubApp.sInstance) && !isLandscape(StubApp.sInstance);
    }

    public static boolean isLandPhone() {
        return !isTablet(StubApp.sInstance) && isLandscape(StubApp.sInstance);
    }

    /**
     * Lets the gallery apps see a saved file.
     */
    public static void mediascan(String path) {
        // With no MIME types and no callback, the scan is only started, and its result is not
        // reported.
        MediaScannerConnection.scanFile(StubApp.sInstance, new String[]{path}, null, null);
    }
}
