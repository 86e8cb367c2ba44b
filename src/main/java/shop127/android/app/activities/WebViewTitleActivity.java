package shop127.android.app.activities;

/**
 * A web page under a title. Only started so far; its screen comes with its own job.
 */
public class WebViewTitleActivity extends BaseActivity {
}
