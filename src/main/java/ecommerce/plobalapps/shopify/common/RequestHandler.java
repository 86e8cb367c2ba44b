/*
 * Answers the shop screens' catalogue, home, configuration and recommendation requests by reading
 * the store backend and packing the results into a reply Bundle. sendRequest switches on the
 * message code and either calls a private helper or handles the code inline, then sends one reply
 * under the same code or a remapped one. Any exception is reported, sets REQUEST_STATUS to false,
 * and the reply is still sent. Codes it does not handle go to a new ShoppingRequests, which sends
 * its own reply. The list codes share the helpers for paging, sort-key mapping and filter
 * extraction.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.plobalapps.shopify.parser.ProductParser;

import plobalapps.android.baselib.model.CategoryConfigModel;
import plobalapps.android.baselib.model.FilterModel;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.SortItems;
import plobalapps.android.baselib.model.integrations.CartLocalDeliveryModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.ProductStore;

import shop127.android.app.R;
import shopbackend.ShopBackend;

/**
 * The shop module's request handler: AppController hands it every service request but 1, 41 and
 * 54, on the service's thread. It answers from the store and replies to the request's Messenger,
 * under the request's code (2 is answered as 2 and 3, 56 as 55, 11 and 39 as 4), with a copy of
 * the request's Bundle plus the result keys: echoed keys and objects stay the same instances.
 * Paged lists take and give the page number as "TAG" ("" = the first page).
 */
public class RequestHandler {
    /**
     * The key of the success flag that every sent reply carries; ShoppingRequests uses the same
     * key.
     */
    private static final String STATUS = "REQUEST_STATUS";
    /** The sort_by values the screens use, and the store's sort order for each. */
    private static final int[] SORT_NAMES = {R.string.best_selling_desc, R.string.price_asc, R.string.price_desc,
            R.string.title_asc, R.string.title_desc, R.string.created_desc, R.string.created_asc, R.string.manual_asc};
    /**
     * Parallel to SORT_NAMES by index, so both arrays must keep the same length and order; for
     * example, index 1 pairs price_asc with "price-asc".
     */
    private static final String[] SORT_KEYS = {"best-selling", "price-asc", "price-desc", "alpha-asc", "alpha-desc",
            "created-desc", "created", "manual"};

    private final Context context;
    /**
     * One backend instance per handler; all catalogue and home data below comes from it.
     */
    private final ShopBackend backend = ShopBackend.get();
    private final ProductParser parser;
    private final Utility utility;

    public RequestHandler(Context context) {
        this.context = context;
        this.parser = new ProductParser(context);
        this.utility = Utility.getInstance(context);
    }

