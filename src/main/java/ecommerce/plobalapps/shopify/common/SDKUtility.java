package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import java.util.List;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.Customer;

/**
 * The shop session held in memory: the signed-in customer, the current checkout and the shop's
 * payment settings. The request handler sets them as the customer signs in and checks out.
 */
public class SDKUtility {
    private static SDKUtility instance;
    static Customer customer;
    Checkout checkout;
    final Shop shop = new Shop();

    public static synchronized SDKUtility getInstance(Context context) {
        if (instance == null) {
            instance = new SDKUtility();
        }
        return instance;
    }

    public static Customer getCustomer() {
        return customer;
    }

    public Checkout getCheckoutNew() {
        return checkout;
    }

    public Shop getShop() {
        return shop;
    }

    public static class Shop {
        /** The card brands the shop accepts for wallet payments; null until known. */
        public List<String> acceptedCardBrands;
    }
}
