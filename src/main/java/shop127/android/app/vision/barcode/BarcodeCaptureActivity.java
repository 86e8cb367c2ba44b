package shop127.android.app.vision.barcode;

import shop127.android.app.activities.BaseActivity;

/**
 * Barcode scanner (extras "AutoFocus", "UseFlash"). Only started so far; its screen comes with its
 * own job.
 */
public class BarcodeCaptureActivity extends BaseActivity {
}
