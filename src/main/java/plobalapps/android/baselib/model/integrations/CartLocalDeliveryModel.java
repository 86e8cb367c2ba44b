/*
 * Serializable holder of a cart's local-delivery choice: the picked date in two forms, the picked
 * time and a list of time strings.
 */
package plobalapps.android.baselib.model.integrations;

import java.io.Serializable;
import java.util.ArrayList;

public class CartLocalDeliveryModel implements Serializable {
    private String selected_display_date;
    private String selected_date;
    private String selected_time;
    /**
     * The list is created with the object and there is no setter, so callers fill or clear the
     * list that getTimeListArrayList returns, in place.
     */
    private ArrayList<String> timeListArrayList = new ArrayList<>();

    public String getSelected_display_date() {
        return selected_display_date;
    }

    public void setSelected_display_date(String selected_display_date) {
        this.selected_display_date = selected_display_date;
    }

    public String getSelected_date() {
        return selected_date;
    }

    public void setSelected_date(String selected_date) {
        this.selected_date = selected_date;
    }

    public String getSelected_time() {
        return selected_time;
    }

    public void setSelected_time(String selected_time) {
        this.selected_time = selected_time;
    }

    public ArrayList<String> getTimeListArrayList() {
        return timeListArrayList;
    }
}
