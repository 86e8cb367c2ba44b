package shopbackend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Shopify store's customer accounts, checkouts and payments, which can't be had:
 * in process, in memory, seeded from the keys "customers", "discount_codes", "gift_cards",
 * "shipping_rates", "payment_modes" and "bank_deposit" of /shopbackend/backend.json; prices and
 * stock come from ShopBackend. JSON is shaped like the store's (amounts as strings with two
 * decimals). A refusal throws IllegalArgumentException with the store's message. Card payments
 * are declined unless a test calls setAcceptPayments(true).
 */
public class ShopCheckout {
    private static ShopCheckout instance;
    private static boolean acceptPayments;

    private final JSONArray customers, discountCodes, giftCards, shippingRates, paymentModes;
    private final JSONObject bankDetails;
    private final Map<String, JSONObject> checkouts = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private int nextId = 1;

    private ShopCheckout(JSONObject data) {
        customers = data.optJSONArray("customers");
        discountCodes = data.optJSONArray("discount_codes");
        giftCards = data.optJSONArray("gift_cards");
        shippingRates = data.optJSONArray("shipping_rates");
        paymentModes = data.optJSONArray("payment_modes");
        bankDetails = data.optJSONObject("bank_deposit");
    }

    /** The store's refusal of a checkout that can't be completed any more (a line sold out since it was made). */
    public static class CheckoutFailure extends IllegalArgumentException {
        CheckoutFailure(String message) {
            super(message);
        }
    }

    public static synchronized ShopCheckout get() {
        if (instance == null) {
            instance = new ShopCheckout(ShopBackend.read());
        }
        return instance;
    }

    /** For tests only: whether card payments are accepted (false = declined, the default). */
    public static void setAcceptPayments(boolean accept) {
        acceptPayments = accept;
    }

    // ---- customers ----

    public JSONObject signUp(String email, String password, String firstName, String lastName) throws JSONException {
        if (findCustomer(email) != null) {
            throw new IllegalArgumentException("Email has already been taken");
        }
        JSONObject customer = new JSONObject().put("id", String.valueOf(8000 + nextId++)).put("email", email)
                .put("password", password).put("first_name", firstName).put("last_name", lastName);
        customers.put(customer);
        return publicView(customer);
    }

    /** A guest: a customer without a password, holding the email and the address ({first_name, last_name, ...}) of a checkout. */
    public JSONObject guest(String email, JSONObject address) throws JSONException {
        JSONObject guest = new JSONObject().put("id", String.valueOf(8000 + nextId++)).put("email", email)
                .put("first_name", address.optString("first_name")).put("last_name", address.optString("last_name")).put("address", address);
        customers.put(guest);
        return guest;
    }

    /** The customer with this email and password, without the password. */
    public JSONObject login(String email, String password) throws JSONException {
        JSONObject customer = findCustomer(email);
        if (customer == null || !customer.optString("password").equals(password)) {
            throw new IllegalArgumentException("Incorrect email or password.");
        }
        return publicView(customer);
    }

    /** Sends the customer with this email a password reset email: here it is only recorded on the customer. */
    public void recoverPassword(String email) throws JSONException {
        JSONObject customer = findCustomer(email);
        if (customer == null) {
            throw new IllegalArgumentException("Could not find customer");
        }
        customer.put("password_reset_sent", true);
    }

    public JSONObject customer(String id) throws JSONException {
        return publicView(account(id));
    }

