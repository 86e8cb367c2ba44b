/*
 * Checks the product details page end to end. Each test reaches ProductDetailsActivity the way the
 * app does, through a home card or a product list row, and then drives its chips, buttons,
 * dialogs, pager and menu under Robolectric. setUp starts the app host and stores the sample app
 * reply. Tests that need another configuration edit a fresh copy of that reply and store it again
 * before the home screen first opens. The fields main and pdp hold the activities opened so far,
 * and the view helpers read from pdp. Backend product data that a test alters in place is put back
 * in finally blocks, so the change ends with that step even when an assertion fails.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.awaitNext;
import static shop127.android.app.AppHost.findText;
import static shop127.android.app.AppHost.message;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.openMain;
import static shop127.android.app.AppHost.press;
import static shop127.android.app.AppHost.sampleReply;
import static shop127.android.app.AppHost.storeSampleApp;
import static shop127.android.app.AppHost.tap;
import static shop127.android.app.AppHost.tapText;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.GuestLoginActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.ProductFullScreenActivity;
import shop127.android.app.activities.WebViewTitleActivity;
import shopbackend.ShopBackend;

/** The product page, opened from a home card or a product list row as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsJobsTest {

    /**
     * These fields are filled lazily: main by home() and pdp by open(). A helper used before its
     * activity exists works on null.
     */
    private Application app;
    private Activity main;
    private ProductDetailsActivity pdp;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        // setUp runs before every test, so each test starts from the default sample reply; tests
        // that store a modified reply build on this baseline.
        storeSampleApp();
    }

    private static JSONObject ecomm(JSONObject reply) throws Exception {
        // Walks app, then dependency_json, then ecomm in the reply. getJSONObject throws
        // JSONException if any level is missing, and callers pass that on through throws
        // Exception.
        return reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
    }

    /** The main screen on the start feature, as ReviewActivity opens it. */
    private Activity home() {
        // The main activity opens only once per test. The host then idles so the home content is
        // loaded before cards are tapped, and later calls reuse the same activity.
        if (main == null) {
            main = openMain(null).get();
            AppHost.idle(1000);
        }
        return main;
    }

    /** Taps the home card with this title and returns the Intent it starts. */
    private Intent tapCard(String title) {
        tapText(home(), title);
        // awaitNext returns the intent the tap started without opening it, so tests can inspect
        // the intent before passing it to open().
        return awaitNext(main);
    }

    /** Taps the "View more" of New Arrivals, then the row with this title in the product list. */
    private Intent tapListRow(String title) {
        tapText(home(), "View more");
        // The product list is opened from the intent that "View more" started on main.
        Activity list = AppHost.open(ProductActivity.class, awaitNext(main));
        AppHost.idle(500);
        RecyclerView rows = list.findViewById(R.id.product_recyclerview);
        // Scrolls at most 10 times by 300 pixels until the title is bound. If the title is still
        // not found after that, tapText runs anyway.
        for (int i = 0; i < 10 && findText(rows, title) == null; i++) {
            rows.scrollBy(0, 300);
            AppHost.idle(100);
        }
        tapText(rows, title);
        return awaitNext(list);
    }

    private ProductDetailsActivity open(Intent intent) {
        // Records the opened page in pdp, which text, tapChip, chips and selectedChips all read.
        pdp = AppHost.open(ProductDetailsActivity.class, intent);
        return pdp;
    }

    /**
     * Depth-first search in child order that returns the first matching view, including the root
     * itself, or null when none matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The instanceof check in the loop condition ends the walk at leaf views without a
        // separate branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String text(int id) {
        View view = pdp.findViewById(id);
        // A view that is not shown reads as "(hidden)", so assertions can tell a hidden price from
        // its text. The id must name a TextView, or the cast fails.
        return view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
    }

    private void tapChip(String value) {
        // Searches only inside the options container, so a chip value cannot match other text on
        // the page.
        tapText(pdp.findViewById(R.id.activity_product_options_LinearLayout), value);
    }

    /** The values offered in an option's row, or only those drawn as selected. */
    private List<String> chips(int row, boolean selectedOnly) {
        List<String> values = new ArrayList<>();
        ViewGroup rows = pdp.findViewById(R.id.activity_product_options_LinearLayout);
        ViewGroup chips = rows.getChildAt(row).findViewById(R.id.action_product_details_option_1_FlowLayout);
        // A chip counts as selected when its text colour equals border_style_text_color.
        int selected = app.getResources().getColor(R.color.border_style_text_color);
        for (int c = 0; c < chips.getChildCount(); c++) {
            TextView value = chips.getChildAt(c).findViewById(R.id.product_options_textView);
            if (!selectedOnly || value.getCurrentTextColor() == selected) {
                values.add(value.getText().toString());
            }
        }
        return values;
    }

    /** The values drawn as selected, row by row. */
    private List<String> selectedChips() {
        List<String> chosen = new ArrayList<>();
        // Rows are read in order, so the result follows the option order; Size then Color gives
        // [S, Navy].
        for (int r = 0; r < ((ViewGroup) pdp.findViewById(R.id.activity_product_options_LinearLayout)).getChildCount(); r++) {
            chosen.addAll(chips(r, true));
        }
        return chosen;
    }

    private ArrayList<ShoppingCartItem> cart() {
        // Fetches the cart from ProductStore on each call, so every assertion sees its current
        // state.
        return ProductStore.getInstance(app).getCartItems();
    }

    @Test
    public void tappingAHomeCardOpensThePageOnTheFirstVariant() {
        Intent intent = tapCard("Striped Navy Tee");
        // The card's intent targets ProductDetailsActivity and carries the product under "TAG" as
        // a serializable ProductModel, here product 2.
        assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", ((ProductModel) intent.getSerializableExtra("TAG")).getProduct_id());
        open(intent);

        assertEquals("Striped Navy Tee", text(R.id.txt_product_title));
        assertEquals("$14.00", text(R.id.txt_price_discounted));
        assertEquals("$20.00", text(R.id.txt_price_mrp));
        // The percentage follows from the two prices: (20 − 14) / 20 = 0.30, shown as "30% off".
        assertEquals("30% off", text(R.id.txt_discount_percent));
        assertEquals(List.of("S", "Navy"), selectedChips());
        assertEquals("Product code: 40000201", text(R.id.txt_product_code));
        assertEquals("Add to cart", text(R.id.btn_add_to_cart));
        assertTrue(pdp.findViewById(R.id.rl_buy_now).isShown());
        WebView description = pdp.findViewById(R.id.txt_description_value);
        // The description is loaded as HTML data, and it is recognised by a phrase it contains.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Breton stripes"));
    }

    @Test
    public void tappingOptionChipsSelectsTheMatchingVariantAndItsImage() {
        open(tapCard("Striped Navy Tee"));
        tapChip("L");
        // the later option is cleared: no variant yet, so no price
        assertEquals(List.of("L"), selectedChips());
        // With Color cleared, no variant matches, so the discounted price view is hidden rather
        // than showing a stale price.
        assertEquals("(hidden)", text(R.id.txt_price_discounted));

        tapChip("Red");
        assertEquals(List.of("L", "Red"), selectedChips());
        assertEquals("$14.00", text(R.id.txt_price_discounted));
        assertEquals("Product code: 40000203", text(R.id.txt_product_code));
        // Variant L/Red uses the second product image, so the pager moves to index 1.
        assertEquals(1, ((ViewPager) pdp.findViewById(R.id.viewpager_product_images)).getCurrentItem());
    }

    @Test
    public void aSoldOutVariantDisablesAddToCartAndHidesBuyNow() {
        // Opened from the product list to cover that route. In this product, L is sold out and M
        // is not.
        open(tapListRow("Classic White Tee"));
        assertEquals("$15.00", text(R.id.txt_price_discounted));
        tapChip("L");
        assertEquals("Out of stock", text(R.id.btn_add_to_cart));
        // The add-to-cart container is disabled as well as relabelled, and buy now is hidden while
        // this variant is selected.
        assertFalse(pdp.findViewById(R.id.rl_add_to_cart).isEnabled());
        assertFalse(pdp.findViewById(R.id.rl_buy_now).isShown());

        tapChip("M");
        assertEquals("Add to cart", text(R.id.btn_add_to_cart));
        assertTrue(pdp.findViewById(R.id.rl_buy_now).isShown());
    }

    @Test
    public void addToCartConfirmsTheOptionsThenAddsAndBecomesGoToCart() throws Exception {
        open(tapCard("Striped Navy Tee"));
        pdp.findViewById(R.id.rl_add_to_cart).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Add first asks for confirmation, listing each option as "name : value" on its own line.
        // The cart changes only after the positive button.
        assertEquals("Please confirm your choice: \nSize : S\nColor : Navy", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, cart().size());
        assertEquals("201", cart().get(0).getVariant_id());
        assertEquals(1, cart().get(0).getQuantity());
        assertEquals("Added to cart.", ShadowToast.getTextOfLatestToast());
        // After a successful add, the same button is relabelled and takes on a new role.
        assertEquals("Go to cart", text(R.id.btn_add_to_cart));

        // now the same button opens the cart
        pdp.findViewById(R.id.rl_add_to_cart).performClick();
        Intent cartIntent = next(pdp, MainActivityContainer.class);
        // The cart opens in MainActivityContainer with feature_details whose container_id is "2".
        // The cart still holds one line, so the second click added nothing.
        assertEquals("2", new JSONObject(cartIntent.getStringExtra("feature_details")).getString("container_id"));
        assertEquals(1, cart().size());
    }

    @Test
    public void addToCartWithAnOptionMissingAsksForItAndChangeAddsNothing() {
        open(tapCard("Striped Navy Tee"));
        tapChip("L");
        pdp.findViewById(R.id.rl_add_to_cart).performClick();
        // Idling gives the validation toast time to appear. The toast names the missing option.
        AppHost.idle(500);
        assertEquals("Please select Color", ShadowToast.getTextOfLatestToast());

        tapChip("Red");
        pdp.findViewById(R.id.rl_add_to_cart).performClick();
        // The negative button on the confirmation leaves the cart empty and the button label
        // unchanged.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cart().isEmpty());
        assertEquals("Add to cart", text(R.id.btn_add_to_cart));
    }

    @Test
    public void buyNowValidatesTheVariantAloneAndOpensLoginForAGuest() {
        open(tapCard("Striped Navy Tee"));
        pdp.findViewById(R.id.rl_buy_now).performClick();
        // Buy now asks for the same confirmation. After the positive button it goes to login
        // without touching the cart.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent login = shadowOf(pdp).getNextStartedActivity();
        assertNotNull("buy now stopped before login", login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent is flagged as coming from place order and from buy now, allows guest
        // login, and carries the variant's price of 14 as payment_amount.
        assertTrue(login.getBooleanExtra("isFromPlaceOrder", false));
        assertTrue(login.getBooleanExtra(app.getString(R.string.tag_is_from_buy_now), false));
        assertTrue(login.getBooleanExtra("is_guest_login", false));
        assertEquals(14f, login.getFloatExtra("payment_amount", 0), 0.001);
        // The chosen variant is kept apart as the buy-now item and never enters the cart.
        assertEquals("201", ProductStore.getInstance(app).getBuyNowItem().getVariant_id());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void whenTheStockRanOutMeanwhileAddAndBuyNowShowTheStoresMessage() throws Exception {
        open(tapCard("Striped Navy Tee"));
        JSONObject variant = ShopBackend.get().product("2").getJSONArray("variants").getJSONObject(0);
        // Zeroing the first variant's backend stock after the page has loaded means the page still
        // offers it; the stock is only checked when add or buy now runs.
        variant.put("inventory_quantity", 0);
        try {
            pdp.findViewById(R.id.rl_add_to_cart).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("This product is sold out.", ShadowToast.getTextOfLatestToast());
            assertEquals("Add to cart", text(R.id.btn_add_to_cart));
            assertTrue(cart().isEmpty());

            pdp.findViewById(R.id.rl_buy_now).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        } finally {
            // Puts the stock back to 5 whether or not the steps above fail.
            variant.put("inventory_quantity", 5);
        }
        // Buy now reports the lack of stock in an alert that names the product, and no activity is
        // started.
        assertEquals("Striped Navy Tee is sold out.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(pdp).getNextStartedActivity());
    }

    @Test
    public void buyNowWithoutCustomerAccountsGoesToGuestCheckout() throws Exception {
        JSONObject reply = sampleReply();
        ecomm(reply).put("customer_accounts", "disabled");
        // The copy with customer accounts disabled is stored before home() first opens main, so
        // buy now skips login and goes to GuestLoginActivity.
        storeSampleApp(reply);
        open(tapCard("Striped Navy Tee"));
        pdp.findViewById(R.id.rl_buy_now).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent guest = next(pdp, GuestLoginActivity.class);
        assertTrue(guest.getBooleanExtra(app.getString(R.string.tag_is_from_buy_now), false));
        assertTrue(guest.getBooleanExtra("is_guest_login", false));
    }

    @Test
    public void theHeartAddsToAndRemovesFromTheWishList() {
        open(tapCard("Striped Navy Tee"));
        pdp.findViewById(R.id.img_wishlist).performClick();
        // Idling lets the wish list update and its toast appear before the checks.
        AppHost.idle(500);
        assertEquals("Adding to favourites…", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ProductStore.getInstance(app).getWishList().size());
        assertEquals("2", ProductStore.getInstance(app).getWishList().get(0).getProduct().getProduct_id());

        pdp.findViewById(R.id.img_wishlist).performClick();
        AppHost.idle(500);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
    }

    @Test
    public void shareOffersTheTitleAndTheProductLink() {
        open(tapCard("Striped Navy Tee"));
        // The share chooser is built from the product's title and its store web page.
        pdp.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(pdp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Sharing Striped Navy Tee via shop127", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at this on shop127: Striped Navy Tee\n\nhttps://sample-store.example/products/striped-navy-tee",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSizeChartOpensItsPageUnderTheProductsTitle() {
        open(tapCard("Striped Navy Tee"));
        tap(pdp.findViewById(R.id.product_details_size_char_tv));
        // The size chart opens in WebViewTitleActivity, titled with the product's name and loading
        // the store's size-chart page.
        WebViewTitleActivity chart = AppHost.open(WebViewTitleActivity.class, next(pdp, WebViewTitleActivity.class));
        assertEquals("Striped Navy Tee", AppHost.title(chart));
        WebView page = (WebView) find(chart.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("https://sample-store.example/pages/size-chart", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPagerImageOpensTheImagesFullScreenAtThatImage() {
        open(tapCard("Striped Navy Tee"));
        ViewPager pager = pdp.findViewById(R.id.viewpager_product_images);
        pager.setCurrentItem(1);
        AppHost.idle(300);
        // Idling after moving to page 1 lets the pager create that page. The image is then found
        // by its tag, which holds its page index as an Integer.
        find(pager, v -> Integer.valueOf(1).equals(v.getTag())).performClick();
        Intent intent = next(pdp, ProductFullScreenActivity.class);
        // Every product image is passed, not only the tapped one, and the gallery opens at the
        // tapped index 1.
        assertEquals(List.of("file:///android_asset/shop/tee-navy.jpg", "file:///android_asset/shop/tee-red.jpg"),
                intent.getStringArrayListExtra("imageUrls"));
        ProductFullScreenActivity gallery = AppHost.open(ProductFullScreenActivity.class, intent);
        ViewPager pages = (ViewPager) find(gallery.getWindow().getDecorView(), v -> v instanceof ViewPager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void theMenuCartShowsTheCountAndOpensTheCart() throws Exception {
        open(tapCard("Striped Navy Tee"));
        pdp.findViewById(R.id.rl_add_to_cart).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After one add, the toolbar's cart action view shows 1 and opens the same cart
        // destination as the "Go to cart" button.
        Menu menu = ((Toolbar) find(pdp.getWindow().getDecorView(), v -> v instanceof Toolbar)).getMenu();
        View action = menu.findItem(R.id.action_cart).getActionView();
        assertEquals("1", ((TextView) action.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
        action.performClick();
        Intent cartIntent = next(pdp, MainActivityContainer.class);
        assertEquals("2", new JSONObject(cartIntent.getStringExtra("feature_details")).getString("container_id"));
    }

    @Test
    public void aDescriptionPageKeepsItsOwnLinksAndOpensOthersOutside() {
        open(tapCard("Linen Shirt"));
        WebView description = pdp.findViewById(R.id.txt_description_value);
        // This product's description is a store page loaded by URL rather than as HTML data.
        assertEquals("https://sample-store.example/pages/linen-shirt", shadowOf(description).getLastLoadedUrl());
        // A link within the store site returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description,
                "https://sample-store.example/pages/linen-care"));
        assertNull(shadowOf(pdp).getNextStartedActivity());

        // A link outside the store site returns true and is handed to an ACTION_VIEW intent
        // instead.
        assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "https://maker.example/linen"));
        Intent outside = shadowOf(pdp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maker.example/linen", outside.getDataString());
    }

    @Test
    public void aFailedFetchOffersTryAgainAndClose() throws Exception {
        // The intent is taken while the product still has id 2, so it keeps referring to that id
        // after the rename makes the fetch fail.
        Intent intent = tapCard("Striped Navy Tee");
        // the store takes the product off sale after the home list showed it
        JSONObject product = ShopBackend.get().product("2");
        product.put("id", "2-off-sale");
        try {
            open(intent);
        } finally {
            // The id is restored right after the page opens, so the retry below finds the product
            // again.
            product.put("id", "2");
        }
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("Could not load this product.", message(failed));
        // The positive button retries the fetch. With the id back to 2 the retry succeeds and the
        // price appears.
        press(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals("$14.00", text(R.id.txt_price_discounted));

        product.put("id", "2-off-sale");
        try {
            // A second failed load on a fresh page is used to check the other button.
            open(intent);
        } finally {
            product.put("id", "2");
        }
        // The negative button closes the page instead of retrying.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pdp.isFinishing());
    }

    @Test
    public void relatedProductsShowInARowAndOpenTheirOwnPage() {
        open(tapCard("Striped Navy Tee"));
        ViewGroup rows = pdp.findViewById(R.id.activity_product_details_integrations);
        // There is exactly one related-products row, titled "You may also like".
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("You may also like", ((TextView) row.findViewById(R.id.horizontal_scroll_products_textView)).getText().toString());
        tapText(row, "Classic White Tee");
        Intent related = next(pdp, ProductDetailsActivity.class);
        // Tapping a related product opens another ProductDetailsActivity, here for product 1.
        assertEquals("1", ((ProductModel) related.getSerializableExtra("TAG")).getProduct_id());
    }

    @Test
    public void withOutOfStockHiddenSoldOutValuesAreLeftOut() throws Exception {
        JSONObject reply = sampleReply();
        ecomm(reply).put("show_out_of_stock_products", false);
        storeSampleApp(reply);
        open(tapListRow("Classic White Tee"));
        // With show_out_of_stock_products false, the sold-out L is left out of the Size row,
        // leaving S and M, and S starts selected.
        assertEquals(List.of("S", "M"), chips(0, false));
        assertEquals(List.of("S"), selectedChips());
    }

    @Test
    public void withDependentOptionsLaterRowsOfferOnlyMatchingValues() throws Exception {
        JSONObject reply = sampleReply();
        // Unlike the ecomm settings, this flag sits directly on the reply's app object.
        reply.getJSONObject("app").put("is_dependant_product_options", true);
        storeSampleApp(reply);
        open(tapCard("Striped Navy Tee"));
        assertEquals(List.of("Navy"), chips(1, false));
        tapChip("L");
        // With dependent options, Color offers only values that exist with the chosen size: Navy
        // for S, Red for L. L with Red then resolves to code 40000203.
        assertEquals(List.of("Red"), chips(1, false));
        tapChip("Red");
        assertEquals("Product code: 40000203", text(R.id.txt_product_code));
    }
}
