/*
 * Runs the cart, wish-list, account, order-history and checkout steps for the screens. One
 * checkout id and a buy-now flag are shared across instances through static fields. sendRequest
 * first sets a true status, then each code's branch may overwrite it or throw.
 * IllegalArgumentException carries a message for the user, CheckoutFailure a sold-out line, and
 * anything else is reported. The checkout codes read the checkout through current(), so they rely
 * on the id left by the last successful 31. Signing in or out always goes through signIn, which
 * writes the customer to memory, key-value storage and preferences.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy3.CreditCard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.Customer;
import ecommerce.plobalapps.shopify.parser.ProductParser;

import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.ProductStore;

import shop127.android.app.R;
import shopbackend.ShopBackend;
import shopbackend.ShopCheckout;

/**
 * The shop module's cart, account and checkout requests (8, 9, 10, 15, 16, 23, 26, 27, 30, 31, 35,
 * 43-46, 48, 49, 58), answered from the local cart and wish list (ProductStore) and the store's
 * checkout service. Each reply goes to the request's Messenger under its code, as a copy of the
 * request's Bundle (so "TAG", positions and items are echoed) plus the result keys. A refusal of the
 * store gives REQUEST_STATUS false and its message under the key the screen reads for that code.
 */
class ShoppingRequests {
    private static final String STATUS = "REQUEST_STATUS";
    /** The checkout made by the last valid 31, and whether it was for buy now (then paying leaves the cart). */
    private static String checkoutId;
    /**
     * Static, so they outlive each ShoppingRequests, which is created anew for every request.
     */
    private static boolean buyNow;

    private final Context context;
    private final ShopCheckout shop = ShopCheckout.get();
    private final ProductStore store;
    private final Utility utility;
    private final ProductParser parser;
    private final Gson gson = new Gson();

    ShoppingRequests(Context context) {
        this.context = context;
        store = ProductStore.getInstance(context);
        utility = Utility.getInstance(context);
        parser = new ProductParser(context);
    }

