package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for Intercom's push client: the chat service can't be had here, so the call is written
 * to the Android log (without the token) and nothing else.
 */
public class IntercomPushClient {
    public void sendTokenToIntercom(Application application, String token) {
        Log.d("Intercom", "sendTokenToIntercom");
    }
}
