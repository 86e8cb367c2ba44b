package com.clevertap.android.sdk;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the CleverTap analytics API object: the analytics service can't be had here, so
 * each call is written to the Android log and nothing else.
 */
public class CleverTapAPI {
    /** Pushes the user's profile; only its keys are logged. */
    public void pushProfile(Map<String, Object> profile) {
        Log.d("CleverTap", "pushProfile " + profile.keySet());
    }
}
