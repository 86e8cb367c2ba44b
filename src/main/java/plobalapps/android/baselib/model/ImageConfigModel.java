/*
 * Image display settings: a view type name and a half width in pixels. It is not Serializable, so
 * it cannot go into a Bundle as a Serializable extra.
 */
package plobalapps.android.baselib.model;

public class ImageConfigModel {
    private String image_view_type;
    private int half_width_px;

    public String getImage_view_type() {
        return image_view_type;
    }

    public int getHalf_width_px() {
        return half_width_px;
    }
}
