package shop127.android.app.activities;

/**
 * Product-list filters. Only started so far; its screen comes with its own job.
 */
public class FilterActivity2 extends BaseActivity {
}
