/*
 * A serializable order-details entry with an id, name, amount and add flag, exposed by getters
 * only; ProductStore holds a list of these.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class OrderDetailsItemModel implements Serializable {
    private String id;
    private String name;
    private float amount;
    private boolean add;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }

    public boolean isAdd() {
        return add;
    }
}