    /**
     * Returns true for every code handled here, even when the work failed. Only the default branch
     * can return false, by passing on the answer of ShoppingRequests.
     */
    public boolean sendRequest(Message msg) {
        Bundle request = msg.getData();
        Bundle reply = new Bundle(request);
        // Kept in a local variable because some branches change the code the reply goes out under
        // before the single send after the switch.
        int what = msg.what;
        try {
            switch (what) {
                case 2:
                    // banners sends its own two replies, so this branch returns before the common
                    // send. If banners throws, the catch still sends a failed reply under 2.
                    banners(msg.replyTo, reply);
                    return true;
                case 5:
                    collectionPage(request, reply);
                    break;
                case 6:
                    product(request, reply);
                    break;
                case 7:
                    search(request, reply);
                    break;
                case 11:
                case 39:
                    // the background data load: the shop's details
                    boolean loaded = !backend.shopInfo().optString("name").isEmpty();
                    // The flag is recorded in ProductStore as well as sent back in the reply.
                    ProductStore.getInstance(context).setDataLoaded(loaded);
                    reply.putBoolean(STATUS, loaded);
                    what = 4;
                    break;
                case 12:
                    sortOptions(reply);
                    break;
                case 14:
                case 38:
                case 61:
                    // sent without data at start; nothing reads a reply
                    return true;
                case 18:
                    homePage(request, reply);
                    break;
                case 29:
                    JSONObject home = backend.home();
                    // getBoolean gives false for an absent key, so "title" is used unless
                    // get_featured_title is set.
                    String title = home.optString(request.getBoolean(str(R.string.get_featured_title)) ? "featured_title" : "title");
                    // The title goes back as JSON text holding it under the message key, not as a
                    // plain string.
                    reply.putString(str(R.string.config), new JSONObject().put(str(R.string.message), title).toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 34:
                    config(msg.replyTo, request, reply);
                    break;
                case 42:
                    // Copies the feature flags into preferences first. The reply's status then
                    // says whether ecomm data is available, not whether storing worked.
                    storeFeatures(utility.getEcomm());
                    reply.putBoolean(STATUS, utility.isEcomDataAvial());
                    break;
                case 50:
                    // A request without "product" throws at getProduct_id, and the catch sends
                    // REQUEST_STATUS false.
                    JSONObject product = backend.product(((ProductModel) request.getSerializable("product")).getProduct_id());
                    // A null product means the backend has none with that id; the reply then
                    // carries an empty description and is_desc_url false.
                    reply.putBoolean(STATUS, product != null);
                    // a product described by a page gives its address, others their HTML
                    boolean page = product != null && product.has("description_url");
                    reply.putBoolean(str(R.string.is_desc_url), page);
                    reply.putString(str(R.string.bundle_pdp_desc), product == null ? "" : product.optString(page ? "description_url" : "body_html"));
                    break;
                case 55:
                case 56:
                    LayoutModel section = (LayoutModel) request.getSerializable("layout_model");
                    // fill refills the section's list in place. Its false result (no products, or
                    // a section without a list) becomes the reply status.
                    reply.putBoolean(STATUS, fill(section, backend.sectionProducts(section.getId())));
                    what = 55;
                    break;
                case 59:
                    // A type of local_delivery asks for delivery times; any other type is treated
                    // as a recommendations request.
                    if ("local_delivery".equals(request.getString(str(R.string.type)))) {
                        deliveryTimes(request, reply);
                    } else if (!recommendations(request, reply)) {
                        // A recommendations request that is not answered returns here without
                        // sending anything.
                        return true;
                    }
                    break;
                case 60:
                    AppConfig.SelectedCurrency currency = AppConfig.settings.getSelectedCurrency();
                    // Succeeds only when a currency is selected and its rate is non-zero.
                    reply.putBoolean(STATUS, currency != null && currency.getRate() != 0);
                    break;
                default:
                    // cart, account and checkout; false for a code neither answers
                    return new ShoppingRequests(context).sendRequest(msg);
            }
        } catch (Exception e) {
            // Failures of any kind are reported, then still answered with REQUEST_STATUS false
            // under the current code. If 11 fails inside the shop-info read, what has not yet
            // become 4, so the failed reply goes out under 11.
            new ErrorReporter(context, e, str(R.string.app_id), str(R.string.api_key), getClass().getSimpleName()).execute();
            reply.putBoolean(STATUS, false);
        }
        // The single reply for every branch that did not return early.
        send(msg.replyTo, what, reply);
        return true;
    }

    /** 2: fills the banner lists of ProductStore, then replies 2 (smart) and 3 (custom). */
    private void banners(Messenger replyTo, Bundle reply) throws JSONException {
        // Both banner lists are stored in ProductStore before either reply is sent, so when reply
        // 2 arrives the custom banners are already stored too.
        ProductStore.setSmartBanners(parser.banners(backend.banners("smart")));
        ProductStore.setCustomBanners(parser.banners(backend.banners("custom")));
        // The smart reply is a separate copy, so its SHOW and STATUS do not carry over into the
        // custom reply built on the original.
        Bundle smart = new Bundle(reply);
        smart.putBoolean(STATUS, true);
        smart.putBoolean("SHOW", !ProductStore.getSmartBanners().isEmpty());
        send(replyTo, 2, smart);
        reply.putBoolean(STATUS, true);
        reply.putBoolean("SHOW", !ProductStore.getCustomBanners().isEmpty());
        send(replyTo, 3, reply);
    }

    /** 5: a page of a collection ("ID"; "null" = all products), sorted and filtered. */
    private void collectionPage(Bundle request, Bundle reply) throws JSONException {
        String id = request.getString("ID");
        JSONObject filters = filters(request);
        boolean showOutOfStock = utility.showOutOfStockProducts("show_out_of_stock_products");
        int page = page(request);
        // An absent ID and the literal text "null" both mean all products. The last argument is
        // true when out-of-stock products are not to be shown.
        JSONObject result = backend.productsPage(id == null || id.equals("null") ? null : id,
                sortKey(request.getString("SORT_ORDER")), filters, page, !showOutOfStock);
        reply.putBoolean(str(R.string.json_key_show_out_of_stock_products), showOutOfStock);
        // The filter flag is set only when the request carried a filter list. It is true when at
        // least one entry had both a name and values_selected.
        if (filters != null) {
            reply.putBoolean(str(R.string.filter), filters.length() > 0);
        }
        // A null page gets a no-products message, with no product list and no next TAG.
        if (result == null) {
            reply.putBoolean(STATUS, false);
            reply.putString(str(R.string.message), str(R.string.no_prod_for_category));
            return;
        }
        // putPage sets the product list, the end flag, the next TAG and a true status.
        putPage(reply, result, page);
        reply.putString(str(R.string.title), result.optString("title"));
    }

    /** 6: the product of [list] with all its details. */
    private void product(Bundle request, Bundle reply) throws JSONException {
        // The product is fetched again so that the reply carries full details under the list key,
        // replacing the request's model. When the fetch gives null, the request's own model stays
        // under that key.
        JSONObject product = backend.product(((ProductModel) request.getSerializable(str(R.string.list))).getProduct_id());
        reply.putBoolean(STATUS, product != null);
        reply.putBoolean(str(R.string.json_key_show_out_of_stock_products), utility.showOutOfStockProducts("show_out_of_stock_products"));
        if (product != null) {
            reply.putSerializable(str(R.string.list), parser.product(product));
        }
    }

    /** 7: a page of the products found by [keywords] (or by barcode). */
    private void search(Bundle request, Bundle reply) throws JSONException {
        boolean showOutOfStock = utility.showOutOfStockProducts("show_out_of_stock_products");
        int page = page(request);
        reply.putBoolean(str(R.string.json_key_show_out_of_stock_products), showOutOfStock);
        // The keywords go to the backend as they are. A null result makes putPage throw, and the
        // caller reports that as a failure.
        putPage(reply, backend.search(request.getString(str(R.string.keywords)), page, !showOutOfStock), page);
    }

    /** 12: the sort orders, each with the screens' sort_by value. */
    private void sortOptions(Bundle reply) throws JSONException {
        JSONArray options = backend.sortOptions();
        JSONArray items = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            String key = options.getJSONObject(i).getString("key");
            String sortBy = key;
            // The loop runs over every entry, so a later duplicate key would win. A key with no
            // match keeps the store key as its sort_by. For example, "price-desc" matches index 2
            // and gets the text of price_desc.
            for (int j = 0; j < SORT_KEYS.length; j++) {
                sortBy = SORT_KEYS[j].equals(key) ? str(SORT_NAMES[j]) : sortBy;
            }
            // Each item carries the store key as id, the store's display name, and the value the
            // screen sends back as sort_by.
            items.put(new JSONObject().put("id", key).put("name", options.getJSONObject(i).getString("name")).put("sort_by", sortBy));
        }
        reply.putSerializable(str(R.string.avail_soting_type_list), parser.parseList(items.toString(), SortItems.class));
        reply.putBoolean(STATUS, true);
    }

