/*
 * Serializable wish-list entry: a product plus a flag saying whether it is offered on the store.
 * ProductStore.toggleWishList creates these with the flag set to true.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class WishListItem implements Serializable {
    private ProductModel product;
    private boolean available_onStore;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public boolean isAvailable_onStore() {
        return available_onStore;
    }

    public void setAvailable_onStore(boolean available_onStore) {
        this.available_onStore = available_onStore;
    }
}
