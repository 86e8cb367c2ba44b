/*
 * Runs the cart tab's jobs under Robolectric on a screen 2000dp tall, for both cart layouts.
 * Before each test, setUp stores a fresh copy of the sample details. A test may edit that copy
 * through ecomm() and then calls openCart, which sets the cart feature's layout, stores the
 * details again and opens the main screen on tab "3". Edits made after openCart reach the screen
 * only when openCart is called again. Cart lines go into the ProductStore through inCart.
 * Assertions read the list rows, toasts, dialogs and the intent of the next started activity.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.answer;
import static shop127.android.app.AppHost.inCart;
import static shop127.android.app.AppHost.logIn;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.product;
import static shop127.android.app.AppHost.str;
import static shop127.android.app.AppHost.title;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.GuestLoginActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shopbackend.ShopBackend;

/** The cart tab: ShoppingCartFragment (the sample app's cart layout) and CartFragment (layout_id_cart_2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CartJobsTest {
    private static final String VNECK = "Organic V-Neck";
    private Application app;
    private ProductStore store;
    /** The sample app's details (the reply to request 1), a copy the tests may change. */
    private JSONObject details;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        store = ProductStore.getInstance(app);
        // Each test gets its own copy of the details. So edits such as ecomm().put in one test
        // don't carry over into another.
        details = AppHost.sampleReply();
        AppHost.storeSampleApp(details);
    }

    // ---- ShoppingCartFragment ----

    @Test
    public void openingTheCartShowsItsLinesItemCountAndTotal() throws Exception {
        // Two of product 3's first variant at $22 each, plus one of product 7's second variant at
        // $12, give 3 items and a total of $56.00.
        inCart("3", 0, 2);
        inCart("7", 1, 1);
        String screen = AppHost.screen(openCart("1").get());
        assertTrue(screen, screen.contains(VNECK) && screen.contains("Wool Beanie") && screen.contains("Mustard"));
        assertTrue(screen, screen.contains("Items: 3\nTotal: $56.00"));
    }

    @Test
    public void resumingTheCartShowsLinesAddedMeanwhile() throws Exception {
        inCart("3", 0, 1);
        ActivityController<? extends MainMenuTypeThree> cart = openCart("1");
        // Pausing and stopping the cart screen, then restarting and resuming it, checks that the
        // list is reloaded on resume. Here 1 × $22 + 1 × $12 makes $34.00.
        cart.pause().stop();
        inCart("7", 0, 1); // as a product page would
        cart.restart().resume();
        AppHost.idle(600);
        String screen = AppHost.screen(cart.get());
        assertTrue(screen, screen.contains("Wool Beanie") && screen.contains("Items: 2\nTotal: $34.00"));
    }

    @Test
    public void aLineAboveTheStockIsFlaggedAndBlocksPlacingTheOrder() throws Exception {
        // The line asks for one more than the variant's inventory_quantity. The row must show the
        // stock limit, and placing the order must raise the validation alert without starting any
        // screen.
        int stock = stock("3", 1);
        inCart("3", 1, stock + 1);
        Activity cart = openCart("1").get();
        assertEquals("Only " + stock + " left", text(row(cart, 0), R.id.item_availability_textview));

        cart.findViewById(R.id.btn_place_order).performClick();
        AppHost.idle(300);
        assertEquals(str(R.string.cart_valiaton_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void changingAQuantityInTheEditDialogUpdatesTheCart() throws Exception {
        inCart("3", 0, 1);
        Activity cart = openCart("1").get();
        // After the quantity goes from 1 to 3, the store, the row and the summary must all agree:
        // 3 × $22 is $66.00.
        editQuantity(cart, "3");
        assertEquals(3, store.getCartItems().get(0).getQuantity());
        assertEquals(str(R.string.product_update_to_cart), ShadowToast.getTextOfLatestToast());
        assertEquals("Qty: 3", text(row(cart, 0), R.id.txt_item_qty_value));
        String screen = AppHost.screen(cart);
        assertTrue(screen, screen.contains("Items: 3\nTotal: $66.00"));
    }

    @Test
    public void theEditDialogRefusesEmptyZeroAndMoreThanTheStock() throws Exception {
        int stock = stock("3", 1);
        inCart("3", 1, 1);
        Activity cart = openCart("1").get();
        // The empty, zero and above-stock cases each give their own toast. The stored quantity
        // stays at 1 throughout.
        editQuantity(cart, "");
        assertEquals(str(R.string.cart_edit_quantity_empty), ShadowToast.getTextOfLatestToast());
        editQuantity(cart, "0");
        assertEquals(str(R.string.cart_edit_quantity), ShadowToast.getTextOfLatestToast());
        editQuantity(cart, String.valueOf(stock + 1));
        assertEquals("Only " + stock + " left in stock.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getCartItems().get(0).getQuantity());
    }

    @Test
    public void removingTheLastLineAfterConfirmingShowsTheEmptyCart() throws Exception {
        inCart("3", 0, 1);
        Activity cart = openCart("1").get();
        row(cart, 0).findViewById(R.id.txt_remove_item).performClick();
        // Removal happens only after the confirmation dialog is answered with the positive button.
        answer(str(R.string.should_remove_item_cart), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.getCartItems().isEmpty());
        String screen = AppHost.screen(cart);
        assertTrue(screen, screen.contains(str(R.string.shopping_cart_is_empty)) && !screen.contains(VNECK));
    }

    @Test
    public void tappingALineOpensItsProductPageAtItsVariant() throws Exception {
        inCart("3", 1, 1);
        Activity cart = openCart("1").get();
        row(cart, 0).findViewById(R.id.layout_user_image).performClick();
        // Row 0 holds product 3's second variant, so the product page gets product "3" and variant
        // id "302".
        Intent next = next(cart, ProductDetailsActivity.class);
        assertEquals("3", ((ProductModel) next.getSerializableExtra("TAG")).getProduct_id());
        assertEquals("302", next.getStringExtra("ID"));
    }

    @Test
    public void tappingFavouritesOpensTheWishListWithTheOrderTotal() throws Exception {
        inCart("3", 0, 2);
        Activity cart = openCart("1").get();
        cart.findViewById(R.id.shopping_cart_faviorite_view).performClick();
        // The wish list opens in MainActivityContainer with container "6" and the favourite title.
        // It is passed the cart total: 2 × $22 = 44.
        Intent next = next(cart, MainActivityContainer.class);
        JSONObject feature = new JSONObject(next.getStringExtra("feature_details"));
        assertEquals("6", feature.getString("container_id"));
        assertEquals(str(R.string.label_favorite), feature.getString("feature_name"));
        assertEquals(44f, next.getFloatExtra("payment_amount", 0), 0.001);
    }

    @Test
    public void placingAnOrderLoggedOutAsksToLogInWithGuestCheckoutAllowed() throws Exception {
        inCart("3", 0, 1);
        Activity cart = openCart("1").get();
        // With no logIn, placing the order goes to LoginActivity. The intent allows guest checkout
        // and carries the total of 22.
        Intent login = placeOrder(cart, LoginActivity.class);
        assertTrue(login.getBooleanExtra("isFromPlaceOrder", false));
        assertTrue(login.getBooleanExtra("is_guest_login", false));
        assertEquals(22f, login.getFloatExtra("payment_amount", 0), 0.001);
    }

    @Test
    public void placingAnOrderFollowsTheStoresAccountPolicy() throws Exception {
        inCart("3", 0, 1);
        // With "required" accounts, guest login is turned off. The second openCart stores
        // "disabled", and the same tap then goes to GuestLoginActivity.
        ecomm().put("customer_accounts", "required");
        Intent login = placeOrder(openCart("1").get(), LoginActivity.class);
        assertFalse(login.getBooleanExtra("is_guest_login", true));

        ecomm().put("customer_accounts", "disabled");
        Intent guest = placeOrder(openCart("1").get(), GuestLoginActivity.class);
        assertTrue(guest.getBooleanExtra("isFromPlaceOrder", false));
    }

    @Test
    public void placingAnOrderWithTheWebCheckoutOpensTheCheckoutPage() throws Exception {
        ecomm().put("checkout", "web");
        inCart("3", 0, 1);
        // With the "web" checkout, placing the order opens MainActivityContainer on container "1".
        // The intent carries order id "0", payment option "other" and the total of 22.
        Intent checkout = placeOrder(openCart("1").get(), MainActivityContainer.class);
        JSONObject feature = new JSONObject(checkout.getStringExtra("feature_details"));
        assertEquals("1", feature.getString("container_id"));
        assertEquals(str(R.string.title_checkout), feature.getString("feature_name"));
        assertEquals("0", checkout.getStringExtra("orderId"));
        assertEquals("other", ((PaymentOptionsModel) checkout.getSerializableExtra(str(R.string.tag_payment_model))).getId());
        assertEquals(22f, checkout.getFloatExtra("payment_amount", 0), 0.001);
        // the page shows the checkout that request 43 prepared
        MainActivityContainer page = AppHost.open(MainActivityContainer.class, checkout);
        // The checkout page's WebView is the first child of the main frame container. The check
        // reads the last URL it loaded.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.main_frame_container)).getChildAt(0);
        assertEquals("https://sample-store.example/checkouts/c1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void afterLoggingInFromPlaceOrderTheOrderGoesOnToTheAddresses() throws Exception {
        inCart("3", 0, 1);
        ActivityController<? extends MainMenuTypeThree> controller = openCart("1");
        Activity cart = controller.get();
        Intent toLogin = placeOrder(cart, LoginActivity.class);
        // The cart is paused and stopped while login runs, then restarted. The login result is
        // handed over before resume, as it would reach a stopped activity. After resume the cart
        // goes on to MyAddressesActivity with the total of 22.
        controller.pause().stop();
        LoginActivity login = logIn(toLogin);
        controller.restart();
        shadowOf(cart).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.resume();
        AppHost.idle(600);
        assertEquals(22f, next(cart, MyAddressesActivity.class).getFloatExtra("payment_amount", 0), 0.001);
    }

    @Test
    public void aFailedValidationFromTheAddressesFlagsTheSoldOutLine() throws Exception {
        // When logged in, the order's step is MyAddressesActivity; the shared helper then hands
        // back the sold-out result.
        logIn();
        handBackSoldOut(MyAddressesActivity.class);
    }

    @Test
    public void aFailedValidationBehindTheGuestFormFlagsTheSoldOutLine() throws Exception {
        ecomm().put("customer_accounts", "disabled");
        // the guest form goes on to the addresses, whose result comes back under the form's request
        handBackSoldOut(GuestLoginActivity.class);
    }

    /** Places the order of a cart line and hands the cart, from the step it opened, a result that marks the line sold out. */
    private void handBackSoldOut(Class<?> step) throws Exception {
        // Builds a result with cartValid "false" and validate_list holding product 3's variant
        // "301" marked out of stock. It is delivered with RESULT_OK between restart and resume,
        // and row 0 must then show the out-of-stock text.
        inCart("3", 0, 1);
        ActivityController<? extends MainMenuTypeThree> controller = openCart("1");
        Activity cart = controller.get();
        Intent toStep = placeOrder(cart, step);
        // the addresses screen's checkout found the line sold out and hands back the store's list
        ShoppingCartItem line = new ShoppingCartItem();
        line.setProduct(product("3"));
        line.setVariant_id("301");
        line.setIsOutOfStock(true);
        ArrayList<ShoppingCartItem> validated = new ArrayList<>();
        validated.add(line);
        Intent result = new Intent().putExtra(str(R.string.cartValid), "false").putExtra(str(R.string.validate_list), validated);
        controller.pause().stop().restart();
        shadowOf(cart).receiveResult(toStep, Activity.RESULT_OK, result);
        controller.resume();
        AppHost.idle(600);
        assertEquals(str(R.string.outOfStock), text(row(cart, 0), R.id.item_availability_textview));
    }

    @Test
    public void continueShoppingOnTheEmptyCartTabSwitchesToHome() throws Exception {
        // No lines are added, so the cart tab shows its empty screen. Its retry button must switch
        // the main screen to the Home tab.
        Activity main = openCart("1").get();
        main.findViewById(R.id.error_screen_retry_btn).performClick();
        AppHost.idle(300);
        assertEquals("Home", title(main));
    }

    @Test
    public void aRequiredNoteMustBeFilledBeforeTheOrderGoesOn() throws Exception {
        // A required note must be written before the order can go on. Tapping place order with the
        // note empty sets an error on its TextInputLayout and starts nothing.
        ecomm().put("cart_integrations", new JSONArray().put(new JSONObject().put("type", "note").put("label", "Gift message").put("required", true)));
        inCart("3", 0, 1);
        logIn();
        Activity cart = openCart("1").get();
        cart.findViewById(R.id.btn_place_order).performClick();
        AppHost.idle(300);
        TextInputLayout note = cart.findViewById(R.id.ui_Material_midText_TextInputLayout);
        assertNotNull(note.getError());
        assertNull(shadowOf(cart).getNextStartedActivity());

        ((EditText) cart.findViewById(R.id.ui_Material_midText_EditText)).setText("Happy birthday");
        // The error clears as soon as text is set, without another tap. The note's value then
        // travels in the integrations extra of the addresses intent.
        assertNull(note.getError());
        Intent addresses = placeOrder(cart, MyAddressesActivity.class);
        assertEquals("Happy birthday", integrations(addresses).get(0).getValue());
    }

    @Test
    public void choosingADeliveryDateLoadsItsTimesAndATimeCompletesTheDelivery() throws Exception {
        JSONArray slots = new JSONArray().put("10:00 - 12:00").put("14:00 - 16:00");
        ecomm().put("cart_integrations", new JSONArray().put(new JSONObject().put("type", "local_delivery")
                .put("label", "Delivery").put("required", true).put("time_slots", slots)));
        inCart("3", 0, 1);
        logIn();
        Activity cart = openCart("1").get();
        // The time button stays disabled until a date has been picked.
        assertFalse(cart.findViewById(R.id.ui_timepicker_btn).isEnabled());

        cart.findViewById(R.id.ui_datepicker_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        // Calendar months start at 0, hence the +1. For example, a zero-based month of 0 gives
        // "/1/" in the expected year/month/day text on the date button.
        String date = tomorrow.get(Calendar.YEAR) + "/" + (tomorrow.get(Calendar.MONTH) + 1) + "/" + tomorrow.get(Calendar.DAY_OF_MONTH);
        assertEquals(date, text(cart.getWindow().getDecorView(), R.id.ui_datepicker_btn));

        TextView time = cart.findViewById(R.id.ui_timepicker_btn);
        assertTrue(time.isEnabled());
        time.performClick();
        // Item 1 is the second slot, "14:00 - 16:00". The delivery value passed to the addresses
        // screen must end with that slot after " between ".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("14:00 - 16:00", time.getText().toString());
        String value = integrations(placeOrder(cart, MyAddressesActivity.class)).get(0).getValue();
        assertTrue(value, value.endsWith(" between 14:00 - 16:00"));
    }

    // ---- CartFragment ----

    @Test
    public void theStepperRaisesAQuantityAndStepsDownToARemoval() throws Exception {
        inCart("3", 0, 2);
        Activity cart = openCart(str(R.string.layout_id_cart_2)).get();
        // The plus button takes the line from 2 to 3 and the total to 3 × $22 = $66.00. Plus on an
        // emptied field gives the empty-quantity toast. Minus at 1 asks to remove the line, and
        // confirming leaves the cart empty.
        row(cart, 0).findViewById(R.id.product_item_addtocart_plus).performClick();
        AppHost.idle(300);
        assertEquals(3, store.getCartItems().get(0).getQuantity());
        assertEquals("3", text(row(cart, 0), R.id.product_item_addtocart_total_quantity));
        assertTrue(AppHost.screen(cart).contains("Items: 3\nTotal: $66.00"));

        EditText quantity = row(cart, 0).findViewById(R.id.product_item_addtocart_total_quantity);
        quantity.setText("");
        row(cart, 0).findViewById(R.id.product_item_addtocart_plus).performClick();
        assertEquals(str(R.string.cart_edit_quantity_empty), ShadowToast.getTextOfLatestToast());
        quantity.setText("1");
        row(cart, 0).findViewById(R.id.product_item_addtocart_minus).performClick();
        answer(str(R.string.should_remove_item_cart), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.getCartItems().isEmpty());
        assertTrue(AppHost.screen(cart).contains(str(R.string.shopping_cart_is_empty)));
    }

    @Test
    public void aTextIntegrationThatFitsShowsItsLabelFormatted() throws Exception {
        // The label's markup is rendered, so the row shows "Free gift wrap & card" with the tags
        // dropped and &amp; shown as &.
        ecomm().put("cart_integrations", new JSONArray().put(new JSONObject().put("type", "text")
                .put("label", "Free <b>gift</b> wrap &amp; card").put("lines", 3)));
        inCart("3", 0, 1);
        Activity cart = openCart(str(R.string.layout_id_cart_2)).get();
        AppHost.idle(300);
        ViewGroup rows = cart.findViewById(R.id.shopping_cart_integration_linearlayout);
        assertEquals("Free gift wrap & card", ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void aSoldOutLineMovesToFavourites() throws Exception {
        // Product 8 is added first so that it is row 0, and that row shows the out-of-stock text.
        // Moving it to favourites leaves only variant "301" in the cart and puts product 8 at wish
        // list position 0.
        inCart("8", 0, 1);
        inCart("3", 0, 1);
        Activity cart = openCart(str(R.string.layout_id_cart_2)).get();
        View soldOut = row(cart, 0);
        assertEquals(str(R.string.outOfStock), text(soldOut, R.id.item_availability_textview));
        soldOut.findViewById(R.id.shopping_cart_item_sold_out_fav_TextView).performClick();
        AppHost.idle(300);
        assertEquals(1, store.getCartItems().size());
        assertEquals("301", store.getCartItems().get(0).getVariant_id());
        assertEquals(0, store.getWishListPosition(product("8")));
        assertFalse(AppHost.screen(cart).contains("Sunglasses Aviator"));
    }

    @Test
    public void placingAnOrderLoggedInGoesToTheAddresses() throws Exception {
        inCart("3", 0, 1);
        logIn();
        // When logged in, the second cart layout goes straight to MyAddressesActivity with the
        // total of 22.
        Activity cart = openCart(str(R.string.layout_id_cart_2)).get();
        assertEquals(22f, placeOrder(cart, MyAddressesActivity.class).getFloatExtra("payment_amount", 0), 0.001);
    }

    // ---- helpers ----

    private JSONObject ecomm() throws Exception {
        // Returns the live "ecomm" object inside details, under app and then dependency_json. Puts
        // on it change details itself, and they reach the app only when openCart stores the
        // details.
        return details.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
    }

    /** The main screen opened on the cart tab (app feature 3), the cart feature having the given layout. */
    private ActivityController<? extends MainMenuTypeThree> openCart(String layoutId) throws Exception {
        // Index 2 is the third entry of features. The details are stored again so that the main
        // screen reads the edited layout_id.
        details.getJSONObject("app").getJSONArray("features").getJSONObject(2).put("layout_id", layoutId);
        AppHost.storeSampleApp(details);
        return AppHost.openMain("3");
    }

    private int stock(String productId, int variant) throws Exception {
        // Reads inventory_quantity of the given variant from the backend's product. Tests use
        // stock + 1 to go just over it.
        return ShopBackend.get().product(productId).getJSONArray("variants").getJSONObject(variant).getInt("inventory_quantity");
    }

    private View row(Activity cart, int position) {
        RecyclerView list = cart.findViewById(R.id.layout_shopping_cart_items);
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out. Callers
        // therefore ask only for rows that are on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void editQuantity(Activity cart, String quantity) {
        // Always edits row 0. It opens the edit dialog, types the quantity into the dialog's
        // field, taps its add button and idles so the toast and list update land.
        row(cart, 0).findViewById(R.id.txt_edit_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.spinner_product_quantity)).setText(quantity);
        dialog.findViewById(R.id.btn_add_edited_item).performClick();
        AppHost.idle(300);
    }

    private Intent placeOrder(Activity cart, Class<?> expected) {
        // Taps place order and idles for 600 so any checks or requests finish. It returns the next
        // started intent, which must be for the expected class.
        cart.findViewById(R.id.btn_place_order).performClick();
        AppHost.idle(600);
        return next(cart, expected);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<IntegrationsModel> integrations(Intent intent) {
        return (ArrayList<IntegrationsModel>) intent.getSerializableExtra(str(R.string.integrations));
    }

    /** The text of a shown view; "" when it is hidden. */
    private String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A hidden view reads as "". An availability check for a line that is not flagged
        // therefore compares against "".
        return view.isShown() ? view.getText().toString() : "";
    }
}
