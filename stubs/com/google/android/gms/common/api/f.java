package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for Play services' GoogleApiClient: Play services are absent on this host, so an
 * auto-managed client fails to connect and reports that to its listener on the main thread.
 */
public class f {
    /** OnConnectionFailedListener. */
    public interface c {
        void a(com.google.android.gms.common.a result);
    }

    /** The client's Builder. */
    public static class a {
        private c listener;

        public a(Context context) {
        }

        /** Adds an API with its options. */
        public a a(Object api, Object options) {
            return this;
        }

        /** Lets the activity manage the client, reporting a failed connection to listener. */
        public a a(FragmentActivity activity, c listener) {
            this.listener = listener;
            return this;
        }

        public f b() {
            final c failed = listener;
            if (failed != null) {
                new Handler(Looper.getMainLooper()).post(() -> failed.a(new com.google.android.gms.common.a()));
            }
            return new f();
        }
    }
}
