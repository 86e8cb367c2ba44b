package shop127.android.app.activities;

/**
 * Adds or edits an address. Only started so far; its screen comes with its own job.
 */
public class EditAddressActivity extends BaseActivity {
}