    /**
     * Returns false only for codes not listed, and then sends nothing. Otherwise it sends one
     * reply, plus a 27 after some cart changes.
     */
    boolean sendRequest(Message msg) {
        Bundle request = msg.getData();
        Bundle reply = new Bundle(request);
        String tag = request.getString("TAG");
        try {
            // The status starts as true, so a branch sets it only on failure; a thrown exception
            // sets it false.
            reply.putBoolean(STATUS, true);
            switch (msg.what) {
                case 8:
                    // TAG picks the account action. With no special TAG, an email key means a
                    // plain login, and no email means a check of whether someone is signed in.
                    if (str(R.string.register).equals(tag)) {
                        signIn(shop.signUp(request.getString(str(R.string.email)), request.getString(str(R.string.password)),
                                request.getString(str(R.string.first_name)), request.getString(str(R.string.last_name))));
                    } else if (str(R.string.guest_login).equals(tag)) {
                        signIn(shop.guest(request.getString(str(R.string.email)), new JSONObject(request.getString(str(R.string.address)))));
                    } else if (str(R.string.forgot_password).equals(tag)) {
                        // Password recovery signs nobody in; the reply keeps its true status.
                        shop.recoverPassword(request.getString(str(R.string.email)));
                    } else if (request.containsKey(str(R.string.email))) {
                        signIn(shop.login(request.getString(str(R.string.email)), request.getString(str(R.string.password))));
                    } else {
                        // Signed in means a non-empty stored ID.
                        reply.putBoolean(str(R.string.is_user_loged_in), customerId() != null);
                    }
                    break;
                case 9:
                    cart(tag, request, reply);
                    break;
                case 10:
                    if (str(R.string.list).equals(tag)) {
                        for (WishListItem item : store.getWishList()) {
                            // A null from the backend marks the wished product unavailable. The
                            // flags are set on ProductStore's own items, and the reply carries
                            // only wishlistUpdated.
                            item.setAvailable_onStore(ShopBackend.get().product(item.getProduct().getProduct_id()) != null);
                        }
                        reply.putBoolean("wishlistUpdated", true);
                    } else {
                        store.toggleWishList((ProductModel) request.getSerializable(str(R.string.wish_list)));
                    }
                    reply.putBoolean(str(R.string.json_key_show_out_of_stock_products), utility.showOutOfStockProducts("show_out_of_stock_products"));
                    break;
                case 15:
                    // Account pages show unless the account setting equals the disabled text,
                    // ignoring case; the flag is saved to preferences as well.
                    boolean show = !str(R.string.disabled).equalsIgnoreCase(utility.getCustomerAccountSettings());
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                            .putBoolean(str(R.string.tag_my_account_show), show).apply();
                    reply.putBoolean(str(R.string.tag_my_account_show), show);
                    // TAG carries the store's account page address, built from the shop's domain.
                    // A missing domain throws and fails the reply.
                    reply.putString("TAG", "https://" + ShopBackend.get().shopInfo().getString("domain") + "/account");
                    break;
                case 16:
                    if (str(R.string.tag_admin).equals(request.getString("ID"))) {
                        // For the admin ID, only the current checkout is fetched, and remade for a
                        // signed-in customer; nothing is added to the reply.
                        current();
                    } else {
                        // the in-app checkout, or the web one when the ecomm settings say "checkout": "web"; "TAG" = the login policy
                        reply.putBoolean(str(R.string.get_view_type), !"web".equals(utility.getEcomm().optString("checkout")));
                        reply.putString("TAG", utility.getCustomerAccountSettings());
                        reply.putBoolean(str(R.string.is_user_loged_in), customerId() != null);
                    }
                    break;
                case 23:
                    // Signing out clears the customer from memory, key-value storage and
                    // preferences.
                    signIn(null);
                    reply.putBoolean(str(R.string.is_user_loged_in), false);
                    break;
                case 26:
                    payment(tag, request, reply);
                    break;
                case 27:
                    reply.putSerializable(str(R.string.list), cartRows());
                    break;
                case 30:
                    // Each line is resolved in place, so it gets a variant id and index before
                    // being sent.
                    for (ShoppingCartItem item : store.getCartItems()) {
                        resolve(item);
                    }
                    // A new ArrayList holding the store's lines is sent.
                    reply.putSerializable(str(R.string.list), new ArrayList<>(store.getCartItems()));
                    break;
                case 31:
                    validate(tag, request, reply);
                    break;
                case 35:
                    if (str(R.string.tag_apply).equals(tag)) {
                        // The code echoed back is the one the store applied, read from the updated
                        // checkout's discount.
                        JSONObject checkout = shop.applyDiscount(current().getString("id"), request.getString(str(R.string.tag_code)));
                        reply.putString(str(R.string.tag_code), checkout.getJSONObject("discount").getString("code"));
                    } else {
                        shop.removeDiscount(current().getString("id"));
                    }
                    break;
                case 43:
                    // the store's own checkout link, also held for the web checkout page
                    reply.putString(str(R.string.get_url), hold(current()).webUrl);
                    break;
                case 44:
                    shipping(tag, request, reply);
                    break;
                case 45:
                    if (str(R.string.tag_apply).equals(tag)) {
                        shop.applyGiftCard(current().getString("id"), request.getString(str(R.string.tag_code)));
                    } else {
                        // The gift card to remove arrives as JSON; only its lastCharacters
                        // identify it.
                        Checkout.GiftCard card = gson.fromJson(request.getString(str(R.string.tag_model_json)), Checkout.GiftCard.class);
                        shop.removeGiftCard(current().getString("id"), card.lastCharacters);
                    }
                    break;
                case 46:
                    CreditCard card = gson.fromJson(request.getString(str(R.string.tag_model_json)), CreditCard.class);
                    // Only the card number goes to payWithCard. On success, ordered empties the
                    // cart unless the checkout was made for buy now.
                    ordered(shop.payWithCard(current().getString("id"), card.number), reply);
                    break;
                case 48:
                    ArrayList<Customer.Order> orders = new ArrayList<>();
                    // requireCustomer throws when nobody is signed in, and for 48 its message goes
                    // under message.
                    JSONArray shopOrders = shop.orders(requireCustomer());
                    for (int i = 0; i < shopOrders.length(); i++) {
                        JSONObject o = shopOrders.getJSONObject(i);
                        Customer.Order model = new Customer.Order();
                        model.orderId = o.getLong("id");
                        // created_at is read as a long and taken by Date as milliseconds since the
                        // epoch.
                        model.orderDate = new Date(o.getLong("created_at"));
                        // Amounts are built from text through BigDecimal, so no floating-point
                        // rounding enters.
                        model.totalAmount = new BigDecimal(o.getString("total_price"));
                        model.items = parser.parseList(o.getJSONArray("line_items").toString(), Customer.Order.OrderItem.class);
                        // optString with a null fallback leaves trackUrl null when the order has
                        // no tracking address.
                        model.trackUrl = o.optString("tracking_url", null);
                        orders.add(model);
                    }
                    reply.putSerializable(str(R.string.order_history), orders);
                    break;
                case 49:
                    // TAG [add] or [edit] (EditAddressActivity): the form's address, in the store's shape
                    if (request.containsKey(str(R.string.address))) {
                        shop.saveAddress(requireCustomer(), new JSONObject(request.getString(str(R.string.address))));
                    }
                    // The customer is reloaded from the store and signed in again, so the stored
                    // copy includes the saved address.
                    signIn(shop.customer(requireCustomer()));
                    reply.putString(str(R.string.customer_details), gson.toJson(SDKUtility.customer));
                    break;
                case 58:
                    // This code is always refused. The throw lands in the IllegalArgumentException
                    // catch, which puts the message under tag_error_message.
                    throw new IllegalArgumentException(str(R.string.msg_android_pay_info));
                default:
                    return false;
            }
        } catch (ShopCheckout.CheckoutFailure e) {
            // a checkout line sold out meanwhile: the checkout screens hand it back to the cart
            reply.putBoolean(STATUS, false);
            // The store's message goes under tag_checkout_failure, whatever the code.
            reply.putString(str(R.string.tag_checkout_failure), e.getMessage());
        } catch (IllegalArgumentException e) {
            reply.putBoolean(STATUS, false);
            // For example, a 9 with TAG add that exceeds stock puts "Only 3 left in stock." under
            // the add key, where the success text would have gone.
            reply.putString(failureKey(msg.what, tag), e.getMessage());
        } catch (Exception e) {
            // Unexpected errors are reported and leave only a false status, with no message.
            new ErrorReporter(context, e, str(R.string.app_id), str(R.string.api_key), getClass().getSimpleName()).execute();
            reply.putBoolean(STATUS, false);
        }
        RequestHandler.send(msg.replyTo, msg.what, reply);
        // a cart change that asks for its order details gets them as a reply 27 (the carts' totals)
        if (msg.what == 9 && request.getBoolean("send_order_details") && reply.getBoolean(STATUS) && !str(R.string.list).equals(tag)) {
            Bundle details = new Bundle();
            details.putString("TAG", str(R.string.list));
            details.putBoolean(STATUS, true);
            try {
                details.putSerializable(str(R.string.list), cartRows());
                RequestHandler.send(msg.replyTo, 27, details);
            } catch (JSONException e) {
                // A failure here is only logged, since the cart reply has already gone out.
                DebugLog.log("ShoppingRequests", "order details not computed: " + e);
            }
        }
        return true;
    }

