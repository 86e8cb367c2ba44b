/*
 * Holds a discount code and its amount, both as text.
 */
package ecommerce.plobalapps.shopify.buy3.model;

public class DiscountCoupon {
    public String code;
    public String amount;
}
