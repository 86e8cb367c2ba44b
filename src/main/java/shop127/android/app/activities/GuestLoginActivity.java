package shop127.android.app.activities;

/**
 * Checkout as a guest. Only started so far; its screen comes with its own job.
 */
public class GuestLoginActivity extends BaseActivity {
}
