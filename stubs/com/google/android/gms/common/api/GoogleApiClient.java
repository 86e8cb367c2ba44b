package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' GoogleApiClient: Play services are absent on this host, so an
 * auto-managed client fails to connect and reports that to its listener on the main thread.
 */
public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private OnConnectionFailedListener listener;

        public Builder(Context context) {
        }

        /** Adds an API with its options. */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        /** Lets the activity manage the client, reporting a failed connection to listener. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.listener = listener;
            return this;
        }

        public GoogleApiClient build() {
            final OnConnectionFailedListener failed = listener;
            if (failed != null) {
                new Handler(Looper.getMainLooper()).post(() -> failed.onConnectionFailed(new ConnectionResult()));
            }
            return new GoogleApiClient();
        }
    }
}
