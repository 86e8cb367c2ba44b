/*
 * One cart line: the product, the quantity, the chosen variant given both as an index and as an
 * id, and an out-of-stock flag. Nothing here keeps the index and the id in agreement, so code that
 * changes one must change the other.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class ShoppingCartItem implements Serializable {
    private ProductModel product;
    /**
     * No bounds check is made, so zero or negative values are stored as given.
     */
    private int quantity;
    private int variantIndex;
    private String variant_id;
    private boolean outOfStock;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public void setVariantIndex(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setIsOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }
}
