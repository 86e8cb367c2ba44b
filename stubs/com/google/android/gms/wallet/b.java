package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.c.c;

/**
 * Stand-in for Play services' AutoResolveHelper: hands a task's outcome to the activity's
 * onActivityResult, RESULT_OK on success and result code 1 with the error text on failure.
 */
public class b {
    private static final String STATUS = "status";

    public static <T> void a(c<T> task, Activity activity, int requestCode) {
        task.a(done -> {
            int resultCode = Activity.RESULT_OK;
            Intent data = new Intent();
            try {
                done.a(Exception.class);
            } catch (Exception e) {
                resultCode = 1;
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
    public static String a(Intent data) {
        return data == null ? null : data.getStringExtra(STATUS);
    }
}
