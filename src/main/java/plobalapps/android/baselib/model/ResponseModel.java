/*
 * Holds one response string that can be read and replaced; it is not Serializable.
 */
package plobalapps.android.baselib.model;

public class ResponseModel {
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
