package shop127.android.app.activities;

/**
 * Password reset. The app only opens it: an empty screen.
 */
public class ForgotPasswordActivity extends BaseActivity {
}