    /** 27: the cart's order detail rows (its subtotal; none for an empty cart). */
    private ArrayList<OrderDetailsItemModel> cartRows() throws JSONException {
        // The only row is a subtotal priced by the store from the lines. An empty cart gives an
        // empty list without asking the store.
        JSONArray rows = new JSONArray();
        if (!store.getCartItems().isEmpty()) {
            rows.put(row(null, "Subtotal", shop.subtotal(lines(store.getCartItems())), true));
        }
        return parser.parseList(rows.toString(), OrderDetailsItemModel.class);
    }

    /** 9: [cart_item] add (adds to its line), [tag_update] (quantity "ID"), [delete]; [list] = the store's view of each line. */
    private void cart(String tag, Bundle request, Bundle reply) throws JSONException {
        if (str(R.string.list).equals(tag)) {
            ArrayList<ShoppingCartItem> synced = new ArrayList<>();
            for (ShoppingCartItem line : store.getCartItems()) {
                resolve(line);
                String productId = line.getProduct().getProduct_id();
                JSONObject product = ShopBackend.get().product(productId);
                // Integer.MAX_VALUE keeps the cart's quantity; any other value replaces it. For
                // example, 5 in the cart with 2 available shows 2, and 0 available marks the line
                // out of stock.
                int available = shop.available(productId, line.getVariant_id());
                ShoppingCartItem item = new ShoppingCartItem();
                // A product the backend no longer returns keeps the cart's stored model.
                item.setProduct(product == null ? line.getProduct() : parser.product(product));
                item.setVariant_id(line.getVariant_id());
                item.setVariantIndex(line.getVariantIndex());
                item.setQuantity(available == Integer.MAX_VALUE ? line.getQuantity() : available);
                item.setIsOutOfStock(available == 0);
                synced.add(item);
            }
            // Copies are sent, and the stored cart's quantities are left as they were.
            reply.putSerializable(str(R.string.list), synced);
            return;
        }
        // cart_item is needed for add, update and delete; a missing one throws and gives a
        // reported failure.
        ShoppingCartItem item = (ShoppingCartItem) request.getSerializable(str(R.string.cart_item));
        resolve(item);
        int position = store.getCartPosition(item.getVariant_id());
        if (str(R.string.add).equals(tag)) {
            // The stock check covers the whole resulting line. For example, 2 already in the cart
            // plus 3 added needs 5 available, or the add is refused.
            inStock(item, (position == -1 ? 0 : store.getCartItems().get(position).getQuantity()) + item.getQuantity());
            store.addToCart(item);
            reply.putString(str(R.string.add), "Added to cart.");
        } else if (str(R.string.tag_update).equals(tag)) {
            // The new quantity comes in the ID key as an int, which is 0 when absent.
            int quantity = request.getInt("ID");
            inStock(item, quantity);
            // If the variant is not in the cart yet, the line is added with the requested quantity
            // instead.
            if (!store.updateCartItem(item.getVariant_id(), quantity)) {
                item.setQuantity(quantity);
                store.addToCart(item);
            }
            reply.putString(str(R.string.tag_update), "Cart updated.");
        } else {
            // Any other TAG deletes the variant's line, with no stock check.
            store.deleteCartItem(item.getVariant_id());
        }
    }

