package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-log library (its log call): the crash-reporting service can't
 * be had here, so each message goes to the Android log and nowhere else.
 */
public class Crashlytics {
    public static void log(String message) {
        Log.d("CrashLog", String.valueOf(message));
    }
}
