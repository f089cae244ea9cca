/*
 * Keeps help flags and event counters in the app's default SharedPreferences, loaded once when the
 * class is initialised. ON is derived only at that point, from whether the sett_off key exists.
 * First-time markers and counters are keyed by caller-given event names, and each write is
 * committed synchronously.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.prinoto.stickman.editor2.StubApp;

public class HelpUtils {

    private static final SharedPreferences sPrefs;
    public static boolean ON = true;
    private static final String SETT_OFF = "sett_off";
    private static final boolean ENFORCE = false;
    static {
        // Class initialisation needs StubApp.sInstance to be set already.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(StubApp.sInstance);
        // help stays on until it has been turned off once
        ON = !sPrefs.contains(SETT_OFF);
    }


    public static boolean isFirstTime(String eventName) {
        // Only the key's presence counts; the stored value is ignored.
        return !sPrefs.contains(eventName);
    }

    public static void commitFirstTime(String eventName) {
        sPrefs.edit().putBoolean(eventName, true).commit();
    }

    public static int increaseEventNumber(String eventName) {
        // A missing key starts at 0, so the first call stores and returns 1.
        int occNumber = sPrefs.getInt(eventName, 0);
        occNumber++;
        sPrefs.edit().putInt(eventName, occNumber).commit();
        return occNumber;
    }

    public static void turnOff() {
        // ON is not updated here; it becomes false only the next time the class is loaded.
        sPrefs.edit().putBoolean(SETT_OFF, true).commit();
    }
}