    /** 31: makes the checkout of the cart ([validate]) or of [tag_buy_now_model] ([tag_buy_now]). */
    private void validate(String tag, Bundle request, Bundle reply) throws JSONException {
        boolean isBuyNow = str(R.string.tag_buy_now).equals(tag);
        ArrayList<ShoppingCartItem> items = store.getCartItems();
        if (isBuyNow) {
            ShoppingCartItem item = (ShoppingCartItem) request.getSerializable(str(R.string.tag_buy_now_model));
            // The buy-now line is also kept in ProductStore; the cart itself is not touched.
            store.setBuyNowItem(item);
            items = new ArrayList<>();
            items.add(item);
        }
        for (ShoppingCartItem item : items) {
            resolve(item);
        }
        try {
            // The assignments come after createCheckout returns, so a refused checkout leaves the
            // previous checkoutId and buyNow in place.
            checkoutId = shop.createCheckout(lines(items), customerId()).getString("id");
            buyNow = isBuyNow;
            // cartValid is sent as the text "true" or "false". REQUEST_STATUS stays true even when
            // the checkout was refused.
            reply.putString(str(R.string.cartValid), "true");
        } catch (IllegalArgumentException e) {
            reply.putString(str(R.string.cartValid), "false");
            reply.putString(str(R.string.message), e.getMessage());
        }
    }

