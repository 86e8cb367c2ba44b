/*
 * Robolectric tests of the product-list screen, driven through AppHost helpers and the ShopBackend
 * sample catalogue. Most tests take the Intent that the main screen's Categories tab sends. The
 * rest build one by hand, for a recommendation section or a search. They then check the rendered
 * text, the RecyclerView rows, the toolbar menu, dialogs, toasts and the Intents the screen
 * starts. offline(true) switches the network off partway through a test, so the error paths run
 * after a first page has loaded. The inherited app, scrollToEnd and tapRow come from
 * BrowseTestBase.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.awaitNext;
import static shop127.android.app.AppHost.inCart;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.openMain;
import static shop127.android.app.AppHost.tapTab;
import static shop127.android.app.AppHost.tapText;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ecommerce.plobalapps.shopify.parser.ProductParser;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.FilterActivity2;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shopbackend.ShopBackend;

/** ProductActivity, the product list of a collection. */
@RunWith(RobolectricTestRunner.class)
public class ProductListJobsTest extends BrowseTestBase {

    /** The Intent the categories tab sends for the collection with this name. */
    private Intent collectionIntent(String name) {
        // Starts the main screen with no extra Intent, the way the other tests reach the
        // categories.
        MainMenuTypeThree main = openMain(null).get();
        tapTab(main, "Categories");
        tapText(main, name);
        // The Intent is captured rather than launched. Callers can then change it (a different ID)
        // or go offline before the product screen opens.
        return awaitNext(main);
    }

    private ProductActivity openCollection(String name) {
        return open(ProductActivity.class, collectionIntent(name));
    }

    private static RecyclerView list(Activity plp) {
        return plp.findViewById(R.id.product_recyclerview);
    }

