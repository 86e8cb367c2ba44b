package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' AutoResolveHelper: hands a task's outcome to the activity's
 * onActivityResult, RESULT_OK on success and RESULT_ERROR with the error text on failure.
 */
public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String STATUS = "status";

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(done -> {
            int resultCode = Activity.RESULT_OK;
            Intent data = new Intent();
            try {
                done.getResult(Exception.class);
            } catch (Exception e) {
                resultCode = RESULT_ERROR;
                data.putExtra(STATUS, e.getMessage());
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT).send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                Log.w("AutoResolveHelper", e);
            }
        });
    }

    /** The error text of a failed result. */
    public static String getStatusFromIntent(Intent data) {
        return data == null ? null : data.getStringExtra(STATUS);
    }
}
