package shop127.android.app.activities;

/**
 * The sub-categories of a category. The app only opens it: an empty screen.
 */
public class SubCategoryActivity extends BaseActivity {
}