    /**
     * 26: [config] (offers shown), [list] (payment modes, address and order summary) or [get_view_type]
     * (an order placed for an offline mode: bank deposit answers the shop's bank details, others the thanks).
     */
    private void payment(String tag, Bundle request, Bundle reply) throws JSONException {
        if (str(R.string.config).equals(tag)) {
            // Gift cards and discount codes are always offered.
            reply.putBoolean(str(R.string.has_gift_card), true);
            reply.putBoolean(str(R.string.has_discount_coupon), true);
        } else if (str(R.string.list).equals(tag)) {
            JSONObject checkout = current();
            reply.putSerializable(str(R.string.list), parser.parseList(shop.paymentModes().toString(), PaymentOptionsModel.class));
            // The address is sent only when the checkout has one, copied field by field from the
            // store's snake_case keys.
            JSONObject a = checkout.optJSONObject("shipping_address");
            if (a != null) {
                Checkout.ShippingAddress address = new Checkout.ShippingAddress();
                address.firstName = a.optString("first_name");
                address.lastName = a.optString("last_name");
                address.address1 = a.optString("address1");
                address.address2 = a.optString("address2");
                address.city = a.optString("city");
                address.province = a.optString("province");
                address.country = a.optString("country");
                address.zip = a.optString("zip");
                address.phone = a.optString("phone");
                reply.putString(str(R.string.address_model), gson.toJson(address));
            }
            // putAll merges the summary keys into the reply itself, while 44 nests them under
            // cart_order_details.
            reply.putAll(orderDetails(checkout));
            // hold runs after the summary is built, so the session checkout is replaced only when
            // every read above succeeded.
            hold(checkout);
        } else if (str(R.string.get_view_type).equals(tag)) {
            PaymentOptionsModel mode = (PaymentOptionsModel) request.getSerializable(str(R.string.tag_payment_model));
            // A null payment model throws. Its id is compared with the bank-deposit text to choose
            // the follow-up screen.
            boolean bank = str(R.string.bank_deposit).equals(mode.getId());
            // The order is placed before the view type is chosen, so both kinds of mode end the
            // checkout through ordered.
            ordered(shop.placeOrder(current().getString("id")), reply);
            reply.putString(str(R.string.get_view_type), str(bank ? R.string.bank_deposit : R.string.title_thank_you));
            if (bank) {
                reply.putString(str(R.string.param), shop.bankDetails().toString());
            }
        } else {
            // An unknown TAG is refused with this text under message.
            throw new IllegalArgumentException("This payment method is not available.");
        }
    }

    /** Holds the checkout where the screens read it (what is due, the currency, its web page); returns what it holds. */
    private Checkout hold(JSONObject checkout) throws JSONException {
        Checkout model = new Checkout();
        // A missing payment_due, currency or web_url throws before anything is stored.
        model.paymentDue = new BigDecimal(checkout.getString("payment_due"));
        model.currencyCode = checkout.getString("currency");
        model.webUrl = checkout.getString("web_url");
        SDKUtility.getInstance(context).checkout = model;
        return model;
    }

    /** After an order: the cart empties (not for buy now), the checkout is done, and the reply gets the order's id. */
    private void ordered(JSONObject order, Bundle reply) throws JSONException {
        // buyNow comes from the last successful 31; a buy-now order leaves the cart as it was.
        if (!buyNow) {
            store.saveCartItems(new ArrayList<>());
        }
        // The checkout id and the session checkout are cleared together.
        checkoutId = null;
        SDKUtility.getInstance(context).checkout = null;
        reply.putString("orderId", order.getString("id"));
    }

    /**
     * 44: the shipping chain [shipping_charge_id] → [list] → [set_shipping_charge] → [cart_order_details];
     * [address] (the address step) makes the customer's saved address (the store keeps one) the shipping address.
     */
    private void shipping(String tag, Bundle request, Bundle reply) throws JSONException {
        if (str(R.string.config).equals(tag)) {
            reply.putBoolean(str(R.string.has_gift_card), true);
            reply.putBoolean(str(R.string.has_discount_coupon), true);
            return;
        }
        JSONObject checkout = current();
        if (str(R.string.shipping_charge_id).equals(tag)) {
            JSONObject line = checkout.optJSONObject("shipping_line");
            // -1 when no shipping line has been chosen yet; otherwise the chosen rate's handle.
            reply.putString(str(R.string.shipping_charge_id), line == null ? "-1" : line.getString("handle"));
        } else if (str(R.string.list).equals(tag)) {
            ArrayList<Checkout.ShippingRate> rates = new ArrayList<>();
            JSONArray shopRates = shop.shippingRates(checkout.getString("id"));
            for (int i = 0; i < shopRates.length(); i++) {
                Checkout.ShippingRate rate = new Checkout.ShippingRate();
                // A rate's handle serves as its id, the value that set_shipping_charge later sends
                // back.
                rate.id = shopRates.getJSONObject(i).getString("handle");
                rate.price = new BigDecimal(shopRates.getJSONObject(i).getString("price"));
                rate.title = shopRates.getJSONObject(i).getString("title");
                rates.add(rate);
            }
            reply.putSerializable(str(R.string.list), rates);
            reply.putBundle(str(R.string.cart_order_details), orderDetails(checkout));
            // No rates for the address fails the step with a message, though the empty list and
            // the summary are still sent.
            if (rates.isEmpty()) {
                reply.putBoolean(STATUS, false);
                reply.putString(str(R.string.message), "No shipping rates for this address.");
            }
        } else if (str(R.string.set_shipping_charge).equals(tag)) {
            Checkout.ShippingRate rate = gson.fromJson(request.getString(str(R.string.set_shipping_charge)), Checkout.ShippingRate.class);
            // The chosen rate arrives as the JSON of a ShippingRate; only its id, the handle, is
            // used.
            shop.setShippingRate(checkout.getString("id"), rate.id);
        } else if (str(R.string.address).equals(tag)) {
            // requireCustomer refuses this step when nobody is signed in.
            checkout = shop.setShippingAddress(checkout.getString("id"), shop.customer(requireCustomer()).optJSONObject("address"));
            // false: nothing to ship, the address step goes on to the order summary
            reply.putBoolean(str(R.string.shipping_charge), ShopCheckout.requiresShipping(checkout));
        } else {
            // Any other tag, including cart_order_details, only returns the summary.
            reply.putBundle(str(R.string.cart_order_details), orderDetails(checkout));
        }
    }

