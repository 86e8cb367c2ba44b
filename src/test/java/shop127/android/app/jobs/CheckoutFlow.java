package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.str;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.CardDetailsActivity;
import shop127.android.app.activities.ShippingChargesActivity;

/** Shared start of the checkout tests: the sample app stored, the sample customer logged in, a cart checked out by req 31. */
abstract class CheckoutFlow {

    protected Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        AppHost.storeSampleApp();
    }

    /** Sends a request to the service as a screen does and returns the reply with that code. */
    protected static Bundle request(int what, Bundle data) {
        for (Message reply : AppHost.send(what, data)) {
            if (reply.what == what) {
                return reply.getData();
            }
        }
        throw new AssertionError("no reply " + what);
    }

    /** A line of a product's first variant (the product as req 6 gives it). */
    private static ShoppingCartItem line(String productId, int quantity) {
        ProductModel wanted = new ProductModel();
        wanted.setProduct_id(productId);
        Bundle ask = new Bundle();
        ask.putSerializable(str(R.string.list), wanted);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct((ProductModel) request(6, ask).getSerializable(str(R.string.list)));
        item.setVariantIndex(0);
        item.setQuantity(quantity);
        return item;
    }

    /** Adds a product's first variant to the cart (req 9 add, as the product page sends it). */
    protected static void addToCart(String productId, int quantity) {
        Bundle add = new Bundle();
        add.putString("TAG", str(R.string.add));
        add.putSerializable(str(R.string.cart_item), line(productId, quantity));
        assertEquals(true, request(9, add).getBoolean("REQUEST_STATUS"));
    }

    /** Buy now of one of a product's first variant (req 31 tag_buy_now, as the product page sends it). */
    protected static void buyNow(String productId) {
        Bundle buy = new Bundle();
        buy.putString("TAG", str(R.string.tag_buy_now));
        buy.putSerializable(str(R.string.tag_buy_now_model), line(productId, 1));
        buy.putBoolean("send_order_details", true);
        assertEquals("true", request(31, buy).getString(str(R.string.cartValid)));
    }

    /** The cart's checkout, as the cart's Checkout button makes it (req 31 validate). */
    protected static void validateCart() {
        Bundle validate = new Bundle();
        validate.putString("TAG", str(R.string.validate));
        validate.putBoolean("send_order_details", true);
        assertEquals("true", request(31, validate).getString(str(R.string.cartValid)));
    }

    /** Logged in, with a Classic White Tee (15.00) x2 checked out. */
    protected void customerWithCart() {
        AppHost.logIn();
        addToCart("1", 2);
        validateCart();
    }

    /** Opens the shipping step as the address step does. */
    protected ShippingChargesActivity openShipping(boolean buyNow) {
        return AppHost.open(ShippingChargesActivity.class,
                new Intent(app, ShippingChargesActivity.class).putExtra(str(R.string.tag_is_from_buy_now), buyNow));
    }

    /** Taps the shipping rate at this position on the shipping step. */
    protected static void tapRate(Activity shipping, int position) {
        shadowOf((ListView) shipping.findViewById(R.id.listview_shipping_charge)).performItemClick(position);
        AppHost.idle(500);
    }

    /** Fills the card screen's fields and taps Pay now. */
    protected static void fill(CardDetailsActivity card, String number, String first, String last, String cvv) {
        ((EditText) card.findViewById(R.id.editTxt_card_number)).setText(number);
        ((EditText) card.findViewById(R.id.editTxt_card_firstname)).setText(first);
        ((EditText) card.findViewById(R.id.editTxt_card_lastname)).setText(last);
        ((EditText) card.findViewById(R.id.EditText_cvv)).setText(cvv);
        card.findViewById(R.id.btn_pay_now).performClick();
        AppHost.idle(500);
    }

    /** The dialog shown last. */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the positive button of the alert shown last. */
    protected static void confirm() {
        AppHost.press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Types a code into the offers dialog shown last and taps its button; returns the error shown, or null. */
    protected static String offer(String code) {
        Dialog offers = dialog();
        ((TextView) offers.findViewById(R.id.editTxt_offer)).setText(code);
        offers.findViewById(R.id.btn_offer).performClick();
        AppHost.idle(500);
        CharSequence error = ((TextInputLayout) offers.findViewById(R.id.offer_TextInputLayout)).getError();
        return error == null || error.length() == 0 ? null : error.toString();
    }
}