    /** The product titles the list holds, in order (binding each row as it would be shown). */
    private static ArrayList<String> titles(Activity plp) {
        RecyclerView list = list(plp);
        ArrayList<String> titles = new ArrayList<>();
        // The loop skips the adapter's last position. For T-Shirts, an item count of five yields
        // the four titles asserted below.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            // Each row gets a fresh holder that is bound directly. Rows that are not laid out on
            // screen are still read.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.txt_product_title);
            // The row layouts name their title view differently, so the second id is tried when
            // the first is missing. A row with neither would throw at the next line.
            title = title != null ? title : holder.itemView.findViewById(R.id.txtView_product_name);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static Menu menu(Activity activity) {
        // Menu actions are fired through this toolbar menu with performIdentifierAction, not by
        // clicking views.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void openingACollectionListsItsProductsInItsOwnOrder() {
        ProductActivity plp = openCollection("T-Shirts");

        String screen = AppHost.screen(plp);
        // The screen text begins with the collection title, followed by rows of title and then
        // price.
        assertTrue(screen, screen.startsWith("T-Shirts\n"));
        assertTrue(screen, screen.contains("Classic White Tee\n$15.00"));
        assertEquals("[Classic White Tee, Striped Navy Tee, Organic V-Neck, Graphic Tee Sunset]", titles(plp).toString());
    }

    @Test
    public void openingARecommendationSectionListsTheRecommendedProducts() throws Exception {
        // The section list comes from the backend's home reply. ProductParser turns it into the
        // model, and element 3 is passed whole as the LIMESPOT extra.
        JSONArray sections = ShopBackend.get().home().getJSONArray("sections");
        Intent intent = new Intent(app, ProductActivity.class)
                .putExtra(app.getString(R.string.title), "Trending now").putExtra("ID", "trending")
                .putExtra("TAG", "LIMESPOT").putExtra("LIMESPOT", new ProductParser(app).sections(sections).get(3));
        ProductActivity plp = open(ProductActivity.class, intent);

        assertTrue(AppHost.screen(plp).startsWith("Trending now\n"));
        assertEquals(12, titles(plp).size());
    }

    @Test
    public void aSearchIntentShowsTheProductsItCarriesAndClosesWhenThereAreNone() throws Exception {
        // A one-product result list built from backend product 5, as a search would hand it over.
        ArrayList<ProductModel> found = new ProductParser(app).products(new JSONArray().put(ShopBackend.get().product("5")));
        Intent intent = new Intent(Intent.ACTION_SEARCH, null, app, ProductActivity.class)
                .putExtra(app.getString(R.string.title), "Bags").putExtra(app.getString(R.string.product_list), found);
        ProductActivity plp = open(ProductActivity.class, intent);
        String screen = AppHost.screen(plp);
        assertTrue(screen, screen.startsWith("Bags\n") && screen.contains("Canvas Tote Bag\n$25.00"));

        // The same Intent is reused with an empty list. The screen is expected to finish straight
        // away in onCreate.
        intent.putExtra(app.getString(R.string.product_list), new ArrayList<ProductModel>());
        assertTrue(open(ProductActivity.class, intent).isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ProductActivity plp = openCollection("New Arrivals");
        // The first page of New Arrivals holds six products.
        assertEquals(6, titles(plp).size());

        // Reaching the end of the list loads one more page. Here that adds a single product, so
        // seven rows, with the new one at index 6.
        scrollToEnd(list(plp));
        ArrayList<String> titles = titles(plp);
        assertEquals(7, titles.size());
        assertEquals("Organic V-Neck", titles.get(6));
        // A second scroll finds no further page, and the end-of-list text appears.
        scrollToEnd(list(plp));
        assertTrue(AppHost.screen(plp).contains(plp.getString(R.string.product_list_end)));
    }

    @Test
    public void scrollingToTheEndOfflineShowsTheFooterErrorOnce() {
        ProductActivity plp = openCollection("New Arrivals");
        // The network goes off only after the first page is shown, so only the next-page request
        // fails.
        offline(true);
        scrollToEnd(list(plp));

        assertEquals(6, titles(plp).size());
        assertTrue(AppHost.screen(plp).contains(plp.getString(R.string.popular_product_end_error)));
        assertEquals(plp.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // The count proves the error toast fires once, not once per failed attempt.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theGridListButtonSwitchesBetweenTwoColumnsAndOne() {
        ProductActivity plp = openCollection("T-Shirts");
        RecyclerView list = list(plp);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // A row narrower than two thirds of the list means more than one column.
        assertTrue(row.getWidth() < list.getWidth() * 2 / 3);

        menu(plp).performIdentifierAction(R.id.action_product_grid_list_view, 0);
        // Waits for the layout change to finish before widths are read.
        AppHost.idle(300);
        // After the first tap the item's title reads grid_view while rows span the full width. The
        // second tap turns it back to list_view.
        assertEquals("grid_view", menu(plp).findItem(R.id.action_product_grid_list_view).getTitle());
        assertEquals(list.getWidth(), list.findViewHolderForAdapterPosition(0).itemView.getWidth());
        assertTrue(AppHost.screen(plp).contains("Classic White Tee"));

        menu(plp).performIdentifierAction(R.id.action_product_grid_list_view, 0);
        AppHost.idle(300);
        assertEquals("list_view", menu(plp).findItem(R.id.action_product_grid_list_view).getTitle());
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.getWidth() < list.getWidth() * 2 / 3);
    }

    @Test
    public void theCartButtonShowsTheCountAndOpensTheCart() throws Exception {
        // Seeds the cart before the screen opens, so the badge is set when the menu is built.
        inCart("1", 0, 2);
        ProductActivity plp = openCollection("T-Shirts");
        View cart = menu(plp).findItem(R.id.action_cart).getActionView();
        assertEquals("1", ((TextView) cart.findViewById(R.id.cart_custom_menu_textView)).getText().toString());

        cart.performClick();
        Intent next = next(plp, MainActivityContainer.class);
        JSONObject feature = new JSONObject(next.getStringExtra("feature_details"));
        // The cart opens as container 2 of MainActivityContainer, sent as JSON in feature_details.
        assertEquals("2", feature.getString("container_id"));
        assertEquals("Cart", feature.getString("feature_name"));
    }

    @Test
    public void sortingReloadsTheListInTheChosenOrder() {
        ProductActivity plp = openCollection("New Arrivals");
        plp.findViewById(R.id.linear_layout_sort).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the collection's own order (newest first) is the checked one
        assertEquals("Newest first", dialog.getListView().getAdapter().getItem(dialog.getListView().getCheckedItemPosition()).toString());

        // Chooses the third option. The wait covers the reload in the chosen order.
        shadowOf(dialog).clickOnItem(2);
        AppHost.idle(1000);
        ArrayList<String> titles = titles(plp);
        assertEquals("Rain Jacket", titles.get(0));
        assertEquals("Sunglasses Aviator", titles.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sortingOfflineKeepsTheListAndSaysSo() {
        ProductActivity plp = openCollection("New Arrivals");
        plp.findViewById(R.id.linear_layout_sort).performClick();
        // The network goes off after the dialog is open, so only the reload fails.
        offline(true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppHost.idle(500);

        assertEquals(plp.getString(R.string.internet_unavailble), ShadowToast.getTextOfLatestToast());
        // The list keeps the collection's order when the reload fails.
        assertEquals("Linen Shirt", titles(plp).get(0));
    }

    /** Taps Filter, ticks the value on the filter screen, applies it and brings the result back. */
    private void filterBy(ProductActivity plp, String value) {
        plp.findViewById(R.id.linear_layout_filter).performClick();
        // Filter opens for a result, and the request code is checked so receiveResult below routes
        // the reply to the same handler.
        ShadowActivity.IntentForResult next = shadowOf(plp).getNextStartedActivityForResult();
        assertEquals(FilterActivity2.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        // The CategoryModel extra carries the collection id, which is 101 for New Arrivals, the
        // only collection the filter tests use.
        assertEquals("101", ((CategoryModel) next.intent.getSerializableExtra(plp.getString(R.string.categorymodel))).getCategory_id());

        FilterActivity2 filters = open(FilterActivity2.class, next.intent);
        tapText(filters, value);
        tapText(filters, filters.getString(R.string.filter_apply));
        assertTrue(filters.isFinishing());
        // Hands the filter screen's result code and Intent back to the list, standing in for the
        // return trip.
        shadowOf(plp).receiveResult(next.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        AppHost.idle(1000);
    }

    @Test
    public void filteringReloadsTheListWithTheMatchingProducts() {
        ProductActivity plp = openCollection("New Arrivals");
        filterBy(plp, "Ironhill");

        assertEquals("[Rain Jacket]", titles(plp).toString());
        // The filter bar stays shown after a filter is applied, whether or not anything matches.
        assertTrue(plp.findViewById(R.id.linear_layout_filter).isShown());
    }

    @Test
    public void aFilterNothingMatchesSaysSo() {
        ProductActivity plp = openCollection("New Arrivals");
        filterBy(plp, "Sample Store");

        String screen = AppHost.screen(plp);
        assertTrue(screen, screen.contains(plp.getString(R.string.no_prod_for_filter)));
        assertTrue(plp.findViewById(R.id.linear_layout_filter).isShown());
    }

    @Test
    public void tappingAProductOpensItsPageWithItsFirstVariant() {
        ProductActivity plp = openCollection("T-Shirts");
        // Taps the second row, so the expected title is the second T-Shirts product.
        tapRow(list(plp), 1);

        Intent next = next(plp, ProductDetailsActivity.class);
        assertEquals("Striped Navy Tee", ((ProductModel) next.getSerializableExtra("TAG")).getTitle());
        // ID carries a variant id as a string, separate from the ProductModel passed under TAG.
        assertEquals("201", next.getStringExtra("ID"));
    }

    @Test
    public void retryAfterOpeningOfflineLoadsTheProducts() {
        // The Intent is taken while online, so only the product request made after opening fails.
        Intent intent = collectionIntent("T-Shirts");
        offline(true);
        ProductActivity plp = open(ProductActivity.class, intent);
        String screen = AppHost.screen(plp);
        // The offline message and the retry button are adjacent on screen.
        assertTrue(screen, screen.contains(plp.getString(R.string.check_internet) + "\n" + plp.getString(R.string.btn_retry)));

        offline(false);
        tapText(plp, plp.getString(R.string.btn_retry));
        AppHost.idle(1000);
        screen = AppHost.screen(plp);
        assertFalse(screen, screen.contains(plp.getString(R.string.check_internet)));
        // After retry, all four T-Shirts products are listed.
        assertEquals(4, titles(plp).size());
    }

    @Test
    public void aCollectionWithoutProductsSaysSo() throws Exception {
        // The test relies on collection 102 being the one listed as T-Shirts, and empties its
        // product array in place.
        JSONObject tees = ShopBackend.get().collection("102");
        JSONArray members = tees.getJSONArray("products");
        try {
            tees.put("products", new JSONArray());
            ProductActivity plp = openCollection("T-Shirts");
            String screen = AppHost.screen(plp);
            assertTrue(screen, screen.contains(plp.getString(R.string.no_prod_for_category)));
            assertFalse(screen, screen.contains(plp.getString(R.string.btn_retry)));
        } finally {
            // Puts the members back even when an assertion fails, because the backend's collection
            // object was edited directly.
            tees.put("products", members);
        }
    }

    @Test
    public void aCollectionTheShopNoLongerHasShowsTheShopsMessage() {
        // Points the Intent at a collection id the backend does not have.
        Intent intent = collectionIntent("T-Shirts").putExtra("ID", "999");
        ProductActivity plp = open(ProductActivity.class, intent);

        String screen = AppHost.screen(plp);
        assertTrue(screen, screen.contains(plp.getString(R.string.no_prod_for_category)));
        // An unknown collection shows the same no-products message as an empty one, and offers no
        // retry.
        assertFalse(screen, screen.contains(plp.getString(R.string.btn_retry)));
    }
}
