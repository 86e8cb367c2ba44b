/*
 * Robolectric tests that open the categories page in two ways and check what it shows and which
 * screen each tapped row starts. categoriesTab goes through the main screen, whose rows come from
 * the shared ShopBackend collections. containerWithRows instead turns the ROWS JSON into
 * LayoutModel objects and hands them straight to MainActivityContainer. In that case the backend
 * list plays no part in what the page shows. Both paths read the list through rows(), because both
 * screens use the same RecyclerView id. Only the retry test changes the backend data, and it puts
 * that data back in a finally block so later tests see the full sample shop.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static shop127.android.app.AppHost.awaitNext;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.openMain;
import static shop127.android.app.AppHost.tapTab;
import static shop127.android.app.AppHost.tapText;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plobalapps.android.baselib.model.CategoryConfigModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SubCategoryActivity;
import shopbackend.ShopBackend;

/** The categories page (CategoriesFragment) and its rows (CategoryLayoutAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest extends BrowseTestBase {

    /** A category page with one row of each kind, as the category container receives it. */
    private static final String ROWS = "["
            + "{type:'category',layout_id:'1',categoryModel:{category_id:'m',category_name:'Men',parent_id:'-1',categoryType:'category',"
            + "  subCategorieLayoutModels:[{type:'category',layout_id:'1',categoryModel:{category_id:'m1',category_name:'Men shirts',"
            + "  parent_id:'m',categoryType:'category'}}]}},"
            + "{type:'category',layout_id:'1',categoryModel:{category_id:'102',category_name:'T-Shirts',parent_id:'m',categoryType:'category'}},"
            + "{type:'category',layout_id:'1',categoryModel:{category_id:'11',category_name:'Gift Card',parent_id:'-1',categoryType:'product'}},"
            + "{type:'category',layout_id:'1',categoryModel:{category_id:'w',category_name:'Size guide',parent_id:'-1',categoryType:'webview',"
            + "  tags:'sample-store.example/pages/sizes'}},"
            + "{type:'promo',layout_id:'1',limit:1,list:[{type_of_banner:'category',banner_id:'103',banner_name:'Accessories',"
            + "  banner_url:'file:///android_asset/shop/col-acc.jpg',categoryModel:{category_id:'103',category_name:'Accessories',parent_id:'-1'}}]}]";

    /**
     * Passes null where the cart tests pass a tab id, then switches tabs by the visible
     * "Categories" label. If that label changes, every test that calls this breaks.
     */
    private MainMenuTypeThree categoriesTab() {
        MainMenuTypeThree main = openMain(null).get();
        tapTab(main, "Categories");
        return main;
    }

    /** The category container opened with ROWS, the way a category with sub-categories opens it. */
    private MainActivityContainer containerWithRows() throws Exception {
        // The anonymous TypeToken subclass keeps the element type LayoutModel. A bare
        // ArrayList.class would not keep it, and Gson would fill the list with generic maps that
        // the adapter cannot use.
        ArrayList<LayoutModel> rows = new Gson().fromJson(ROWS, new TypeToken<ArrayList<LayoutModel>>() { }.getType());
        Bundle tag = new Bundle();
        // Both Bundle keys are read from string resources, so they always match whatever keys the
        // container resolves at run time.
        tag.putSerializable(app.getString(R.string.list), rows);
        tag.putSerializable(app.getString(R.string.config), new CategoryConfigModel());
        // feature_details goes in as a JSON string, not a JSONObject. Its container_id
        // CONTAINER_CATEGORY makes the container show category rows, and its feature_name "Shop"
        // is the name the tapped-Men test later expects to see replaced.
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", new JSONObject().put("feature_name", "Shop").put("container_id", "CONTAINER_CATEGORY").toString())
                .putExtra("TAG", tag);
        return open(MainActivityContainer.class, intent);
    }

    private static RecyclerView rows(android.app.Activity activity) {
        // Both the main screen and the category container use this view id for their row list.
        return activity.findViewById(R.id.recyclerview_itemCategories);
    }

    @Test
    public void openingTheCategoriesTabListsTheShopsCollections() {
        MainMenuTypeThree main = categoriesTab();

        String screen = AppHost.screen(main);
        assertTrue(screen, screen.contains("New Arrivals\nJust in\nT-Shirts\nEveryday tees"));
        // Ties the adapter's row count to the sample shop's collection data, so adding a
        // collection there changes this expected count.
        assertEquals(5, rows(main).getAdapter().getItemCount());
        assertFalse(screen, screen.contains(main.getString(R.string.no_category_store)));
    }

    @Test
    public void theCategoriesTabOfAnotherLayoutListsTheShopsCollectionsToo() throws Exception {
        JSONObject reply = AppHost.sampleReply();
        // Sets layout_id "28" on the second feature of the sample reply and stores the changed
        // reply before the main screen opens. The test expects the same collection text to appear
        // under that layout too.
        reply.getJSONObject("app").getJSONArray("features").getJSONObject(1).put("layout_id", "28");
        AppHost.storeSampleApp(reply);
        MainMenuTypeThree main = categoriesTab();

        String screen = AppHost.screen(main);
        assertTrue(screen, screen.contains("New Arrivals\nJust in\nT-Shirts\nEveryday tees"));
    }

    @Test
    public void retryOnAnEmptyCategoryPageLoadsTheCategoriesOnceTheShopHasSome() throws Exception {
        // collections() is changed in place below, and the screen reflects those changes. The
        // saved copy is made by re-parsing its text, so removing entries from the live array
        // leaves the copy whole.
        JSONArray collections = ShopBackend.get().collections();
        JSONArray saved = new JSONArray(collections.toString());
        try {
            // Empties the live array one head entry at a time, so that the page opens with no
            // collections and shows the empty-store message.
            while (collections.length() > 0) {
                collections.remove(0);
            }
            MainMenuTypeThree main = categoriesTab();
            assertTrue(AppHost.screen(main).contains(main.getString(R.string.no_category_store)));

            // The collections are put back before Retry is tapped, so the reload finds a non-empty
            // shop.
            for (int i = 0; i < saved.length(); i++) {
                collections.put(saved.get(i));
            }
            tapText(main, main.getString(R.string.btn_retry));
            // Gives the reload 500 ms to finish before the screen text is read.
            AppHost.idle(500);
            String screen = AppHost.screen(main);
            assertTrue(screen, screen.contains("New Arrivals"));
            assertFalse(screen, screen.contains(main.getString(R.string.no_category_store)));
        } finally {
            // Runs even when an assertion fails. It clears the array before refilling, because the
            // try block may already have refilled it, and refilling twice would leave every
            // collection listed twice.
            while (collections.length() > 0) {
                collections.remove(0);
            }
            for (int i = 0; i < saved.length(); i++) {
                collections.put(saved.get(i));
            }
        }
    }

    @Test
    public void tappingACollectionOpensItsProductList() {
        MainMenuTypeThree main = categoriesTab();
        tapText(main, "T-Shirts");

        // Collection rows on the main screen open ProductActivity and pass the collection as a
        // string ID, a title and a CategoryModel. All three must name collection 102.
        Intent next = next(main, ProductActivity.class);
        assertEquals("102", next.getStringExtra("ID"));
        assertEquals("T-Shirts", next.getStringExtra(main.getString(R.string.title)));
        assertEquals("102", ((CategoryModel) next.getSerializableExtra(main.getString(R.string.categorymodel))).getCategory_id());
    }

    @Test
    public void tappingACategoryWithSubCategoriesShowsThemInTheCategoryContainer() throws Exception {
        MainActivityContainer page = containerWithRows();
        assertTrue(AppHost.screen(page).contains("Men\n"));
        // Row 0 is "Men", which has one sub-category, so tapping it opens another category
        // container instead of a product list.
        tapRow(rows(page), 0);

        Intent next = next(page, MainActivityContainer.class);
        JSONObject feature = new JSONObject(next.getStringExtra("feature_details"));
        assertEquals("CONTAINER_CATEGORY", feature.getString("container_id"));
        // The new container's feature_name is the tapped category's name, not the "Shop" this page
        // was opened with.
        assertEquals("Men", feature.getString("feature_name"));

        // Opens the captured Intent as a real screen, to check that the sub-category list reaches
        // it and holds only "Men shirts".
        MainActivityContainer subPage = open(MainActivityContainer.class, next);
        String screen = AppHost.screen(subPage);
        assertTrue(screen, screen.contains("Men shirts"));
        assertEquals(1, rows(subPage).getAdapter().getItemCount());
    }

    @Test
    public void tappingAChildCategoryShowsItsProductsUnderItsTitle() throws Exception {
        MainActivityContainer page = containerWithRows();
        // Row 1, T-Shirts, has no sub-categories and its categoryType is 'category', so tapping it
        // opens SubCategoryActivity.
        tapRow(rows(page), 1);

        Intent next = next(page, SubCategoryActivity.class);
        // Here ID is an int extra holding 1, not the category id string. The default -1 makes a
        // missing extra fail the check.
        assertEquals(1, next.getIntExtra("ID", -1));
        SubCategoryActivity sub = open(SubCategoryActivity.class, next);
        assertEquals("T-Shirts", AppHost.title(sub));
        String screen = AppHost.screen(sub);
        assertTrue(screen, screen.contains("Classic White Tee") && screen.contains("Striped Navy Tee"));
        // Only collection 102's products may appear, so the tote bag from another collection must
        // be absent.
        assertFalse(screen, screen.contains("Canvas Tote Bag"));
    }

    @Test
    public void tappingAProductRowOpensThatProductsPage() throws Exception {
        MainActivityContainer page = containerWithRows();
        // Row 2 has categoryType 'product', so its category_id 11 and its name become the
        // product_id and title of a ProductModel passed to the product page.
        tapRow(rows(page), 2);

        Intent next = next(page, ProductDetailsActivity.class);
        ProductModel product = (ProductModel) next.getSerializableExtra("TAG");
        assertEquals("11", product.getProduct_id());
        assertEquals("Gift Card", product.getTitle());
        assertEquals(0, next.getIntExtra("ID", -1));
    }

    @Test
    public void tappingAWebRowOpensItsAddressInTheBrowser() throws Exception {
        MainActivityContainer page = containerWithRows();
        tapRow(rows(page), 3);

        // awaitNext is used because the browser Intent names no activity class for next to match.
        Intent next = awaitNext(page);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("http://sample-store.example/pages/sizes"), next.getData());
    }

    @Test
    public void tappingAPromoBannerOpensItsCollection() throws Exception {
        MainActivityContainer page = containerWithRows();
        RecyclerView list = rows(page);
        // The promo row at position 4 may lie below the visible area. Scrolling and idling first
        // makes its view holder exist; otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(4);
        AppHost.idle(100);
        ViewGroup banners = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.home_screen_collections_LinearLayout);
        // The promo row lists a single banner (limit 1), so the first child of the banner layout
        // is that banner.
        banners.getChildAt(0).performClick();

        Intent next = next(page, ProductActivity.class);
        // The banner's category 103 opens ProductActivity with ID "103" and the title
        // "Accessories".
        assertEquals("103", next.getStringExtra("ID"));
        assertEquals("Accessories", next.getStringExtra(page.getString(R.string.title)));
    }
}
