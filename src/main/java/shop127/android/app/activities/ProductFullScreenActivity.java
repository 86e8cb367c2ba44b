package shop127.android.app.activities;

/**
 * A product's images, full screen. The app only opens it: an empty screen.
 */
public class ProductFullScreenActivity extends BaseActivity {
}
