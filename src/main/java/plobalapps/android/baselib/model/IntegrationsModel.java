/*
 * One integration field with a type, a label, a value and a required flag, plus an untyped details
 * object.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class IntegrationsModel implements Serializable {
    private String type;
    private String label;
    private String value;
    /**
     * Declared as Object, so serializing the model throws NotSerializableException if the value
     * stored here is not Serializable.
     */
    private Object detailsObject;
    private boolean required;

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getDetailsObject() {
        return detailsObject;
    }

    public void setDetailsObject(Object detailsObject) {
        this.detailsObject = detailsObject;
    }

    public boolean isRequired() {
        return required;
    }
}
