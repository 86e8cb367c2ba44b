/*
 * Static holders shared by the whole process, read by any screen without an instance. The
 * package-private fields of Settings can be assigned only from this package, which is how
 * EventTracker writes them; the private fields change only through their setters. SelectedCurrency
 * is replaced as a whole, or set to null, on each load, so a reference kept from an earlier load
 * goes stale.
 */
package plobalapps.android.baselib.utils;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import plobalapps.android.baselib.model.ImageConfigModel;

/**
 * The app's configuration, held statically. {@link EventTracker#loadAppDetails()} fills
 * {@link #settings} from the stored app details; the screens set the rest.
 */
public class AppConfig {
    /**
     * It is final and created once, so each load overwrites its fields in place and callers may
     * keep this reference.
     */
    public static final Settings settings = new Settings();
    public static Typeface typeface;

    public static class LimeSpot {
        /**
         * False unless loadAppDetails finds a limespot object whose enabled is true;
         * loadAppDetails does not set authToken.
         */
        public static boolean enabled;
        public static String authToken;
    }

    public static class Klaviyo {
        public static boolean enabled;
    }

    /** The app's settings; the fields without setters come from the app details JSON. */
    public static class Settings {
        /**
         * These are filled with optString, so a key missing from the app details yields an empty
         * string rather than null; before the first load they are null.
         */
        String app_id, name, menu_type, start_feature, splash_path, logo_path, client_id, email, intercom_user_id;
        boolean deep_linking_enable, dependant_product_options, myaccount_webview;
        /**
         * Null when the app details have no image_config object.
         */
        ImageConfigModel imageConfigModel;
        /**
         * Null when the app details have no currency object; formatPrice then shows the amount
         * with no currency format.
         */
        SelectedCurrency selectedCurrency;
        private String platform, android_pay_key, code_version;
        private boolean preview_app, free_trial_expired;
        private Bitmap logoBitmap;

        public String getApp_id() { return app_id; }
        public String getName() { return name; }
        public String getMenu_type() { return menu_type; }
        public String getStart_feature() { return start_feature; }
        public String getSplash_path() { return splash_path; }
        public String getLogo_path() { return logo_path; }
        public String getClient_id() { return client_id; }
        public String getEmail() { return email; }
        public String getIntercom_user_id() { return intercom_user_id; }
        public boolean is_deep_linking_enable() { return deep_linking_enable; }
        public boolean is_dependant_product_options() { return dependant_product_options; }
        public boolean is_myaccount_webview() { return myaccount_webview; }
        public ImageConfigModel getImageConfigModel() { return imageConfigModel; }
        public SelectedCurrency getSelectedCurrency() { return selectedCurrency; }

        public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
        public String getAndroid_pay_key() { return android_pay_key; }
        public void setAndroid_pay_key(String key) { this.android_pay_key = key; }
        public String getCode_version() { return code_version; }
        public void setCode_version(String codeVersion) { this.code_version = codeVersion; }
        public boolean is_preview_app() { return preview_app; }
        public void setIs_preview_app(boolean previewApp) { this.preview_app = previewApp; }
        public boolean is_free_trial_expired() { return free_trial_expired; }
        public void setIs_free_trial_expired(boolean expired) { this.free_trial_expired = expired; }
        public void setLogoBitmap(Bitmap logoBitmap) { this.logoBitmap = logoBitmap; }
    }

    /** The currency the store shows prices in; a rate of 0 means the rates are still to be loaded. */
    public static class SelectedCurrency {
        String format;
        /**
         * loadAppDetails sets this to 1 when the currency object has no rate.
         */
        double rate;

        public double getRate() { return rate; }
        public void setRate(double rate) { this.rate = rate; }
    }
}
