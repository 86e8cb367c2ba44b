package com.clevertap.android.sdk;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the CleverTap analytics API object: the analytics service can't be had here, so
 * each call is written to the Android log and nothing else.
 */
public class aa {
    /** Pushes the user's profile; only its keys are logged. */
    public void b(HashMap<String, Object> profile) {
        Log.d("CleverTap", "pushProfile " + profile.keySet());
    }
}
