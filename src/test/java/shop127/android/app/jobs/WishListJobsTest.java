/*
 * Robolectric tests that run the favourites screen (WishListFragment) from two entry points: the
 * profile tab of MainMenuTypeThree and a MainActivityContainer opened with container id "6". Each
 * test stores an app configuration (the sample reply, sometimes edited), puts favourites into
 * ProductStore, opens the screen, then clicks views and checks what is visible, button texts,
 * toasts, started activities and what the store holds. The configuration and favourites must be in
 * place before the screen opens, because the list shows what is there when it loads. Some tests
 * change the store between pause and resume to check that resuming reloads the list.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.answer;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.sampleReply;
import static shop127.android.app.AppHost.shown;
import static shop127.android.app.AppHost.text;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.MyOrdersActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SettingsActivity;
import shop127.android.app.cart.WishListFragment;

/** WishListFragment as the default profile tab and as container "6". */
@RunWith(RobolectricTestRunner.class)
public class WishListJobsTest extends ProfileJobsBase {

    @Test
    public void profileTabWithoutNativeProfileShowsFavouritesAndAccountTab() throws Exception {
        // Favourites exist and the profile is not native, so the tab should show the list with
        // both the Favourite and My Account headers; product "5" is expected to appear as "Canvas
        // Tote Bag".
        storeApp("1", false);
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        assertTrue(tabFragment(main) instanceof WishListFragment);
        assertTrue(shown(main, R.id.txtView_Favorite));
        assertTrue(shown(main, R.id.txtView_My_Account));
        assertTrue(shown(main, R.id.txtView_product_name));
        assertEquals("Canvas Tote Bag", text(main, R.id.txtView_product_name));
        assertEquals("Add to cart", text(main, R.id.btn_add_to_cart));
    }

    @Test
    public void disabledCustomerAccountsGiveFavouritesWithoutAccountTab() throws Exception {
        JSONObject reply = sampleReply();
        // Setting customer_accounts to "disabled" in the config's ecomm block is the only change
        // from the sample reply, so the missing account header comes from this flag alone; no
        // favourite is added, so the empty layout should show.
        reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm").put("customer_accounts", "disabled");
        storeApp(reply, true);
        MainMenuTypeThree main = openProfileTab();

        assertTrue(tabFragment(main) instanceof WishListFragment);
        assertFalse(shown(main, R.id.txtView_My_Account));
        assertTrue(shown(main, R.id.profile_page_fav_empty_RelativeLayout));
    }

    @Test
    public void favouritesContainerShowsTheListWithoutTabs() throws Exception {
        storeApp("1", false);
        // Container id "6" in feature_details picks the favourites screen; the container shows it
        // without the Favourite/My Account headers.
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", new JSONObject().put("container_id", "6").put("feature_name", "Favourites").toString());
        MainActivityContainer container = open(MainActivityContainer.class, intent);

        assertFalse(shown(container, R.id.txtView_Favorite));
        assertFalse(shown(container, R.id.txtView_My_Account));
        assertTrue(shown(container, R.id.profile_page_fav_empty_RelativeLayout));
    }

    @Test
    public void resumeShowsFavouritesAddedMeanwhile() throws Exception {
        storeApp("1", false);
        MainMenuTypeThree main = openProfileTab();
        assertTrue(shown(main, R.id.profile_page_fav_empty_RelativeLayout));

        // The favourite is added only while the activity is paused, so it can reach the screen
        // only through the reload on resume.
        mainController.pause();
        addFavourite("5");
        mainController.resume();
        // The reload after resume is not finished when resume() returns, so the main looper is run
        // before the checks.
        AppHost.idle(500);
        assertFalse(shown(main, R.id.profile_page_fav_empty_RelativeLayout));
        assertEquals("Canvas Tote Bag", text(main, R.id.txtView_product_name));
    }

    @Test
    public void chooserLeftWithBackStillLetsResumeRefresh() throws Exception {
        storeApp("1", false);
        ProductModel shirt = addFavourite("10");
        MainMenuTypeThree main = openProfileTab();
        // For product "10", Add to cart opens a dialog; leaving it with back must not block the
        // reload on the next resume.
        main.findViewById(R.id.btn_add_to_cart).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.idle(100);

        mainController.pause();
        // Toggling the stored favourite removes it while paused, so an empty layout after resume
        // shows the list was reloaded.
        ProductStore.getInstance(app).toggleWishList(shirt);
        mainController.resume();
        AppHost.idle(500);
        assertTrue(shown(main, R.id.profile_page_fav_empty_RelativeLayout));
    }

