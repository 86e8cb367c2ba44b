/*
 * Holds a postal address: first and last name, company, address line, city, state, country,
 * pincode and mobile. It has only getters, and it is Serializable, so it can go into a Bundle or
 * an Intent extra.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

public class AddressModel implements Serializable {
    private String first_name;
    private String last_name;
    private String address1;
    private String city;
    private String pincode;
    private String company;
    private String state;
    private String country;
    private String mobile;

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getPincode() {
        return pincode;
    }

    public String getCompany() {
        return company;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getMobile() {
        return mobile;
    }
}
