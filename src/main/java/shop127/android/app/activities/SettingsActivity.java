package shop127.android.app.activities;

/**
 * The app's settings. Only started so far; its screen comes with its own job.
 */
public class SettingsActivity extends BaseActivity {
}