    @Test
    public void favouriteGoneFromTheStoreIsMarkedAndDoesNotOpen() throws Exception {
        storeApp("1", false);
        ProductModel gone = addFavourite("5");
        // The returned model's id is changed to "999" after it is stored, an id the sample store
        // is expected not to have. The row should then be marked unavailable and its button
        // disabled.
        gone.setProduct_id("999");
        MainMenuTypeThree main = openProfileTab();

        assertEquals("Not available in store", text(main, R.id.btn_add_to_cart));
        assertFalse(main.findViewById(R.id.btn_add_to_cart).isEnabled());
        main.findViewById(R.id.layout_favorite_item).performClick();
        // No activity starts, so a tap on an unavailable row does nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void accountTabShowsTheMenuWhoseRowsOpenTheirScreens() throws Exception {
        storeApp("1", false);
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        // My Account and Favourite switch which of the two layouts is visible. Each menu row
        // starts its own activity, and next() takes that activity from the queue before the next
        // click.
        main.findViewById(R.id.txtView_My_Account).performClick();
        assertTrue(shown(main, R.id.layout_my_account));
        assertFalse(shown(main, R.id.recyclelist_layout_favorite));
        main.findViewById(R.id.layout_my_orders).performClick();
        next(main, MyOrdersActivity.class);
        main.findViewById(R.id.layout_my_addresses).performClick();
        next(main, MyAddressesActivity.class);
        main.findViewById(R.id.layout_my_settings).performClick();
        next(main, SettingsActivity.class);

        main.findViewById(R.id.txtView_Favorite).performClick();
        assertFalse(shown(main, R.id.layout_my_account));
        assertTrue(shown(main, R.id.recyclelist_layout_favorite));
    }

    @Test
    public void settingsSwitchesPushNotificationsAndKeepsTheChoice() throws Exception {
        storeApp("1", false);
        MainMenuTypeThree main = openProfileTab();
        main.findViewById(R.id.txtView_My_Account).performClick();
        main.findViewById(R.id.layout_my_settings).performClick();
        // The same intent opens SettingsActivity twice, so the second screen shows the choice that
        // was saved after the first click rather than a default.
        Intent intent = next(main, SettingsActivity.class);
        CheckBox push = open(SettingsActivity.class, intent).findViewById(R.id.checkbox_notification);
        assertTrue(push.isChecked());
        push.performClick();
        // The stored push setting is read back through EventTracker to check that the click was
        // saved, not just that the checkbox changed.
        assertFalse(EventTracker.getInstance(app).notificationSetting(false, false));
        assertFalse(((CheckBox) open(SettingsActivity.class, intent).findViewById(R.id.checkbox_notification)).isChecked());
    }

    @Test
    public void accountTabAsWebViewShowsTheStoresAccountPage() throws Exception {
        JSONObject reply = sampleReply();
        // With is_myaccount_webview true, My Account shows a WebView inside the profile page
        // instead of the menu; the test checks the last URL that view loaded.
        reply.getJSONObject("app").put("is_myaccount_webview", true);
        storeApp(reply, false);
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.txtView_My_Account).performClick();
        assertTrue(shown(main, R.id.profile_page_my_account_RelativeLayout));
        WebView page = main.findViewById(R.id.profile_page_my_account_webview);
        assertEquals("https://sample-store.example/account", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rowOpensTheProductAndRemoveAsksFirst() throws Exception {
        storeApp("1", false);
        addFavourite("2");
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.layout_favorite_item).performClick();
        // The row passes the whole ProductModel to ProductDetailsActivity as the serializable
        // extra "TAG", so the id is checked on the object itself.
        Intent details = next(main, ProductDetailsActivity.class);
        assertEquals("2", ((ProductModel) details.getSerializableExtra("TAG")).getProduct_id());

        main.findViewById(R.id.imgView_remove_product).performClick();
        // Cancel must leave the favourite stored; only OK removes it, shows the toast and switches
        // to the empty layout.
        answer("Remove this item from favourites?", CANCEL);
        assertEquals(1, ProductStore.getInstance(app).getWishList().size());
        main.findViewById(R.id.imgView_remove_product).performClick();
        answer("Remove this item from favourites?", OK);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
        assertTrue(shown(main, R.id.profile_page_fav_empty_RelativeLayout));
    }

    @Test
    public void addToCartMovesTheFavouriteToTheCart() throws Exception {
        storeApp("1", false);
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.btn_add_to_cart).performClick();
        // Adding to the cart finishes after the click returns, so the looper runs before checking.
        // Product "5" is expected to go in as variant "501" and to leave the favourites.
        AppHost.idle(500);
        assertEquals("Added to cart.", ShadowToast.getTextOfLatestToast());
        assertEquals("501", ProductStore.getInstance(app).getCartItems().get(0).getVariant_id());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
        assertTrue(shown(main, R.id.profile_page_fav_empty_RelativeLayout));
    }

    @Test
    public void addToCartOfflineOnlySaysSo() throws Exception {
        storeApp("1", false);
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        // The connection is cut only after the list has loaded, so only the add-to-cart call runs
        // offline. The favourite should then stay, and the cart should stay empty.
        offline(true);
        main.findViewById(R.id.btn_add_to_cart).performClick();
        AppHost.idle(300);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(ProductStore.getInstance(app).getCartItems().isEmpty());
        assertEquals(1, ProductStore.getInstance(app).getWishList().size());
    }
}
