package com.google.android.gms.wallet;

/**
 * Stand-in for Play services' PaymentDataRequest (Google Pay): Google Pay is absent here, so the
 * request carries nothing.
 */
public class PaymentDataRequest {
}
