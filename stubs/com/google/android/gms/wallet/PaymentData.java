package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * Stand-in for Play services' PaymentData (Google Pay): Google Pay is absent here, so the data
 * never holds a payment token.
 */
public class PaymentData {
    public static PaymentData getFromIntent(Intent data) {
        return new PaymentData();
    }

    /** The payment token: none. */
    public PaymentMethodToken getPaymentMethodToken() {
        return null;
    }
}
