package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * Stand-in for Play services' PaymentData (Google Pay): Google Pay is absent here, so the data
 * never holds a payment token.
 */
public class i {
    public static i b(Intent data) {
        return new i();
    }

    /** The payment token: none. */
    public k a() {
        return null;
    }
}
