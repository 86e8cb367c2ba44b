package shop127.android.app.activities;

/**
 * The customer's saved addresses. Only started so far; its screen comes with its own job.
 */
public class MyAddressesActivity extends BaseActivity {
}
