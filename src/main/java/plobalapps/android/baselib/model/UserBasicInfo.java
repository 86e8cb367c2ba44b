/*
 * Keeps the user id and access token in static fields, so a single pair is shared across the whole
 * process and lost when the process ends. Both are null until set.
 */
package plobalapps.android.baselib.model;

public class UserBasicInfo {
    private static String plobalUserId;
    private static String plobalAccessToken;

    public static String getPlobalUserId() {
        return plobalUserId;
    }

    public static void setPlobalUserId(String plobalUserId) {
        UserBasicInfo.plobalUserId = plobalUserId;
    }

    public static String getPlobalAccessToken() {
        return plobalAccessToken;
    }

    public static void setPlobalAccessToken(String plobalAccessToken) {
        UserBasicInfo.plobalAccessToken = plobalAccessToken;
    }
}
