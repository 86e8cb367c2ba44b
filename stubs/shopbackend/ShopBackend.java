package shopbackend;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app talks to, which can't be had: the app builder's service
 * (an app's details by preview code) and the Shopify store behind the shop module. It runs in
 * process (no network, no port) over one JSON file, /shopbackend/backend.json on the class path;
 * changes live in memory while the process runs. Product and collection JSON is shaped like the
 * store's own ("variants", "options", "compare_at_price", "inventory_quantity", ...).
 */
public class ShopBackend {
    private static ShopBackend instance;
    private final JSONObject data;

    private ShopBackend(JSONObject data) {
        this.data = data;
    }

    public static synchronized ShopBackend get() {
        if (instance == null) {
            instance = new ShopBackend(read());
        }
        return instance;
    }

    /** A fresh copy of backend.json. */
    static JSONObject read() {
        try (InputStream in = ShopBackend.class.getResourceAsStream("/shopbackend/backend.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("backend.json not readable", e);
        }
    }

    private JSONObject shop() {
        return data.optJSONObject("shop");
    }

    /** The app builder's reply for a preview code: status 200 with the app, or 404 with an error. */
    public JSONObject appDetails(String code) throws JSONException {
        JSONObject app = code == null ? null : data.getJSONObject("apps").optJSONObject(code);
        if (app == null) {
            return new JSONObject().put("status", 404).put("error", 1).put("error_msg", "No app found for the code " + code);
        }
        return new JSONObject().put("status", 200).put("error", 0).put("app", app);
    }

    /** The shop's name, domain and currency. */
    public JSONObject shopInfo() throws JSONException {
        JSONObject s = shop();
        return new JSONObject().put("name", s.optString("name")).put("domain", s.optString("domain"))
                .put("currency", s.optString("currency"));
    }

    public JSONArray collections() {
        return shop().optJSONArray("collections");
    }

    public JSONObject collection(String id) {
        return find(collections(), id);
    }

    public JSONObject product(String id) {
        return find(shop().optJSONArray("products"), id);
    }

    /** Collections of a kind ("smart" or "custom") that have an image, for the home banners. */
    public JSONArray banners(String kind) {
        JSONArray result = new JSONArray();
        for (JSONObject c : list(collections())) {
            if (kind.equals(c.optString("kind")) && !c.optString("image").isEmpty()) {
                result.put(c);
            }
        }
        return result;
    }

    /** The home screen's settings: featured collection, titles and sections. */
    public JSONObject home() {
        return shop().optJSONObject("home");
    }

    /** Sort orders offered for product lists: key and name. */
    public JSONArray sortOptions() {
        return shop().optJSONArray("sort_options");
    }

    /** Filters for a collection (null = all products): each a name with the values its products have. */
    public JSONArray filters(String collectionId) throws JSONException {
        List<JSONObject> products = collectionId == null ? all() : members(collection(collectionId));
        JSONArray result = new JSONArray();
        JSONArray names = shop().optJSONArray("filters");
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONArray values = new JSONArray();
            for (JSONObject p : products) {
                for (String value : values(p, names.getString(i))) {
                    if (!contains(values, value)) {
                        values.put(value);
                    }
                }
            }
            if (values.length() > 0) {
                result.put(new JSONObject().put("name", names.getString(i)).put("values", values));
            }
        }
        return result;
    }

    /**
     * One page (from 1) of a collection's products (collectionId null = all products), in the sort
     * order given (null or empty = the collection's own), keeping products that have a value of every
     * filter ({name: [values]}, may be null). Returns {title, products, end}, or null for an unknown
     * collection.
     */
    public JSONObject productsPage(String collectionId, String sort, JSONObject filters, int page, boolean inStockOnly)
            throws JSONException {
        JSONObject collection = collectionId == null ? null : collection(collectionId);
        if (collectionId != null && collection == null) {
            return null;
        }
        List<JSONObject> products = new ArrayList<>();
        for (JSONObject p : collection == null ? all() : members(collection)) {
            if ((!inStockOnly || inStock(p)) && matches(p, filters)) {
                products.add(p);
            }
        }
        if (sort == null || sort.isEmpty()) {
            sort = collection == null ? "manual" : collection.optString("sort_order");
        }
        sort(products, sort);
        return page(products, page).put("title", collection == null ? "" : collection.optString("title"));
    }

    /**
     * One page of the products whose title, vendor, type or tags contain the keyword (ignoring case),
     * or with a variant whose barcode equals it. Returns {products, end}.
     */
    public JSONObject search(String keyword, int page, boolean inStockOnly) throws JSONException {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> products = new ArrayList<>();
        for (JSONObject p : all()) {
            String text = (p.optString("title") + " " + p.optString("vendor") + " " + p.optString("product_type")
                    + " " + p.optJSONArray("tags")).toLowerCase(Locale.ROOT);
            if (!key.isEmpty() && (text.contains(key) || barcodeOf(p, key)) && (!inStockOnly || inStock(p))) {
                products.add(p);
            }
        }
        return page(products, page);
    }

    /** The products of a home section, at most its limit: by ids, of its collection, or recommended. */
    public JSONArray sectionProducts(String sectionId) throws JSONException {
        JSONObject section = find(home().optJSONArray("sections"), sectionId);
        if (section == null) {
            return null;
        }
        List<JSONObject> products = new ArrayList<>();
        JSONArray ids = section.optJSONArray("products");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(product(ids.getString(i)));
            }
        } else if (section.has("generic_object")) {
            products = list(recommendations(section.optString("generic_object"), null));
        } else {
            JSONObject collection = collection(section.optString("id"));
            products = members(collection);
            sort(products, collection.optString("sort_order"));
        }
        int limit = section.optInt("limit", products.size());
        return new JSONArray(products.subList(0, Math.min(limit, products.size())));
    }

    /**
     * Recommended products (the LimeSpot service's part): "Popular" = all products by sales; any
     * other type = the products that share a collection with the given product, by sales.
     */
    public JSONArray recommendations(String type, String productId) throws JSONException {
        List<JSONObject> products = new ArrayList<>();
        for (JSONObject p : all()) {
            if ("Popular".equals(type) || !p.optString("id").equals(productId) && shareCollection(p, productId)) {
                products.add(p);
            }
        }
        sort(products, "best-selling");
        return new JSONArray(products);
    }

    /** Exchange rates against the shop's currency: {code: rate}. */
    public JSONObject currencyRates() {
        return shop().optJSONObject("currency_rates");
    }

    private boolean shareCollection(JSONObject p, String productId) {
        JSONObject other = product(productId);
        for (JSONObject c : list(collections())) {
            List<JSONObject> members = members(c);
            if (other != null && members.contains(p) && members.contains(other)) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> all() {
        return list(shop().optJSONArray("products"));
    }

    /** A custom collection's products in its own order; a smart collection's are those with its tag. */
    private List<JSONObject> members(JSONObject collection) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray ids = collection.optJSONArray("products");
        for (JSONObject p : all()) {
            if (ids == null && contains(p.optJSONArray("tags"), collection.optString("rule_tag"))) {
                result.add(p);
            }
        }
        for (int i = 0; ids != null && i < ids.length(); i++) {
            result.add(product(ids.optString(i)));
        }
        return result;
    }

    private static void sort(List<JSONObject> products, String sort) {
        Comparator<JSONObject> order;
        switch (sort.replace("-desc", "").replace("-asc", "")) {
            case "price":
                order = Comparator.comparingDouble(ShopBackend::price);
                break;
            case "alpha":
                order = Comparator.comparing(p -> p.optString("title").toLowerCase(Locale.ROOT));
                break;
            case "created":
                order = Comparator.comparing(p -> p.optString("created_at"));
                break;
            case "best-selling":
                order = Comparator.comparingInt(p -> -p.optInt("sold"));
                break;
            default:
                return;
        }
        products.sort(sort.endsWith("-desc") ? order.reversed() : order);
    }

    private JSONObject page(List<JSONObject> products, int page) throws JSONException {
        int size = shop().optInt("page_size", 10);
        int from = Math.min((page - 1) * size, products.size());
        int to = Math.min(from + size, products.size());
        return new JSONObject().put("products", new JSONArray(products.subList(from, to))).put("end", to >= products.size());
    }

    private static double price(JSONObject p) {
        double min = Double.MAX_VALUE;
        for (JSONObject v : list(p.optJSONArray("variants"))) {
            min = Math.min(min, v.optDouble("price"));
        }
        return min;
    }

    /** In stock: a variant that is not counted, or has a quantity. */
    private static boolean inStock(JSONObject p) {
        for (JSONObject v : list(p.optJSONArray("variants"))) {
            if (!v.optBoolean("inventory_tracked") || v.optInt("inventory_quantity") > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean barcodeOf(JSONObject p, String code) {
        for (JSONObject v : list(p.optJSONArray("variants"))) {
            if (v.optString("barcode").equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject p, JSONObject filters) {
        JSONArray names = filters == null ? null : filters.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            JSONArray wanted = filters.optJSONArray(name);
            boolean any = wanted == null || wanted.length() == 0;
            for (String value : values(p, name)) {
                any |= contains(wanted, value);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The values a product has for a filter: its vendor, or its values of the option so named. */
    private static List<String> values(JSONObject p, String name) {
        List<String> result = new ArrayList<>();
        if (name.equals("vendor")) {
            result.add(p.optString("vendor"));
        }
        for (JSONObject option : list(p.optJSONArray("options"))) {
            JSONArray values = option.optJSONArray("values");
            for (int i = 0; option.optString("name").equals(name) && i < values.length(); i++) {
                result.add(values.optString(i));
            }
        }
        return result;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONArray array, String id) {
        for (JSONObject o : list(array)) {
            if (o.optString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optJSONObject(i));
        }
        return result;
    }
}
