package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A product-list filter: its name, the values it offers and the values chosen. */
public class FilterModel implements Serializable {
    private String name;
    private ArrayList<String> values = new ArrayList<>();
    private ArrayList<String> values_selected = new ArrayList<>();
    private int values_selected_count;

    public String getName() {
        return name;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public boolean isSelected(String value) {
        return values_selected.contains(value);
    }

    /** Chooses or drops a value, keeping the count of chosen values. */
    public void setSelected(String value, boolean selected) {
        values_selected.remove(value);
        if (selected) {
            values_selected.add(value);
        }
        values_selected_count = values_selected.size();
    }

    public int getValues_selected_count() {
        return values_selected_count;
    }
}
