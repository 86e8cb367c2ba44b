package com.c.a;

import android.util.Log;

/**
 * Stand-in for the crash-log library (its log call): the crash-reporting service can't be had here,
 * so each message goes to the Android log and nowhere else.
 */
public class a_2 {
    public static void a(String message) {
        Log.d("CrashLog", String.valueOf(message));
    }
}
