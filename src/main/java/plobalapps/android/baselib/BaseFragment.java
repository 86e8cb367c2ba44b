/*
 * Gives the app's fragments shared state that onAttach sets up: the host activity, an EventTracker
 * and a NetworkChecker from their getInstance calls, a click animation, and the preferences file
 * named after the package. The getPref and savePref helpers use that file, so they work only after
 * onAttach has run. saveString instead opens any named file through the activity.
 */
package plobalapps.android.baselib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import plobalapps.android.baselib.network.NetworkChecker;
import plobalapps.android.baselib.utils.EventTracker;

/**
 * Base of the app's fragments: the host activity, the helper, the network checker, a click
 * animation and the package preferences, all set when the fragment is attached.
 */
public class BaseFragment extends Fragment {
    protected Activity activity;
    protected EventTracker appHelper;
    protected NetworkChecker networkChecker;
    protected Animation clickAnimation;
    protected SharedPreferences prefs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        appHelper = EventTracker.getInstance(context);
        networkChecker = NetworkChecker.getInstance(context);
        // Shrinks to 90% around the view's own centre (pivot 0.5, 0.5 relative to itself). With
        // one REVERSE repeat of 100 ms, it dips and springs back over about 200 ms.
        clickAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        clickAnimation.setDuration(100);
        clickAnimation.setRepeatCount(1);
        clickAnimation.setRepeatMode(Animation.REVERSE);
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getPref(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getPref(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void savePref(String key, String value) {
        // apply() writes to disk in the background, but getPref sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public void savePref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Stores a string in the named preferences file. */
    public void saveString(String prefsFile, String key, String value) {
        activity.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void showMessage(String message) {
        // activity is null until onAttach runs, so no toast is shown before then.
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
