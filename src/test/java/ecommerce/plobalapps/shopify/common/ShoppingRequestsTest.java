/*
 * Drives the app's bound service with numbered requests, through ask and AppHost.send, and checks
 * both the reply bundles and the state the service leaves in ProductStore, Utility and shared
 * preferences. Every test first stores the sample app, which the requests read their shop data
 * from. The line helper builds cart lines the way product screens do, and checkoutOfTwoTees puts
 * two tees into a validated checkout that the discount, shipping and payment tests then build on.
 * Reply keys come from string resources through str, so they follow the app's resources. Cart and
 * login state carry over from one request to the next within a test, so the order of requests
 * matters.
 */
package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static shop127.android.app.AppHost.str;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.buy3.CreditCard;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.Customer;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shopbackend.ShopCheckout;

/** Cart lines, login, discount codes, shipping and card payment, as the screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingRequestsTest extends RequestsTestBase {

    /** A cart line as the product screens send it: the product, a quantity and the variant's id. */
    private ShoppingCartItem line(ProductModel product, int quantity, String variantId) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setQuantity(quantity);
        // Only the variant id is sent. The first test expects the stored line to end up with index
        // 1 for variant "102", so the index is resolved from the id.
        item.setVariantIndex(-1);
        item.setVariant_id(variantId);
        return item;
    }

    /**
     * Sends request 9 with TAG naming the action and the line under the cart_item key. The extra
     * pairs go through bundle first, so they must alternate String keys and values. ask demands
     * exactly one reply under code 9.
     */
    private Bundle cart(String tag, ShoppingCartItem item, Object... more) {
        Bundle data = bundle(more);
        data.putString("TAG", tag);
        data.putSerializable(str(R.string.cart_item), item);
        return ask(9, data);
    }

    /**
     * Reads the same ProductStore singleton the service writes to, so the checks see the service's
     * changes without another request.
     */
    private ArrayList<ShoppingCartItem> cartStore() {
        return ProductStore.getInstance(context).getCartItems();
    }

    /**
     * Sends request 8 with only credentials. The later TAG-only request 8 asks for login status
     * instead.
     */
    private Bundle login(String email, String password) {
        return ask(8, bundle(str(R.string.email), email, str(R.string.password), password));
    }

    /** Two of "Classic White Tee" size S (15.00 each) in the cart, validated into a checkout as the cart screen does. */
    private void checkoutOfTwoTees() {
        ProductModel tee = product("1");
        cart(str(R.string.add), line(tee, 2, "101"));
        // Request 31 with TAG validate and send_order_details turns the cart into a checkout. The
        // reply reports validity as the string "true", not as a boolean.
        Bundle valid = ask(31, bundle("TAG", str(R.string.validate), "send_order_details", true));
        assertEquals(str(R.string.validate), valid.getString("TAG"));
        assertEquals("true", valid.getString(str(R.string.cartValid)));
    }

    private Bundle pay(String cardNumber) {
        CreditCard card = CreditCard.builder().firstName("Jane").lastName("Doe").number(cardNumber).expireMonth("4").expireYear("30").verificationCode("123").build();
        // Request 46 takes the card as Gson JSON under tag_model_json, with TAG add. Only the
        // number varies between calls; the holder, expiry and code are fixed.
        return ask(46, bundle("TAG", str(R.string.add), str(R.string.tag_model_json), new Gson().toJson(card)));
    }

    @Test
    public void addingTheSameVariantTwiceGivesOneLineOfQuantityTwo() throws Exception {
        AppHost.storeSampleApp();
        ProductModel tee = product("1");
        for (int i = 0; i < 2; i++) {
            Bundle reply = cart(str(R.string.add), line(tee, 1, "102"), "product_position", 3);
            assertTrue(reply.getBoolean("REQUEST_STATUS"));
            assertEquals(str(R.string.add), reply.getString("TAG"));
            // product_position is not used by the cart change; it comes back unchanged so the
            // screen can tell which row to refresh.
            assertEquals(3, reply.getInt("product_position"));
            assertNotNull(reply.getString(str(R.string.add)));
        }
        assertEquals(1, cartStore().size());
        assertEquals(2, cartStore().get(0).getQuantity());
        // Index 1 is where variant "102" sits in the tee's variant list, and getCartQuantity on
        // the next line looks the line up by that same index.
        assertEquals(1, cartStore().get(0).getVariantIndex());
        assertEquals(2, ProductStore.getInstance(context).getCartQuantity(tee, 1));

        // the sold-out size L is refused with the message under the TAG's key
        Bundle soldOut = cart(str(R.string.add), line(tee, 1, "103"));
        assertFalse(soldOut.getBoolean("REQUEST_STATUS"));
        assertNotNull(soldOut.getString(str(R.string.add)));
        // The refused add leaves the cart at its single line.
        assertEquals(1, cartStore().size());
    }

    @Test
    public void updatingSetsTheQuantityAndDeletingRemovesTheLine() throws Exception {
        AppHost.storeSampleApp();
        ProductModel tee = product("1");
        cart(str(R.string.add), line(tee, 1, "102"));

        // the cart screen sends its unchanged line and the new quantity as "ID"; its new order details follow as 27
        java.util.List<android.os.Message> replies = AppHost.send(9, bundle("TAG", str(R.string.tag_update),
                str(R.string.cart_item), line(tee, 1, "102"), "ID", 3, "send_order_details", true));
        // send_order_details makes the service post a second reply under code 27, which is why
        // this uses send rather than ask, since ask allows only one reply. Index 0 is the update's
        // own reply.
        assertEquals(27, replies.get(1).what);
        Bundle update = replies.get(0).getData();
        assertTrue(update.getBoolean("REQUEST_STATUS"));
        assertEquals(str(R.string.tag_update), update.getString("TAG"));
        assertEquals(3, cartStore().get(0).getQuantity());

        // The quantity in the sent line (3) is not the one applied; the requested 9 is refused,
        // and the stored quantity stays at 3.
        Bundle tooMany = cart(str(R.string.tag_update), line(tee, 3, "102"), "ID", 9);
        assertFalse(tooMany.getBoolean("REQUEST_STATUS"));
        assertNotNull(tooMany.getString(str(R.string.tag_update)));
        assertEquals(3, cartStore().get(0).getQuantity());

        // Delete matches the line by variant id, so the quantity in the sent line plays no part.
        Bundle delete = cart(str(R.string.delete), line(tee, 3, "102"));
        assertTrue(delete.getBoolean("REQUEST_STATUS"));
        assertEquals(str(R.string.delete), delete.getString("TAG"));
        assertTrue(cartStore().isEmpty());
    }

    @Test
    public void loginWithTheRightPasswordSignsInAndAWrongOneIsRefused() throws Exception {
        AppHost.storeSampleApp();
        Bundle wrong = login("jane.doe@example.com", "wrong-password");
        assertFalse(wrong.getBoolean("REQUEST_STATUS"));
        assertNotNull(wrong.getString(str(R.string.message)));
        assertEquals("", Utility.getInstance(context).getKeyValuePair("ID"));
        // A TAG-only request 8 asks for the login status, and the answer comes back as a boolean
        // under that same key.
        Bundle loggedIn = ask(8, bundle("TAG", str(R.string.is_user_loged_in)));
        assertEquals(str(R.string.is_user_loged_in), loggedIn.getString("TAG"));
        assertFalse(loggedIn.getBoolean(str(R.string.is_user_loged_in)));

        Bundle right = login("jane.doe@example.com", "secret123");
        assertTrue(right.getBoolean("REQUEST_STATUS"));
        Utility utility = Utility.getInstance(context);
        assertEquals("7001", utility.getKeyValuePair("ID"));
        assertEquals("jane.doe@example.com", utility.getKeyValuePair("EMAIL"));
        assertEquals("Jane", utility.getKeyValuePair("FIRSTNAME"));
        assertEquals("Doe", utility.getKeyValuePair("LASTNAME"));
        // Besides the single keys, the whole customer is kept as Gson JSON under CUSTOMERNEWOBJECT
        // in the user_new_basic_details preferences.
        String saved = context.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).getString("CUSTOMERNEWOBJECT", null);
        assertEquals("Jane", new Gson().fromJson(saved, Customer.class).firstName);
        assertTrue(ask(8, bundle("TAG", str(R.string.is_user_loged_in))).getBoolean(str(R.string.is_user_loged_in)));
    }

    @Test
    public void aValidDiscountCodeLowersTheTotalAndAnUnknownOneIsRefused() throws Exception {
        AppHost.storeSampleApp();
        checkoutOfTwoTees();
        Bundle valid = ask(35, bundle("TAG", str(R.string.tag_apply), str(R.string.tag_code), "save10"));
        assertTrue(valid.getBoolean("REQUEST_STATUS"));
        assertEquals(str(R.string.tag_apply), valid.getString("TAG"));
        // The reply gives the code upper-cased, so "save10" was accepted as SAVE10.
        assertEquals("SAVE10", valid.getString(str(R.string.tag_code)));
        // the payment screen then asks for its order summary: 30.00 less 10 %
        Bundle summary = ask(26, bundle("TAG", str(R.string.list)));
        assertTrue(summary.getBoolean("REQUEST_STATUS"));
        // 2 × 15.00 = 30.00, and 10 % of that is 3.00, leaving 27.0. The total comes as a string
        // and is parsed to a double, hence the tolerance.
        assertEquals(27.0, Double.parseDouble(summary.getString(str(R.string.total_price))), 0.001);

        Bundle unknown = ask(35, bundle("TAG", str(R.string.tag_apply), str(R.string.tag_code), "NOSUCHCODE"));
        assertFalse(unknown.getBoolean("REQUEST_STATUS"));
        assertEquals(str(R.string.tag_apply), unknown.getString("TAG"));
        assertNotNull(unknown.getString(str(R.string.tag_error_message)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shippingRatesForTheAddressAndTheTotalWithTheChosenRate() throws Exception {
        AppHost.storeSampleApp();
        // The login comes before checkoutOfTwoTees, so the checkout is made for the signed-in
        // sample customer.
        login("jane.doe@example.com", "secret123");
        checkoutOfTwoTees();
        // Before any rate is chosen, shipping_charge_id reads "-1".
        assertEquals("-1", ask(44, bundle("TAG", str(R.string.shipping_charge_id))).getString(str(R.string.shipping_charge_id)));

        // TAG list returns both the rates and the order details bundle, so the total before
        // shipping can be checked from the same reply.
        Bundle list = ask(44, bundle("TAG", str(R.string.list)));
        assertTrue(list.getBoolean("REQUEST_STATUS"));
        ArrayList<Checkout.ShippingRate> rates = (ArrayList<Checkout.ShippingRate>) list.getSerializable(str(R.string.list));
        ArrayList<String> titles = new ArrayList<>();
        Checkout.ShippingRate express = null;
        for (Checkout.ShippingRate rate : rates) {
            titles.add(rate.title);
            // Keeps the rate titled Express for the set request below. If no rate had that title,
            // express would stay null.
            express = rate.title.equals("Express") ? rate : express;
        }
        // a US address under 75.00: no free shipping
        assertEquals(java.util.List.of("Standard", "Express", "Worldwide"), titles);
        // Listing rates leaves the total at the two tees' 30.00; no rate is applied yet.
        assertEquals("30.00", list.getBundle(str(R.string.cart_order_details)).getString(str(R.string.total_price)));

        // The chosen rate goes back as Gson JSON of the ShippingRate, under a key equal to the
        // TAG.
        Bundle set = ask(44, bundle("TAG", str(R.string.set_shipping_charge), str(R.string.set_shipping_charge), new Gson().toJson(express)));
        assertTrue(set.getBoolean("REQUEST_STATUS"));
        assertEquals(str(R.string.set_shipping_charge), set.getString("TAG"));
        Bundle details = ask(44, bundle("TAG", str(R.string.cart_order_details))).getBundle(str(R.string.cart_order_details));
        // 30.00 becomes 45.00 once Express is set, so that rate adds 15.00. The quantity comes
        // back as the string "2".
        assertEquals("45.00", details.getString(str(R.string.total_price)));
        assertEquals("2", details.getString(str(R.string.total_quantity)));
        assertEquals(express.id, ask(44, bundle("TAG", str(R.string.shipping_charge_id))).getString(str(R.string.shipping_charge_id)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDeclinedCardMakesNoOrderAndAnAcceptedOneShowsInTheOrderHistory() throws Exception {
        AppHost.storeSampleApp();
        login("jane.doe@example.com", "secret123");
        checkoutOfTwoTees();
        // The same number is declined here and accepted after
        // ShopCheckout.setAcceptPayments(true), so the outcome turns on that switch, not on the
        // card.
        Bundle declined = pay("4242424242424242");
        assertEquals(str(R.string.add), declined.getString("TAG"));
        assertFalse(declined.getBoolean("REQUEST_STATUS"));
        // A decline is reported under tag_error_message, not tag_payment_failure.
        assertNull(declined.getString(str(R.string.tag_payment_failure)));
        assertNotNull(declined.getString(str(R.string.tag_error_message)));
        // A declined payment leaves the cart line in place.
        assertEquals(1, cartStore().size());
        Bundle none = ask(48, bundle("TAG", str(R.string.order_list)));
        assertTrue(((ArrayList<Customer.Order>) none.getSerializable(str(R.string.order_history))).isEmpty());

        // The switch is static. AppHost.start clears the static booleans of ShopCheckout before
        // each test, so the next test starts from declining again.
        ShopCheckout.setAcceptPayments(true);
        Bundle accepted = pay("4242424242424242");
        assertEquals(str(R.string.add), accepted.getString("TAG"));
        assertTrue(accepted.getBoolean("REQUEST_STATUS"));
        assertTrue("the paid cart is emptied", cartStore().isEmpty());

        Bundle history = ask(48, bundle("TAG", str(R.string.order_list)));
        assertTrue(history.getBoolean("REQUEST_STATUS"));
        assertNotNull(history.getString("TAG"));
        ArrayList<Customer.Order> orders = (ArrayList<Customer.Order>) history.getSerializable(str(R.string.order_history));
        assertEquals(1, orders.size());
        Customer.Order order = orders.get(0);
        assertTrue(order.orderId > 0);
        assertNotNull(order.orderDate);
        // BigDecimal.compareTo is used because equals would also compare scale. The order total is
        // the tees' 30.00, with no shipping or discount applied.
        assertEquals(0, new BigDecimal("30.00").compareTo(order.totalAmount));
        assertEquals("Classic White Tee", order.items.get(0).getName());
        assertEquals("S", order.items.get(0).getVariant());
        assertEquals(2, order.items.get(0).getQuantity());
        assertEquals(0, new BigDecimal("15.00").compareTo(order.items.get(0).getPrice()));
    }
}
