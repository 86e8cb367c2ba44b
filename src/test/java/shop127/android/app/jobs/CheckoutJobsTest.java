/*
 * Robolectric tests of the shipping step and the order confirmation screen, built on the
 * CheckoutFlow helpers. customerWithCart logs in, adds two of product "1" and validates the cart,
 * and then each test opens its screen directly. Screen text is compared as newline-joined runs, so
 * label order and money formatting are checked together with the amounts. The amounts follow from
 * the cart: a 30.00 subtotal (2 × 15.00), plus the chosen rate, minus any discount or gift card.
 * offline() switches the simulated network, so tests can check offline errors and then the
 * recovery.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.logIn;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.str;
import static shop127.android.app.AppHost.text;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ecommerce.plobalapps.shopify.buy3.model.Customer;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.CardDetailsActivity;
import shop127.android.app.activities.EditAddressActivity;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.OrderConfirmationActivity;
import shop127.android.app.activities.PaymentOptionsActivity;
import shop127.android.app.activities.ShippingChargesActivity;

/** ShippingChargesActivity and OrderConfirmationActivity. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest extends CheckoutFlow {

    @Test
    public void openingShippingListsTheRatesForTheAddressAndSetsTheFirst() throws Exception {
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        String screen = AppHost.screen(shipping);
        // a US address under the free-shipping minimum of 75
        assertTrue(screen, screen.contains("Standard\n$5.00\nExpress\n$15.00\nWorldwide\n$25.00\n"));
        assertFalse(screen, screen.contains("Free shipping"));
        // The first rate, Standard, is selected without any tap, so the summary shows 30.00 + 5.00
        // = 35.00 for "2 items".
        assertTrue(screen, screen.contains("Subtotal\n$30.00\nStandard\n$5.00\n2 items\n$35.00\n"));
        RecyclerView rows = shipping.findViewById(R.id.layout_shipping_cart_items);
        // Scrolling to position 1 and idling binds the cart line's row, so its product name
        // appears in the screen text.
        rows.scrollToPosition(1);
        AppHost.idle(100);
        assertTrue(AppHost.screen(shipping), AppHost.screen(shipping).contains("Classic White Tee"));
    }

    @Test
    public void tappingARateSetsItAndReopeningKeepsIt() throws Exception {
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        // Position 1 is Express, so the total becomes 30.00 + 15.00 = 45.00.
        tapRate(shipping, 1);
        assertTrue(AppHost.screen(shipping).contains("Subtotal\n$30.00\nExpress\n$15.00\n2 items\n$45.00\n"));

        // the stored rate id selects Express again
        String again = AppHost.screen(openShipping(false));
        assertTrue(again, again.contains("Express\n$15.00\n2 items\n$45.00\n"));

        // While offline, tapping Worldwide (position 2) only shows a toast. The summary keeps the
        // Express total, so a failed rate change leaves the earlier choice in place.
        offline(true);
        tapRate(shipping, 2);
        assertEquals(str(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(shipping).contains("Express\n$15.00\n2 items\n$45.00\n"));
    }

    @Test
    public void openingShippingOfflineShowsTheErrorAndRetryLoadsTheRates() throws Exception {
        customerWithCart();
        offline(true);
        ShippingChargesActivity shipping = openShipping(false);
        // With no network, the shipping step shows the error screen in place of the rates. It also
        // hides Continue, so checkout cannot go on without a rate.
        assertEquals(str(R.string.internet_unavailble), text(shipping, R.id.error_screen_description));
        assertFalse(shipping.findViewById(R.id.button_continue).isShown());

        offline(false);
        // Retry runs only after the network is back; 1000 ms of idling lets the rates load and the
        // error view go away.
        shipping.findViewById(R.id.error_screen_retry_btn).performClick();
        AppHost.idle(1000);
        String screen = AppHost.screen(shipping);
        assertFalse(shipping.findViewById(R.id.error_screen_view).isShown());
        assertTrue(screen, screen.contains("Standard\n$5.00\n2 items\n$35.00\n"));
        assertTrue(shipping.findViewById(R.id.button_continue).isShown());
    }

    @Test
    public void continueOpensPaymentOptionsForTheBuyNowItemAlone() throws Exception {
        // The cart still holds two tees, but the buy-now checkout of product "5" is the one opened
        // here.
        logIn();
        addToCart("1", 2);
        buyNow("5");
        ShippingChargesActivity shipping = openShipping(true);
        RecyclerView rows = shipping.findViewById(R.id.layout_shipping_cart_items);
        rows.scrollToPosition(1);
        AppHost.idle(100);
        String screen = AppHost.screen(shipping);
        // Only the buy-now item counts: 25.00 + 5.00 standard = 30.00, with the singular "1 item".
        assertTrue(screen, screen.contains("Subtotal\n$25.00\nStandard\n$5.00\n1 item\n$30.00\n"));
        assertTrue(screen, screen.contains("Canvas Tote Bag"));
        assertFalse(screen, screen.contains("Classic White Tee"));

        shipping.findViewById(R.id.button_continue).performClick();
        // getNextStartedActivityForResult is used to see the request code 201 and check that the
        // buy-now flag is passed on to payment.
        ShadowActivity.IntentForResult next = shadowOf(shipping).getNextStartedActivityForResult();
        assertEquals(PaymentOptionsActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(201, next.requestCode);
        assertTrue(next.intent.getBooleanExtra(str(R.string.tag_is_from_buy_now), false));
    }

    @Test
    public void applyingACouponShowsTheDiscountAndRemovingItRestoresTheTotal() throws Exception {
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        shipping.findViewById(R.id.layout_coupon_code).performClick();
        // A code of only a space counts as empty and shows the empty-coupon error without reaching
        // the store.
        assertEquals(str(R.string.offer_empty_coupon), offer(" "));
        offline(true);
        assertEquals(str(R.string.internet_unavailble), offer("SAVE10"));
        offline(false);
        // The store's rejection message is shown word for word in the dialog's error field.
        assertEquals("Unable to find a valid discount matching the code entered.", offer("NOSUCH"));
        // The code is accepted in lower case and shown upper case in the applied label. null means
        // no error was shown.
        assertNull(offer("save10"));
        // A successful code closes the offers dialog.
        assertFalse(dialog().isShowing());
        String screen = AppHost.screen(shipping);
        // Worked total: 30.00 − 3.00 discount + 5.00 standard = 32.00.
        assertTrue(screen, screen.contains("Discount\n- $3.00\nStandard\n$5.00\n2 items\n$32.00\n"));
        assertTrue(screen, screen.contains("SAVE10 discount applied"));

        // an applied coupon opens no dialog; its icon removes it
        shipping.findViewById(R.id.layout_coupon_code).performClick();
        // dialog() returns the dialog shown most recently. Had a new offers dialog opened, it
        // would be that latest dialog and showing; since it is not showing, no new dialog opened.
        assertFalse(dialog().isShowing());
        shipping.findViewById(R.id.img_coupon_select).performClick();
        // Removing the coupon first asks for confirmation, and confirm() taps that alert's
        // positive button.
        assertTrue(AppHost.screen(dialog().getWindow().getDecorView()).contains(str(R.string.msg_are_you_sure_coupon)));
        confirm();
        screen = AppHost.screen(shipping);
        assertTrue(screen, screen.contains("Subtotal\n$30.00\nStandard\n$5.00\n2 items\n$35.00\n"));
        assertFalse(screen, screen.contains("Discount"));
    }

    @Test
    public void applyingAGiftCardAddsItsChipAndRemovingTheChipRestoresTheTotal() throws Exception {
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        shipping.findViewById(R.id.layout_gift_card).performClick();
        assertEquals(str(R.string.offer_empty_gift), offer(""));
        // An expired card is rejected with the store's message shown as is.
        assertEquals("This gift card has expired.", offer("GIFT-CARD-OLD1"));
        assertNull(offer("GIFT-CARD-0025"));
        String screen = AppHost.screen(shipping);
        // An applied card is shown as a chip with only its last four characters after the mask.
        assertTrue(screen, screen.contains("****0025\n"));
        // The card covers 25.00 of the 35.00 total, leaving 10.00 to pay.
        assertTrue(screen, screen.contains("2 items\n$10.00\n"));

        // Removing the chip also asks for confirmation. Afterwards the full 35.00 is due again.
        shipping.findViewById(R.id.payment_options_gift_remove).performClick();
        assertTrue(AppHost.screen(dialog().getWindow().getDecorView()).contains(str(R.string.msg_are_you_sure_gift)));
        confirm();
        screen = AppHost.screen(shipping);
        assertFalse(screen, screen.contains("****0025"));
        assertTrue(screen, screen.contains("2 items\n$35.00\n"));
    }

    @Test
    public void aCheckoutFailureFromTheCardScreenClosesPaymentAndShippingWithTheFlag() throws Exception {
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        shipping.findViewById(R.id.button_continue).performClick();
        // Robolectric does not link activities, so each later screen is opened from the Intent its
        // caller started.
        Intent toPayment = shadowOf(shipping).getNextStartedActivityForResult().intent;
        PaymentOptionsActivity payment = open(PaymentOptionsActivity.class, toPayment);
        payment.findViewById(R.id.pay_now_button).performClick();
        Intent toCard = next(payment, CardDetailsActivity.class);

        // what CardDetailsActivity returns from its checkout-failure dialog
        Intent failure = new Intent().putExtra(str(R.string.tag_checkout_failure), true);
        // Delivers the card screen's failure result to payment. Payment must finish with RESULT_OK
        // and not stay open.
        shadowOf(payment).receiveResult(toCard, Activity.RESULT_OK, failure);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        // Passes payment's own result up to shipping, which must also finish and carry
        // tag_checkout_failure on. This lets one failure close every step back to the screen that
        // started checkout.
        shadowOf(shipping).receiveResult(toPayment, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertTrue(shipping.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shipping).getResultCode());
        assertTrue(shadowOf(shipping).getResultIntent().getBooleanExtra(str(R.string.tag_checkout_failure), false));
    }

    /** The logged-in customer's saved address, as the login stored it. */
    private AddressModel address() {
        // Reads the customer JSON that logIn stored under this preferences file and key (mode 0 is
        // private). It must run after logIn, because with nothing stored the result is null and
        // reading .address throws.
        String customer = app.getSharedPreferences("user_new_basic_details", 0).getString("CUSTOMERNEWOBJECT", null);
        return new Gson().fromJson(customer, Customer.class).address;
    }

    private OrderConfirmationActivity openConfirmation() throws Exception {
        customerWithCart();
        // Opens confirmation for a cart checkout, not buy now, and passes the saved address under
        // the R.string.add key.
        Intent intent = new Intent(app, OrderConfirmationActivity.class)
                .putExtra(str(R.string.tag_is_from_buy_now), false).putExtra(str(R.string.add), address());
        return open(OrderConfirmationActivity.class, intent);
    }

    @Test
    public void openingOrderConfirmationShowsTheCartCountAndTheOrderLines() throws Exception {
        OrderConfirmationActivity confirmation = openConfirmation();
        // The count comes from quantities: the single line of two tees reads "2 items".
        assertEquals("2 items", text(confirmation, R.id.txt_item_count));
        // Before a rate is chosen, the order lines hold only the subtotal, so the final total is
        // 30.00 with no shipping.
        assertEquals("Subtotal\n$30.00\n", AppHost.screen(confirmation.findViewById(R.id.order_confirmation_order_details_items_LinearLayout)));
        assertEquals("$30.00", text(confirmation, R.id.txt_order_final_total_value));
    }

    @Test
    public void orderConfirmationLinksOpenTheAddressScreensAndPayment() throws Exception {
        OrderConfirmationActivity confirmation = openConfirmation();
        confirmation.findViewById(R.id.txtView_add_address).performClick();
        next(confirmation, EditAddressActivity.class);
        // Adding an address opens the editor and keeps confirmation open.
        assertFalse(confirmation.isFinishing());

        confirmation.findViewById(R.id.btn_continue_to_payment).performClick();
        Intent payment = next(confirmation, PaymentOptionsActivity.class);
        ArrayList<?> lines = (ArrayList<?>) payment.getSerializableExtra(str(R.string.list));
        assertEquals("Subtotal", ((OrderDetailsItemModel) lines.get(0)).getName());
        // The address that reaches payment is compared through Gson JSON, because the extra is a
        // different object with the same field values.
        assertEquals(new Gson().toJson(address()), new Gson().toJson(payment.getSerializableExtra(str(R.string.add))));

        confirmation.findViewById(R.id.txtView_edit_change_address).performClick();
        Intent addresses = next(confirmation, MyAddressesActivity.class);
        // The default true makes a missing extra fail, so the flag must be present and false.
        assertFalse(addresses.getBooleanExtra(str(R.string.tag_is_from_buy_now), true));
        // Changing the address opens the address list and closes confirmation.
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void backOrTheToolbarArrowLeavesOrderConfirmationWithResultOk() throws Exception {
        OrderConfirmationActivity confirmation = openConfirmation();
        // Leaving by Back must finish the screen with RESULT_OK.
        confirmation.onBackPressed();
        assertTrue(confirmation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());

        // A second screen opened from the same Intent checks the toolbar arrow separately. The
        // arrow is found as an ImageButton child of the toolbar, and every such child is clicked.
        OrderConfirmationActivity other = open(OrderConfirmationActivity.class, confirmation.getIntent());
        Toolbar toolbar = other.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }
}
