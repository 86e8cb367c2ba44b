/*
 * Robolectric tests of the profile tab and its linked screens. The stored app's profile layout id
 * picks the fragment: "35" for ProfileFragment and "1" for MyProfileFragment. Each test first
 * stores a sample app, then may sign a customer in with logIn or logInAs, add favourites or place
 * orders through ShopCheckout, and only then opens a screen. Checks cover view text and
 * visibility, confirmation dialogs answered with OK or CANCEL, toasts, the wish list and cart in
 * ProductStore, and started Intents. Some tests call AppHost.start again to reset the store while
 * the app keeps its stored session, which exercises the session-expired paths.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.answer;
import static shop127.android.app.AppHost.logIn;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.shown;
import static shop127.android.app.AppHost.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.EditAddressActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.TrackOrderActivity;
import shop127.android.app.cart.HomeFragment2;
import shop127.android.app.cart.MyProfileFragment;
import shop127.android.app.cart.ProfileFragment;
import shop127.android.app.cart.WishListFragment;
import shopbackend.ShopCheckout;

/** The profile tab as ProfileFragment (layout 35) and MyProfileFragment, signed out and as the sample customer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends ProfileJobsBase {

    /** Taps the login control, checks the login screen's extras, signs in there and hands the result back. */
    private void logInFrom(MainMenuTypeThree main, int loginView) {
        // Clicks the given login control on the tab. Each layout has its own control id, passed in
        // by the caller.
        main.findViewById(loginView).performClick();
        Intent login = next(main, LoginActivity.class);
        // Login is opened as from checkout, even from the profile tab.
        assertTrue(login.getBooleanExtra("isFromPlaceOrder", false));
        // The default here is true, so a missing extra fails the check as well.
        assertFalse(login.getBooleanExtra("is_guest_login", true));
        assertEquals(app.getString(R.string.tag_source_screen_my_profile),
                login.getStringExtra(app.getString(R.string.tag_analytics_macro_source_screen)));
        Intent result = signIn(login);
        // The login screen's result carries 10 under "login".
        assertEquals(10, result.getIntExtra("login", 0));
        // Delivers the result to the main screen as an OK return, which makes the profile fragment
        // refresh.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, result);
        AppHost.idle(500);
    }

    // ---- ProfileFragment (layout_id_profile_2) ----

    @Test
    public void profileSignedOutDimsOrdersAndAddressesAndOffersLogin() throws Exception {
        // Layout 35 with the native-profile pref on.
        storeApp("35", true);
        MainMenuTypeThree main = openProfileTab();

        assertTrue(tabFragment(main) instanceof ProfileFragment);
        assertEquals("Login / Register", text(main, R.id.profile_35_user_email));
        assertEquals("Login", text(main, R.id.profile_35_login_button));
        assertFalse(main.findViewById(R.id.profile_35_my_order_relativeLayout).isEnabled());
        assertFalse(main.findViewById(R.id.profile_35_address_relativeLayout).isEnabled());
        // Signed out, the address row is disabled and drawn at 0.3 alpha.
        assertEquals(0.3f, main.findViewById(R.id.profile_35_address_relativeLayout).getAlpha(), 0.01f);
    }

    @Test
    public void loginFromProfileShowsTheCustomerAndTheLogoutButton() throws Exception {
        storeApp("35", true);
        MainMenuTypeThree main = openProfileTab();
        logInFrom(main, R.id.profile_35_login_button);

        assertEquals("Jane Doe", text(main, R.id.profile_35_user_name));
        assertEquals("jane.doe@example.com", text(main, R.id.profile_35_user_email));
        assertEquals("Logout", text(main, R.id.profile_35_login_button));
        assertTrue(main.findViewById(R.id.profile_35_my_order_relativeLayout).isEnabled());
    }

    @Test
    public void logoutFromProfileAsksFirstThenSignsOut() throws Exception {
        storeApp("35", true);
        // Signing in before the tab opens makes the fragment load the customer on creation.
        logIn();
        MainMenuTypeThree main = openProfileTab();
        assertEquals("Jane Doe", text(main, R.id.profile_35_user_name));

        main.findViewById(R.id.profile_35_login_button).performClick();
        // Cancelling the confirmation keeps the customer signed in.
        answer("Do you want to log out?", CANCEL);
        assertEquals("Logout", text(main, R.id.profile_35_login_button));

        main.findViewById(R.id.profile_35_login_button).performClick();
        answer("Do you want to log out?", OK);
        assertEquals("Login", text(main, R.id.profile_35_login_button));
        assertEquals("Login / Register", text(main, R.id.profile_35_user_email));
        // Signing out clears the name to empty, and the email field shows the login prompt again.
        assertEquals("", text(main, R.id.profile_35_user_name));
        assertFalse(main.findViewById(R.id.profile_35_my_order_relativeLayout).isEnabled());
        // the store has signed the customer out: a new profile screen is signed out too
        assertEquals("Login", text(openProfileTab(), R.id.profile_35_login_button));
    }

    @Test
    public void favouritesRowOpensTheFavouritesContainer() throws Exception {
        storeApp("35", true);
        // The favourite is added before opening, so the container below can show it.
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.profile_35_fav_relativeLayout).performClick();
        Intent favourites = next(main, MainActivityContainer.class);
        JSONObject feature = new JSONObject(favourites.getStringExtra("feature_details"));
        // Favourites is container 6 of MainActivityContainer.
        assertEquals("6", feature.getString("container_id"));
        assertEquals("Favourites", feature.getString("feature_name"));

        // Launches the very Intent the row sent, to check the fragment it leads to.
        MainActivityContainer container = open(MainActivityContainer.class, favourites);
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.main_frame_container) instanceof WishListFragment);
        assertTrue(AppHost.screen(container).contains("Canvas Tote Bag"));
    }

    @Test
    public void ordersAndAddressesRowsOpenTheirScreensWhenSignedIn() throws Exception {
        storeApp("35", true);
        logIn();
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.profile_35_my_order_relativeLayout).performClick();
        next(main, TrackOrderActivity.class);
        main.findViewById(R.id.profile_35_address_relativeLayout).performClick();
        Intent addresses = next(main, MyAddressesActivity.class);
        // The addresses Intent uses the favorite string as both its extra key and its value.
        assertEquals(app.getString(R.string.favorite), addresses.getStringExtra(app.getString(R.string.favorite)));
    }

    @Test
    public void notificationChoiceIsKeptForTheNextProfileScreen() throws Exception {
        storeApp("35", true);
        MainMenuTypeThree main = openProfileTab();
        CheckBox box = main.findViewById(R.id.checkbox_notification);
        // Notifications start checked.
        assertTrue(box.isChecked());

        box.performClick();
        // A freshly opened profile tab reads the toggled value, so the choice is kept outside the
        // fragment.
        assertFalse(((CheckBox) openProfileTab().findViewById(R.id.checkbox_notification)).isChecked());
    }

    @Test
    public void profileContainerFollowsTheProfileLayout() throws Exception {
        storeApp("35", true);
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", new JSONObject().put("container_id", "5").put("feature_name", "Profile").toString());
        MainActivityContainer container = open(MainActivityContainer.class, intent);
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.main_frame_container) instanceof ProfileFragment);
        assertEquals("Login", text(container, R.id.profile_35_login_button));

        // Resets the host so the second layout is stored into a fresh app before the same Intent
        // is opened again.
        AppHost.start();
        storeApp("1", true);
        container = open(MainActivityContainer.class, intent);
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.main_frame_container) instanceof MyProfileFragment);
        assertTrue(shown(container, R.id.btn_myprofile_login));
    }

    // ---- MyProfileFragment ----

    @Test
    public void myProfileSignedOutOffersLoginAndFavouritesOnly() throws Exception {
        storeApp("1", true);
        MainMenuTypeThree main = openProfileTab();

        assertTrue(tabFragment(main) instanceof MyProfileFragment);
        assertTrue(shown(main, R.id.btn_myprofile_login));
        assertFalse(shown(main, R.id.relative_layout_userinfo));
        assertFalse(shown(main, R.id.relativelayout_logout));
        assertFalse(shown(main, R.id.relative_address_cell));
        // Signed out, no dialog of any kind has been shown.
        assertNull("no session-expired dialog for a signed-out user", ShadowDialog.getLatestDialog());
        assertTrue(shown(main, R.id.empty_fav_RelativeLayout));

        // Continue shopping switches the tab to the home fragment, with no new activity.
        main.findViewById(R.id.btn_continue_shopping).performClick();
        AppHost.idle(500);
        assertTrue(tabFragment(main) instanceof HomeFragment2);
    }

    @Test
    public void myProfileShowsCustomerLatestOrderAddressAndFirstFavourite() throws Exception {
        storeApp("1", true);
        // Favourites are added in this order. The card further down shows product 2's title, the
        // first one added.
        addFavourite("2");
        addFavourite("5");
        logIn();
        placeOrder();
        MainMenuTypeThree main = openProfileTab();

        String screen = AppHost.screen(main);
        assertTrue(screen, screen.contains("Jane Doe\njane.doe@example.com"));
        // The first order the backend creates is numbered 1001.
        assertEquals("Order #1001", text(main, R.id.textview_orderId));
        assertEquals("Items: 1", text(main, R.id.textview_order_item));
        assertTrue(screen, screen.contains("Canvas Tote Bag\nDefault Title\nQty: 1"));
        // The address block ends with the phone line, which has two spaces after "Mobile:".
        assertTrue(screen, screen.contains("Jane Doe\n12 Market Street\nSpringfield 62701\nIllinois\nUnited States\nMobile:  +1 217 555 0100"));
        assertEquals("Striped Navy Tee", text(main, R.id.txtView_product_name));
        assertFalse(shown(main, R.id.btn_myprofile_login));
    }

    @Test
    public void myProfileOfflineShowsTheErrorScreenAndRetryLoads() throws Exception {
        storeApp("1", true);
        // Going offline before opening makes the fragment's first load fail.
        offline(true);
        MainMenuTypeThree main = openProfileTab();
        assertTrue(shown(main, R.id.error_screen_view));
        assertEquals("No internet connection", text(main, R.id.error_screen_description));

        offline(false);
        // Retry after reconnecting reloads, and the signed-out view replaces the error screen.
        main.findViewById(R.id.error_screen_retry_btn).performClick();
        AppHost.idle(500);
        assertFalse(shown(main, R.id.error_screen_view));
        assertTrue(shown(main, R.id.btn_myprofile_login));
    }

    @Test
    public void loginFromMyProfileShowsTheCustomer() throws Exception {
        storeApp("1", true);
        MainMenuTypeThree main = openProfileTab();
        // Same sign-in path as for layout 35, through the MyProfileFragment button.
        logInFrom(main, R.id.btn_myprofile_login);

        assertFalse(shown(main, R.id.btn_myprofile_login));
        assertEquals("Jane Doe", text(main, R.id.textview_user_name));
        assertTrue(shown(main, R.id.relativelayout_logout));
    }

    @Test
    public void withoutOrdersStartShoppingGoesHome() throws Exception {
        storeApp("1", true);
        logIn();
        MainMenuTypeThree main = openProfileTab();
        // The sample customer has placed no orders in this test, so the empty-orders block shows.
        assertTrue(shown(main, R.id.empty_myorder_RelativeLayout));

        main.findViewById(R.id.btn_start_shopping).performClick();
        AppHost.idle(500);
        assertTrue(tabFragment(main) instanceof HomeFragment2);
    }

    @Test
    public void favouritesViewMoreOpensTheFavouritesContainer() throws Exception {
        storeApp("1", true);
        MainMenuTypeThree main = openProfileTab();
        // View more on favourites works while signed out.
        main.findViewById(R.id.relative_fav_view_more).performClick();
        Intent favourites = next(main, MainActivityContainer.class);
        assertEquals("6", new JSONObject(favourites.getStringExtra("feature_details")).getString("container_id"));
    }

    @Test
    public void orderLinksOpenOrdersAndTrackingNeedsAUrl() throws Exception {
        storeApp("1", true);
        logIn();
        placeOrder();
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.relative_order_track_order).performClick();
        // With no tracking URL on the order, the track row starts nothing.
        assertNull("the store's orders have no tracking url", shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.relative_order_view_more).performClick();
        next(main, TrackOrderActivity.class);
    }

    @Test
    public void addressLinksEditTheSavedAddressOrListThem() throws Exception {
        storeApp("1", true);
        logIn();
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.relative_edit_address_view).performClick();
        // Editing passes TAG "edit" and the saved address as a JSON string.
        Intent edit = next(main, EditAddressActivity.class);
        assertEquals(app.getString(R.string.edit), edit.getStringExtra("TAG"));
        JSONObject address = new JSONObject(edit.getStringExtra(app.getString(R.string.address_model)));
        assertEquals("12 Market Street", address.getString("address1"));
        assertEquals(app.getString(R.string.favorite), edit.getStringExtra(app.getString(R.string.favorite)));

        main.findViewById(R.id.relative_view_more_address).performClick();
        next(main, MyAddressesActivity.class);
    }

    @Test
    public void customerWithoutAddressIsOfferedToAddOne() throws Exception {
        storeApp("1", true);
        // A newly signed-up customer has no saved address.
        ShopCheckout.get().signUp("sam@example.com", "secret456", "Sam", "Lee");
        logInAs("sam@example.com", "secret456");
        MainMenuTypeThree main = openProfileTab();

        assertEquals("Sam Lee", text(main, R.id.textview_user_name));
        assertTrue(shown(main, R.id.empty_address_RelativeLayout));
        main.findViewById(R.id.btn_add_address).performClick();
        Intent add = next(main, EditAddressActivity.class);
        // Adding passes TAG "add" instead of "edit".
        assertEquals(app.getString(R.string.add), add.getStringExtra("TAG"));
    }

    @Test
    public void logoutFromMyProfileAsksFirstThenShowsTheLoginPrompt() throws Exception {
        storeApp("1", true);
        logIn();
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.relativelayout_logout).performClick();
        // After confirming, the fragment switches to the signed-out view, and a new tab opens
        // signed out too.
        answer("Do you want to log out?", OK);
        assertTrue(shown(main, R.id.btn_myprofile_login));
        assertFalse(shown(main, R.id.relative_layout_userinfo));
        assertFalse(shown(main, R.id.relativelayout_logout));
        assertTrue(shown(openProfileTab(), R.id.btn_myprofile_login));
    }

    @Test
    public void sessionTheStoreNoLongerKnowsForcesLogout() throws Exception {
        storeApp("1", true);
        ShopCheckout.get().signUp("sam@example.com", "secret456", "Sam", "Lee");
        // Signs in a customer that only exists until the next reset.
        logInAs("sam@example.com", "secret456");
        // the store starts afresh without the new customer; the app keeps its session and replays its stored details
        AppHost.start();
        storeApp("1", true);
        MainMenuTypeThree main = openProfileTab();

        // The session dialog cannot be dismissed with back. The user has to confirm it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        answer("Your session has expired. Please log in again.", OK);
        // Exactly one non-progress dialog was shown, so the session check does not fire twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
        assertTrue(shown(main, R.id.btn_myprofile_login));
        assertFalse(shown(main, R.id.relative_layout_userinfo));
    }

    @Test
    public void favouriteCardOpensTheProductAndCanBeRemoved() throws Exception {
        storeApp("1", true);
        addFavourite("2");
        MainMenuTypeThree main = openProfileTab();

        main.findViewById(R.id.layout_favorite_item).performClick();
        Intent details = next(main, ProductDetailsActivity.class);
        assertEquals("2", ((ProductModel) details.getSerializableExtra("TAG")).getProduct_id());
        // The favourite card sends ID as an int 0, unlike the list screen's string variant id.
        assertEquals(0, details.getIntExtra("ID", -1));

        main.findViewById(R.id.imgView_remove_product).performClick();
        // Removal is confirmed first, then the wish list empties and the empty-favourites block
        // shows.
        answer("Remove this item from favourites?", OK);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
        assertTrue(shown(main, R.id.empty_fav_RelativeLayout));
    }

    @Test
    public void addToCartFromTheFavouriteCardMovesItToTheCart() throws Exception {
        storeApp("1", true);
        addFavourite("5");
        MainMenuTypeThree main = openProfileTab();

        // Adds the favourite's variant to the cart, and the same action removes it from the wish
        // list.
        main.findViewById(R.id.btn_add_to_cart).performClick();
        AppHost.idle(500);
        assertEquals("Added to cart.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ProductStore.getInstance(app).getCartItems().size());
        // Product 5's variant 501 is the line that ends up in the cart.
        assertEquals("501", ProductStore.getInstance(app).getCartItems().get(0).getVariant_id());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
        assertTrue(shown(main, R.id.empty_fav_RelativeLayout));
    }

    @Test
    public void notificationRowIsHiddenInThePreviewAppOnly() throws Exception {
        storeApp("1", true);
        logIn();
        // In the preview app the notification row is hidden.
        assertFalse(shown(openProfileTab(), R.id.relative_notification));

        // Turning preview mode off before reopening makes the row appear.
        AppConfig.settings.setIs_preview_app(false);
        MainMenuTypeThree main = openProfileTab();
        assertTrue(shown(main, R.id.relative_notification));
        main.findViewById(R.id.checkbox_notification).performClick();
        assertFalse(((CheckBox) openProfileTab().findViewById(R.id.checkbox_notification)).isChecked());
    }

    // ---- EditAddressActivity, TrackOrderActivity ----

    private static final int[] ADDRESS_FIELDS = {R.id.editTxt_address_first_name, R.id.editTxt_address_last_name,
            R.id.editTxt_address_address1, R.id.editTxt_address_city, R.id.editTxt_address_state,
            R.id.editTxt_address_country, R.id.editTxt_address_zip, R.id.editTxt_address_phone};

    @Test
    public void editingTheAddressFromMyProfileSavesItForTheProfileAndTheAddressList() throws Exception {
        storeApp("1", true);
        logIn();
        MainMenuTypeThree main = openProfileTab();
        main.findViewById(R.id.relative_edit_address_view).performClick();
        // Opens the edit screen with the exact Intent the profile sent.
        EditAddressActivity edit = open(EditAddressActivity.class, next(main, EditAddressActivity.class));
        assertEquals("Edit address", AppHost.title(edit));
        assertEquals("12 Market Street", text(edit, R.id.editTxt_address_address1));

        ((EditText) edit.findViewById(R.id.editTxt_address_address1)).setText("34 Oak Avenue");
        // Saving sends the address to the store and finishes the screen.
        edit.findViewById(R.id.btn_address_save).performClick();
        AppHost.idle(500);
        assertTrue(edit.isFinishing());
        // Pausing and resuming the main screen makes the profile reload the saved address.
        mainController.pause().resume();
        AppHost.idle(500);
        String address = "Jane Doe\n34 Oak Avenue\nSpringfield 62701\nIllinois\nUnited States\n";
        assertTrue(AppHost.screen(main), AppHost.screen(main).contains(address + "Mobile:  +1 217 555 0100"));
        main.findViewById(R.id.relative_view_more_address).performClick();
        MyAddressesActivity addresses = open(MyAddressesActivity.class, next(main, MyAddressesActivity.class));
        // The address list shows the phone without the "Mobile:" prefix the profile adds.
        assertTrue(AppHost.screen(addresses), AppHost.screen(addresses).contains(address + "+1 217 555 0100"));
    }

    @Test
    public void addingAnAddressChecksTheRequiredFieldsAndTheNetwork() throws Exception {
        // No profile layout is set, and nobody is signed in yet.
        AppHost.storeSampleApp();
        String sam = ShopCheckout.get().signUp("sam@example.com", "secret456", "Sam", "Lee").getString("id");
        // as OrderConfirmationActivity's "add address" opens it
        EditAddressActivity add = open(EditAddressActivity.class, new Intent(app, EditAddressActivity.class));
        assertEquals("Add address", AppHost.title(add));

        // Saving an empty form sets errors on the fields, in ADDRESS_FIELDS order.
        add.findViewById(R.id.btn_address_save).performClick();
        StringBuilder errors = new StringBuilder();
        for (int id : ADDRESS_FIELDS) {
            errors.append(((EditText) add.findViewById(id)).getError()).append('|');
        }
        // State and phone get no error (null), so they are the two optional fields.
        assertEquals("Please enter the first name|Please enter the last name|Please enter the street|Please enter the city|"
                + "null|Please enter the country|Please enter the zip code|null|", errors.toString());

        // The values follow ADDRESS_FIELDS order, with state and phone left empty.
        String[] values = {"Sam", "Lee", "1 Elm Road", "Toronto", "", "Canada", "M5V 2T6", ""};
        for (int i = 0; i < values.length; i++) {
            ((EditText) add.findViewById(ADDRESS_FIELDS[i])).setText(values[i]);
        }
        offline(true);
        // Offline, the form is checked for the network before anything else happens.
        add.findViewById(R.id.btn_address_save).performClick();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        offline(false);
        add.findViewById(R.id.btn_address_save).performClick();
        AppHost.idle(500);
        // Online but signed out, the save is refused and the screen stays open.
        assertEquals("Please log in to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        logInAs("sam@example.com", "secret456");
        // The same screen saves once a customer is signed in. The address is stored on that
        // customer's record.
        add.findViewById(R.id.btn_address_save).performClick();
        AppHost.idle(500);
        assertTrue(add.isFinishing());
        JSONObject saved = ShopCheckout.get().customer(sam).getJSONObject("address");
        assertEquals("1 Elm Road", saved.getString("address1"));
        // The country is entered by name, and the saved address carries the two-letter code.
        assertEquals("CA", saved.getString("country_code"));
    }

    @Test
    public void myOrdersListsTheOrdersAndATrackedOneOpensItsTrackingPage() throws Exception {
        storeApp("35", true);
        logIn();
        placeOrder();
        placeOrder();
        // Only the second order gets a tracking URL.
        ShopCheckout.get().fulfil(1002, "https://track.example/1002");
        MainMenuTypeThree main = openProfileTab();
        main.findViewById(R.id.profile_35_my_order_relativeLayout).performClick();
        TrackOrderActivity orders = open(TrackOrderActivity.class, next(main, TrackOrderActivity.class));

        // Orders are placed during the test, so each shows today's date in this format.
        String date = "Ordered on " + new SimpleDateFormat("dd-MMMM-yyyy").format(new Date());
        assertEquals("My orders", AppHost.title(orders));
        assertTrue(AppHost.screen(orders), AppHost.screen(orders).contains(
                "Order #1002\n" + date + "\nTotal: $25.00\nOrder #1001\n" + date + "\nTotal: $25.00\n"));
        ListView list = orders.findViewById(R.id.track_order_list);
        shadowOf(list).performItemClick(1);
        // Tapping the untracked order at position 1 starts nothing.
        assertNull("order 1001 is not tracked", shadowOf(orders).getNextStartedActivity());
        shadowOf(list).performItemClick(0);
        Intent page = shadowOf(orders).getNextStartedActivity();
        // The tracked order opens its URL through an ACTION_VIEW Intent.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://track.example/1002", page.getDataString());
    }

    @Test
    public void myOrdersSaysWhenThereAreNoneOrTheSessionHasExpired() throws Exception {
        AppHost.storeSampleApp();
        ShopCheckout.get().signUp("sam@example.com", "secret456", "Sam", "Lee");
        logInAs("sam@example.com", "secret456");
        Intent intent = new Intent(app, TrackOrderActivity.class);
        // A signed-in customer with no orders sees this message.
        assertEquals("You have no orders yet.", text(open(TrackOrderActivity.class, intent), R.id.track_order_message));
        // the store starts afresh without Sam; the app keeps his session
        AppHost.start();
        AppHost.storeSampleApp();
        assertEquals("Your session has expired. Please log in again.",
                text(open(TrackOrderActivity.class, intent), R.id.track_order_message));
    }
}
