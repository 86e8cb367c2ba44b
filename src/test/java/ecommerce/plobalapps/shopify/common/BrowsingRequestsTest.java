/*
 * Robolectric tests that send requests through the inherited ask helper with a given what code and
 * check the reply Bundle. Codes 1, 5, 6, 7 and 12 cover app details, collection paging, product
 * details, keyword search and the list of sort orders. Three of the four tests call
 * AppHost.storeSampleApp first. Two private helpers pull the titles or the last product out of a
 * reply's product list, and the last product is sent back with the next page request.
 */
package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static shop127.android.app.AppHost.str;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.SortItems;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.config.AppController;

/** App details, a collection's pages, keyword search and a product's details, as the screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingRequestsTest extends RequestsTestBase {

    private Bundle appDetails(String code) throws Exception {
        // The request carries the AppController app info JSON under "app_details" and the preview
        // code under "ID".
        return ask(1, bundle("app_details", AppController.getInstance(context).getAppInfoJson().toString(), "ID", code));
    }

    @Test
    public void appDetailsForTheSampleCodeAndForAnUnknownCode() throws Exception {
        // The sample code must resolve to an app with a theme_json and a shopify ecomm platform,
        // with status 200 and error 0.
        Bundle sample = appDetails("plobalsampleapp");
        assertTrue(sample.getBoolean("REQUEST_STATUS"));
        JSONObject response = new JSONObject(sample.getString("RESPONSE", ""));
        assertEquals(200, response.getInt("status"));
        assertEquals(0, response.getInt("error"));
        JSONObject app = response.getJSONObject("app");
        assertNotNull(app.getJSONObject("theme_json"));
        assertEquals("shopify", app.getJSONObject("dependency_json").getJSONObject("ecomm").getString("platform"));

        // ReviewActivity reads status and error of a failure, then shows "app not found"
        Bundle unknown = appDetails("no-such-app");
        assertFalse(unknown.getBoolean("REQUEST_STATUS"));
        JSONObject error = new JSONObject(unknown.getString("RESPONSE", ""));
        assertEquals(1, error.getInt("error"));
        // An unknown code must come back with error 1 and a status that is none of 200, 402 or
        // 426.
        assertTrue(error.getInt("status") != 200 && error.getInt("status") != 402 && error.getInt("status") != 426);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void collectionPagesComeInTheChosenSortOrderUntilTheEnd() throws Exception {
        AppHost.storeSampleApp();
        ArrayList<SortItems> sorts = (ArrayList<SortItems>) ask(12, new Bundle()).getSerializable(str(R.string.avail_soting_type_list));
        String priceAsc = null;
        // Keeps the last sort whose sort_by equals the price_asc string, and stays null if none
        // matches.
        for (SortItems sort : sorts) {
            priceAsc = sort.getSort_by().equals(str(R.string.price_asc)) ? sort.getSort_by() : priceAsc;
        }
        assertNotNull("price low to high offered", priceAsc);

        // New Arrivals: 7 products, 6 a page
        Bundle first = ask(5, bundle("ID", "101", "TAG", "", "SORT_ORDER", priceAsc));
        assertTrue(first.getBoolean("REQUEST_STATUS"));
        assertEquals("New Arrivals", first.getString(str(R.string.title)));
        assertEquals(List.of("Striped Navy Tee", "Classic White Tee", "Graphic Tee Sunset", "Organic V-Neck", "Linen Shirt",
                "Sunglasses Aviator"), titles(first));
        assertFalse(first.getBoolean("products_end"));

        // The next request returns the first reply's TAG together with its last product. The one
        // remaining product, Rain Jacket, then arrives with products_end true.
        Bundle next = ask(5, bundle("ID", "101", "TAG", first.getString("TAG"), "SORT_ORDER", priceAsc,
                str(R.string.product_list), lastOf(first)));
        assertTrue(next.getBoolean("REQUEST_STATUS"));
        assertEquals(List.of("Rain Jacket"), titles(next));
        assertTrue(next.getBoolean("products_end"));

        // An unknown collection id gives a false status and a message.
        Bundle unknown = ask(5, bundle("ID", "999", "TAG", "", "SORT_ORDER", ""));
        assertFalse(unknown.getBoolean("REQUEST_STATUS"));
        assertNotNull(unknown.getString(str(R.string.message)));
    }

    @Test
    public void keywordSearchFindsAHitAndEndsEmptyWithout() throws Exception {
        AppHost.storeSampleApp();
        // The trailing space in "beanie " must come back unchanged in the echoed keywords, and the
        // search still finds Wool Beanie.
        Bundle hit = ask(7, bundle(str(R.string.keywords), "beanie ", "TAG", "", str(R.string.list), new ArrayList<ProductModel>()));
        assertTrue(hit.getBoolean("REQUEST_STATUS"));
        assertEquals("beanie ", hit.getString(str(R.string.keywords)));
        assertEquals(List.of("Wool Beanie"), titles(hit));
        assertTrue(hit.getBoolean("products_end"));

        // A search with no match still succeeds, with an empty list and products_end set.
        Bundle none = ask(7, bundle(str(R.string.keywords), "submarine", "TAG", "", str(R.string.list), new ArrayList<ProductModel>()));
        assertTrue(none.getBoolean("REQUEST_STATUS"));
        assertEquals("submarine", none.getString(str(R.string.keywords)));
        assertEquals(List.of(), titles(none));
        assertTrue(none.getBoolean("products_end"));
    }

    @Test
    public void productDetailsCompleteAPartialProduct() throws Exception {
        AppHost.storeSampleApp();
        ProductModel partial = new ProductModel();
        partial.setProduct_id("1");
        // Marked partial so that the request has to fill in the missing details.
        partial.setIsAllDetailsAvailable(false);
        Bundle reply = ask(6, bundle(str(R.string.list), partial));
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        assertTrue(reply.getBoolean(str(R.string.json_key_show_out_of_stock_products), false));
        // The reply must not carry a "TAG" entry.
        assertFalse("nothing to toast", reply.containsKey("TAG"));
        ProductModel product = (ProductModel) reply.getSerializable(str(R.string.list));
        assertEquals("Classic White Tee", product.getTitle());
        assertTrue(product.isAllDetailsAvailable());
        assertEquals(3, product.getVariantList().size());
        // The second variant, at index 1, must have id 102 and price 15.
        assertEquals("102", product.getVariantList().get(1).getVariants_Id());
        assertEquals(15f, product.getVariantList().get(1).getPrice(), 0.001);
        assertEquals("Size", product.getOptionList().get(0).getName());
        assertEquals(List.of("S", "M", "L"), product.getOptionList().get(0).getValues());
        assertFalse(product.getImageInfoList().isEmpty());
        assertTrue(product.getDescription().contains("Soft cotton tee"));
    }

    @SuppressWarnings("unchecked")
    private List<String> titles(Bundle reply) {
        List<String> titles = new ArrayList<>();
        // If the reply has no product list, the cast value is null and the loop throws, which
        // fails the test.
        for (ProductModel p : (ArrayList<ProductModel>) reply.getSerializable(str(R.string.product_list))) {
            titles.add(p.getTitle());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private ProductModel lastOf(Bundle reply) {
        ArrayList<ProductModel> page = (ArrayList<ProductModel>) reply.getSerializable(str(R.string.product_list));
        // An empty page would fail here, since size minus one is -1.
        return page.get(page.size() - 1);
    }
}
