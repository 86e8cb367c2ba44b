package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ApiException: a failed Play services call.
 */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
