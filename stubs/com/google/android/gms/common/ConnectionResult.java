package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: here the only result is that Play services are
 * missing.
 */
public class ConnectionResult {
    public String getErrorMessage() {
        return "SERVICE_MISSING";
    }
}