    /** 18: a page of the home grid: the featured collection's products, or all products. */
    private void homePage(Bundle request, Bundle reply) throws JSONException {
        // optString gives empty text when featured_collection is missing, and then the grid pages
        // through all products. No sort or filter applies here.
        String featured = backend.home().optString("featured_collection");
        // Reads the home screen's own out-of-stock setting, not the general one.
        boolean showOutOfStock = utility.showOutOfStockProducts(str(R.string.show_out_of_stock_products_home));
        int page = page(request);
        putPage(reply, backend.productsPage(featured.isEmpty() ? null : featured, null, null, page, !showOutOfStock), page);
        reply.putBoolean("is_featured_product", !featured.isEmpty());
    }

    /** 34: the configuration a screen asks for by its TAG. */
    private void config(Messenger replyTo, Bundle request, Bundle reply) throws JSONException {
        String tag = request.getString("TAG");
        // Each known tag fills its own keys; an unknown TAG gets only REQUEST_STATUS true.
        if (str(R.string.category_tab).equals(tag)) {
            reply.putSerializable(str(R.string.list), parser.categoryRows(backend.collections()));
            // the category page's look, from the ecomm settings' "category_config"
            JSONObject look = utility.getEcomm().optJSONObject("category_config");
            // A missing category_config is parsed from "{}", so the screen still gets a
            // CategoryConfigModel, with default field values.
            reply.putSerializable(str(R.string.tag_details),
                    new Gson().fromJson(look == null ? "{}" : look.toString(), CategoryConfigModel.class));
        } else if (str(R.string.home_tab).equals(tag)) {
            // sections changed since the list last sent for the tab: that list stays shown, the new one on the user's tap
            JSONArray sections = backend.home().getJSONArray("sections");
            // The sections JSON last sent for this tag is kept in key-value storage under the tag
            // itself; an empty value is treated as nothing sent yet.
            String sent = utility.getKeyValuePair(tag);
            // Example: stored [A,B] while the backend now has [A,B,C]. The reply sends [A,B] as
            // list and [A,B,C] as new_list, with the update flag set. When the two match, the
            // current list is sent unless send_list is false.
            if (!sent.isEmpty() && !sent.equals(sections.toString())) {
                reply.putBoolean("is_new_updates_available", true);
                reply.putSerializable(str(R.string.list), parser.sections(new JSONArray(sent)));
                reply.putSerializable("new_list", parser.sections(sections));
            } else if (request.getBoolean("send_list", true)) {
                reply.putSerializable(str(R.string.list), parser.sections(sections));
            }
            // The newest sections are stored after every home request, whether or not new_list was
            // shown.
            utility.setKeyValuePair(tag, sections.toString());
        } else if (str(R.string.product).equals(tag)) {
            // the filters go with 33, and whether there are any with this reply
            JSONArray facets = backend.filters(null);
            for (int i = 0; i < facets.length(); i++) {
                // Every facet starts with no selected values and a count of 0, giving a cleared
                // filter set.
                facets.getJSONObject(i).put("values_selected", new JSONArray()).put("values_selected_count", 0);
            }
            Bundle filters = new Bundle();
            filters.putString("TAG", str(R.string.list));
            filters.putSerializable(str(R.string.list), parser.parseList(facets.toString(), FilterModel.class));
            // The filters go out in a separate reply with code 33, sent before the code-34 reply
            // leaves sendRequest.
            send(replyTo, 33, filters);
            reply.putBoolean(str(R.string.filter), facets.length() > 0);
        } else if (str(R.string.tag_analytics_pdp).equals(tag)) {
            JSONObject pdp = utility.getEcomm().optJSONObject("pdp");
            // A missing pdp object reads as every flag false and no rows.
            pdp = pdp == null ? new JSONObject() : pdp;
            reply.putString(str(R.string.config), new JSONObject()
                    .put(str(R.string.shipping_charge), pdp.optBoolean("shipping_charge"))
                    .put(str(R.string.is_more_section), pdp.optBoolean("is_more_section"))
                    .put(str(R.string.show_buy_now), pdp.optBoolean("show_buy_now")).toString());
            // the rows of recommended products ({type, label}) under the product
            JSONArray rows = pdp.optJSONArray("integrations");
            reply.putSerializable(str(R.string.integrations), parser.parseList(rows == null ? "[]" : rows.toString(), IntegrationsModel.class));
        } else if (str(R.string.cart).equals(tag) || str(R.string.cart_order_details).equals(tag)) {
            reply.putSerializable(str(R.string.integrations), cartIntegrations());
            if (str(R.string.cart_order_details).equals(tag)) {
                // The order-details tag differs from cart only by this extra flag.
                reply.putBoolean(str(R.string.cart_order_details), true);
            }
        }
        // Set for every tag, including unrecognised ones.
        reply.putBoolean(STATUS, true);
    }

