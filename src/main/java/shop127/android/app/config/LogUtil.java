/*
 * Forwards a log message to Crashlytics.
 */
package shop127.android.app.config;

public class LogUtil {
    public static void log(String message) {
        com.crashlytics.android.Crashlytics.log(message);
    }
}
