package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (GoogleApiAvailability): Play services are absent
 * on this host, so it always answers SERVICE_MISSING (1).
 */
public class c_2 {
    private static final c_2 instance = new c_2();

    public static c_2 a() {
        return instance;
    }

    /** 0 would mean available; here it is always 1, SERVICE_MISSING. */
    public int a(Context context) {
        return 1;
    }
}
