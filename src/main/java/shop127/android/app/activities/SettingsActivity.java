package shop127.android.app.activities;

import android.os.Bundle;
import android.widget.CheckBox;

import shop127.android.app.R;

/**
 * The app's settings: its one user setting, push notifications on or off, read and stored as the
 * profile screens do.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbarTitle(getString(R.string.title_settings));
        CheckBox notifications = (CheckBox) findViewById(R.id.checkbox_notification);
        notifications.setChecked(appHelper.notificationSetting(false, false));
        notifications.setOnCheckedChangeListener((button, checked) -> appHelper.notificationSetting(true, checked));
    }
}
