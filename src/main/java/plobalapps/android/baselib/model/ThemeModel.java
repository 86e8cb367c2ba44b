/*
 * Four theme colours (background, text, secondary text and icon) held as strings, so each must be
 * parsed into a colour int before use.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class ThemeModel implements Serializable {
    private String bg_color;
    private String text_color;
    private String secondary_text_color;
    private String icon_color;

    public String getBg_color() {
        return bg_color;
    }

    public String getText_color() {
        return text_color;
    }

    public String getSecondary_text_color() {
        return secondary_text_color;
    }

    public String getIcon_color() {
        return icon_color;
    }
}
