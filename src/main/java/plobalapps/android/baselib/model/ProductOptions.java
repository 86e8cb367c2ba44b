/*
 * One product option: a name, its list of values, and the ids of the product, option and variant
 * it belongs to, with position kept as a string. Every field has a getter and a setter.
 * ProductModel and Variant each hold lists of these.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductOptions implements Serializable {
    private String name;
    private ArrayList<String> values;
    private String product_id;
    /**
     * position is a String, so sorting on it compares text: "10" comes before "2" unless the
     * values are parsed to numbers first.
     */
    private String position;
    private String options_id;
    private String variant_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Stores the given list itself, so later changes to that list show up here.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getOptions_id() {
        return options_id;
    }

    public void setOptions_id(String options_id) {
        this.options_id = options_id;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }
}
