package plobalapps.android.baselib.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reports the app's API version. It stands for a call to the maker's app-builder service, which
 * can't be had: it writes to the log and nothing else.
 */
public class ApiVersionTask extends AsyncTask<String, Void, Void> {
    private final String appId, apiVersion;

    public ApiVersionTask(Context context, String appId, String apiVersion) {
        this.appId = appId;
        this.apiVersion = apiVersion;
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.i("ApiVersionTask", "app " + appId + " uses API version " + apiVersion);
        return null;
    }
}
