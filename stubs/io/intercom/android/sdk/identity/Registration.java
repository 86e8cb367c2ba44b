package io.intercom.android.sdk.identity;

/**
 * Stand-in for Intercom's user Registration: holds the user id that the Intercom stand-in logs.
 * The email is not kept: nothing here sends it, and it stays out of the log.
 */
public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        return this;
    }

    @Override
    public String toString() {
        return "userId=" + userId;
    }
}
