/*
 * Robolectric tests that walk the checkout across screens. Each step's started Intent is taken
 * with next() and opened with open(). Results travel back up only when handBack passes them by
 * hand, since Robolectric runs no back stack. When the cart must take a result, its controller is
 * stopped after Place order and then restarted and resumed around the hand-back. ShopCheckout is
 * the payment side: it accepts payments after setAcceptPayments(true) and keeps the orders that
 * tests then count under "7001". The h2000dp qualifier gives a 2000dp-tall screen, so longer
 * screens lay out more rows without scrolling.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.logIn;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.openMain;
import static shop127.android.app.AppHost.str;
import static shop127.android.app.AppHost.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.CardDetailsActivity;
import shop127.android.app.activities.EditAddressActivity;
import shop127.android.app.activities.GuestLoginActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.LoginRegisterActivity;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.OrderConfirmationActivity;
import shop127.android.app.activities.PaymentOptionsActivity;
import shop127.android.app.activities.ShippingChargesActivity;
import shop127.android.app.activities.ThankYouActivity;
import shopbackend.ShopBackend;
import shopbackend.ShopCheckout;

/**
 * The checkout route through the address step to the thank-you screen, or to the order summary when nothing
 * ships; guest checkout; a checkout failure back to the cart. MyAddressesActivity, OrderConfirmationActivity, ThankYouActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CheckoutRouteJobsTest extends CheckoutFlow {

    /**
     * The address text appears in this exact line order on the address and summary screens and is
     * matched as one substring.
     */
    private static final String ADDRESS = "Jane Doe\n12 Market Street\nSpringfield 62701\nIllinois\nUnited States\n+1 217 555 0100\n";
    /**
     * Built from fillGuest's values; the country code typed as "us" is shown as "US".
     */
    private static final String GUEST_ADDRESS = "Sam Lee\n1 Elm Road\nPortland 97201\nUS\n";

    /** The main screen on the sample app's cart tab (ShoppingCartFragment). */
    private static ActivityController<? extends MainMenuTypeThree> openCart() {
        // "3" opens the main screen on its cart tab.
        return openMain("3");
    }

    /** Taps the cart's Place order; returns the Intent of the screen it opens, which stops the main screen. */
    private static Intent placeOrder(ActivityController<? extends MainMenuTypeThree> cart, Class<?> expected) {
        cart.get().findViewById(R.id.btn_place_order).performClick();
        AppHost.idle(600);
        Intent opened = next(cart.get(), expected);
        // Pausing and stopping leaves the main screen as a real launch would. Tests that hand a
        // result back must restart it before delivering the result and resume it afterwards.
        cart.pause().stop();
        return opened;
    }

    /** The address step as the cart's Place order or (buyNow) the product page's buy now opens it. */
    private MyAddressesActivity openForCheckout(boolean buyNow) {
        // payment_amount is a float extra, and the buy-now flag is added only when true, so the
        // cart route carries no flag at all.
        Intent intent = new Intent(app, MyAddressesActivity.class).putExtra("payment_amount", 25f);
        if (buyNow) {
            intent.putExtra(str(R.string.tag_is_from_buy_now), true);
        }
        return open(MyAddressesActivity.class, intent);
    }

    private static void pickAddress(MyAddressesActivity addresses) {
        // Taps the first address row, then idles 500 ms so the service reply can start the next
        // step.
        shadowOf((ListView) addresses.findViewById(R.id.my_addresses_list)).performItemClick(0);
        AppHost.idle(500);
    }

    @Test
    public void placingAnOrderLoggedInGoesThroughAddressShippingPaymentAndCardToTheThanks() throws Exception {
        // Payments must be accepted here so that the card step reaches the thank-you screen.
        ShopCheckout.setAcceptPayments(true);
        logIn();
        addToCart("1", 2);
        MyAddressesActivity addresses = open(MyAddressesActivity.class, placeOrder(openCart(), MyAddressesActivity.class));
        assertTrue(AppHost.screen(addresses), AppHost.screen(addresses).contains(ADDRESS));

        pickAddress(addresses);
        ShippingChargesActivity shipping = open(ShippingChargesActivity.class, next(addresses, ShippingChargesActivity.class));
        assertTrue(AppHost.screen(shipping), AppHost.screen(shipping).contains("Subtotal\n$30.00\nStandard\n$5.00\n2 items\n$35.00\n"));
        shipping.findViewById(R.id.button_continue).performClick();
        PaymentOptionsActivity payment = open(PaymentOptionsActivity.class, next(shipping, PaymentOptionsActivity.class));
        payment.findViewById(R.id.pay_now_button).performClick();
        CardDetailsActivity card = open(CardDetailsActivity.class, next(payment, CardDetailsActivity.class));
        fill(card, "4111111111111111", "Jane", "Doe", "123");

        ThankYouActivity thanks = open(ThankYouActivity.class, next(card, ThankYouActivity.class));
        assertEquals(str(R.string.order_placed), text(thanks, R.id.thank_you_message));
        // Exactly one order is recorded, for 35.00 = 30.00 subtotal + 5.00 standard shipping.
        JSONArray orders = ShopCheckout.get().orders("7001");
        assertEquals(1, orders.length());
        assertEquals("35.00", orders.getJSONObject(0).getString("total_price"));

        thanks.findViewById(R.id.btn_thank_you_main_menu).performClick();
        Intent menu = next(thanks, MainMenuTypeThree.class);
        // The main-menu button must set FLAG_ACTIVITY_CLEAR_TOP, tested as a bit within the Intent
        // flags, and close the thanks screen.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void checkingOutAsGuestFromPlaceOrderGoesOnToTheAddressesWithTheGuestAddress() throws Exception {
        // No one is logged in, so Place order leads to the login screen.
        addToCart("1", 2);
        ActivityController<? extends MainMenuTypeThree> controller = openCart();
        MainMenuTypeThree cart = controller.get();
        Intent toLogin = placeOrder(controller, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class, toLogin);
        login.findViewById(R.id.checkoutAsGuestButton).performClick();
        Intent toGuest = next(login, GuestLoginActivity.class);
        GuestLoginActivity guest = open(GuestLoginActivity.class, toGuest);
        fillGuest(guest, "sam.lee");
        // An email without an @ part is refused with a toast, and the form stays open.
        assertEquals(str(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        fillGuest(guest, "sam.lee@example.com");
        assertTrue(guest.isFinishing());

        // The guest result goes to login first, and login then finishes with it.
        handBack(login, toGuest, guest);
        assertTrue(login.isFinishing());
        // Restart comes before the result and resume after it, the order Android uses for
        // onActivityResult. The cart then opens the address step by itself.
        controller.restart();
        handBack(cart, toLogin, login);
        controller.resume();
        AppHost.idle(600);
        MyAddressesActivity addresses = open(MyAddressesActivity.class, next(cart, MyAddressesActivity.class));
        assertTrue(AppHost.screen(addresses), AppHost.screen(addresses).contains(GUEST_ADDRESS));
        pickAddress(addresses);
        String shipping = AppHost.screen(open(ShippingChargesActivity.class, next(addresses, ShippingChargesActivity.class)));
        assertTrue(shipping, shipping.contains("Standard\n$5.00\n"));
    }

    @Test
    public void withAccountsDisabledTheGuestFormOfTheCartGoesOnToTheAddresses() throws Exception {
        JSONObject details = AppHost.sampleReply();
        // Turning customer accounts off makes Place order open the guest form directly, with no
        // login screen.
        details.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm").put("customer_accounts", "disabled");
        AppHost.storeSampleApp(details);
        addToCart("1", 2);
        GuestLoginActivity guest = open(GuestLoginActivity.class, placeOrder(openCart(), GuestLoginActivity.class));
        fillGuest(guest, "sam.lee@example.com");
        Intent toAddresses = next(guest, MyAddressesActivity.class);
        assertTrue(guest.isFinishing());
        // the addresses answer the cart's request to the guest form
        assertTrue((toAddresses.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // 30 is the cart subtotal, 2 × 15.00, with no shipping yet. The 0.001 delta is the float
        // tolerance.
        assertEquals(30f, toAddresses.getFloatExtra("payment_amount", 0), 0.001);
        MyAddressesActivity addresses = open(MyAddressesActivity.class, toAddresses);
        assertTrue(AppHost.screen(addresses), AppHost.screen(addresses).contains(GUEST_ADDRESS));
        pickAddress(addresses);
        next(addresses, ShippingChargesActivity.class);
    }

    @Test
    public void anOrderWithNothingToShipGoesFromTheAddressToTheOrderSummaryAndIsPaid() throws Exception {
        ShopCheckout.setAcceptPayments(true);
        logIn();
        addToCart("11", 1); // the Gift Card
        // Validation creates the checkout that the address step needs, since the address screen is
        // opened directly here and not through the cart.
        validateCart();
        MyAddressesActivity addresses = openForCheckout(false);
        pickAddress(addresses);
        // A cart of only the gift card ships nothing, so picking the address goes to the order
        // summary instead of the shipping step.
        OrderConfirmationActivity summary = open(OrderConfirmationActivity.class, next(addresses, OrderConfirmationActivity.class));
        String screen = AppHost.screen(summary);
        assertTrue(screen, screen.contains(ADDRESS) && screen.contains("Subtotal\n$25.00\n"));

        summary.findViewById(R.id.btn_continue_to_payment).performClick();
        PaymentOptionsActivity payment = open(PaymentOptionsActivity.class, next(summary, PaymentOptionsActivity.class));
        payment.findViewById(R.id.pay_now_button).performClick();
        CardDetailsActivity card = open(CardDetailsActivity.class, next(payment, CardDetailsActivity.class));
        fill(card, "4111111111111111", "Jane", "Doe", "123");
        next(card, ThankYouActivity.class);
        // The order total equals the 25.00 subtotal, because nothing ships and no shipping charge
        // is added.
        assertEquals("25.00", ShopCheckout.get().orders("7001").getJSONObject(0).getString("total_price"));
    }

    @Test
    public void aLineSoldOutBeforePaymentFailsTheCheckoutBackToTheCartWhichMarksIt() throws Exception {
        logIn();
        addToCart("1", 2);
        ActivityController<? extends MainMenuTypeThree> controller = openCart();
        MainMenuTypeThree cart = controller.get();
        Intent toAddresses = placeOrder(controller, MyAddressesActivity.class);
        MyAddressesActivity addresses = open(MyAddressesActivity.class, toAddresses);
        pickAddress(addresses);
        Intent toShipping = next(addresses, ShippingChargesActivity.class);
        ShippingChargesActivity shipping = open(ShippingChargesActivity.class, toShipping);
        shipping.findViewById(R.id.button_continue).performClick();
        Intent toPayment = next(shipping, PaymentOptionsActivity.class);
        PaymentOptionsActivity payment = open(PaymentOptionsActivity.class, toPayment);
        payment.findViewById(R.id.pay_now_button).performClick();
        Intent toCard = next(payment, CardDetailsActivity.class);
        CardDetailsActivity card = open(CardDetailsActivity.class, toCard);

        // Sets the first variant's stock to zero after the card screen is open, so the sale fails
        // at payment and not earlier.
        ShopBackend.get().product("1").getJSONArray("variants").getJSONObject(0).put("inventory_quantity", 0);
        fill(card, "4111111111111111", "Jane", "Doe", "123");
        // The failure dialog names the sold-out product.
        assertEquals("Classic White Tee is sold out.", AppHost.message(dialog()));
        confirm();
        // Results are passed back from the innermost screen outward, so each step can forward the
        // failure to its caller.
        handBack(payment, toCard, card);
        handBack(shipping, toPayment, payment);
        handBack(addresses, toShipping, shipping);
        AppHost.idle(300);
        assertTrue(addresses.isFinishing());
        // The address step returns cartValid as the string "false" for the cart to read.
        assertEquals("false", shadowOf(addresses).getResultIntent().getStringExtra(str(R.string.cartValid)));
        controller.restart();
        handBack(cart, toAddresses, addresses);
        controller.resume();
        AppHost.idle(600);
        String screen = AppHost.screen(cart);
        // Back on the cart, the line is marked with the out-of-stock label and no order is
        // recorded.
        assertTrue(screen, screen.contains("Classic White Tee") && screen.contains(str(R.string.outOfStock)));
        assertEquals(0, ShopCheckout.get().orders("7001").length());
    }

    /** Types a guest's email, name and address into the guest form and taps Continue. */
    private static void fillGuest(GuestLoginActivity guest, String email) {
        // The fields and values arrays are matched by index, so they must stay the same length and
        // order.
        int[] fields = {R.id.editTxt_guest_email, R.id.editTxt_guest_first_name, R.id.editTxt_guest_last_name,
                R.id.editTxt_guest_address1, R.id.editTxt_guest_city, R.id.editTxt_guest_zip, R.id.editTxt_guest_country_code};
        String[] values = {email, "Sam", "Lee", "1 Elm Road", "Portland", "97201", "us"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) guest.findViewById(fields[i])).setText(values[i]);
        }
        guest.findViewById(R.id.btn_guest_continue).performClick();
        AppHost.idle(300);
    }

    /** Delivers the result that the started screen set to the screen that started it. */
    private static void handBack(Activity caller, Intent started, Activity done) {
        // Passes the result code and Intent that the finished screen set, in the form its caller's
        // onActivityResult receives.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void aCheckoutFailureOfTheShippingStepIsHandedBackToTheBuyNow() throws Exception {
        logIn();
        buyNow("5");
        // Opens the address step in buy-now mode after a buy-now checkout of product "5", and the
        // Intent to shipping must keep that flag.
        MyAddressesActivity addresses = openForCheckout(true);
        pickAddress(addresses);
        Intent toShipping = next(addresses, ShippingChargesActivity.class);
        assertTrue(toShipping.getBooleanExtra(str(R.string.tag_is_from_buy_now), false));

        // back from the shipping step keeps the address step open
        shadowOf(addresses).receiveResult(toShipping, Activity.RESULT_CANCELED, null);
        assertFalse(addresses.isFinishing());
        // what ShippingChargesActivity returns from its checkout-failure dialog
        shadowOf(addresses).receiveResult(toShipping, Activity.RESULT_OK, new Intent().putExtra(str(R.string.tag_checkout_failure), true));
        assertTrue(addresses.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
        assertTrue(shadowOf(addresses).getResultIntent().getBooleanExtra(str(R.string.tag_checkout_failure), false));
    }

    @Test
    public void pickingTheAddressAgainResetsTheChosenRate() throws Exception {
        // customerWithCart has already validated the cart, so picking an address goes on to
        // shipping.
        customerWithCart();
        MyAddressesActivity addresses = openForCheckout(false);
        pickAddress(addresses);
        ShippingChargesActivity shipping = open(ShippingChargesActivity.class, next(addresses, ShippingChargesActivity.class));
        tapRate(shipping, 1);
        assertTrue(AppHost.screen(shipping).contains("Express\n$15.00\n2 items\n$45.00\n"));

        // Picking the address again resets the rate to Standard (35.00), even though Express was
        // chosen. In CheckoutJobsTest, by contrast, simply reopening shipping kept Express.
        pickAddress(addresses);
        String again = AppHost.screen(open(ShippingChargesActivity.class, next(addresses, ShippingChargesActivity.class)));
        assertTrue(again, again.contains("Standard\n$5.00\n2 items\n$35.00\n"));
    }

    @Test
    public void pickingTheAddressWithoutACheckoutShowsTheStoresMessage() throws Exception {
        logIn();
        MyAddressesActivity addresses = openForCheckout(false);
        pickAddress(addresses);
        // Without a validated cart there is no checkout: the store's message is shown as a toast
        // and no screen opens.
        assertEquals("Checkout not found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(addresses).getNextStartedActivity());
    }

    @Test
    public void theAddressesFromTheProfileOnlyShowAndAddAddresses() throws Exception {
        customerWithCart();
        MyAddressesActivity addresses = open(MyAddressesActivity.class, new Intent(app, MyAddressesActivity.class)
                .putExtra(str(R.string.favorite), str(R.string.favorite)));
        assertTrue(AppHost.screen(addresses), AppHost.screen(addresses).contains(ADDRESS));
        pickAddress(addresses);
        assertNull(shadowOf(addresses).getNextStartedActivity());

        addresses.findViewById(R.id.btn_my_addresses_add).performClick();
        next(addresses, EditAddressActivity.class);
    }

    @Test
    public void theThanksShowTheOrderNumberOrThePaymentFailure() throws Exception {
        // as PaymentOptionsActivity opens it for a placed order
        ThankYouActivity thanks = open(ThankYouActivity.class, new Intent(app, ThankYouActivity.class)
                .putExtra("payment_amount", 35f).putExtra("orderId", "1001").putExtra(str(R.string.tag_is_from_buy_now), false));
        assertEquals(str(R.string.order_placed), text(thanks, R.id.thank_you_message));
        // The order number is shown as "Order #" followed by the orderId extra.
        assertEquals("Order #1001", text(thanks, R.id.thank_you_order_number));
        // Back on the thanks screen starts the main menu.
        thanks.onBackPressed();
        next(thanks, MainMenuTypeThree.class);

        // as CardDetailsActivity opens it for a failed payment
        ThankYouActivity failed = open(ThankYouActivity.class, new Intent(app, ThankYouActivity.class)
                .putExtra(str(R.string.tag_payment_failure), "The payment could not be completed."));
        String screen = AppHost.screen(failed);
        // A payment-failure extra shows that message in place of the order-placed text.
        assertTrue(screen, screen.contains("The payment could not be completed."));
        assertFalse(screen, screen.contains(str(R.string.order_placed)));
    }

    private static void signUp(LoginRegisterActivity register, String email) {
        ((EditText) register.findViewById(R.id.editTxt_register_first_name)).setText("Sam");
        ((EditText) register.findViewById(R.id.editTxt_register_last_name)).setText("Lee");
        ((EditText) register.findViewById(R.id.editTxt_register_email)).setText(email);
        ((EditText) register.findViewById(R.id.editTxt_register_password)).setText("secret456");
        register.findViewById(R.id.btn_register).performClick();
        AppHost.idle(300);
    }

    @Test
    public void registeringFromTheLoginSignsTheNewCustomerInAndReturnsToPlaceOrder() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra("isFromPlaceOrder", true).putExtra("payment_amount", 30f));
        login.findViewById(R.id.btnRegister_ActivityLogin).performClick();
        Intent toRegister = next(login, LoginRegisterActivity.class);
        LoginRegisterActivity register = open(LoginRegisterActivity.class, toRegister);
        signUp(register, "jane.doe@example.com");
        // An email that is already registered is refused with the store's message, and the
        // register screen stays open.
        assertEquals("Email has already been taken", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());

        signUp(register, "sam.lee@example.com");
        assertTrue(register.isFinishing());
        // Request 8 reports that the new customer is signed in as soon as registration succeeds.
        assertTrue(request(8, new Bundle()).getBoolean(str(R.string.is_user_loged_in)));
        // Logging in to ShopCheckout with the new details returns the account with its last name,
        // showing that it was created.
        assertEquals("Lee", ShopCheckout.get().login("sam.lee@example.com", "secret456").getString("last_name"));
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        // Login finishes with an int "login" extra of 10, read with default 0 so that a missing
        // extra fails.
        assertEquals(10, shadowOf(login).getResultIntent().getIntExtra("login", 0));
    }
}
