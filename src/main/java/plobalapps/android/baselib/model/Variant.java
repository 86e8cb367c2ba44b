/*
 * One purchasable variant: its id; its price, original price and total discount; its stock
 * quantity and whether to check it; its options and images; whether it needs shipping and the
 * shipping charge; its barcode; and whether it is in the cart. Only addedToCart can change after
 * the object is created.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Variant implements Serializable {
    private String variants_Id;
    /**
     * Prices are floats, so a value such as 0.1 is not exact and sums can drift in the last
     * digits; round before showing totals.
     */
    private float price;
    private float original_price;
    private float total_discount;
    private int quantity;
    private boolean quantityCheck;
    private ArrayList<ProductOptions> optionList;
    private ArrayList<ImageInfo> imageInfoArrayList;
    private boolean shippingRequires;
    private float shippingCharges;
    private String barcode;
    private boolean addedToCart;

    public String getVariants_Id() {
        return variants_Id;
    }

    public float getPrice() {
        return price;
    }

    public float getOriginal_price() {
        return original_price;
    }

    public float getTotal_discount() {
        return total_discount;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isQuantityCheck() {
        return quantityCheck;
    }

    public ArrayList<ProductOptions> getOptionList() {
        return optionList;
    }

    public ArrayList<ImageInfo> getImageInfoArrayList() {
        return imageInfoArrayList;
    }

    public boolean isShippingRequires() {
        return shippingRequires;
    }

    public float getShippingCharges() {
        return shippingCharges;
    }

    public String getBarcode() {
        return barcode;
    }

    public boolean isAddedToCart() {
        return addedToCart;
    }

    public void setAddedToCart(boolean addedToCart) {
        this.addedToCart = addedToCart;
    }
}