    /**
     * The cart's fields from the ecomm settings' "cart_integrations": "note" (label, required),
     * "text" (label; "lines" shown before "view more") and "local_delivery" (label, required,
     * "time_slots").
     */
    private ArrayList<IntegrationsModel> cartIntegrations() {
        ArrayList<IntegrationsModel> list = new ArrayList<>();
        JSONArray items = utility.getEcomm().optJSONArray("cart_integrations");
        for (int i = 0; items != null && i < items.length(); i++) {
            // Each entry is used twice: Gson maps the whole object onto the model, then the raw
            // JSON supplies the details object.
            IntegrationsModel model = new Gson().fromJson(items.optJSONObject(i).toString(), IntegrationsModel.class);
            // local_delivery entries get an empty CartLocalDeliveryModel for a later 59 request to
            // fill. Every other type gets its "lines" count as a boxed Integer, which is 0 when
            // absent.
            model.setDetailsObject("local_delivery".equals(model.getType()) ? new CartLocalDeliveryModel()
                    : (Object) items.optJSONObject(i).optInt("lines"));
            list.add(model);
        }
        return list;
    }

    /** 59 local_delivery: the delivery times of the chosen date, put in the model's own list. */
    private void deliveryTimes(Bundle request, Bundle reply) {
        // The request must carry the local_delivery model whose details object is a
        // CartLocalDeliveryModel. Its times list is cleared and refilled in place.
        CartLocalDeliveryModel details = (CartLocalDeliveryModel) ((IntegrationsModel) request.getSerializable("local_delivery")).getDetailsObject();
        JSONArray items = utility.getEcomm().optJSONArray("cart_integrations");
        details.getTimeListArrayList().clear();
        // Slots are appended in order from every entry that has time_slots; entries without them
        // are skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONArray slots = items.optJSONObject(i).optJSONArray("time_slots");
            for (int j = 0; slots != null && j < slots.length(); j++) {
                details.getTimeListArrayList().add(slots.optString(j));
            }
        }
        // The status is false when no entry had any slot.
        reply.putBoolean(STATUS, !details.getTimeListArrayList().isEmpty());
    }

    /**
     * 59: LIMESPOT recommendations ([type] "Popular", "Related", ...; "ID" = the product) for a home
     * section ("layout_model", filled in place), a product list page and a product page. Activity
     * logs, sign-in notices and the rest are logged and not answered (false).
     */
    private boolean recommendations(Bundle request, Bundle reply) throws JSONException {
        String type = request.getString(str(R.string.type));
        // Only the one recommendation TAG is served, and the listed types are turned away.
        // Comparing on the literals means a null TAG or type never matches them.
        if (!"LIMESPOT".equals(request.getString("TAG")) || "ACTIVTY_LOG".equals(type)
                || "AUTHENTICATION".equals(type) || "Users".equals(type)) {
            DebugLog.log("RequestHandler", "59 not answered: " + request);
            return false;
        }
        JSONArray found = backend.recommendations(type, request.getString("ID"));
        LayoutModel section = (LayoutModel) request.getSerializable("layout_model");
        if (section != null) {
            JSONArray limited = new JSONArray();
            // A home section keeps at most its limit. For example, a limit of 4 with 10 found
            // keeps the first 4; a limit of 0 or less keeps none.
            for (int i = 0; i < Math.min(section.getLimit(), found.length()); i++) {
                limited.put(found.get(i));
            }
            found = limited;
            // fill's result is not checked here, so a section without a product list simply stays
            // unfilled.
            fill(section, found);
        }
        ArrayList<ProductModel> products = parser.products(found);
        reply.putSerializable(str(R.string.list), products);
        reply.putSerializable(str(R.string.product_list), products);
        // The same product list instance goes under both keys. products_end true and an empty TAG
        // mark the reply as one complete first page.
        reply.putBoolean("products_end", true);
        reply.putString("TAG", "");
        reply.putBoolean(STATUS, true);
        return true;
    }

    /** Puts the products of a section into its own product list. */
    private boolean fill(LayoutModel section, JSONArray products) throws JSONException {
        // Returns false for null products or a section without a list. Otherwise the section's
        // existing list object is cleared and refilled, so anything holding that list sees the new
        // products.
        if (products == null || section.getProductModel() == null) {
            return false;
        }
        section.getProductModel().clear();
        section.getProductModel().addAll(parser.products(products));
        return true;
    }

    private void putPage(Bundle reply, JSONObject result, int page) throws JSONException {
        // result must have "products" and "end"; a missing key throws, and the caller's catch
        // sends a failed reply.
        reply.putSerializable(str(R.string.product_list), parser.products(result.getJSONArray("products")));
        reply.putBoolean("products_end", result.getBoolean("end"));
        // The next page number goes back as TAG. For example, a request with TAG "" reads page 1
        // and the reply carries TAG "2".
        reply.putString("TAG", String.valueOf(page + 1));
        reply.putBoolean(STATUS, true);
    }

    private static int page(Bundle request) {
        String tag = request.getString("TAG");
        // An absent or empty TAG is page 1. Any other text must be a whole number, or parseInt
        // throws and the caller reports a failure.
        return tag == null || tag.isEmpty() ? 1 : Integer.parseInt(tag);
    }

    /** The store's sort order for a screen's sort_by value; other values are taken as they are. */
    private String sortKey(String sortBy) {
        // For example, the text of title_desc maps to "alpha-desc". A null sortBy matches nothing
        // and is returned as null.
        for (int i = 0; i < SORT_NAMES.length; i++) {
            if (str(SORT_NAMES[i]).equals(sortBy)) {
                return SORT_KEYS[i];
            }
        }
        return sortBy;
    }

    /** The selected filter values of [filter] ({name: [values]}), or null when none were sent. */
    @SuppressWarnings("unchecked")
    private JSONObject filters(Bundle request) throws JSONException {
        ArrayList<FilterModel> list = (ArrayList<FilterModel>) request.getSerializable(str(R.string.filter));
        if (list == null) {
            return null;
        }
        JSONObject filters = new JSONObject();
        // The FilterModel list becomes a Gson tree so that fields can be read by their JSON names.
        // Entries lacking name or values_selected are skipped, and a later entry with the same
        // name replaces an earlier one. For example, [{name: Color, values_selected: [Red]}] gives
        // {Color: [Red]}.
        for (JsonElement element : new Gson().toJsonTree(list).getAsJsonArray()) {
            JsonObject filter = element.getAsJsonObject();
            if (filter.has("name") && filter.has("values_selected")) {
                // values_selected is copied into an org.json array through its JSON text.
                filters.put(filter.get("name").getAsString(), new JSONArray(filter.get("values_selected").toString()));
            }
        }
        return filters;
    }

    /** The app's feature settings, into the package prefs where the screens read them. */
    private void storeFeatures(JSONObject ecomm) {
        JSONObject actions = ecomm.optJSONObject("product_actions");
        // All keys go into one editor and are written together by apply at the end, without
        // waiting for the write.
        SharedPreferences.Editor prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(str(R.string.tag_isNativeMyProfile), ecomm.optBoolean("native_my_profile"))
                .putBoolean(str(R.string.barcode_scanner), ecomm.optBoolean("barcode_scanner"))
                .putString(str(R.string.tag_mobile_discount), ecomm.optString("mobile_discount_prefix"));
        // keys and screens are parallel: product_actions.home goes under product_actions_home, and
        // so on. A missing screen array is stored as empty text.
        int[] keys = {R.string.product_actions_home, R.string.product_actions_search, R.string.product_actions_plp};
        String[] screens = {"home", "search", "plp"};
        for (int i = 0; i < keys.length; i++) {
            JSONArray list = actions == null ? null : actions.optJSONArray(screens[i]);
            prefs.putString(str(keys[i]), list == null ? "" : list.toString());
        }
        prefs.apply();
    }

    private String str(int id) {
        return context.getString(id);
    }

    /**
     * Package-visible so that ShoppingRequests sends its replies the same way. A null replyTo
     * drops the reply, and a delivery failure is only logged.
     */
    static void send(Messenger replyTo, int what, Bundle data) {
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            DebugLog.log("RequestHandler", "reply " + what + " not delivered: " + e);
        }
    }
}
