/*
 * Reports whether an active network is connected. It holds the application context when one
 * exists, otherwise the context it was given.
 */
package plobalapps.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online, from ConnectivityManager. */
public class NetworkChecker {
    private final Context context;

    private NetworkChecker(Context context) {
        this.context = context;
    }

    public static NetworkChecker getInstance(Context context) {
        return new NetworkChecker(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
