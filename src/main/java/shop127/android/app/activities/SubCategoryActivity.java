package shop127.android.app.activities;

/**
 * The sub-categories of a category. Only started so far; its screen comes with its own job.
 */
public class SubCategoryActivity extends BaseActivity {
}
