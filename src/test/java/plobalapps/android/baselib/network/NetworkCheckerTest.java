/*
 * Checks that NetworkChecker.isConnected follows the ConnectivityManager's active network on each
 * call. Robolectric's default active network counts as connected, and after the shadow swaps in a
 * disconnected Wi-Fi NetworkInfo, the same instance answers false.
 */
package plobalapps.android.baselib.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {
    @Test
    public void followsTheActiveNetworksState() {
        Application app = RuntimeEnvironment.getApplication();
        // The instance is fetched before the network changes, so an answer cached when it was
        // created would fail the second assertion.
        NetworkChecker checker = NetworkChecker.getInstance(app);
        assertTrue(checker.isConnected());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(checker.isConnected());
    }
}
