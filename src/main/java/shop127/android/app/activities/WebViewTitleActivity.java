package shop127.android.app.activities;

/**
 * A web page under a title. The app only opens it: an empty screen.
 */
public class WebViewTitleActivity extends BaseActivity {
}
