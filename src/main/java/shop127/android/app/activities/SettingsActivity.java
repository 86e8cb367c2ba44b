package shop127.android.app.activities;

/**
 * The app's settings. The app only opens it: an empty screen.
 */
public class SettingsActivity extends BaseActivity {
}
