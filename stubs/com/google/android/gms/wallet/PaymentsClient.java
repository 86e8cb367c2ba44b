package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' PaymentsClient (Google Pay): Play services are absent on this host,
 * so Google Pay is never ready and a payment-data request fails.
 */
public class PaymentsClient {
    public Task<Boolean> isReadyToPay() {
        return new Task<>(false, null);
    }

    /** Loads payment data for the request. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return new Task<>(null, new ApiException("Play services are missing"));
    }
}
