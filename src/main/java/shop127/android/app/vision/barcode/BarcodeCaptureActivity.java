package shop127.android.app.vision.barcode;

import shop127.android.app.activities.BaseActivity;

/**
 * Barcode scanner (extras "AutoFocus", "UseFlash"). The app only opens it: an empty screen.
 */
public class BarcodeCaptureActivity extends BaseActivity {
}
