package shop127.android.app.activities;

/**
 * Payment by bank deposit. Only started so far; its screen comes with its own job.
 */
public class BankDepositActivity extends BaseActivity {
}
