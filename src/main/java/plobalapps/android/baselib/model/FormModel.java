/*
 * One form field, pairing an id with its value; only getters exist.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class FormModel implements Serializable {
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
