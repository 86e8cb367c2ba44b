/*
 * Data holders for a signed-in customer (id, names, email and one address) and for that customer's
 * past orders. Order and OrderItem are Serializable so that an order list can travel in a Bundle.
 * OrderItem's fields are private and have no setters, so they are set only by parser.parseList
 * mapping the store's line_items JSON onto them.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import plobalapps.android.baselib.model.AddressModel;

public class Customer {
    public String customerId;
    public String firstName;
    public String lastName;
    public String email;
    public AddressModel address;

    public static class Order implements Serializable {
        public long orderId;
        public Date orderDate;
        public BigDecimal totalAmount;
        public List<OrderItem> items;
        public String trackUrl;

        public String getTrackUrl() {
            return trackUrl;
        }

        public static class OrderItem implements Serializable {
            private String name;
            private String variant;
            private int quantity;
            private BigDecimal price;

            public String getName() {
                return name;
            }

            public String getVariant() {
                return variant;
            }

            public int getQuantity() {
                return quantity;
            }

            public BigDecimal getPrice() {
                return price;
            }
        }
    }
}
