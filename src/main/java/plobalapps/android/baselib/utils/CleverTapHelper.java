package plobalapps.android.baselib.utils;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

/**
 * Gives the CleverTap API object. It stands for the maker's set-up of the CleverTap analytics
 * service; the object it gives writes to the log only.
 */
public class CleverTapHelper {
    private static CleverTapAPI instance;

    public static synchronized CleverTapAPI getInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }
}
