/*
 * Checks the product search screen and the barcode scanner it opens, by driving them through the
 * helpers in AppHost and the base class. Each test opens the search activity, types into its
 * field, lets simulated time pass, then reads the rendered text, the results list's item count,
 * toasts, dialogs or the next started intent. Results come only after a typing pause, so most
 * tests wait 1000 ms after setting text. Scanner tests first store the scanner preferences and
 * grant the camera through the permission callback, because the camera itself cannot run under
 * Robolectric.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.ProductModel;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SearchProductActivity;
import shop127.android.app.vision.barcode.BarcodeCaptureActivity;

/** SearchProductActivity, and the barcode screen it opens, whose camera can't run here. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends BrowseTestBase {

    /**
     * Starts a fresh search screen through AppHost.open with an explicit intent, so every test
     * begins from the category list.
     */
    private SearchProductActivity openSearch() {
        return open(SearchProductActivity.class, new Intent(app, SearchProductActivity.class));
    }

    private static EditText field(SearchProductActivity search) {
        return search.findViewById(R.id.search_product_search_edittext);
    }

    /** Types the text and waits past the 600 ms pause for the results. */
    private static String search(SearchProductActivity search, String text) {
        field(search).setText(text);
        AppHost.idle(1000);
        return AppHost.screen(search);
    }

    private static RecyclerView results(SearchProductActivity search) {
        return search.findViewById(R.id.search_product_productlist_listview);
    }

    @Test
    public void openingSearchShowsTheCategoriesToChooseFrom() {
        SearchProductActivity search = openSearch();

        String screen = AppHost.screen(search);
        // The heading, first category and its subtitle must appear in this order, each on its own
        // line, which pins the layout as well as the content.
        assertTrue(screen, screen.contains(search.getString(R.string.select_from_category) + "\nNew Arrivals\nJust in"));
    }

    @Test
    public void typingAWordShowsTheMatchingProductsOnlyAfterAPause() {
        SearchProductActivity search = openSearch();
        field(search).setText("te");
        AppHost.idle(300);
        field(search).setText("tee");
        AppHost.idle(400);
        // 700 ms after the first letters and 400 ms after the last: nothing asked for yet
        String waiting = AppHost.screen(search);
        assertTrue(waiting, waiting.contains(search.getString(R.string.search_product_searching_product_message) + " \"tee\""));
        assertFalse(waiting, waiting.contains("Classic White Tee"));

        // Another 600 ms makes 1000 ms since the last change, past the pause, so the request for
        // "tee" has now run.
        AppHost.idle(600);
        String screen = AppHost.screen(search);
        assertTrue(screen, screen.contains(search.getString(R.string.search_result) + " \"tee\"\nClassic White Tee\n$15.00"));
        // Written as products plus one: three matching products and one extra adapter item.
        assertEquals(3 + 1, results(search).getAdapter().getItemCount());
    }

    @Test
    public void aWordWithoutMatchesSaysSo() {
        SearchProductActivity search = openSearch();

        String screen = search(search, "umbrella");
        assertTrue(screen, screen.contains(search.getString(R.string.no_search_result) + " \"umbrella\""));
        // No price sign anywhere proves that no product row was drawn.
        assertFalse(screen, screen.contains("$"));
    }

    @Test
    public void typingOfflineAsksToCheckTheConnection() {
        SearchProductActivity search = openSearch();
        // Going offline after the screen opens means the categories loaded, and only the typed
        // search meets the missing connection.
        offline(true);

        String screen = search(search, "tee");
        assertEquals(search.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // The connection message shows both as a toast and in the screen text.
        assertTrue(screen, screen.contains(search.getString(R.string.check_internet)));
        assertFalse(screen, screen.contains("Classic White Tee"));
    }

    @Test
    public void scrollingToTheEndOfTheResultsLoadsTheNextPage() {
        SearchProductActivity search = openSearch();
        search(search, "summer");
        RecyclerView list = results(search);
        // The first page for "summer" holds six products plus the extra item.
        assertEquals(6 + 1, list.getAdapter().getItemCount());

        // Scrolled twice; only after both does the count grow by one product, from six to seven,
        // and the end-of-list text is expected.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(7 + 1, list.getAdapter().getItemCount());
        assertTrue(AppHost.screen(search).contains(search.getString(R.string.product_list_end)));
    }

    @Test
    public void scrollingToTheEndOfflineShowsTheFooterErrorAndAToast() {
        SearchProductActivity search = openSearch();
        search(search, "summer");
        // Offline only after the first page has loaded, so the page request fails while the six
        // loaded products remain.
        offline(true);
        RecyclerView list = results(search);
        scrollToEnd(list);

        assertEquals(6 + 1, list.getAdapter().getItemCount());
        assertEquals(search.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(search).contains(search.getString(R.string.popular_product_end_error)));
    }

    @Test
    public void theCloseIconClearsTheWordAndShowsTheCategoriesAgain() {
        SearchProductActivity search = openSearch();
        search(search, "tee");
        View close = search.findViewById(R.id.search_product_closeicon_imageview);
        assertTrue(close.isShown());

        close.performClick();
        // Waits the full pause so that any search started by clearing the text has also run before
        // the screen is read.
        AppHost.idle(1000);
        String screen = AppHost.screen(search);
        assertEquals("", field(search).getText().toString());
        assertFalse(close.isShown());
        assertTrue(screen, screen.contains(search.getString(R.string.select_from_category) + "\nNew Arrivals"));
        assertFalse(screen, screen.contains("Classic White Tee"));
    }

    @Test
    public void theSearchKeyKeepsTheResultsAndTheBackArrowCloses() {
        SearchProductActivity search = openSearch();
        search(search, "tee");
        // The search key is sent after the results are already shown, and the count must be
        // unchanged with the screen still open.
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.idle(1000);
        assertEquals(3 + 1, results(search).getAdapter().getItemCount());
        assertFalse(search.isFinishing());

        search.findViewById(R.id.search_product_backarrow_imageview).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void tappingAProductOpensItsPage() {
        SearchProductActivity search = openSearch();
        search(search, "tee");
        tapRow(results(search), 0);

        Intent next = next(search, ProductDetailsActivity.class);
        assertEquals("Classic White Tee", ((ProductModel) next.getSerializableExtra("TAG")).getTitle());
        // The ID extra is expected to equal the tapped row, 0, while TAG carries the product
        // itself.
        assertEquals(0, next.getIntExtra("ID", -1));
    }

    /** The search screen with the barcode scanner on and the camera not yet allowed: it shows the camera banner. */
    private SearchProductActivity openSearchWithCameraBanner() {
        // Uses commit, which writes synchronously, so both flags are stored before the activity
        // opens and reads them.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.barcode_scanner), true)
                .putBoolean(app.getString(R.string.has_camera_permission), false).commit();
        return openSearch();
    }

    /** The scanner as the search screen opens it once the camera is allowed. */
    private BarcodeCaptureActivity openScanner() {
        SearchProductActivity search = openSearchWithCameraBanner();
        // Request code 2 matches the code the banner asks with, as asserted in the permission
        // test, so the activity treats this as its own camera request.
        search.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        return open(BarcodeCaptureActivity.class, next(search, BarcodeCaptureActivity.class));
    }

    @Test
    public void theCameraBannerAsksForThePermissionThenOpensTheScannerOrExplainsTheRefusal() {
        SearchProductActivity search = openSearchWithCameraBanner();
        search.findViewById(R.id.search_enable_permission_clickhere_TextView).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(search).getLastRequestedPermission().requestCode);

        // A refusal shows a dialog with the no-camera message instead of opening the scanner.
        search.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(search.getString(R.string.no_camera_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Granting afterwards opens the scanner, finishes the search screen and stores
        // has_camera_permission as true.
        search.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        next(search, BarcodeCaptureActivity.class);
        assertTrue(search.isFinishing());
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.has_camera_permission), false));
    }

    @Test
    public void aNameSearchedOnTheScannerShowsItsResultsInTheProductList() {
        BarcodeCaptureActivity scanner = openScanner();
        ((EditText) scanner.findViewById(R.id.barcode_search_editText)).setText("tee");
        scanner.findViewById(R.id.barcode_search_imageView).performClick();

        // A word searched on the scanner leaves as an ACTION_SEARCH intent to ProductActivity,
        // whose title is the word itself.
        Intent next = next(scanner, ProductActivity.class);
        assertEquals(Intent.ACTION_SEARCH, next.getAction());
        ProductActivity results = open(ProductActivity.class, next);
        assertEquals("tee", AppHost.title(results));
        String screen = AppHost.screen(results);
        assertTrue(screen, screen.contains("Classic White Tee") && screen.contains("Striped Navy Tee"));
        // a complete search list has nothing to sort or filter: the bar stays hidden
        assertEquals(View.GONE, results.findViewById(R.id.linear_layout_buttons).getVisibility());

        // one hit: the results are the whole list, no page is asked for and no footer error shows
        ((EditText) scanner.findViewById(R.id.barcode_search_editText)).setText("jacket");
        scanner.findViewById(R.id.barcode_search_imageView).performClick();
        ProductActivity one = open(ProductActivity.class, next(scanner, ProductActivity.class));
        // Scrolling a one-hit list to its end must not show the footer error.
        scrollToEnd(one.findViewById(R.id.product_recyclerview));
        assertFalse(AppHost.screen(one), AppHost.screen(one).contains(one.getString(R.string.popular_product_end_error)));
    }

    @Test
    public void theScannerIgnoresAnEmptyFieldSaysWhenNothingMatchesAndItsBackArrowCloses() {
        BarcodeCaptureActivity scanner = openScanner();
        EditText field = scanner.findViewById(R.id.barcode_search_editText);
        // With an empty field the search key does nothing, and no toast appears within 500 ms.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.idle(500);
        assertEquals(0, ShadowToast.shownToastCount());

        field.setText("umbrella");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.idle(500);
        assertEquals(scanner.getString(R.string.no_search_result) + " \"umbrella\"", ShadowToast.getTextOfLatestToast());
        // A word without matches shows the no-result toast but starts no activity.
        assertNull(shadowOf(scanner).getNextStartedActivity());

        scanner.findViewById(R.id.barcode_backarrow_imageview).performClick();
        assertTrue(scanner.isFinishing());
    }
}
