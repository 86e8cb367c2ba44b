package shop127.android.app.activities;

/**
 * Sign-up of a new customer. Only started so far; its screen comes with its own job.
 */
public class LoginRegisterActivity extends BaseActivity {
}
