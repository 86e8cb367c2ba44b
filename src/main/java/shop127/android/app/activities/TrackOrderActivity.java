package shop127.android.app.activities;

/**
 * The customer's orders and their tracking. The app only opens it: an empty screen.
 */
public class TrackOrderActivity extends BaseActivity {
}
