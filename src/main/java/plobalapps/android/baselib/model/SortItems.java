/*
 * A sort choice with a display name, a sort_by key and an id; only getters exist.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class SortItems implements Serializable {
    private String name;
    private String sort_by;
    private String id;

    public String getName() {
        return name;
    }

    public String getSort_by() {
        return sort_by;
    }

    public String getId() {
        return id;
    }
}
