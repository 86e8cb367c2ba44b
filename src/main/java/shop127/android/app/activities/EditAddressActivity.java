package shop127.android.app.activities;

/**
 * Adds or edits an address. The app only opens it: an empty screen.
 */
public class EditAddressActivity extends BaseActivity {
}
