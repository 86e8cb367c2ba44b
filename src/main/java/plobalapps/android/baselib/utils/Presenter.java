/*
 * Holds the application context for LocalBroadcastManager. A new instance is made on first use, or
 * when a different application context is passed, and each time all three flags are set to true.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Asks the screens that listen on "init_update_broadcast" to load their data again. */
public class Presenter {
    public static boolean isInitialized, isConfigured, isReady;
    private static Presenter instance;
    private final Context context;

    private Presenter(Context context) {
        this.context = context;
    }

    public static synchronized Presenter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Presenter(context.getApplicationContext());
            // These flags become true only here; nothing in this class clears them.
            isInitialized = isConfigured = isReady = true;
        }
        return instance;
    }

    public void reinitialize() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("init_update_broadcast"));
    }
}
