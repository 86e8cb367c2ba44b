package shop127.android.app.activities;

/**
 * The customer's orders and their tracking. Only started so far; its screen comes with its own job.
 */
public class TrackOrderActivity extends BaseActivity {
}
