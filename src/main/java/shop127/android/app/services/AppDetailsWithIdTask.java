/*
 * Runs one blocking lookup on its own thread, turns the backend's JSON into a reply Bundle, and
 * sends it with the configured what code to the caller's messenger. Both public constructors end
 * in what 1, while the package-private one lets a subclass choose the code. Any exception from the
 * lookup or the JSON reading is reported and produces a false status with no "RESPONSE".
 */
package shop127.android.app.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;

import shop127.android.app.R;
import shopbackend.ShopBackend;

/**
 * Asks the app builder's service for an app's details: by preview code, or without one by the
 * app's own id (app_info's "app_id"). Replies what 1 with "REQUEST_STATUS" (true for status 200
 * and error 0) and "RESPONSE" (the service's JSON).
 */
public class AppDetailsWithIdTask extends Thread {
    private final Messenger replyTo;
    private final Context context;
    private final String id;
    private final int what;

    public AppDetailsWithIdTask(Messenger replyTo, Context context, JSONObject appInfo) {
        // When "app_id" is missing, optString yields an empty id.
        this(replyTo, context, appInfo, appInfo.optString("app_id"));
    }

    public AppDetailsWithIdTask(Messenger replyTo, Context context, JSONObject appInfo, String id) {
        this(1, replyTo, context, id);
    }

    AppDetailsWithIdTask(int what, Messenger replyTo, Context context, String id) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        this.id = id;
    }

    @Override
    public void run() {
        Bundle data = new Bundle();
        try {
            JSONObject response = ShopBackend.get().appDetails(id);
            // Both keys must be present, because getInt throws otherwise and the catch turns that
            // into a failure. A response with status 200 but error 1 gives false.
            data.putBoolean("REQUEST_STATUS", response.getInt("status") == 200 && response.getInt("error") == 0);
            data.putString("RESPONSE", response.toString());
        } catch (Exception e) {
            new ErrorReporter(context, e, context.getString(R.string.app_id), context.getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
            data.putBoolean("REQUEST_STATUS", false);
        }
        Message reply = Message.obtain(null, what);
        reply.setData(data);
        // With a null messenger, the result is computed and then dropped.
        if (replyTo != null) {
            try {
                replyTo.send(reply);
            } catch (RemoteException e) {
                new ErrorReporter(context, e, context.getString(R.string.app_id), context.getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }
}
