package shop127.android.app.activities;

/**
 * Payment by bank deposit. The app only opens it: an empty screen.
 */
public class BankDepositActivity extends BaseActivity {
}
