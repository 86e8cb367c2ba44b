/*
 * Robolectric tests for the home screen in two layouts: the sample app's own layout, and the one
 * chosen by any other layout id, which openGridHome selects by setting layout_id to 1. Each test
 * opens home through HomeScreenBase and reads the screen as text through shown. It then scrolls,
 * taps, or changes preferences or the ShopBackend sample data, and checks the text, view child
 * counts, or the intent started next. Tests that change backend data put it back in a finally
 * block, so later tests see the original sample. The h1000dp qualifier fixes the screen height,
 * which the expected screen texts and scroll distances depend on.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.tap;
import static shop127.android.app.AppHost.tapText;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SearchProductActivity;
import shop127.android.app.vision.barcode.BarcodeCaptureActivity;
import shopbackend.ShopBackend;

/** Home jobs: the sample app's home (layout 33, HomeFragment2) and the other home layout (HomeFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeJobsTest extends HomeScreenBase {

    /** Opens the home screen with any other layout id in the app details: HomeFragment. */
    private void openGridHome() throws Exception {
        // The layout id has to be in the details before openHome, because it decides which layout
        // is built.
        homeFeature("layout_id", "1");
        openHome();
    }

    /**
     * Both layouts use this id for their product list. Tests scroll it to reach later sections and
     * read its adapter count.
     */
    private RecyclerView grid() {
        return main.findViewById(R.id.home_screen_collections_popular_product_gridview);
    }

    @Test
    public void openingSampleHomeShowsBannersAndCollectionSection() throws Exception {
        openHome();
        String screen = shown();
        // The toolbar title is the first text on screen.
        assertTrue(screen, screen.startsWith("Home\n"));
        // $25.00 and 28% off belong to Graphic Tee Sunset: at $18.00 against $25.00 the discount
        // is 1 - 18/25 = 0.28.
        assertTrue(screen, screen.contains("New Arrivals\nView more\nLinen Shirt\n$45.00\nGraphic Tee Sunset\n$18.00\n$25.00\n28% off"));
        assertTrue(screen, screen.contains("Out of stock\nSunglasses Aviator"));
        // the search bar belongs to menu type 7 only
        assertFalse(screen, screen.contains("Search products"));
        // one indicator dot per banner of the banner section (collections 104, 105, 101)
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.indicator)).getChildCount());

        // below: the listed products section and the recommendations section
        grid().scrollBy(0, 800);
        // Each scroll is followed by idle so the rows brought into view are bound before the
        // screen is read.
        AppHost.idle(800);
        screen = shown();
        // Wool Beanie at $12.00 against $18.00 gives 1 - 12/18 ≈ 0.33, shown as 33% off.
        assertTrue(screen, screen.contains("Staff Picks\nOrganic V-Neck\n$22.00\nWool Beanie\n$12.00\n$18.00\n33% off\nLinen Shirt"));
        assertTrue(screen, screen.contains("Trending now\nView more\nGraphic Tee Sunset"));
    }

    @Test
    public void sampleProductImagesLoadFromTheAppsAssets() throws Exception {
        openHome();
        // a loaded image is a bitmap; a failed load leaves the no-image drawable
        assertTrue(((ImageView) card("Linen Shirt").findViewById(R.id.imageview_product)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void leavingHomeWhileAnImageRetryIsPendingKeepsTheAppRunning() throws Exception {
        // Product 7's first image is pointed at a path the test expects to fail. The original src
        // is kept so finally can restore the shared sample data.
        JSONObject image = ShopBackend.get().product("7").getJSONArray("images").getJSONObject(0);
        String src = image.getString("src");
        image.put("src", "file:///android_asset/shop/none.jpg");
        // The count is kept in an array because the listener lambda must change it.
        int[] failed = {0};
        // the first load has failed and its retry is under way when the user takes another tab
        Picasso.setSingletonInstance(new Picasso.Builder(app).listener((picasso, uri, e) -> {
            // The Cart tab is clicked only on the first failure, from inside the listener, so the
            // retry finishes after home has been left.
            if (failed[0]++ == 0) {
                AppHost.findText(main.findViewById(R.id.main_menu_tabs), "Cart").performClick();
            }
        }).build());
        try {
            // start_feature is set before opening; the test then taps the Home tab itself to reach
            // home.
            details.put("start_feature", "3");
            openHome();
            AppHost.tapTab(main, "Home");
            // Waits in 250 ms steps until a second failure or 15000 ms, so a retry that never
            // comes ends in the count assertion rather than a hang.
            for (int t = 0; t < 15000 && failed[0] < 2; t += 250) {
                AppHost.idle(250);
            }
            // the retry failed after the tab had gone
            assertEquals(2, failed[0]);
            assertEquals("Cart", AppHost.title(main));
        } finally {
            // Restored even when an assertion fails, since the backend data outlives this test.
            image.put("src", src);
        }
    }

    @Test
    public void openingOtherHomeLayoutShowsBannersFeaturedTitleAndProductGrid() throws Exception {
        openGridHome();
        assertTrue(shown(), shown().startsWith("Home\nSearch\n0\nNew arrivals\n"));
        // smart banners (Sale, Summer) in the pager, custom banners (New Arrivals, T-Shirts, Accessories) below
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // The custom banners are the direct children of this layout, one view each.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.home_screen_collections_LinearLayout)).getChildCount());
        // the first page of the featured collection (page size 6)
        assertEquals(8, grid().getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheCollectionEnds() throws Exception {
        openGridHome();
        // Each scroll to the end is followed by idle so the page it asks for is added before the
        // next scroll. After two scrolls, the count rises from 8 (header, six products, footer) to
        // 9.
        grid().scrollBy(0, 3000);
        AppHost.idle(600);
        grid().scrollBy(0, 3000);
        AppHost.idle(600);
        assertTrue(shown(), shown().contains("Organic V-Neck"));
        // header, 7 products, footer: the collection has ended, so no further page is asked for
        assertEquals(9, grid().getAdapter().getItemCount());
        // A third scroll to the end must not change the count once the collection has ended.
        grid().scrollBy(0, 3000);
        AppHost.idle(600);
        assertEquals(9, grid().getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndOfflineLoadsNothingAndSaysSo() throws Exception {
        openGridHome();
        // Offline is switched on only after the first page has loaded, so only the next-page
        // request is refused.
        offline(true);
        grid().scrollBy(0, 3000);
        AppHost.idle(600);
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // Still 8, the header, six products of the first page and the footer, since nothing was
        // added while offline.
        assertEquals(8, grid().getAdapter().getItemCount());
    }

    @Test
    public void tappingNewUpdatesReplacesTheCachedProducts() throws Exception {
        // The backend has no product 99, so seeing Old Hat proves the cache was shown, and its
        // absence proves the cache was replaced.
        ProductModel old = new ProductModel();
        old.setProduct_id("99");
        old.setTitle("Old Hat");
        // Written as a Gson list under the cache key before opening, so home first shows the cache
        // and then finds that the fresh list differs.
        prefs.edit().putString(app.getString(R.string.home_product_cached_list_json),
                new Gson().toJson(new ArrayList<>(Arrays.asList(old)))).commit();
        openGridHome();
        String screen = shown();
        assertTrue(screen, screen.contains(app.getString(R.string.msg_new_updates_available) + "\n"));
        assertTrue(screen, screen.contains("Old Hat"));

        // The tap replaces the cached products with the fresh list and hides the notice.
        tap(main.findViewById(R.id.home_new_updates_available));
        screen = shown();
        assertFalse(screen, screen.contains("Old Hat"));
        assertFalse(screen, screen.contains(app.getString(R.string.msg_new_updates_available)));
        assertTrue(screen, screen.contains("Linen Shirt"));
    }

    @Test
    public void changedHomeSectionsShowNewUpdatesAndTheTapShowsThem() throws Exception {
        openHome();
        // Renaming the second section changes what the next home load receives; finally puts the
        // name back for later tests.
        JSONObject section = ShopBackend.get().home().getJSONArray("sections").getJSONObject(1);
        section.put("name", "Just In");
        try {
            // Leaving and returning to home makes it load again; the old name stays on screen next
            // to the notice until the tap.
            AppHost.tapTab(main, "Cart");
            AppHost.tapTab(main, "Home");
            String screen = shown();
            assertTrue(screen, screen.contains("New Arrivals\nView more") && screen.contains(app.getString(R.string.msg_new_updates_available)));
            tap(main.findViewById(R.id.home_new_updates_available));
            screen = shown();
            assertFalse(screen, screen.contains(app.getString(R.string.msg_new_updates_available)));
            assertTrue(screen, screen.contains("Just In\nView more\nLinen Shirt"));
        } finally {
            section.put("name", "New Arrivals");
        }
    }

    @Test
    public void tappingSearchBarOpensProductSearch() throws Exception {
        // Set before openHome, because the search bar is only built in when home is opened with
        // this menu type.
        details.put("menu_type", "7");
        openHome();
        assertTrue(shown(), shown().contains("Search products"));
        tap(main.findViewById(R.id.home_screen_collections_popular_product_searchView_relativeLayout));
        next(main, SearchProductActivity.class);
    }

    @Test
    public void tappingSearchBarWithScannerOpensScannerUnlessCameraWasDenied() throws Exception {
        details.put("menu_type", "7");
        // With the scanner preference on, the search bar opens the barcode scanner instead of text
        // search.
        prefs.edit().putBoolean(app.getString(R.string.barcode_scanner), true).commit();
        openHome();
        tap(main.findViewById(R.id.home_screen_collections_popular_product_searchView_relativeLayout));
        Intent scanner = next(main, BarcodeCaptureActivity.class);
        // The scanner starts with autofocus on and flash off.
        assertTrue(scanner.getBooleanExtra("AutoFocus", false));
        assertFalse(scanner.getBooleanExtra("UseFlash", true));

        // a stored "allowed" that the system no longer grants is corrected, and text search opens
        prefs.edit().putBoolean(app.getString(R.string.has_camera_permission), true).commit();
        // The stored preference says allowed while the system denies the camera, so the tap must
        // fall back to text search.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        tap(main.findViewById(R.id.home_screen_collections_popular_product_searchView_relativeLayout));
        next(main, SearchProductActivity.class);
        // The read defaults to true, so false shows the stored value was rewritten, not just
        // missing.
        assertFalse(prefs.getBoolean(app.getString(R.string.has_camera_permission), true));
    }

    @Test
    public void tappingBannerOpensItsCollection() throws Exception {
        openHome();
        // The pager's first child is the first banner, which the test expects to be collection
        // 104, titled Sale.
        tap(((ViewGroup) main.findViewById(R.id.pager)).getChildAt(0));
        Intent intent = next(main, ProductActivity.class);
        assertEquals("104", intent.getStringExtra("ID"));
        assertEquals("Sale", intent.getStringExtra(app.getString(R.string.title)));
        // The collection id is sent twice, as the ID string and inside the serialized
        // CategoryModel.
        assertEquals("104", ((CategoryModel) intent.getSerializableExtra(app.getString(R.string.categorymodel))).getCategory_id());
    }

    @Test
    public void tappingCustomBannerOfOtherHomeLayoutOpensItsCollection() throws Exception {
        openGridHome();
        // Child 1 is the second custom banner, T-Shirts, collection 102.
        tap(((ViewGroup) main.findViewById(R.id.home_screen_collections_LinearLayout)).getChildAt(1));
        Intent intent = next(main, ProductActivity.class);
        assertEquals("102", intent.getStringExtra("ID"));
        assertEquals("T-Shirts", intent.getStringExtra(app.getString(R.string.title)));
    }

    @Test
    public void tappingViewMoreOpensTheWholeCollection() throws Exception {
        openHome();
        // At the top of the screen, the first View more found belongs to the New Arrivals section,
        // collection 101.
        tapText(main, "View more");
        Intent intent = next(main, ProductActivity.class);
        assertEquals("101", intent.getStringExtra("ID"));
        assertEquals("New Arrivals", intent.getStringExtra(app.getString(R.string.title)));
        assertEquals("101", ((CategoryModel) intent.getSerializableExtra(app.getString(R.string.categorymodel))).getCategory_id());
        // A plain collection has no TAG extra; only the recommendation list sets it.
        assertNull(intent.getStringExtra("TAG"));
    }

    @Test
    public void tappingViewMoreOfRecommendationsOpensThemAsLimespotList() throws Exception {
        openHome();
        // After the scroll, the test expects the first View more found to be the recommendations
        // section's.
        grid().scrollBy(0, 800);
        AppHost.idle(800);
        tapText(main, "View more");
        Intent intent = next(main, ProductActivity.class);
        assertEquals("trending", intent.getStringExtra("ID"));
        assertEquals("Trending now", intent.getStringExtra(app.getString(R.string.title)));
        assertEquals("LIMESPOT", intent.getStringExtra("TAG"));
        // The whole section is passed as a LayoutModel under the LIMESPOT key, and the list screen
        // reads its name from that model.
        assertEquals("Trending now", ((LayoutModel) intent.getSerializableExtra("LIMESPOT")).getName());
    }

    @Test
    public void tappingProductCardOpensItsDetails() throws Exception {
        openHome();
        tap(card("Striped Navy Tee"));
        Intent intent = next(main, ProductDetailsActivity.class);
        ProductModel product = (ProductModel) intent.getSerializableExtra("TAG");
        assertEquals("2", product.getProduct_id());
        // ID carries the int 0, and the product itself travels as the serialized model under TAG.
        assertEquals(0, intent.getIntExtra("ID", -1));
    }

    @Test
    public void tappingProductCardOfOtherHomeLayoutOpensItsDetails() throws Exception {
        openGridHome();
        tap(card("Graphic Tee Sunset"));
        Intent intent = next(main, ProductDetailsActivity.class);
        assertEquals("4", ((ProductModel) intent.getSerializableExtra("TAG")).getProduct_id());
    }

    @Test
    public void productActionsConfigPutsItsKnownIconsOnEachCard() throws Exception {
        // Four actions are configured for layout 1, and the card builds icons only for the types
        // it knows.
        prefs.edit().putString(app.getString(R.string.product_actions_home),
                "[{\"type\":\"fav\",\"layout_id\":\"1\"},{\"type\":\"share\",\"layout_id\":\"1\"},"
                        + "{\"type\":\"addtocart\",\"layout_id\":\"1\"},{\"type\":\"zoom\",\"layout_id\":\"1\"}]").commit();
        openHome();
        ViewGroup row = card("Linen Shirt").findViewById(R.id.product_action_linearLayout);
        // the unknown type is left out
        assertEquals(3, row.getChildCount());
        // The third action's view holds its icon image view.
        assertNotNull(row.getChildAt(2).findViewById(R.id.product_action_item_imgView));
    }
}
