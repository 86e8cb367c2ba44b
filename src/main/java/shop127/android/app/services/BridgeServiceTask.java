package shop127.android.app.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The bridge request (54). No screen sends it and no bridge service exists in this app, so the task
 * answers the request's code with its data and "REQUEST_STATUS" false.
 */
public class BridgeServiceTask extends Thread {
    private final int what;
    private final Messenger replyTo;
    private final Bundle data;

    public BridgeServiceTask(int what, Messenger replyTo, Context context, Bundle data) {
        this.what = what;
        this.replyTo = replyTo;
        this.data = data;
    }

    @Override
    public void run() {
        Bundle reply = new Bundle(data);
        reply.putBoolean("REQUEST_STATUS", false);
        Message message = Message.obtain(null, what);
        message.setData(reply);
        try {
            if (replyTo != null) {
                replyTo.send(message);
            }
        } catch (RemoteException ignored) {
            // the screen is gone
        }
    }
}
