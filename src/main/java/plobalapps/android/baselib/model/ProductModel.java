/*
 * A product with its title and id, its variants and options, a main image plus a list of images, a
 * URL, vendor and description, a size chart kept as a JSON string, and flags for out of stock and
 * for whether all details are loaded. Title, id and the details flag have setters; everything else
 * is read-only.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductModel implements Serializable {
    private String title;
    private String product_id;
    private ArrayList<Variant> variantList;
    private ArrayList<ProductOptions> optionList;
    private ImageInfo imageInfo;
    /**
     * Separate from imageInfo; nothing here keeps the main image among this list's entries.
     */
    private ArrayList<ImageInfo> imageInfoList;
    private String productURL;
    private boolean outOfStock;
    private boolean allDetailsAvailable;
    /**
     * Held as raw JSON text, so it must be parsed before use.
     */
    private String size_chart_Json;
    private String vendor;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    public ArrayList<ProductOptions> getOptionList() {
        return optionList;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public ArrayList<ImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    public String getProductURL() {
        return productURL;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public boolean isAllDetailsAvailable() {
        return allDetailsAvailable;
    }

    public void setIsAllDetailsAvailable(boolean allDetailsAvailable) {
        this.allDetailsAvailable = allDetailsAvailable;
    }

    public String getSize_chart_Json() {
        return size_chart_Json;
    }

    public String getVendor() {
        return vendor;
    }

    public String getDescription() {
        return description;
    }
}