    /**
     * Makes the address ({first_name, last_name, address1, city, province, country, zip, phone})
     * the customer's one address, with the code of its country (the shipping rates go by it).
     */
    public void saveAddress(String customerId, JSONObject address) throws JSONException {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(address.optString("country"))) {
                address.put("country_code", code);
            }
        }
        account(customerId).put("address", address);
    }

    /** The customer's orders, newest first. */
    public JSONArray orders(String customerId) {
        account(customerId);
        JSONArray result = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).optString("customer_id").equals(customerId)) {
                result.put(orders.get(i));
            }
        }
        return result;
    }

    /** The merchant ships the order: the carrier's page where it can be tracked. */
    public void fulfil(long orderId, String trackingUrl) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getLong("id") == orderId) {
                order.put("tracking_url", trackingUrl);
            }
        }
    }

    // ---- stock ----

    /** How many of a variant can be bought: its stock, Integer.MAX_VALUE when not counted, 0 when unknown. */
    public int available(String productId, String variantId) {
        JSONObject variant = variant(productId, variantId);
        if (variant == null) {
            return 0;
        }
        return variant.optBoolean("inventory_tracked") ? Math.max(0, variant.optInt("inventory_quantity")) : Integer.MAX_VALUE;
    }

    /** The store's refusal of a line of this quantity (its product's title given): sold out (also an unknown variant), or too few left; null when in stock. */
    private String shortage(String productId, String variantId, int quantity, String title) {
        int available = available(productId, variantId);
        return available == 0 ? title + " is sold out."
                : quantity > available ? "Only " + available + " of " + title + " left in stock." : null;
    }

    /** The subtotal of lines [{product_id, variant_id, quantity}]; unknown variants count 0. */
    public String subtotal(JSONArray lines) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject variant = variant(line.optString("product_id"), line.optString("variant_id"));
            if (variant != null) {
                sum = sum.add(money(variant.optDouble("price")).multiply(BigDecimal.valueOf(line.optInt("quantity"))));
            }
        }
        return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- checkout ----

    /**
     * A checkout of lines [{product_id, variant_id, quantity}] for a customer (null = guest), whose
     * saved address becomes the shipping address. Refused when empty or when a line is not in stock.
     */
    public JSONObject createCheckout(JSONArray lines, String customerId) throws JSONException {
        if (lines.length() == 0) {
            throw new IllegalArgumentException("Your cart is empty.");
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = ShopBackend.get().product(line.optString("product_id"));
            JSONObject variant = variant(line.optString("product_id"), line.optString("variant_id"));
            int quantity = line.optInt("quantity");
            String shortage = shortage(line.optString("product_id"), line.optString("variant_id"), quantity,
                    product == null ? "A product" : product.optString("title"));
            if (shortage != null) {
                throw new IllegalArgumentException(shortage);
            }
            items.put(new JSONObject().put("product_id", product.getString("id")).put("variant_id", variant.getString("id"))
                    .put("title", product.optString("title")).put("variant_title", variant.optString("title"))
                    .put("quantity", quantity).put("price", money(variant.optDouble("price")).toPlainString())
                    .put("requires_shipping", variant.optBoolean("requires_shipping")));
        }
        String id = "c" + nextId++;
        JSONObject checkout = new JSONObject().put("id", id).put("line_items", items).put("gift_cards", new JSONArray())
                .put("currency", ShopBackend.get().shopInfo().optString("currency"))
                .put("web_url", "https://" + ShopBackend.get().shopInfo().optString("domain") + "/checkouts/" + id);
        if (customerId != null) {
            JSONObject customer = find(customers, "id", customerId);
            checkout.put("customer_id", customerId).put("shipping_address", customer == null ? null : customer.optJSONObject("address"));
        }
        checkouts.put(id, checkout);
        return total(checkout);
    }

    public JSONObject checkout(String id) {
        JSONObject checkout = id == null ? null : checkouts.get(id);
        if (checkout == null) {
            throw new IllegalArgumentException("Checkout not found.");
        }
        return checkout;
    }

    public JSONObject setShippingAddress(String id, JSONObject address) throws JSONException {
        return total(checkout(id).put("shipping_address", address).put("shipping_line", null));
    }

    /**
     * The shipping rates for the checkout's address: those for its country_code, or without
     * "countries"; none when nothing needs shipping. A rate's minimum_subtotal must be reached.
     */
    public JSONArray shippingRates(String id) throws JSONException {
        JSONObject checkout = checkout(id);
        JSONObject address = checkout.optJSONObject("shipping_address");
        String country = address == null ? null : address.optString("country_code");
        JSONArray result = new JSONArray();
        for (int i = 0; requiresShipping(checkout) && i < shippingRates.length(); i++) {
            JSONObject rate = shippingRates.getJSONObject(i);
            JSONArray countries = rate.optJSONArray("countries");
            boolean here = countries == null;
            for (int j = 0; !here && j < countries.length(); j++) {
                here = countries.getString(j).equals(country);
            }
            if (here && amount(checkout, "subtotal_price").compareTo(money(rate.optDouble("minimum_subtotal", 0))) >= 0) {
                result.put(new JSONObject().put("handle", rate.getString("handle")).put("title", rate.getString("title"))
                        .put("price", money(rate.getDouble("price")).toPlainString()));
            }
        }
        return result;
    }

    public JSONObject setShippingRate(String id, String handle) throws JSONException {
        JSONObject rate = find(shippingRates(id), "handle", handle);
        if (rate == null) {
            throw new IllegalArgumentException("This shipping rate is not available for your address.");
        }
        return total(checkout(id).put("shipping_line", rate));
    }

    public JSONObject applyDiscount(String id, String code) throws JSONException {
        JSONObject checkout = checkout(id);
        JSONObject discount = code == null ? null : find(discountCodes, "code", code.trim().toUpperCase());
        if (discount == null) {
            throw new IllegalArgumentException("Unable to find a valid discount matching the code entered.");
        }
        if (discount.has("ends_on") && LocalDate.now().isAfter(LocalDate.parse(discount.getString("ends_on")))) {
            throw new IllegalArgumentException("This discount code has expired.");
        }
        BigDecimal minimum = money(discount.optDouble("minimum_subtotal", 0));
        if (amount(checkout, "subtotal_price").compareTo(minimum) < 0) {
            throw new IllegalArgumentException("This code needs a subtotal of at least " + minimum.toPlainString() + ".");
        }
        return total(checkout.put("discount", new JSONObject().put("code", discount.getString("code"))));
    }

    public JSONObject removeDiscount(String id) throws JSONException {
        return total(checkout(id).put("discount", null));
    }

    public JSONObject applyGiftCard(String id, String code) throws JSONException {
        JSONObject checkout = checkout(id);
        JSONObject card = code == null ? null : find(giftCards, "code", code.trim().toUpperCase());
        if (card == null) {
            throw new IllegalArgumentException("Gift card code is invalid.");
        }
        if (card.has("expires_on") && LocalDate.now().isAfter(LocalDate.parse(card.getString("expires_on")))) {
            throw new IllegalArgumentException("This gift card has expired.");
        }
        if (money(card.optDouble("balance")).signum() == 0) {
            throw new IllegalArgumentException("This gift card has no balance left.");
        }
        JSONArray applied = checkout.getJSONArray("gift_cards");
        if (find(applied, "code", card.getString("code")) != null) {
            throw new IllegalArgumentException("This gift card is already applied.");
        }
        applied.put(new JSONObject().put("code", card.getString("code")).put("last_characters", lastCharacters(card.getString("code"))));
        return total(checkout);
    }

    public JSONObject removeGiftCard(String id, String lastCharacters) throws JSONException {
        JSONArray applied = checkout(id).getJSONArray("gift_cards");
        for (int i = 0; i < applied.length(); i++) {
            if (applied.getJSONObject(i).getString("last_characters").equals(lastCharacters)) {
                applied.remove(i);
                return total(checkout(id));
            }
        }
        throw new IllegalArgumentException("This gift card is not applied.");
    }

    /** The shop's payment modes [{id, name, label}]. */
    public JSONArray paymentModes() {
        return paymentModes;
    }

    /** The shop's bank account for bank deposits, label to value. */
    public JSONObject bankDetails() {
        return bankDetails;
    }

    /**
     * Pays what the gift cards leave due with a card, and turns the checkout into an order: the
     * gift cards are charged and the order is returned. A CheckoutFailure when a line is no
     * longer in stock; declined while payments are not accepted (nothing is charged then, and no
     * order is made).
     */
    public JSONObject payWithCard(String id, String cardNumber) throws JSONException {
        JSONObject checkout = total(checkout(id));
        JSONArray bought = checkout.getJSONArray("line_items");
        for (int i = 0; i < bought.length(); i++) {
            JSONObject line = bought.getJSONObject(i);
            String shortage = shortage(line.getString("product_id"), line.getString("variant_id"), line.getInt("quantity"), line.getString("title"));
            if (shortage != null) {
                throw new CheckoutFailure(shortage);
            }
        }
        if (amount(checkout, "payment_due").signum() > 0 && (!acceptPayments || cardNumber == null || cardNumber.isEmpty())) {
            throw new IllegalArgumentException("Your card was declined.");
        }
        return placeOrder(id);
    }

    /** Turns the checkout into an order as payWithCard does, what is due left to be paid offline (bank deposit, cash on delivery). */
    public JSONObject placeOrder(String id) throws JSONException {
        JSONObject checkout = total(checkout(id));
        JSONArray applied = checkout.getJSONArray("gift_cards");
        for (int i = 0; i < applied.length(); i++) {
            JSONObject card = find(giftCards, "code", applied.getJSONObject(i).getString("code"));
            card.put("balance", money(card.getDouble("balance")).subtract(amount(applied.getJSONObject(i), "amount_used")).doubleValue());
        }
        JSONArray items = new JSONArray();
        JSONArray lines = checkout.getJSONArray("line_items");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            items.put(new JSONObject().put("name", line.getString("title")).put("variant", line.getString("variant_title"))
                    .put("quantity", line.getInt("quantity")).put("price", line.getString("price")));
        }
        JSONObject order = new JSONObject().put("id", 1001 + orders.size()).put("created_at", System.currentTimeMillis())
                .put("customer_id", checkout.opt("customer_id")).put("line_items", items)
                .put("total_price", checkout.getString("total_price"));
        orders.add(order);
        checkouts.remove(id);
        return order;
    }

    /** Recomputes subtotal, discount, shipping, total, gift cards used and payment due. */
    private JSONObject total(JSONObject checkout) throws JSONException {
        BigDecimal subtotal = BigDecimal.ZERO;
        JSONArray lines = checkout.getJSONArray("line_items");
        for (int i = 0; i < lines.length(); i++) {
            subtotal = subtotal.add(amount(lines.getJSONObject(i), "price").multiply(BigDecimal.valueOf(lines.getJSONObject(i).getInt("quantity"))));
        }
        JSONObject shippingLine = checkout.optJSONObject("shipping_line");
        BigDecimal shipping = shippingLine == null ? BigDecimal.ZERO : amount(shippingLine, "price");
        JSONObject discount = checkout.optJSONObject("discount");
        BigDecimal off = BigDecimal.ZERO;
        if (discount != null) {
            JSONObject rule = find(discountCodes, "code", discount.getString("code"));
            switch (rule.getString("type")) {
                case "percentage":
                    off = subtotal.multiply(BigDecimal.valueOf(rule.getDouble("value"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                    break;
                case "fixed_amount":
                    off = money(rule.getDouble("value")).min(subtotal);
                    break;
                default: // free_shipping
                    off = shipping;
            }
            discount.put("amount", off.toPlainString());
        }
        BigDecimal due = subtotal.subtract(off).add(shipping);
        checkout.put("subtotal_price", subtotal.toPlainString()).put("total_price", due.toPlainString());
        JSONArray applied = checkout.getJSONArray("gift_cards");
        for (int i = 0; i < applied.length(); i++) {
            BigDecimal used = money(find(giftCards, "code", applied.getJSONObject(i).getString("code")).getDouble("balance")).min(due);
            applied.getJSONObject(i).put("amount_used", used.toPlainString());
            due = due.subtract(used);
        }
        return checkout.put("payment_due", due.toPlainString());
    }

    /** Whether a line of the checkout needs shipping (false: no shipping step). */
    public static boolean requiresShipping(JSONObject checkout) throws JSONException {
        JSONArray lines = checkout.getJSONArray("line_items");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).optBoolean("requires_shipping")) {
                return true;
            }
        }
        return false;
    }

    /** The customer with this id; "Access denied" for an unknown one (an expired session). */
    private JSONObject account(String id) {
        JSONObject customer = find(customers, "id", id);
        if (customer == null) {
            throw new IllegalArgumentException("Access denied");
        }
        return customer;
    }

    private JSONObject findCustomer(String email) {
        for (int i = 0; email != null && i < customers.length(); i++) {
            if (customers.optJSONObject(i).has("password") && customers.optJSONObject(i).optString("email").equalsIgnoreCase(email.trim())) {
                return customers.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject publicView(JSONObject customer) throws JSONException {
        JSONObject view = new JSONObject(customer.toString());
        view.remove("password");
        return view;
    }

    private static JSONObject variant(String productId, String variantId) {
        JSONObject product = ShopBackend.get().product(productId);
        return product == null ? null : find(product.optJSONArray("variants"), "id", variantId);
    }

    private static String lastCharacters(String code) {
        return code.substring(Math.max(0, code.length() - 4));
    }

    private static BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal amount(JSONObject o, String key) {
        return new BigDecimal(o.optString(key, "0")).setScale(2, RoundingMode.HALF_UP);
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optString(key).equals(value)) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }
}
