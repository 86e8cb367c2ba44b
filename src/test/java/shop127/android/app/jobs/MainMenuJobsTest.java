/*
 * Opens the main menu screen on the sample app and drives its bottom tabs, its toolbar actions,
 * the More list and the profile tab's account entry. Most tests go through openSampleMain, which
 * stores the sample app and opens the main screen with the argument "1". The other tests store
 * their own app details, or keep the controller so they can drive the lifecycle. Screens started
 * from the main screen are caught through next. Where their content matters, they are opened with
 * open from the captured intent.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.openMain;
import static shop127.android.app.AppHost.sampleReply;
import static shop127.android.app.AppHost.storeSampleApp;
import static shop127.android.app.AppHost.tapTab;
import static shop127.android.app.AppHost.title;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.MyOrdersActivity;
import shop127.android.app.activities.MyOrdersDetailsActivity;
import shop127.android.app.activities.SearchProductActivity;

/** The main screen's tabs, toolbar Search and "More", the tab switch through ActionCallback, the profile tab's choice, My orders. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    private Application app;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    private void openSampleMain() throws Exception {
        // The details are stored before the screen is built, since the screen reads them when it
        // opens, as the profile test shows by storing new details between openings.
        storeSampleApp();
        main = openMain("1").get();
    }

    @Test
    public void tappingATabShowsItsFeature() throws Exception {
        openSampleMain();
        tapTab(main, "Cart");
        assertEquals("Cart", title(main));
        // The cart tab starts empty in a fresh app, so it shows the empty-cart message.
        assertTrue(AppHost.screen(main).contains(main.getString(R.string.shopping_cart_is_empty)));
    }

    @Test
    public void continueShoppingOnTheEmptyCartTabSwitchesToHome() throws Exception {
        openSampleMain();
        tapTab(main, "Cart");
        // On the empty cart the retry button serves as continue shopping; the idle lets the switch
        // to Home finish before the title is read.
        main.findViewById(R.id.error_screen_retry_btn).performClick();
        AppHost.idle(1000);
        assertEquals("Home", title(main));
        assertTrue(AppHost.screen(main).contains("New Arrivals"));
    }

    @Test
    public void theToolbarCartOpensTheCartTab() throws Exception {
        openSampleMain();
        // The toolbar's cart action is a custom view whose text is the badge, and a fresh cart
        // shows 0.
        View cart = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).getActionView();
        assertEquals("0", ((TextView) cart.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
        cart.performClick();
        AppHost.idle(1000);
        assertEquals("Cart", title(main));
    }

    @Test
    public void theToolbarSearchOpensTheProductSearch() throws Exception {
        openSampleMain();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // next fails the test unless the search screen was the next one started.
        next(main, SearchProductActivity.class);
    }

    @Test
    public void theCartBadgeShowsTheCartsCountOnResume() throws Exception {
        storeSampleApp();
        ActivityController<? extends MainMenuTypeThree> screen = openMain("1");
        // The screen is stopped before items are added, so the new count can only come from the
        // refresh on resume.
        screen.pause().stop();
        // Two cart entries go in, and after restart and resume the badge must read 2.
        AppHost.inCart("1", 0, 1);
        AppHost.inCart("5", 0, 2);
        screen.restart().resume();
        AppHost.idle(500);
        View cart = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).getActionView();
        assertEquals("2", ((TextView) cart.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
    }

    @Test
    public void moreListsTheTabsAfterTheFourthAndOpensOneOnANewMainScreen() throws Exception {
        openSampleMain();
        // More lists only the tabs past the fourth, and the sample app has one of these, About us.
        tapTab(main, "More");
        RecyclerView list = main.findViewById(R.id.tabs_top_more_layout_list_listview);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("About us", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        row.performClick();
        // The row starts a new main screen for a result rather than switching tabs in place.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainMenuTypeThree.class.getName(), next.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, since a request started from a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(10, next.requestCode & 0xffff);
        // The chosen feature travels as JSON in feature_json, and its app_feature_id must be that
        // of About us.
        JSONObject feature = new JSONObject(next.intent.getStringExtra("feature_json"));
        assertEquals("5", feature.getString("app_feature_id"));

        // Opening that intent shows the feature on its own main screen, with a WebView as the
        // frame's first child loading the feature's page.
        Activity aboutUs = open(MainMenuTypeThree.class, next.intent);
        assertEquals("About us", title(aboutUs));
        WebView page = (WebView) ((ViewGroup) aboutUs.findViewById(R.id.main_menu_frame)).getChildAt(0);
        assertEquals("https://sample-store.example/pages/about", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theMoreFeatureOpenedFromANotificationListsTheFeaturesAfterTheFourthTab() throws Exception {
        storeSampleApp();
        // Opened with "6", the main screen starts on the More feature itself and lists the same
        // entries.
        main = openMain("6").get();
        assertEquals("More", title(main));
        assertTrue(AppHost.screen(main).contains("About us"));
    }

    @Test
    public void theProfileTabShowsTheAccountOnlyWhenTheNativeProfileIsOnAndAccountsAreEnabled() throws Exception {
        // One reply object is stored up to three times, so each step changes a single input: first
        // the defaults, then the native profile flag in preferences, then customer accounts
        // disabled in the details.
        JSONObject reply = sampleReply();
        storeSampleApp(reply);
        main = openMain("1").get();
        tapTab(main, "Profile");
        // With the defaults, the profile tab shows no login entry.
        assertFalse(AppHost.screen(main).contains(app.getString(R.string.myprofile_login)));

        // commit writes the flag at once, before the main screen is opened again.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.tag_isNativeMyProfile), true).commit();
        main = openMain("1").get();
        tapTab(main, "Profile");
        assertTrue(AppHost.screen(main).contains(app.getString(R.string.myprofile_login)));

        // The preference flag set above is kept, so only the disabled accounts can hide the login
        // entry here.
        reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm").put("customer_accounts", "disabled");
        storeSampleApp(reply);
        main = openMain("1").get();
        tapTab(main, "Profile");
        assertFalse(AppHost.screen(main).contains(app.getString(R.string.myprofile_login)));
    }

    @Test
    public void myOrdersFromTheProfileTabShowsOrdersAndReturnsAndOpensAnOrder() throws Exception {
        openSampleMain();
        tapTab(main, "Profile");
        // My account is opened first, because the My orders row sits inside it.
        main.findViewById(R.id.txtView_My_Account).performClick();
        main.findViewById(R.id.layout_my_orders).performClick();
        Intent toOrders = next(main, MyOrdersActivity.class);

        Activity orders = open(MyOrdersActivity.class, toOrders);
        assertEquals(orders.getString(R.string.my_orders), title(orders));
        View ordersList = orders.findViewById(R.id.layout_orders);
        View returnsList = orders.findViewById(R.id.layout_returns);
        // The sample backend gives two orders and two returns, and the two tabs show one list at a
        // time.
        assertEquals(2, ((ViewGroup) ordersList).getChildCount());
        orders.findViewById(R.id.txtView_my_returns).performClick();
        assertFalse(ordersList.isShown());
        assertTrue(returnsList.isShown());
        assertEquals(2, ((ViewGroup) returnsList).getChildCount());
        orders.findViewById(R.id.txtView_my_orders).performClick();
        assertTrue(ordersList.isShown());
        assertFalse(returnsList.isShown());

        ((ViewGroup) ordersList).getChildAt(0).findViewById(R.id.imgView_order_image).performClick();
        // Tapping an order's image starts its details screen, which is then opened from the
        // captured intent.
        Intent toDetails = next(orders, MyOrdersDetailsActivity.class);
        Activity details = open(MyOrdersDetailsActivity.class, toDetails);
        assertEquals(details.getString(R.string.order_details), title(details));
    }
}
