package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.UserBasicInfo;
import shop127.android.app.R;

/**
 * The screens' helper (their field appHelper): price and discount formatting, and the settings,
 * theme, features and tabs read from the app details that ReviewActivity stores in the package
 * preferences under R.string.review_client_details ({"app": {...}}).
 * trackEvent and trackScreen stand for the maker's analytics service: they write to the log only.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    private static EventTracker instance;
    private final Context context;
    private final SharedPreferences prefs;

    private EventTracker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized EventTracker getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new EventTracker(app);
        }
        return instance;
    }

    /** The stored app details' "app" object; empty when none are stored. */
    private JSONObject app() {
        try {
            return new JSONObject(prefs.getString(context.getString(R.string.review_client_details), "")).getJSONObject("app");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Reads the settings, the currency and the LimeSpot/Klaviyo switches from the stored app details. */
    public void loadAppDetails() {
        JSONObject app = app();
        AppConfig.Settings s = AppConfig.settings;
        s.app_id = app.optString("app_id");
        s.name = app.optString("name");
        s.menu_type = app.optString("menu_type");
        s.start_feature = app.optString("start_feature");
        s.splash_path = app.optString("splash_path");
        s.logo_path = app.optString("logo_path");
        s.client_id = app.optString("client_id");
        s.email = app.optString("email");
        s.intercom_user_id = app.optString("intercom_user_id");
        s.deep_linking_enable = app.optBoolean("is_deep_linking_enable");
        s.dependant_product_options = app.optBoolean("is_dependant_product_options");
        s.myaccount_webview = app.optBoolean("is_myaccount_webview");
        JSONObject imageConfig = app.optJSONObject("image_config");
        s.imageConfigModel = imageConfig == null ? null : new Gson().fromJson(imageConfig.toString(), ImageConfigModel.class);
        JSONObject currency = app.optJSONObject("currency");
        s.selectedCurrency = null;
        if (currency != null) {
            s.selectedCurrency = new AppConfig.SelectedCurrency();
            s.selectedCurrency.format = currency.optString("format");
            s.selectedCurrency.rate = currency.optDouble("rate", 1);
        }
        JSONObject limeSpot = app.optJSONObject("limespot");
        AppConfig.LimeSpot.enabled = limeSpot != null && limeSpot.optBoolean("enabled");
        JSONObject klaviyo = app.optJSONObject("klaviyo");
        AppConfig.Klaviyo.enabled = klaviyo != null && klaviyo.optBoolean("enabled");
    }

    /** The app-builder's user id and access token, from the stored app details. */
    public void loadUserDetails() {
        JSONObject app = app();
        UserBasicInfo.setPlobalUserId(app.optString("plobal_user_id"));
        UserBasicInfo.setPlobalAccessToken(app.optString("plobal_access_token"));
    }

    public void initAppData() {
        loadAppDetails();
        loadUserDetails();
    }

    private JSONObject findFeature(String key, String value) {
        JSONArray features = app().optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            if (feature != null && feature.optString(key).equals(value)) {
                return feature;
            }
        }
        return null;
    }

    /** The feature with this feature_id, or null. */
    public JSONObject getFeatureConfig(String featureId) {
        return findFeature("feature_id", featureId);
    }

    /** The feature_name of the feature with this feature_id, or "". */
    public String getFeatureName(String featureId) {
        JSONObject feature = getFeatureConfig(featureId);
        return feature == null ? "" : feature.optString("feature_name");
    }

    /** The JSON of the feature with this app_feature_id, or "". */
    public String getFeatureJson(String appFeatureId) {
        JSONObject feature = findFeature("app_feature_id", appFeatureId);
        return feature == null ? "" : feature.toString();
    }

    /** A new array of the tabs' feature objects ("tabs" holds features or their app_feature_ids). */
    public JSONArray getTabs() {
        JSONArray tabs = new JSONArray();
        JSONArray entries = app().optJSONArray("tabs");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            Object entry = entries.opt(i);
            JSONObject feature = entry instanceof JSONObject ? (JSONObject) entry : findFeature("app_feature_id", String.valueOf(entry));
            if (feature != null) {
                tabs.put(feature);
            }
        }
        return tabs;
    }

    public boolean isSubMenuEnabled(Context context) {
        return app().optBoolean("is_sub_menu_enabled");
    }

    /** The theme_json's theme_color, or the toolbar colour when none is given. */
    public int getThemeColor() {
        try {
            return Color.parseColor(app().getJSONObject("theme_json").getString("theme_color"));
        } catch (Exception e) {
            return ContextCompat.getColor(context, R.color.toolbar_background_color);
        }
    }

    /** The amount in the store's currency format ({{amount}} = the amount with two decimals); unparsable input comes back as is. */
    public String formatPrice(String amount) {
        try {
            AppConfig.SelectedCurrency currency = AppConfig.settings.selectedCurrency;
            String format = currency == null || TextUtils.isEmpty(currency.format) ? "{{amount}}" : currency.format;
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
            return format.replace("{{amount}}", decimalFormat.format(new BigDecimal(amount.trim())));
        } catch (RuntimeException e) {
            return amount;
        }
    }

    /** The discount percentage rounded to a whole number, for R.string.msg_percentage_off. */
    public String formatDiscount(String percent) {
        try {
            return String.valueOf(Math.round(Double.parseDouble(percent.trim())));
        } catch (RuntimeException e) {
            return percent;
        }
    }

    /** Adds http:// to an address without a scheme. */
    public String formatUrl(String url) {
        return Uri.parse(url).getScheme() == null ? "http://" + url : url;
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public String getDeviceToken() {
        return prefs.getString("device_token", "");
    }

    public void saveDeviceToken(String token) {
        prefs.edit().putString("device_token", token).apply();
    }

    /** Reads the notification switch (default on), or stores value when save is true; returns the setting. */
    public boolean notificationSetting(boolean save, boolean value) {
        if (save) {
            prefs.edit().putBoolean("notification_enabled", value).apply();
            return value;
        }
        return prefs.getBoolean("notification_enabled", true);
    }

    public void trackEvent(HashMap<String, Object> macros, JSONObject attributes) {
        Log.i(TAG, "event " + macros + " " + attributes);
    }

    public void trackScreen(HashMap<String, Object> macros, JSONObject attributes) {
        Log.i(TAG, "screen " + macros + " " + attributes);
    }

    public void trackEvent(String category, String action, String label, int value, String eventName) {
        Log.i(TAG, "event " + eventName + ": " + category + "/" + action + "/" + label + "/" + value);
    }
}
