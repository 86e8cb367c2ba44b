package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.WishListItem;

/**
 * The local cart and wish list (in memory, one per application), and the home screen's shared
 * banner lists and flags. Cart lines are told apart by variant id.
 */
public class ProductStore {
    public static boolean productsChanged, featuredChanged, smartBannersChanged, customBannersChanged, productsEnded, requestPending;
    private static ArrayList<BannerModel> smartBanners = new ArrayList<>();
    private static ArrayList<BannerModel> customBanners = new ArrayList<>();
    private static ProductStore instance;

    private final Context context;
    private ArrayList<ShoppingCartItem> cartItems = new ArrayList<>();
    private final ArrayList<WishListItem> wishList = new ArrayList<>();
    private ArrayList<OrderDetailsItemModel> orderDetails = new ArrayList<>();
    private ShoppingCartItem buyNowItem;
    private boolean dataLoaded, updated;

    private ProductStore(Context context) {
        this.context = context;
    }

    public static synchronized ProductStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ProductStore(app);
        }
        return instance;
    }

    public static ArrayList<BannerModel> getSmartBanners() { return smartBanners; }
    public static void setSmartBanners(ArrayList<BannerModel> banners) { smartBanners = banners; }
    public static ArrayList<BannerModel> getCustomBanners() { return customBanners; }
    public static void setCustomBanners(ArrayList<BannerModel> banners) { customBanners = banners; }

    public ArrayList<ShoppingCartItem> getCartItems() { return cartItems; }
    public void saveCartItems(ArrayList<ShoppingCartItem> items) { cartItems = items == null ? new ArrayList<>() : items; }

    /** Index of the cart line with this variant id, or -1. */
    public int getCartPosition(String variantId) {
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getVariant_id() != null && cartItems.get(i).getVariant_id().equals(variantId)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the item's quantity to the line of the same variant, or appends the item as a new line. */
    public void addToCart(ShoppingCartItem item) {
        int position = getCartPosition(item.getVariant_id());
        if (position == -1) {
            cartItems.add(item);
        } else {
            ShoppingCartItem line = cartItems.get(position);
            line.setQuantity(line.getQuantity() + item.getQuantity());
        }
    }

    /** Sets the quantity of the line with this variant id; false when there is none. */
    public boolean updateCartItem(String variantId, int quantity) {
        int position = getCartPosition(variantId);
        if (position != -1) {
            cartItems.get(position).setQuantity(quantity);
        }
        return position != -1;
    }

    /** Removes the line with this variant id; false when there is none. */
    public boolean deleteCartItem(String variantId) {
        int position = getCartPosition(variantId);
        if (position != -1) {
            cartItems.remove(position);
        }
        return position != -1;
    }

    /** Quantity in the cart of the product's variant at variantIndex (of the whole product when it has no such variant). */
    public int getCartQuantity(ProductModel product, int variantIndex) {
        ArrayList<Variant> variants = product.getVariantList();
        String variantId = variants != null && variantIndex >= 0 && variantIndex < variants.size() ? variants.get(variantIndex).getVariants_Id() : null;
        int quantity = 0;
        for (ShoppingCartItem line : cartItems) {
            boolean match = variantId != null ? variantId.equals(line.getVariant_id())
                    : line.getProduct() != null && product.getProduct_id() != null && product.getProduct_id().equals(line.getProduct().getProduct_id());
            if (match) {
                quantity += line.getQuantity();
            }
        }
        return quantity;
    }

    public ShoppingCartItem getBuyNowItem() { return buyNowItem; }
    public void setBuyNowItem(ShoppingCartItem item) { buyNowItem = item; }
    public void setOrderDetails(ArrayList<OrderDetailsItemModel> details) { orderDetails = details; }

    public ArrayList<WishListItem> getWishList() { return wishList; }

    /** Index of the product (by product id) in the wish list, or -1. */
    public int getWishListPosition(ProductModel product) {
        for (int i = 0; i < wishList.size(); i++) {
            ProductModel wished = wishList.get(i).getProduct();
            if (wished != null && wished.getProduct_id() != null && wished.getProduct_id().equals(product.getProduct_id())) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the product from the wish list if it is there, else adds it; true when it was added. */
    public boolean toggleWishList(ProductModel product) {
        int position = getWishListPosition(product);
        if (position != -1) {
            wishList.remove(position);
            return false;
        }
        WishListItem item = new WishListItem();
        item.setProduct(product);
        item.setAvailable_onStore(true);
        wishList.add(item);
        return true;
    }

    public boolean isDataLoaded() { return dataLoaded; }
    public void setDataLoaded(boolean dataLoaded) { this.dataLoaded = dataLoaded; }
    public boolean isUpdated() { return updated; }
    public void setUpdated(boolean updated) { this.updated = updated; }
}
