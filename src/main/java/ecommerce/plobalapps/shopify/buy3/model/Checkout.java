/*
 * Plain data holders for a checkout: the amount due, its currency and its web page, plus nested
 * shapes for a shipping address, a gift card's last characters and a shipping rate. The fields are
 * public and are filled directly by the code that reads the store's JSON. ShippingRate is
 * Serializable so that a list of rates can be put into a Bundle.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class Checkout {
    public BigDecimal paymentDue;
    public String currencyCode;
    public String webUrl;

    public static class ShippingAddress {
        public String firstName;
        public String lastName;
        public String address1;
        public String address2;
        public String city;
        public String province;
        public String country;
        public String zip;
        public String phone;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * Returns address1 only; address2 has no getter.
         */
        public String getAddress() {
            return address1;
        }

        public String getCity() {
            return city;
        }

        public String getProvince() {
            return province;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        public String getPhone() {
            return phone;
        }
    }

    public static class GiftCard {
        public String lastCharacters;
    }

    public static class ShippingRate implements Serializable {
        public String id;
        public BigDecimal price;
        public String title;
    }
}
