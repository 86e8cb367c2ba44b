package com.google.android.gms.wallet;

import com.google.android.gms.c.c;

/**
 * Stand-in for Play services' PaymentsClient (Google Pay): Play services are absent on this host,
 * so Google Pay is never ready and a payment-data request fails.
 */
public class n {
    public c<Boolean> isReadyToPay() {
        return new c<>(false, null);
    }

    /** Loads payment data for the request. */
    public c<i> a(j request) {
        return new c<>(null, new com.google.android.gms.common.api.b("Play services are missing"));
    }
}