    /** The order summary: rows [cart_order_details], [total_quantity] and [total_price] (what is left to pay). */
    private Bundle orderDetails(JSONObject checkout) throws JSONException {
        // Subtotal and shipping rows carry add true; discount and gift card rows carry add false.
        JSONArray rows = new JSONArray().put(row(null, "Subtotal", checkout.getString("subtotal_price"), true));
        JSONObject discount = checkout.optJSONObject("discount");
        if (discount != null) {
            // The discount row's name carries the discount's whole JSON text.
            rows.put(row(str(R.string.tag_discount_coupon), discount.toString(), discount.getString("amount"), false));
        }
        JSONObject shipping = checkout.optJSONObject("shipping_line");
        if (shipping != null) {
            rows.put(row(str(R.string.tag_shipping_rate), shipping.getString("title"), shipping.getString("price"), true));
        }
        JSONArray cards = checkout.getJSONArray("gift_cards");
        for (int i = 0; i < cards.length(); i++) {
            // A gift card row's name is JSON {"lastCharacters": ...}, the shape that 45 parses as
            // a Checkout.GiftCard to remove the card.
            String card = new JSONObject().put("lastCharacters", cards.getJSONObject(i).getString("last_characters")).toString();
            rows.put(row(str(R.string.tag_gift_card), card, cards.getJSONObject(i).getString("amount_used"), false));
        }
        int quantity = 0;
        JSONArray lines = checkout.getJSONArray("line_items");
        // The total quantity sums every line; for example, lines of 2 and 3 give "5".
        for (int i = 0; i < lines.length(); i++) {
            quantity += lines.getJSONObject(i).getInt("quantity");
        }
        Bundle details = new Bundle();
        details.putSerializable(str(R.string.cart_order_details), parser.parseList(rows.toString(), OrderDetailsItemModel.class));
        details.putString(str(R.string.total_quantity), String.valueOf(quantity));
        // total_price is the store's payment_due text as it is.
        details.putString(str(R.string.total_price), checkout.getString("payment_due"));
        return details;
    }

    private static JSONObject row(String id, String name, String amount, boolean add) throws JSONException {
        // Amounts are parsed from text to double; non-numeric text throws NumberFormatException,
        // which the generic catch reports.
        return new JSONObject().put("id", id).put("name", name).put("amount", Double.parseDouble(amount)).put("add", add);
    }

    /** The current checkout; made again for the customer who signed in after it was made. */
    private JSONObject current() throws JSONException {
        // checkoutId is the static id from the last successful 31 or from a remake below.
        JSONObject checkout = shop.checkout(checkoutId);
        // A checkout made before sign-in has no customer_id. For a signed-in customer, a new
        // checkout is made from its lines and becomes the current one.
        if (customerId() != null && !checkout.has("customer_id")) {
            checkout = shop.createCheckout(checkout.getJSONArray("line_items"), customerId());
            checkoutId = checkout.getString("id");
        }
        return checkout;
    }

