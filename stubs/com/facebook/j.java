package com.facebook;

import android.util.Log;

/**
 * Stand-in for the Facebook SDK entry point: the SDK can't be had here, so the call is written to
 * the Android log and the SDK counts as not initialised.
 */
public class j {
    /** Whether the SDK is initialised: never, here. */
    public static boolean a() {
        Log.d("Facebook", "isInitialized: false");
        return false;
    }
}
