package plobalapps.android.baselib.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reports a caught exception. The sending stands for the maker's error-reporting service: it
 * writes the report to the log and nothing else.
 */
public class ErrorReporter extends AsyncTask<String, Void, Void> {
    private final Exception exception;
    private final String appId, className;

    public ErrorReporter(Context context, Exception exception, String appId, String apiKey, String className) {
        this.exception = exception;
        this.appId = appId;
        this.className = className;
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.e("ErrorReporter", "app " + appId + ", " + className, exception);
        return null;
    }
}
