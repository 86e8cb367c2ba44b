/*
 * Converts the store's product, collection and home-section JSON into JSON that uses the app
 * models' field names, then lets Gson build the models from it. Each public builder fills a
 * JSONArray through the private helpers productJson, bannersJson, categoryJson and image, and
 * sends the result through parseList, the same path that reads cached lists. sections and
 * productJson also read from ShopBackend.get(): collections by id, and the shop's domain. The
 * Context supplies the category string that marks banners, rows and categories.
 */
package ecommerce.plobalapps.shopify.parser;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;

import shop127.android.app.R;
import shopbackend.ShopBackend;

/**
 * Turns the store's JSON into the app's models, and reads back the model lists that the screens
 * cached as Gson JSON. The models are built through Gson, so the JSON made here uses their field
 * names.
 */
public class ProductParser {
    /**
     * One Gson instance serves every parse; it fills model fields whose names match the JSON keys
     * built below.
     */
    private final Gson gson = new Gson();
    private final Context context;

    public ProductParser(Context context) {
        this.context = context;
    }

    public ArrayList<ProductModel> parseProducts(String json, String sourceScreen) {
        return parseList(json, ProductModel.class);
    }

    public ArrayList<BannerModel> parseBanners(String json) {
        return parseList(json, BannerModel.class);
    }

