package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (GoogleApiAvailability): Play services are absent
 * on this host, so it always answers SERVICE_MISSING (1).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0 would mean available; here it is always 1, SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
