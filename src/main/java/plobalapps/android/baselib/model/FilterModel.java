package plobalapps.android.baselib.model;

import java.io.Serializable;

public class FilterModel implements Serializable {
    private int values_selected_count;

    public int getValues_selected_count() {
        return values_selected_count;
    }
}