    /**
     * TypeToken.getParameterized builds the ArrayList<type> type at runtime, so Gson creates typed
     * elements and not generic maps, which erasure of T would otherwise give.
     */
    public <T> ArrayList<T> parseList(String json, Class<T> type) {
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    /**
     * A single product keeps allDetailsAvailable true, as productJson sets it.
     */
    public ProductModel product(JSONObject product) throws JSONException {
        return gson.fromJson(productJson(product).toString(), ProductModel.class);
    }

    public ArrayList<ProductModel> products(JSONArray products) throws JSONException {
        JSONArray models = new JSONArray();
        // put returns the same JSONObject, so this false replaces the true that productJson has
        // just written.
        for (int i = 0; i < products.length(); i++) {
            // a list's entry is a summary: the product page fetches the product itself (6)
            models.put(productJson(products.getJSONObject(i)).put("allDetailsAvailable", false));
        }
        return parseProducts(models.toString(), "");
    }

    /** The collections of a kind as home banners that open the collection. */
    public ArrayList<BannerModel> banners(JSONArray collections) throws JSONException {
        return parseBanners(bannersJson(collections).toString());
    }

    /** The collections as rows of the categories tab. */
    public ArrayList<LayoutModel> categoryRows(JSONArray collections) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < collections.length(); i++) {
            JSONObject c = collections.getJSONObject(i);
            // Each collection becomes one row with layout_id "1", limit 1 and its index as
            // position; getString("id") throws on a collection without an id, which stops the
            // whole list.
            rows.put(new JSONObject().put("type", context.getString(R.string.category)).put("layout_id", "1")
                    .put("limit", 1).put("position", i).put("id", c.getString("id")).put("name", c.optString("title"))
                    .put("categoryModel", categoryJson(c)));
        }
        return parseList(rows.toString(), LayoutModel.class);
    }

    /**
     * The home sections, each at its position. Sections that show products get an empty product
     * list, filled later in place; a banner section gets its collections as banners.
     */
    public ArrayList<LayoutModel> sections(JSONArray sections) throws JSONException {
        // Each id in a section's collections list is resolved through this backend, and the
        // results are turned into banners.
        ShopBackend backend = ShopBackend.get();
        JSONArray models = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject s = sections.getJSONObject(i);
            JSONObject model = new JSONObject().put("type", s.getString("type")).put("layout_id", s.optString("layout_id", "1"))
                    .put("position", i).put("id", s.optString("id")).put("name", s.optString("name"))
                    .put("timer", s.optString("timer")).put("generic_object", s.opt("generic_object"));
            JSONArray ids = s.optJSONArray("collections");
            if (ids != null) {
                JSONArray collections = new JSONArray();
                for (int j = 0; j < ids.length(); j++) {
                    collections.put(backend.collection(ids.getString(j)));
                }
                // limit defaults to the number of collections found; three ids give a limit of 3
                // unless the section sets its own.
                model.put("list", bannersJson(collections)).put("limit", s.optInt("limit", collections.length()));
            } else {
                // Product sections start with an empty productModel array and a default limit of
                // 1.
                model.put("productModel", new JSONArray()).put("limit", s.optInt("limit", 1));
            }
            // productcollection sections also carry the category of the collection named by the
            // section's own id, so here a missing id throws, though optString tolerated it above.
            if (s.getString("type").equals("productcollection")) {
                model.put("categoryModel", categoryJson(backend.collection(s.getString("id"))));
            }
            models.put(model);
        }
        return parseList(models.toString(), LayoutModel.class);
    }

    private JSONArray bannersJson(JSONArray collections) throws JSONException {
        JSONArray banners = new JSONArray();
        for (int i = 0; i < collections.length(); i++) {
            JSONObject c = collections.getJSONObject(i);
            // Every banner is typed with the category string and fixed image_type "jpg", and the
            // collection's image appears both in imageInfo and inside categoryModel.
            banners.put(new JSONObject().put("type_of_banner", context.getString(R.string.category))
                    .put("banner_id", c.getString("id")).put("banner_name", c.optString("title"))
                    .put("banner_url", c.optString("image")).put("image_type", "jpg")
                    .put("imageInfo", image(c.getString("id"), c.optString("image"))).put("categoryModel", categoryJson(c)));
        }
        return banners;
    }

    private JSONObject categoryJson(JSONObject c) throws JSONException {
        // parent_id is "-1" for every collection, so each one is a top-level category.
        return new JSONObject().put("category_id", c.getString("id")).put("category_name", c.optString("title"))
                .put("parent_id", "-1").put("sub_title", c.optString("description"))
                .put("categoryType", context.getString(R.string.category)).put("sortOrder", c.optString("sort_order"))
                .put("imageInfo", image(c.getString("id"), c.optString("image")));
    }

    private static JSONObject image(String id, String src) throws JSONException {
        // imageId holds a collection id or a product image id, depending on the caller; src and
        // originalSrc are the same URL.
        return new JSONObject().put("imageId", id).put("src", src).put("originalSrc", src);
    }

    /**
     * A product in the model's fields. Prices: original_price is the compare-at price when it is
     * higher, else the price; total_discount is the saving in percent. Out of stock: every variant
     * is counted and none has a quantity.
     */
    private JSONObject productJson(JSONObject p) throws JSONException {
        String id = p.getString("id");
        JSONArray images = new JSONArray();
        JSONArray shopImages = p.optJSONArray("images");
        // The null check in the loop condition lets a product without images get an empty list.
        for (int i = 0; shopImages != null && i < shopImages.length(); i++) {
            JSONObject image = shopImages.getJSONObject(i);
            images.put(image(image.getString("id"), image.getString("src")));
        }
        JSONArray options = new JSONArray();
        // options and variants are required; getJSONArray throws when either is absent.
        JSONArray shopOptions = p.getJSONArray("options");
        for (int i = 0; i < shopOptions.length(); i++) {
            JSONObject o = shopOptions.getJSONObject(i);
            options.put(new JSONObject().put("name", o.getString("name")).put("values", o.getJSONArray("values"))
                    .put("product_id", id).put("position", String.valueOf(i + 1)).put("options_id", id + "-" + (i + 1)));
        }
        JSONArray variants = new JSONArray();
        JSONArray shopVariants = p.getJSONArray("variants");
        // Starts true and is ANDed with each variant, so one untracked variant or one with stock
        // makes the product in stock; a product with no variants stays out of stock.
        boolean outOfStock = true;
        for (int i = 0; i < shopVariants.length(); i++) {
            JSONObject v = shopVariants.getJSONObject(i);
            double price = v.getDouble("price");
            // A missing compare_at_price becomes 0, so original_price equals price and
            // total_discount is 0.
            double compareAt = v.optDouble("compare_at_price", 0);
            boolean counted = v.optBoolean("inventory_tracked");
            outOfStock &= counted && v.optInt("inventory_quantity") <= 0;
            JSONArray chosen = new JSONArray();
            JSONArray values = v.getJSONArray("options");
            for (int j = 0; j < values.length(); j++) {
                chosen.put(new JSONObject().put("name", values.getString(j)).put("product_id", id)
                        .put("variant_id", v.getString("id")).put("position", String.valueOf(j + 1)));
            }
            JSONArray variantImages = new JSONArray();
            for (int j = 0; j < images.length(); j++) {
                // A variant gets the product images whose imageId equals its image_id.
                if (images.getJSONObject(j).getString("imageId").equals(v.optString("image_id"))) {
                    variantImages.put(images.getJSONObject(j));
                }
            }
            variants.put(new JSONObject().put("variants_Id", v.getString("id")).put("price", price)
                    .put("original_price", Math.max(price, compareAt))
                    .put("total_discount", compareAt > price ? Math.round((compareAt - price) * 100 / compareAt) : 0)
                    .put("quantity", v.optInt("inventory_quantity")).put("quantityCheck", counted)
                    .put("optionList", chosen).put("imageInfoArrayList", variantImages)
                    .put("shippingRequires", v.optBoolean("requires_shipping")).put("barcode", v.optString("barcode")));
        }
        return new JSONObject().put("product_id", id).put("title", p.optString("title")).put("vendor", p.optString("vendor"))
                .put("description", p.optString("body_html"))
                .put("productURL", "https://" + ShopBackend.get().shopInfo().getString("domain") + "/products/" + p.optString("handle"))
                .put("imageInfo", images.length() > 0 ? images.get(0) : null).put("imageInfoList", images)
                .put("size_chart_Json", p.has("size_chart") ? p.getJSONObject("size_chart").toString() : null)
                .put("optionList", options).put("variantList", variants).put("outOfStock", outOfStock)
                .put("allDetailsAvailable", true);
    }
}
