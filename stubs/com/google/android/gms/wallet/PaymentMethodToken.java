package com.google.android.gms.wallet;

/**
 * Stand-in for Play services' PaymentMethodToken (Google Pay): the token text.
 */
public interface PaymentMethodToken {
    String getToken();
}
