package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a notification: hands its extras ("target_url", "message") on to the start screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ReviewActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
