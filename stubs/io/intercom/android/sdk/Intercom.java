package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom chat SDK's client: the chat service can't be had here, so each call is
 * written to the Android log and nothing else.
 */
public class Intercom {
    public enum Visibility { VISIBLE }

    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    public static Intercom client() {
        return client;
    }

    public void handlePushMessage() {
        Log.d(TAG, "handlePushMessage");
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.d(TAG, "registerIdentifiedUser " + registration);
    }

    public void registerUnidentifiedUser() {
        Log.d(TAG, "registerUnidentifiedUser");
    }

    public void logout() {
        Log.d(TAG, "logout");
    }

    public void setLauncherVisibility(Visibility visibility) {
        Log.d(TAG, "setLauncherVisibility " + visibility);
    }
}
