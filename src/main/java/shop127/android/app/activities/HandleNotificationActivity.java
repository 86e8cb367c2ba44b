/*
 * Turns a push-notification launch into a screen: it reads feature id, trigger id, title and
 * message from the "json" extra, reloads user and app details when they are missing, then chooses
 * where to go. If the package's launcher class name contains "PreviewMainActivity" it opens
 * ReviewActivity; otherwise it looks up the main-menu activity class for the configured menu type
 * in menuClassNames and sends the feature JSON or target URL there, or sends the message to
 * SplashActivity. Each routing branch calls finish() with no transition animation, so this
 * activity never stays visible.
 */
package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseLibActivity;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.model.UserBasicInfo;

import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.config.AppController;

public class HandleNotificationActivity extends BaseLibActivity {
    /**
     * These default to "" so that a missing key or a parse failure leaves them empty rather than
     * null, and the TextUtils.isEmpty checks below then skip them.
     */
    String appFeatureId = "", title = "", message = "", triggerId = "", featureId = "";
    /**
     * Maps menu-type strings from resources to fully qualified activity class names;
     * initMenuClassNames must fill it before the lookup in the non-preview branch.
     */
    private Map<String, String> menuClassNames = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String notificationContent = intent.getStringExtra("json");
        String tUrl = "";
        if (intent.hasExtra("target_url"))
            tUrl = intent.getStringExtra("target_url");
        try {
            // A missing or malformed payload is caught below and leaves all five fields empty.
            JSONObject absNotJo = new JSONObject(notificationContent);
            // Each key is read only when present, so a partial payload keeps "" for the absent
            // keys.
            if (absNotJo.has("app_feature_id")) {
                appFeatureId = absNotJo.getString("app_feature_id");
            }
            if (absNotJo.has("message")) {
                message = absNotJo.getString("message");
            }
            if (absNotJo.has("trigger_id")) {
                triggerId = absNotJo.getString("trigger_id");
            }
            if (absNotJo.has("title")) {
                title = absNotJo.getString("title");
            }
            if (absNotJo.has("feature_id")) {
                featureId = absNotJo.getString("feature_id");
            }
        } catch (Exception e) {
            // A parse failure is reported but does not stop routing; fields set before the
            // exception keep their values.
            new ErrorReporter(getApplicationContext(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

        // For example, title "Sale" and message "50% off" become "Sale\n50% off"; only the
        // SplashActivity path uses the combined text.
        if (!TextUtils.isEmpty(title)) {
            message = title + "\n" + message;
        }
        // These two calls sit outside the try blocks, so an exception from them is not caught by
        // the handlers below.
        AppController.getInstance(getApplicationContext()).loadClientDetails();
        initMenuClassNames();
        try {
            eventTracker = EventTracker.getInstance(this);
            if (TextUtils.isEmpty(UserBasicInfo.getPlobalUserId()) || TextUtils.isEmpty(UserBasicInfo.getPlobalAccessToken())) {
                eventTracker.loadUserDetails();
            }
            // App details are reloaded when the menu type, app id or name is empty, because the
            // non-preview branch resolves its target class from the menu type.
            if (TextUtils.isEmpty(AppConfig.settings.getMenu_type()) || TextUtils.isEmpty(AppConfig.settings.getApp_id()) || TextUtils.isEmpty(AppConfig.settings.getName())) {
                eventTracker.loadAppDetails();
            }
            // getLaunchIntentForPackage returns null when there is no launcher activity; the
            // resulting exception goes to the outer catch, which closes this activity.
            String isPreview = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();
            if (isPreview.contains("PreviewMainActivity")) {
                Intent pIntent = new Intent(this, ReviewActivity.class);
                pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // In preview, feature_json and target_url are attached only when the feature id
                // resolves to non-empty JSON; otherwise ReviewActivity starts with no extras.
                if (!TextUtils.isEmpty(appFeatureId)) {
                    String featureJson = eventTracker.getFeatureJson(appFeatureId);
                    if (!TextUtils.isEmpty(featureJson)) {
                        JSONObject featureJo = new JSONObject(featureJson);
                        if (!TextUtils.isEmpty(triggerId)) {
                            // The trigger id travels inside the feature JSON rather than as its
                            // own extra.
                            featureJo.put("trigger_id", triggerId);
                        }
                        if (!TextUtils.isEmpty(tUrl)) {
                            pIntent.putExtra("target_url", tUrl);
                        }
                        pIntent.putExtra("feature_json", featureJo.toString());
                    }
                }
                startActivity(pIntent);
                finish();
                // Called after finish() so that closing this activity shows no animation.
                overridePendingTransition(0, 0);
            } else {
                // An unknown menu type makes get return null, Class.forName then throws, and the
                // outer catch closes the activity.
                Class<?> activityRef = Class.forName(menuClassNames.get(AppConfig.settings.getMenu_type()));
                String featureJson = eventTracker.getFeatureJson(appFeatureId);
                // Targets are tried in order: feature JSON first, then a target URL when sub-menus
                // are off, then SplashActivity when sub-menus are on.
                if (!TextUtils.isEmpty(featureJson)) {
                    Intent pIntent = new Intent(this, activityRef);
                    pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    JSONObject featureJo = new JSONObject(featureJson);
                    if (!TextUtils.isEmpty(triggerId)) {
                        featureJo.put("trigger_id", triggerId);
                    }
                    if (!TextUtils.isEmpty(tUrl)) {
                        pIntent.putExtra("target_url", tUrl);
                    }
                    pIntent.putExtra("feature_json", featureJo.toString());
                    startActivity(pIntent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    try {
                        boolean isSubMenuEnable = eventTracker.isSubMenuEnabled(this);
                        if (!isSubMenuEnable) {
                            if (!TextUtils.isEmpty(tUrl)) {
                                Intent pIntent = new Intent(this, activityRef);
                                pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                pIntent.putExtra("target_url", tUrl);
                                startActivity(pIntent);
                                finish();
                                overridePendingTransition(0, 0);
                            } else {
                                // Sub-menus off and no target URL: nothing is opened and the
                                // activity just closes.
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        } else {
                            Intent pIntent = new Intent(this, SplashActivity.class);
                            pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // SplashActivity receives target_url even when it is empty, together
                            // with the title-prefixed message.
                            pIntent.putExtra("target_url", tUrl);
                            pIntent.putExtra("message", message);
                            startActivity(pIntent);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors in this fallback path are reported here, so the outer catch does
                        // not see them.
                        new ErrorReporter(getApplicationContext(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter(getApplicationContext(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            finish();
            overridePendingTransition(0, 0);
        }

    }


    /**
     * Keys are string resources and must equal AppConfig.settings.getMenu_type() exactly. Both
     * menu_type_3 and menu_type_9 open MainMenuTypeThree.
     */
    public void initMenuClassNames() {
        // Later puts with an equal key overwrite earlier ones, so if two resources held the same
        // string only the last mapping would remain.
        menuClassNames.put(getResources().getString(R.string.menu_type_1), "shop127.android.app.MainMenuTypeOne");
        menuClassNames.put(getResources().getString(R.string.menu_type_2), "shop127.android.app.MainMenuTypeTwo");
        menuClassNames.put(getResources().getString(R.string.menu_type_3), "shop127.android.app.MainMenuTypeThree");
        menuClassNames.put(getResources().getString(R.string.menu_type_4), "shop127.android.app.MainMenuTypeFour");
        menuClassNames.put(getResources().getString(R.string.menu_type_5), "shop127.android.app.MainMenuTypeFive");
        menuClassNames.put(getResources().getString(R.string.menu_type_6), "shop127.android.app.MainMenuTypeSix");
        menuClassNames.put(getResources().getString(R.string.menu_type_7), "shop127.android.app.MainMenuTypeSeven");
        menuClassNames.put(getResources().getString(R.string.menu_type_9), "shop127.android.app.MainMenuTypeThree");
    }


    @Override
    public void onBackPressed() {
        // Clears the static flag on MainMenuTypeThree before the default back handling.
        MainMenuTypeThree.isActive = false;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
