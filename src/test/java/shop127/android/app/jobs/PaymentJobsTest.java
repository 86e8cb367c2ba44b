/*
 * Walks the checkout from the shipping step into the payment step and each payment mode, checking
 * the screens, the totals and what the sample backend records. openPayment builds a logged-in
 * customer with a cart through CheckoutFlow, opens the shipping step and presses Continue.
 * openCard goes one step further, pressing Pay now on the preselected card mode. Screens are
 * mostly read as text through AppHost.screen, and after each action the backend's orders and
 * ProductStore's cart are checked. The positions given to payWith follow the listed modes: 0 card,
 * 1 wallet, 2 web checkout, 3 bank deposit, 4 cash on delivery.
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

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ecommerce.plobalapps.shopify.buy3.model.Customer;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.BankDepositActivity;
import shop127.android.app.activities.CardDetailsActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.PaymentOptionsActivity;
import shop127.android.app.activities.ShippingChargesActivity;
import shop127.android.app.activities.ThankYouActivity;
import shopbackend.ShopCheckout;

/** PaymentOptionsActivity, the web checkout page, BankDepositActivity and CardDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends CheckoutFlow {

    /** The payment step, reached by Continue on the shipping step. */
    private PaymentOptionsActivity openPayment() throws Exception {
        // Creates the logged-in customer and the cart that the payment step needs.
        customerWithCart();
        ShippingChargesActivity shipping = openShipping(false);
        shipping.findViewById(R.id.button_continue).performClick();
        // The payment screen is opened from the intent that the shipping screen started, so it
        // gets the same extras.
        return open(PaymentOptionsActivity.class, next(shipping, PaymentOptionsActivity.class));
    }

    /** The card step, reached by Pay now with the preselected card mode. */
    private CardDetailsActivity openCard() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        // The card mode is preselected, so Pay now leads straight to the card screen.
        payment.findViewById(R.id.pay_now_button).performClick();
        return open(CardDetailsActivity.class, next(payment, CardDetailsActivity.class));
    }

    private static String error(CardDetailsActivity card, int layout) {
        CharSequence error = ((TextInputLayout) card.findViewById(layout)).getError();
        // A field without an error gives "", so tests can compare a cleared error with
        // assertEquals.
        return error == null ? "" : error.toString();
    }

    @Test
    public void openingPaymentShowsTheAddressTheModesAndTheOrderSummary() throws Exception {
        String screen = AppHost.screen(openPayment());
        // Checks the shipping address block, then the coupon and gift card entries, then the
        // summary: a 30.00 subtotal plus 5.00 Standard shipping gives 35.00 for 2 items.
        assertTrue(screen, screen.contains("Jane Doe\n12 Market Street\nSpringfield\nIllinois\nUnited States 62701\n+1 217 555 0100\n"));
        assertTrue(screen, screen.contains("Apply coupon\nAdd gift card\n"));
        assertTrue(screen, screen.contains("Subtotal\n$30.00\nStandard\n$5.00\n2 items\n$35.00\n"));
        // the preview launcher skips the wallet check, so Google Pay stays listed
        assertTrue(screen, screen.contains("Credit card\nGoogle Pay\nWeb checkout\nBank deposit\nCash on delivery\nPay now\n"));
    }

    @Test
    public void payNowWithTheCardModeOpensTheCardScreenWithTheAddress() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        payment.findViewById(R.id.pay_now_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(CardDetailsActivity.class.getName(), next.intent.getComponent().getClassName());
        // The card screen is started for a result under request code 201.
        assertEquals(201, next.requestCode);
        PaymentOptionsModel mode = (PaymentOptionsModel) next.intent.getSerializableExtra(str(R.string.tag_payment_model));
        assertEquals(str(R.string.credit_card), mode.getId());
        // With a default of true, this passes only if the extra is present and false.
        assertFalse(next.intent.getBooleanExtra(str(R.string.tag_is_from_buy_now), true));

        String screen = AppHost.screen(open(CardDetailsActivity.class, next.intent));
        assertTrue(screen, screen.contains("Jane Doe\n12 Market Street\nSpringfield\nIllinois\nUnited States 62701\n+1 217 555 0100\n"));
    }

    @Test
    public void payNowWithGooglePayExplainsTheWalletAndOfflineAsksForTheNetwork() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        // Position 1 is the wallet mode; Pay now on it shows an explanation dialog and starts no
        // screen.
        shadowOf((ListView) payment.findViewById(R.id.layout_payment_mode_listview)).performItemClick(1);
        payment.findViewById(R.id.pay_now_button).performClick();
        AppHost.idle(200);
        assertTrue(dialog().isShowing());
        assertTrue(AppHost.screen(dialog().getWindow().getDecorView()).contains(str(R.string.msg_android_pay_info)));
        assertNull(shadowOf(payment).getNextStartedActivity());

        dialog().dismiss();
        // Back on the card mode, the missing network is caught at Pay now with a toast, before any
        // screen starts.
        shadowOf((ListView) payment.findViewById(R.id.layout_payment_mode_listview)).performItemClick(0);
        offline(true);
        payment.findViewById(R.id.pay_now_button).performClick();
        assertEquals(str(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void applyingAndRemovingACouponOnPaymentUpdatesTheTotal() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        payment.findViewById(R.id.layout_coupon_code).performClick();
        // offer returns the shown error, or null when the code is taken: empty input gives the
        // resource message, and the expired code gives the backend's text.
        assertEquals(str(R.string.offer_empty_coupon), offer(""));
        assertEquals("This discount code has expired.", offer("SUMMER2020"));
        assertNull(offer("SAVE10"));
        String screen = AppHost.screen(payment);
        assertTrue(screen, screen.contains("SAVE10 discount applied"));
        // A discount of 3.00 is ten percent of the 30.00 subtotal, so the total becomes 30.00 -
        // 3.00 + 5.00 = 32.00.
        assertTrue(screen, screen.contains("Discount\n- $3.00\nStandard\n$5.00\n2 items\n$32.00\n"));

        // Removing the coupon asks for confirmation; once confirmed, the discount line goes and
        // the total returns to 35.00.
        payment.findViewById(R.id.img_coupon_select).performClick();
        confirm();
        screen = AppHost.screen(payment);
        assertFalse(screen, screen.contains("Discount"));
        assertTrue(screen, screen.contains("2 items\n$35.00\n"));
    }

    @Test
    public void applyingAndRemovingAGiftCardOnPaymentUpdatesWhatIsDue() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        payment.findViewById(R.id.layout_gift_card).performClick();
        // An unknown code is refused with the backend's text, and the accepted code is entered in
        // lowercase.
        assertEquals("Gift card code is invalid.", offer("GIFT-CARD-9999"));
        assertNull(offer("gift-card-0100"));
        String screen = AppHost.screen(payment);
        assertTrue(screen, screen.contains("****0100\n"));
        // The card covers the whole 35.00 due, so 0.00 is left, and only its last four digits are
        // shown.
        assertTrue(screen, screen.contains("2 items\n$0.00\n"));

        payment.findViewById(R.id.payment_options_gift_remove).performClick();
        confirm();
        screen = AppHost.screen(payment);
        assertFalse(screen, screen.contains("****0100"));
        assertTrue(screen, screen.contains("2 items\n$35.00\n"));
    }

    @Test
    public void retryAfterAFailedLoadShowsTheModes() throws Exception {
        logIn();
        // Two of item 1 give the 2 items and the 30.00 subtotal seen after the retry.
        addToCart("1", 2);
        // no checkout yet: the list fails
        PaymentOptionsActivity payment = open(PaymentOptionsActivity.class, new Intent(app, PaymentOptionsActivity.class));
        // The load fails, so the error view shows the backend's message.
        assertTrue(payment.findViewById(R.id.error_screen_view).isShown());
        assertEquals("Checkout not found.", text(payment, R.id.error_screen_description));

        // Validating the cart creates the checkout, so the retry can now load the modes.
        validateCart();
        payment.findViewById(R.id.error_screen_retry_btn).performClick();
        AppHost.idle(1000);
        assertFalse(payment.findViewById(R.id.error_screen_view).isShown());
        String screen = AppHost.screen(payment);
        assertTrue(screen, screen.contains("Credit card\nGoogle Pay\nWeb checkout\nBank deposit\nCash on delivery\nPay now\n"));
        // No shipping rate was chosen on this path, so there is no Standard line and the total
        // equals the 30.00 subtotal.
        assertTrue(screen, screen.contains("Subtotal\n$30.00\n2 items\n$30.00\n"));
    }

    /** Chooses the mode at this position and taps Pay now. */
    private static void payWith(PaymentOptionsActivity payment, int position) {
        // Positions follow the order in which the modes are listed.
        shadowOf((ListView) payment.findViewById(R.id.layout_payment_mode_listview)).performItemClick(position);
        payment.findViewById(R.id.pay_now_button).performClick();
        // The idle lets the mode's backend call finish before the next screen is checked.
        AppHost.idle(500);
    }

    @Test
    public void payingByBankDepositPlacesTheOrderAndShowsTheBankDetailsAndTheAmount() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        // Position 3 is bank deposit, which places the order at once and shows the transfer
        // details, with the 35.00 due and the order number as the reference.
        payWith(payment, 3);
        BankDepositActivity bank = open(BankDepositActivity.class, next(payment, BankDepositActivity.class));
        String screen = AppHost.screen(bank);
        assertTrue(screen, screen.contains(str(R.string.order_placed) + "\n\nPlease pay $35.00 by bank deposit, with your order number as the "
                + "reference:\nBank: First Sample Bank\nAccount name: Sample Store LLC\nAccount number: 0012 3456 7890\n"
                + "Routing number: 071000013\nOrder #1001\n"));
        // The order is recorded on customer 7001 with the full total, and the local cart is
        // emptied.
        assertEquals("35.00", ShopCheckout.get().orders("7001").getJSONObject(0).getString("total_price"));
        assertTrue(ProductStore.getInstance(app).getCartItems().isEmpty());

        bank.findViewById(R.id.btn_thank_you_main_menu).performClick();
        // The main menu button leads back to the main screen.
        next(bank, MainMenuTypeThree.class);
    }

    @Test
    public void theWebModeOpensTheCheckoutPageAndCashOnDeliveryThanksForTheOrder() throws Exception {
        PaymentOptionsActivity payment = openPayment();
        // Position 2 opens the web checkout page in a container screen.
        payWith(payment, 2);
        MainActivityContainer page = open(MainActivityContainer.class, next(payment, MainActivityContainer.class));
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.main_frame_container)).getChildAt(0);
        assertEquals("https://sample-store.example/checkouts/c1", shadowOf(web).getLastLoadedUrl());

        // The same payment screen then pays cash on delivery at position 4; exactly one order
        // exists afterwards, so the web checkout did not place one.
        payWith(payment, 4);
        assertEquals("1001", next(payment, ThankYouActivity.class).getStringExtra("orderId"));
        assertEquals(1, ShopCheckout.get().orders("7001").length());
        assertTrue(ProductStore.getInstance(app).getCartItems().isEmpty());
    }

    @Test
    public void payNowChecksTheCardFieldsInOrder() throws Exception {
        CardDetailsActivity card = openCard();
        // Each call adds one more valid field, so the errors must come in this order: card number,
        // its validity (a 20-digit number fails), first name, last name, then the CVV, which is
        // reported by toast.
        fill(card, "", "", "", "");
        assertEquals(str(R.string.please_enter_card_number), error(card, R.id.txtView_card_number));
        fill(card, "41111111111111111111", "", "", "");
        assertEquals(str(R.string.please_enter_valid_card_number), error(card, R.id.txtView_card_number));
        fill(card, "4111111111111111", "", "", "");
        assertEquals(str(R.string.please_enter_firstname), error(card, R.id.txtView_credit_card_firstname));
        fill(card, "4111111111111111", "Jane", "", "");
        assertEquals(str(R.string.please_enter_lastname), error(card, R.id.txtView_credit_card_lastname));
        // The first-name error clears once that field is filled.
        assertEquals("", error(card, R.id.txtView_credit_card_firstname));
        fill(card, "4111111111111111", "Jane", "Doe", "");
        assertEquals(str(R.string.please_enter_cvv_nuymber), ShadowToast.getTextOfLatestToast());
        fill(card, "4111111111111111", "Jane", "Doe", "12");
        // A 2-digit CVV is refused as too short.
        assertEquals(str(R.string.msg_verify_cvv_number), ShadowToast.getTextOfLatestToast());
        // Flagging the card number again and then filling it in checks that an earlier error is
        // cleared on the next try.
        fill(card, "", "", "", "");
        fill(card, "4111111111111111", "Jane", "", "");
        assertEquals("", error(card, R.id.txtView_card_number));
        // None of these attempts may reach the backend or start a screen.
        assertTrue(ShopCheckout.get().orders("7001").length() == 0);
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void payNowWithADeclinedCardShowsTheStoresMessageAndMakesNoOrder() throws Exception {
        CardDetailsActivity card = openCard();
        // Without setAcceptPayments(true), the sample backend declines the card, and its message
        // appears in a dialog titled Checkout.
        fill(card, "4111111111111111", "Jane", "Doe", "123");
        assertTrue(AppHost.screen(dialog().getWindow().getDecorView()).contains("Checkout\nYour card was declined."));
        assertFalse(card.isFinishing());
        assertNull(shadowOf(card).getNextStartedActivity());
        assertEquals(0, ShopCheckout.get().orders("7001").length());
        // The cart keeps its one line because no order was made.
        assertEquals(1, ProductStore.getInstance(app).getCartItems().size());
    }

    @Test
    public void payNowWithAnAcceptedCardThanksAndAddsTheOrderToTheHistory() throws Exception {
        // Makes the sample backend accept the card payment.
        ShopCheckout.setAcceptPayments(true);
        CardDetailsActivity card = openCard();
        fill(card, "4111111111111111", "Jane", "Doe", "123");
        Intent thanks = next(card, ThankYouActivity.class);
        // The thank-you screen gets the card mode and no failure extra.
        assertEquals(str(R.string.credit_card), ((PaymentOptionsModel) thanks.getSerializableExtra(str(R.string.tag_payment_model))).getId());
        assertFalse(thanks.hasExtra(str(R.string.tag_payment_failure)));
        assertTrue(card.isFinishing());

        // The order history is read through request with the order_list TAG, and it must hold this
        // one order of 35.00.
        Bundle history = new Bundle();
        history.putString("TAG", str(R.string.order_list));
        ArrayList<?> orders = (ArrayList<?>) request(48, history).getSerializable(str(R.string.order_history));
        assertEquals(1, orders.size());
        assertEquals("35.00", ((Customer.Order) orders.get(0)).totalAmount.toPlainString());
        assertTrue(ProductStore.getInstance(app).getCartItems().isEmpty());
    }

    @Test
    public void theExpiryIconsOpenTheMonthAndYearLists() throws Exception {
        CardDetailsActivity card = openCard();
        card.findViewById(R.id.expiry_month_icon_iv).performClick();
        // Each icon opens its spinner's drop-down, read here as the application's latest popup
        // window.
        PopupWindow months = shadowOf(app).getLatestPopupWindow();
        assertTrue(months.isShowing());
        // The month list has twelve entries.
        assertEquals(12, ((Spinner) card.findViewById(R.id.expiry_month_sp)).getCount());
        months.dismiss();

        card.findViewById(R.id.expiry_year_icon_iv).performClick();
        PopupWindow years = shadowOf(app).getLatestPopupWindow();
        assertTrue(years.isShowing());
        // The year icon opens a second popup rather than the month one again.
        assertTrue(years != months);
        Spinner year = card.findViewById(R.id.expiry_year_sp);
        // The year list is checked at both ends.
        assertEquals("2018", year.getItemAtPosition(0));
        assertEquals("2100", year.getItemAtPosition(year.getCount() - 1));
    }
}
