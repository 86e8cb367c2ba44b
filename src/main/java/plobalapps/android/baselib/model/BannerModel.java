/*
 * Describes one banner: its type, id and name, its banner and web URLs, its image and view types,
 * start and end times kept as strings, and an optional CategoryModel and ImageInfo. Only getters
 * exist. Serializing it also needs every field type to be Serializable, which CategoryModel and
 * ImageInfo are.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class BannerModel implements Serializable {
    private String type_of_banner;
    private String banner_id;
    private String banner_name;
    private String banner_url;
    private String web_url;
    private String image_type;
    private String start_time;
    private String end_time;
    private String view_type;
    private CategoryModel categoryModel;
    private ImageInfo imageInfo;

    public String getType_of_banner() {
        return type_of_banner;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public String getBanner_name() {
        return banner_name;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public String getWeb_url() {
        return web_url;
    }

    public String getImage_type() {
        return image_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getView_type() {
        return view_type;
    }

    public CategoryModel getCategoryModel() {
        return categoryModel;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }
}
