/*
 * Describes one section of a screen layout: its type and ids, a name, a position and a limit, a
 * timer string, and what the section shows. That content can be a CategoryModel, a list of
 * BannerModel, a list of ProductModel, or an untyped object.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LayoutModel implements Serializable {
    private String type;
    private String layout_id;
    private CategoryModel categoryModel;
    private int limit;
    /**
     * Both list and productModel are null until set, and their getters return the lists themselves
     * rather than copies.
     */
    private ArrayList<BannerModel> list;
    private int position;
    private String name;
    private ArrayList<ProductModel> productModel;
    private boolean is_item_decorated;
    private String id;
    /**
     * An Object field, so Java serialization of this model works only if the value held here is
     * Serializable.
     */
    private Object generic_object;
    private String timer;
    private boolean is_request_sent;

    public String getType() {
        return type;
    }

    public String getLayout_id() {
        return layout_id;
    }

    public CategoryModel getCategoryModel() {
        return categoryModel;
    }

    public int getLimit() {
        return limit;
    }

    public ArrayList<BannerModel> getList() {
        return list;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ProductModel> getProductModel() {
        return productModel;
    }

    public void setIs_item_decorated(boolean is_item_decorated) {
        this.is_item_decorated = is_item_decorated;
    }

    public String getId() {
        return id;
    }

    public Object getGeneric_object() {
        return generic_object;
    }

    public String getTimer() {
        return timer;
    }

    public boolean isIs_request_sent() {
        return is_request_sent;
    }

    public void setIs_request_sent(boolean is_request_sent) {
        this.is_request_sent = is_request_sent;
    }
}
