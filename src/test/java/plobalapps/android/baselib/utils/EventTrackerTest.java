/*
 * Stores a fixed app-details reply under the preferences key that ReviewActivity writes to, then
 * checks EventTracker's price and discount formatting and its lookups of features and tabs. setUp
 * must store the JSON before calling initAppData, because the tracker loads the stored details
 * from there.
 */
package plobalapps.android.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop127.android.app.R;

/** Formatting and lookups from the app details that ReviewActivity stores. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    /**
     * Has a currency format with an {{amount}} placeholder and three features whose feature_id and
     * app_feature_id differ, so each lookup shows which id it matches. tabs lists app_feature_ids.
     */
    private static final String DETAILS = "{\"status\":200,\"error\":0,\"app\":{"
            + "\"currency\":{\"code\":\"EUR\",\"format\":\"{{amount}} EUR\",\"rate\":1},"
            + "\"features\":["
            + "{\"app_feature_id\":\"1\",\"feature_id\":\"22\",\"layout_id\":\"33\",\"feature_name\":\"Home\"},"
            + "{\"app_feature_id\":\"2\",\"feature_id\":\"25\",\"layout_id\":\"34\",\"feature_name\":\"Categories\"},"
            + "{\"app_feature_id\":\"3\",\"feature_id\":\"23\",\"layout_id\":\"1\",\"feature_name\":\"Cart\"}],"
            + "\"tabs\":[\"3\",\"1\",\"2\"]}}";

    private EventTracker tracker;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // As ReviewActivity stores the reply.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.review_client_details), DETAILS).commit();
        tracker = EventTracker.getInstance(app);
        tracker.initAppData();
    }

    @Test
    public void priceComesOutInTheStoresCurrencyFormat() {
        // 1234.5 gains a thousands separator and two decimals, "1,234.50", and is then put in
        // place of {{amount}} in "{{amount}} EUR".
        assertEquals("1,234.50 EUR", tracker.formatPrice("1234.5"));
    }

    @Test
    public void discountIsRoundedToAWholePercentage() {
        // 66.7 rounds to 67 and comes back as a string with no percent sign.
        assertEquals("67", tracker.formatDiscount("66.7"));
    }

    @Test
    public void featuresAreFoundByFeatureIdAndByAppFeatureId() throws Exception {
        // getFeatureConfig and getFeatureName match feature_id ("25" is Categories, "23" is Cart),
        // while getFeatureJson matches app_feature_id ("1" is Home, with feature_id 22).
        assertEquals("34", tracker.getFeatureConfig("25").getString("layout_id"));
        assertEquals("Cart", tracker.getFeatureName("23"));
        assertEquals("22", new JSONObject(tracker.getFeatureJson("1")).getString("feature_id"));
    }

    @Test
    public void anUnknownFeatureGivesNullOrEmpty() {
        // An unknown id gives null from getFeatureConfig but an empty string from getFeatureJson.
        assertNull(tracker.getFeatureConfig("99"));
        assertEquals("", tracker.getFeatureJson("99"));
    }

    @Test
    public void tabsAreTheFeaturesInTabOrderInAFreshArray() throws Exception {
        // tabs "3","1","2" are app_feature_ids, and they map to Cart, Home and Categories in that
        // order.
        JSONArray tabs = tracker.getTabs();
        assertEquals(3, tabs.length());
        assertEquals("Cart", tabs.getJSONObject(0).getString("feature_name"));
        assertEquals("Home", tabs.getJSONObject(1).getString("feature_name"));
        assertEquals("Categories", tabs.getJSONObject(2).getString("feature_name"));

        // TabsTopMoreFragment removes entries from the array it gets.
        tabs.remove(0);
        // A second call still gives three entries, so each call builds a new array.
        assertEquals(3, tracker.getTabs().length());
    }
}
