package shop127.android.app.activities;

/**
 * A product's images, full screen. Only started so far; its screen comes with its own job.
 */
public class ProductFullScreenActivity extends BaseActivity {
}
