package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.Variant;

/**
 * The shop module's settings: the app's "ecomm" settings from its app details (platform, shop,
 * customer accounts, out-of-stock display, product page switches), and key-value pairs (the
 * signed-in customer's, the home sections last sent), kept in the module's own preferences.
 */
public class Utility {
    private static Utility instance;
    private final SharedPreferences prefs;

    private Utility(Context context) {
        prefs = context.getSharedPreferences("shopify_utility", Context.MODE_PRIVATE);
    }

    public static synchronized Utility getInstance(Context context) {
        if (instance == null) {
            instance = new Utility(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isEcomDataAvial() {
        return prefs.contains("ecomm");
    }

    public void storeEcomm(JSONObject ecomm) {
        prefs.edit().putString("ecomm", ecomm.toString()).commit();
    }

    /** The stored ecomm settings, or an empty object. */
    public JSONObject getEcomm() {
        try {
            return new JSONObject(prefs.getString("ecomm", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A stored value (the signed-in customer's "ID", "EMAIL", "FIRSTNAME", "LASTNAME"; the home sections), or "". */
    public String getKeyValuePair(String key) {
        return prefs.getString(key, "");
    }

    /** Stores a value; null removes it. */
    public void setKeyValuePair(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** "disabled", "optional" or "required". */
    public String getCustomerAccountSettings() {
        return getEcomm().optString("customer_accounts");
    }

    public Variant getVariantByVariantId(String variantId, ArrayList<Variant> variants) {
        for (Variant variant : variants) {
            if (variant.getVariants_Id().equals(variantId)) {
                return variant;
            }
        }
        return null;
    }

    /** Whether a screen shows out-of-stock products; the key names the setting (true when absent). */
    public boolean showOutOfStockProducts(String featureKey) {
        return getEcomm().optBoolean(featureKey, true);
    }
}
