package shop127.android.app.activities;

/**
 * Shown after an order is placed. Only started so far; its screen comes with its own job.
 */
public class ThankYouActivity extends BaseActivity {
}
