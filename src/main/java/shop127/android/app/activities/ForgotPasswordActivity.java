package shop127.android.app.activities;

/**
 * Password reset. Only started so far; its screen comes with its own job.
 */
public class ForgotPasswordActivity extends BaseActivity {
}