    /** Stores the signed-in customer (the store's JSON) where the screens read it; null signs out. */
    private void signIn(JSONObject c) throws JSONException {
        Customer customer = null;
        if (c != null) {
            customer = new Customer();
            // id is required; the other fields fall back to empty text.
            customer.customerId = c.getString("id");
            customer.firstName = c.optString("first_name");
            customer.lastName = c.optString("last_name");
            customer.email = c.optString("email");
            JSONObject a = c.optJSONObject("address");
            if (a != null) {
                // The address is remapped through JSON and Gson to the app's AddressModel names:
                // zip becomes pincode, province becomes state, and phone becomes mobile.
                customer.address = gson.fromJson(new JSONObject().put("first_name", a.optString("first_name"))
                        .put("last_name", a.optString("last_name")).put("address1", a.optString("address1"))
                        .put("city", a.optString("city")).put("pincode", a.optString("zip")).put("company", a.optString("company"))
                        .put("state", a.optString("province")).put("country", a.optString("country"))
                        .put("mobile", a.optString("phone")).toString(), AddressModel.class);
            }
        }
        SDKUtility.customer = customer;
        // The four values are mirrored to key-value storage; ID is what customerId reads to decide
        // who is signed in.
        utility.setKeyValuePair("ID", customer == null ? null : customer.customerId);
        utility.setKeyValuePair("EMAIL", customer == null ? null : customer.email);
        utility.setKeyValuePair("FIRSTNAME", customer == null ? null : customer.firstName);
        utility.setKeyValuePair("LASTNAME", customer == null ? null : customer.lastName);
        // commit writes synchronously, unlike the apply calls elsewhere, so the stored customer is
        // in place before the reply is sent.
        context.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).edit()
                .putString("CUSTOMERNEWOBJECT", customer == null ? null : gson.toJson(customer)).commit();
    }

    private String customerId() {
        String id = utility.getKeyValuePair("ID");
        // Empty and null both mean nobody is signed in.
        return TextUtils.isEmpty(id) ? null : id;
    }

    /** Nobody signed in is asked to log in; the store's "Access denied" (an unknown customer) means an expired session. */
    private String requireCustomer() {
        if (customerId() == null) {
            // This refusal becomes a false status, with the verify-login text under the key
            // failureKey gives for the code.
            throw new IllegalArgumentException(str(R.string.verify_login));
        }
        return customerId();
    }

    /** Sets the line's variant id (from its index when missing) and the index of that variant. */
    private static void resolve(ShoppingCartItem item) {
        // A product without a variant list leaves the line unchanged.
        ArrayList<Variant> variants = item.getProduct().getVariantList();
        for (int i = 0; variants != null && i < variants.size(); i++) {
            // A missing variant id is taken from the stored index, with negative indexes treated
            // as 0; for example, index -1 picks the first variant.
            if (item.getVariant_id() == null && i == Math.max(0, item.getVariantIndex())) {
                item.setVariant_id(variants.get(i).getVariants_Id());
            }
            // The index is then set from the variant whose id matches, so an id that matches no
            // variant keeps the old index.
            if (variants.get(i).getVariants_Id().equals(item.getVariant_id())) {
                item.setVariantIndex(i);
            }
        }
    }

    private void inStock(ShoppingCartItem item, int quantity) {
        int available = shop.available(item.getProduct().getProduct_id(), item.getVariant_id());
        // For example, asking for 4 with 3 available gives "Only 3 left in stock.", and 0
        // available gives the sold-out text.
        if (quantity > available) {
            throw new IllegalArgumentException(available == 0 ? "This product is sold out." : "Only " + available + " left in stock.");
        }
    }

    private static JSONArray lines(ArrayList<ShoppingCartItem> items) throws JSONException {
        JSONArray lines = new JSONArray();
        for (ShoppingCartItem item : items) {
            // Each line becomes {product_id, variant_id, quantity}, the shape that createCheckout
            // and subtotal are given.
            lines.put(new JSONObject().put("product_id", item.getProduct().getProduct_id())
                    .put("variant_id", item.getVariant_id()).put("quantity", item.getQuantity()));
        }
        return lines;
    }

    /** Where a screen reads the failure message of a code: 9 under the TAG's own key. */
    private String failureKey(int what, String tag) {
        // For 9, the message goes under the TAG's own key; a null TAG falls through to message.
        if (what == 9 && tag != null) {
            return tag;
        }
        // 35, 45, 46 and 58 use tag_error_message; every other code uses message.
        return what == 35 || what == 45 || what == 46 || what == 58 ? str(R.string.tag_error_message) : str(R.string.message);
    }

    private String str(int id) {
        return context.getString(id);
    }
}
