package ru.prinoto.stickman.editor2.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels. StubApp initializes it at start, so screens that don't call initialize
 * still see the sizes.
 */
public class ScrProps {

    public static int screenWidth;
    public static int screenHeight;

    public static void initialize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
