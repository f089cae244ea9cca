package ru.prinoto.stickman.editor2.utils;

import android.util.Log;

/**
 * No analytics service is reachable from here: events and screen views are logged.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void event(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    public static void screenView(String name) {
        Log.d(TAG, "screen " + name);
    }
}
