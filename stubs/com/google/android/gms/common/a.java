package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: here the only result is that Play services are
 * missing.
 */
public class a {
    public String e() {
        return "SERVICE_MISSING";
    }
}
