/*
 * Settings for how categories show thumbnails: the thumbnail type and view type, a ThemeModel of
 * colours, and whether thumbnails appear on root categories and on child categories. Both flags
 * are false when never set.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class CategoryConfigModel implements Serializable {
    private String thumbnail_type;
    private String thumbnail_view_type;
    private ThemeModel theme_model;
    private boolean show_thumbnail_on_root;
    private boolean show_thumbnail_on_children;

    public String getThumbnail_type() {
        return thumbnail_type;
    }

    public String getThumbnail_view_type() {
        return thumbnail_view_type;
    }

    public ThemeModel getTheme_model() {
        return theme_model;
    }

    public boolean isShow_thumbnail_on_root() {
        return show_thumbnail_on_root;
    }

    public boolean isShow_thumbnail_on_children() {
        return show_thumbnail_on_children;
    }
}
