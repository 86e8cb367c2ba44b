/*
 * A category node that can nest. subCategories holds child CategoryModel objects, and
 * subCategorieLayoutModels holds LayoutModel entries that may themselves point to a CategoryModel.
 * Serializing a category therefore takes its whole subtree with it.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryModel implements Serializable {
    private String category_name;
    private String parent_id;
    private String sub_title;
    private ImageInfo imageInfo;
    private String categoryType;
    private ArrayList<LayoutModel> subCategorieLayoutModels;
    private String category_id;
    private String tags;
    /**
     * Null rather than empty when never set, so check it before iterating. The getter returns this
     * list itself, so changes a caller makes to it change this category.
     */
    private ArrayList<CategoryModel> subCategories;
    private String sortOrder;

    public String getCategory_name() {
        return category_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getSub_title() {
        return sub_title;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public ArrayList<LayoutModel> getSubCategorieLayoutModels() {
        return subCategorieLayoutModels;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getTags() {
        return tags;
    }

    public ArrayList<CategoryModel> getSubCategories() {
        return subCategories;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
