package shop127.android.app.activities;

/**
 * Checkout as a guest. The app only opens it: an empty screen.
 */
public class GuestLoginActivity extends BaseActivity {
}
