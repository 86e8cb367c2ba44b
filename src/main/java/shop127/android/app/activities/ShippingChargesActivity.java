/*
 * Runs the shipping step of checkout. It asks a background service for the stored shipping rate
 * id, the rate list, checkout config and order totals, then shows the rates and cart items, lets
 * the user pick a rate, apply or remove coupons and gift cards, and opens PaymentOptionsActivity.
 * Every request goes out through sendRequest with mMessenger, and MessageHandler sends replies
 * with what 35, 44 and 45 to handleCouponMessage, handleDataMessage and handleGiftCardMessage. The
 * usual chain is shipping_charge_id, then list, then set_shipping_charge, then cart_order_details,
 * and each reply starts the next request. The fields hold state those replies share: the stored
 * rate id, the default rate titles, the applied coupon, the totals, and the views of whichever
 * offer dialog was opened last.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.DiscountCoupon;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;

import shop127.android.app.R;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;
import shop127.android.app.view.CustomListView;
import shop127.android.app.view.ErrorSpan;

public class ShippingChargesActivity extends BaseActivity {

    private String logPrefix = "ShpPg-";
    private TextView textItemsCount;
    private ShippingChargeAdapter shippingChargeAdapter;
    private AppController appManager;
    private CustomListView listViewShippingCharge;
    private Button buttonContinue;
    private TextView orderTotalTextView;
    private String pendingText = "";
    private TextView noShippingTextView;
    private TextView cartPriceTextView;
    private RelativeLayout errorScreenView;
    private TextView errorScreenTitle;
    private TextView errorScreenDescription;
    private Button errorScreenRetryButton;
    private LinearLayout buttonLayout;
    /**
     * Cart total from the latest order-details reply. It stays empty until one arrives, and the
     * toolbar price view is only written when it is non-empty.
     */
    private String totalPrice = "";
    private RelativeLayout transparentView;
    private LinearLayout orderDetailsItemsLinearLayout;
    private EditText editTxtOffer;
    private FlowLayout gift_cardFlowLayout;
    private RelativeLayout appliedCouponView;
    private TextView txtViewCouponCode;
    private TextView shopping_cart_applied_coupon_code_tv;
    private TextView shopping_cart_applied_coupon_code_success_status_tv;
    /**
     * Order summary lines from the latest reply. Each reply replaces the whole list, which is
     * passed straight to displayOrderDetails.
     */
    private ArrayList<OrderDetailsItemModel> OrderDetailsList;
    private ImageView img_coupon_select;
    /**
     * Applied coupon as displayed, with any configured mobile prefix stripped. Empty means no
     * coupon, and that is the only state in which tapping the coupon row opens the apply dialog.
     * It is written by displayOrderDetails and by coupon replies.
     */
    private String couponCode;
    private String totalQuantity;
    /**
     * The offer dialog opened most recently. Each showApplyCouponDialog or showGiftCouponDialog
     * call replaces it, and the coupon and gift card reply handlers dismiss whichever dialog this
     * holds.
     */
    private Dialog dialog;
    /**
     * This field, editTxtOffer, dialogProgressbarView and tv_proceed_button point at the views of
     * the last offer dialog. The reply handlers run later, outside the dialog's listeners, and use
     * these fields to show errors and restore the input.
     */
    private TextInputLayout offer_TextInputLayout;
    private RelativeLayout dialogProgressbarView;
    private TextView tv_proceed_button;
    private ImageView img_coupon_select_btn;
    private RelativeLayout layout_gift_card;
    private RelativeLayout layout_coupon_code;
    private LinearLayout linear_layout_payment_offers;
    private LinearLayout layout_line_offers_text;
    private RecyclerView recyclerView;
    private CartItemsAdapter mAdapter;
    /**
     * Comma-separated rate titles from the config reply. They are used only when no stored rate id
     * selects a rate, and the value stays null until a config reply carries the key.
     */
    private String defaultShippingCharge;
    /**
     * True for a buy-now flow. It makes the screen list only the stored buy-now item instead of
     * the cart, and it is passed on to PaymentOptionsActivity.
     */
    private boolean isFromBuyNow = false;
    /**
     * Header view inflated once in initializeComponents. CartItemsAdapter wraps this same instance
     * as its first row, so the rate list, totals and offer views all live inside the RecyclerView.
     */
    private View subView = null;


    /**
     * Rate id from the shipping_charge_id reply; null or "-1" means none is stored. It is kept
     * across list replies and is only overwritten when a reply carries the key.
     */
    private String selectedShippingChargeId;
    /**
     * Reply address sent with every request. Its handler is created on the main thread in
     * initializeComponents, so reply code may update views directly.
     */
    private Messenger mMessenger;

    /**
     * Reads the buy-now flag and builds the views. No request is sent here; the first requests go
     * out from onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_charge);
        LogUtil.log(logPrefix + "onCreate");
        Intent intent = getIntent();
        // A missing intent or extra leaves isFromBuyNow false, so the normal cart is shown.
        if (intent != null && intent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            isFromBuyNow = intent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }

        DebugLog.log("is_from_buy_now", this.getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
        initializeComponents();
    }

    /**
     * Reports a screen view with the shipping feature name and the platform macro. Any failure,
     * including a JSON error, goes to ErrorReporter so that onResume continues.
     */
    private void trackShippingScreen() {
        try {
            EventTracker tracker_event = EventTracker.getInstance(this);
            JSONObject attributes = new JSONObject();
            String featureName = getString(R.string.tag_analytics_shipping);
            attributes.put(getString(R.string.tag_analytics_feature_name), featureName);
            attributes.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macro = new HashMap<>();
            macro.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            tracker_event.trackScreen(macro, attributes);
        } catch (Exception e) {
            new ErrorReporter(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     *This method initializes all the components in activity
     */
    private void initializeComponents() {
        LogUtil.log(logPrefix + "initializeComponents");
        // Must be created before any sendRequest call, because sendRequest passes this messenger
        // and replies would have no handler without it.
        mMessenger = new Messenger(new MessageHandler());
        appManager = AppController.getInstance(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recyclerView = (RecyclerView) findViewById(R.id.layout_shipping_cart_items);
        buttonContinue = (Button) findViewById(R.id.button_continue);
        // A single-column grid lays the header and cart rows out like a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setHasFixedSize(true);
        // Passing recyclerView as the parent with attach set to false gives the header the
        // RecyclerView's layout params without adding it. The header must exist before
        // initializeHeaderComponents, which looks up every header view inside it.
        subView = inflater.inflate(R.layout.shipping_rate_header, recyclerView, false);
        initializeHeaderComponents();
        errorScreenView = (RelativeLayout) findViewById(R.id.error_screen_view);
        errorScreenTitle= (TextView) findViewById(R.id.error_screen_title);
        errorScreenDescription= (TextView) findViewById(R.id.error_screen_description);
        errorScreenRetryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        buttonLayout = (LinearLayout) findViewById(R.id.button_linearlayout);
        transparentView = (RelativeLayout) findViewById(R.id.shipping_transparent_view);
        // The empty click handler makes the overlay consume taps. While the overlay is visible
        // during a request, taps never reach the rates, buttons or offers underneath.
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing
            }
        });

        // Retry restarts the whole chain from shipping_charge_id. When offline, it hides the
        // buttons again and redisplays the error screen with the internet message.
        errorScreenRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorScreenView.setVisibility(View.GONE);
                if (networkChecker.isConnected()) {
                    errorScreenView.setVisibility(View.GONE);
                    transparentView.setVisibility(View.VISIBLE);
                    // White rather than the transparent overlay used elsewhere, so the error
                    // layout behind it is fully covered. handleDataMessage hides the overlay again
                    // when any data reply arrives.
                    transparentView.setBackgroundColor(Color.WHITE);
                    Bundle extras = new Bundle();
                    extras.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                    sendRequest(44, extras);
                } else {
                    buttonLayout.setVisibility(View.GONE);
                    showErrorScreen(getString(R.string.check_internet));
                }

                v.startAnimation(clickAnimation);
            }
        });
    }


    /**
     *This method initializes the components of the list header
     */
    private void initializeHeaderComponents() {
        LogUtil.log(logPrefix + "initializeHeaderComponents");
        orderDetailsItemsLinearLayout = (LinearLayout) subView.findViewById(R.id.order_details_items_LinearLayout);
        OrderDetailsList = new ArrayList<OrderDetailsItemModel>();
        noShippingTextView = (TextView) subView.findViewById(R.id.no_shipping_tv);
        textItemsCount = (TextView) subView.findViewById(R.id.item_count_textview);
        orderTotalTextView = (TextView) subView.findViewById(R.id.order_final_total_value_textview);
        listViewShippingCharge = (CustomListView) subView.findViewById(R.id.listview_shipping_charge);
        gift_cardFlowLayout = (FlowLayout) subView.findViewById(R.id.payment_options_gift_card_flow_layout);
        appliedCouponView = (RelativeLayout) subView.findViewById(R.id.shopping_cart_applied_coupon_view);
        txtViewCouponCode = (TextView) subView.findViewById(R.id.txtview_couponcode);
        shopping_cart_applied_coupon_code_tv = (TextView) subView.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        shopping_cart_applied_coupon_code_success_status_tv = (TextView) subView.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
        img_coupon_select = (ImageView) subView.findViewById(R.id.img_coupon_select);
        img_coupon_select.setColorFilter(ContextCompat.getColor(this, R.color.light_gray_text_color));
        layout_coupon_code = (RelativeLayout) subView.findViewById(R.id.layout_coupon_code);
        layout_gift_card = (RelativeLayout) subView.findViewById(R.id.layout_gift_card);
        linear_layout_payment_offers = (LinearLayout) subView.findViewById(R.id.linear_layout_offers);
        layout_line_offers_text = (LinearLayout) subView.findViewById(R.id.layout_line_offers_text);
        // Starts with an empty list so that items and selectedPosition (-1) exist before the first
        // list reply. handleDataMessage later either fills this adapter or replaces it.
        shippingChargeAdapter=new ShippingChargeAdapter(this, new ArrayList<Checkout.ShippingRate>());
        listViewShippingCharge.setAdapter(shippingChargeAdapter);
        img_coupon_select_btn = (ImageView) subView.findViewById(R.id.img_coupon_select);
        // Uses the same view id as img_coupon_select, so both fields refer to one icon. Its tag
        // later holds the full coupon code used for removal.
        if (img_coupon_select_btn != null) {
            img_coupon_select_btn.setOnClickListener(couponSelectListener);
        }

        // Runs last because the listeners attach to header views looked up above and to
        // buttonContinue, which initializeComponents set first.
        setListeners();
    }


    /**
     * OnPrepare options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the cart price item and hides the grid/list and search items. A new TextView is
        // built on every call and becomes cartPriceTextView, which displayOrderDetails and
        // onResume update later; until the menu is prepared, that field is null. An exception such
        // as a missing menu item is reported, and the method still returns true so the menu is
        // shown.
        try {
            MenuItem menu_cart = menu.findItem(R.id.action_cart_price_view);
            menu_cart.setVisible(true);

            MenuItem menuProductView = menu.findItem(R.id.action_product_grid_list_view);
            menuProductView.setVisible(false);

            MenuItem item_search = menu.findItem(R.id.action_search);
            item_search.setVisible(false);

            //Reload the Cart menu
            cartPriceTextView = new TextView(this);
            cartPriceTextView.setPadding(5, 5, 30, 5);
            cartPriceTextView.setTypeface(AppConfig.typeface);
            cartPriceTextView.setTextSize(14);
            cartPriceTextView.setTextColor(appHelper.getThemeColor());

            // Copies the last known total into the new view, because it replaces the view that
            // earlier code wrote to.
            if (!TextUtils.isEmpty(totalPrice)) {
                cartPriceTextView.setText(appHelper.formatPrice(totalPrice));
            }

            menu_cart.setActionView(cartPriceTextView);
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
        return true;
    }

    /**
     * Inflates the toolbar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }


    /**
     * This method displays the order summary lines
     *
     * @param totalQuantity: Total quantity of the selected products
     * @param totalPrice:    Total price of the selected products
     * @param orderItemsList: The order summary lines
     */
    private void displayOrderDetails(String totalQuantity, String totalPrice, final ArrayList<OrderDetailsItemModel> orderItemsList) {
        // Rebuilds the summary lines, gift card chips, coupon state, item count and totals from
        // scratch on each call. A failure at any step, for example a non-numeric quantity, is
        // reported, and the screen keeps whatever was drawn up to that point.
        try {

            LogUtil.log(logPrefix + "displayOrderDetails");
            // Both containers are cleared first so that a repeated reply replaces the lines and
            // chips instead of adding to them.
            orderDetailsItemsLinearLayout.removeAllViews();
            gift_cardFlowLayout.removeAllViews();
            LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean isGiftCardApplied = false;
            Gson gson = new Gson();
            // Declared outside the loop, so once a coupon line is parsed it stays set for every
            // later line. The coupon views after the loop therefore show whether any line was a
            // coupon; for example, lines [coupon, shipping] still end with the coupon shown.
            DiscountCoupon code = null;
            for (int iCounter = 0; iCounter < orderItemsList.size(); iCounter++) {
                final OrderDetailsItemModel orderItem = orderItemsList.get(iCounter);
                String title = null;
                Checkout.GiftCard card = null;
                // Gift card and coupon lines carry their details as JSON in the name field.
                // Shipping lines and lines with no id use the name as the title. A line whose id
                // matches none of the three tags keeps a null title.
                if (orderItem.getId() != null) {
                    if (orderItem.getId().equals(getString(R.string.tag_gift_card))) {
                        card = gson.fromJson(orderItem.getName(), Checkout.GiftCard.class);
                        // Only the card's last characters are shown, after four asterisks; last
                        // characters "ab12" give "****ab12".
                        title = getString(R.string.msg_offer_title_gift) + " : " + "****" + card.lastCharacters;
                    } else if (orderItem.getId().equals(getString(R.string.tag_discount_coupon))) {
                        code = gson.fromJson(orderItem.getName(), DiscountCoupon.class);
                        title = getString(R.string.discount);
                    } else if (orderItem.getId().equalsIgnoreCase(getString(R.string.tag_shipping_rate))) {
                        title = orderItem.getName();
                    }
                } else if (TextUtils.isEmpty(title)) {
                    title = orderItem.getName();
                }

                View detailsItemView = inflater1.inflate(R.layout.order_details_item, null);

                TextView orderDetailsItemNameTextView = (TextView) detailsItemView.findViewById(R.id.order_details_item_name_textview);
                TextView orderDetailsItemValueTextView = (TextView) detailsItemView.findViewById(R.id.order_details_item_value_textview);

                // Lines with isAdd false are deductions. An amount of 5 is shown as "- " followed
                // by the formatted 5, in green.
                String priceValue = appHelper.formatPrice(String.valueOf(orderItem.getAmount()));
                if (!orderItem.isAdd()) {
                    priceValue = "- " + priceValue;
                    orderDetailsItemValueTextView.setTextColor(ContextCompat.getColor(this, R.color.green));
                }

                orderDetailsItemValueTextView.setText(priceValue);
                orderDetailsItemNameTextView.setText(title);

                //For Free Shipping, change the price to "Free"
                if (orderItem.getId() != null && orderItem.getId().equals(getString(R.string.tag_shipping_rate))) {
                    if (orderItem.getAmount() == 0) {
                        orderDetailsItemValueTextView.setTextColor(ContextCompat.getColor(this, R.color.green));
                        orderDetailsItemValueTextView.setText(getString(R.string.label_free));
                    }
                }

                orderDetailsItemsLinearLayout.addView(detailsItemView);

                // Each gift card gets its own removable chip. The remove tap passes the whole JSON
                // name to the removal popup, not just the last characters.
                if (card != null) {
                    isGiftCardApplied = true;
                    gift_cardFlowLayout.setVisibility(View.VISIBLE);
                    View addGradCardItem = inflater1.inflate(R.layout.payment_options_gift_card_item_flow_layout, null);
                    TextView giftNameTextView = (TextView) addGradCardItem.findViewById(R.id.payment_options_gift_name);
                    ImageView imgClose = (ImageView) addGradCardItem.findViewById(R.id.payment_options_gift_remove_iv);
                    imgClose.setColorFilter(ContextCompat.getColor(this, R.color.green));
                    String formattedCode = "****" + card.lastCharacters;
                    giftNameTextView.setText(formattedCode);
                    RelativeLayout removeActionLayout = (RelativeLayout) addGradCardItem.findViewById(R.id.payment_options_gift_remove);
                    removeActionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (networkChecker.isConnected()) {
                                // Removal is offered only when online; when offline, the chip
                                // stays and a message is shown.
                                showRemoveGiftCardWarningPopup(orderItem.getName());
                            } else {
                                showMessage(getString(R.string.check_internet));
                            }

                        }
                    });
                    FlowLayout.FlowLayoutParams flpParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    flpParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                    addGradCardItem.setLayoutParams(flpParams);
                    gift_cardFlowLayout.addView(addGradCardItem);
                }
                // The coupon row switches to its applied view, shows the code and discount amount,
                // and makes the remove icon visible.
                if (code != null) {
                    txtViewCouponCode.setVisibility(View.GONE);
                    appliedCouponView.setVisibility(View.VISIBLE);
                    img_coupon_select.setVisibility(View.VISIBLE);
                    couponCode = code.code;

                    // A configured mobile prefix is removed for display only. With prefix "M" and
                    // code "MSAVE", couponCode becomes "SAVE". replace removes every occurrence of
                    // the prefix, not just a leading one.
                    String prefix = prefs.getString(getString(R.string.tag_mobile_discount), "");
                    if (!TextUtils.isEmpty(prefix)) {
                        if (couponCode.contains(prefix)) {
                            couponCode = couponCode.replace(prefix, "");
                        }
                    }
                    Spanned spannedMessage = Html.fromHtml("<font color=\"" + "#0099cc" + "\">" + couponCode + "</font> " + getString(R.string.msg_discount_applied) + "</font>");
                    shopping_cart_applied_coupon_code_tv.setText(spannedMessage);
                    String discount=appHelper.formatPrice(code.amount);
                    shopping_cart_applied_coupon_code_success_status_tv.setText(getString(R.string.msg_coupon_code_applied_message)+" "+discount);
                    // The tag keeps the unstripped code, and couponSelectListener prefers this tag
                    // over couponCode when it sends a removal.
                    img_coupon_select_btn.setTag(code.code);
                } else {
                    couponCode = "";
                    txtViewCouponCode.setVisibility(View.VISIBLE);
                    appliedCouponView.setVisibility(View.GONE);
                    img_coupon_select.setVisibility(View.GONE);
                }
            }

            // If at least one card is applied, an add chip that reopens the gift card dialog goes
            // after the cards. With no cards, the chip row is hidden.
            if (!isGiftCardApplied) {
                gift_cardFlowLayout.setVisibility(View.GONE);
            } else {
                View addGradCardItem = inflater1.inflate(R.layout.payment_options_gift_card_add_sing, null);
                addGradCardItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGiftCouponDialog();
                    }
                });

                int height = (int) getResources().getDimension(R.dimen.top_margin_26);
                FlowLayout.FlowLayoutParams flpParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                flpParams.rightMargin = 1;
                addGradCardItem.setLayoutParams(flpParams);
                gift_cardFlowLayout.addView(addGradCardItem);
            }

            //Display the Item Count
            int iQuantity = Integer.parseInt(totalQuantity);
            // The plural string is used only above one, so a quantity of 0 or 1 uses the singular
            // string. A non-numeric quantity throws at the parse above, which skips the totals
            // below.
            String quantityTitle;
            if (iQuantity > 1) {
                quantityTitle = String.format(getString(R.string.msg_items_count_normal), totalQuantity);
            } else {
                quantityTitle = String.format(getString(R.string.msg_item_count_normal), totalQuantity);
            }
            textItemsCount.setText(quantityTitle);

            //Set the Total Price Value
            if (!TextUtils.isEmpty(totalPrice)) {
                // The toolbar price view and the header's order total are both set from the same
                // totalPrice value.
                cartPriceTextView.setText(appHelper.formatPrice(totalPrice));
            }
            orderTotalTextView.setText(appHelper.formatPrice(totalPrice));
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * This method sets the event listeners for ListView and validates the Buttons
     */
    private void setListeners() {
        /**
         * Listener for Shipping Charge ListView
         */
        listViewShippingCharge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a rate marks it selected on screen at once and posts it with
            // set_shipping_charge. The transparent overlay blocks further taps until
            // handleDataMessage receives the reply. When offline, the selection is left as it was.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    LogUtil.log(logPrefix + "listview_shipping_charge-setOnItemClickListener");
                    if (networkChecker.isConnected()) {
                        shippingChargeAdapter.selectedPosition = position;
                        shippingChargeAdapter.notifyDataSetChanged();
                        Gson gson = new Gson();
                        // Reads the rate back through the selectedPosition just set, so the JSON
                        // sent is the rate from the tapped row.
                        Checkout.ShippingRate charge = shippingChargeAdapter.items.get(shippingChargeAdapter.selectedPosition);
                        String model = gson.toJson(charge);
                        transparentView.setVisibility(View.VISIBLE);
                        transparentView.setBackgroundColor(Color.TRANSPARENT);
                        //Send the Shipping charge selected
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("TAG", getResources().getString(R.string.set_shipping_charge));
                        bundle.putString(getString(R.string.set_shipping_charge), model);
                        sendRequest(44, bundle);
                    } else {
                        showMessage(getString(R.string.check_internet));
                    }
                } catch (Exception ex) {
                    new ErrorReporter(ShippingChargesActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

                }
            }
        });


        /*Listener for Continue Button*/
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            // Continue needs a chosen rate. It opens PaymentOptionsActivity with request code 201,
            // which onActivityResult checks for a checkout failure.
            @Override
            public void onClick(View v) {
                try {
                    LogUtil.log(logPrefix + "button_continue-setOnClickListener");
                    if (shippingChargeAdapter.selectedPosition != -1) {
                        Intent intent = new Intent(getApplicationContext(), PaymentOptionsActivity.class);
                        intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                        startActivityForResult(intent, 201);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        // Tracked after the next screen is started; selectedPosition is not -1
                        // here, so the rate lookup has a valid index.
                        trackShippingRateSelected();
                    } else {
                        showMessage(getResources().getString(R.string.select_shipping_charge));
                    }
                }catch (Exception e){
                    new ErrorReporter(ShippingChargesActivity.this.getApplicationContext(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            }
        });

        // The gift card row opens the dialog even when cards are already applied, so more cards
        // can be added.
        layout_gift_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "layout_gift_card-setOnClickListener");
                showGiftCouponDialog();
            }
        });

        layout_coupon_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "layout_coupon_code-setOnClickListener");
                // When a coupon is already applied, the tap does nothing; a coupon is removed
                // through the icon instead.
                if (TextUtils.isEmpty(couponCode)) {
                    showApplyCouponDialog();
                }
            }
        });
    }

    /**
     * Sends a rate-selected event with the chosen rate's title and price, the cart total and the
     * platform values. Any exception, including an index error, goes to ErrorReporter.
     */
    private void trackShippingRateSelected() {
        try {
            Checkout.ShippingRate charge = shippingChargeAdapter.items.get(shippingChargeAdapter.selectedPosition);
            EventTracker tracker = EventTracker.getInstance(this);
            HashMap<String, Object> atts = new HashMap<String, Object>();
            atts.put(getString(R.string.tag_analytics_macro_title), charge.title);
            atts.put(getString(R.string.tag_analytics_macro_price), String.valueOf(charge.price));
            atts.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(totalPrice));
            atts.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            atts.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));
            JSONObject attributes = new JSONObject();
            attributes.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_shipping));
            attributes.put(getString(R.string.tag_analytics_action), getString(R.string.action_shipping_rate));
            tracker.trackEvent(atts, attributes);
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * This method sets the toolbar text and calls methods to get the cart items and shipping charge details
     * if it has an active internet
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        // Sends two separate requests. The shipping_charge_id reply starts the chain that leads to
        // the rate list. The config reply shows or hides the offer rows and supplies the default
        // rate titles used when a list reply has no stored id match.
        setToolbarTitle(Html.fromHtml(getString(R.string.title_shipping_charge)));

        try {
            if (networkChecker.isConnected()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                sendRequest(44, bundle);
                Bundle bundlec = new Bundle();
                bundlec.putSerializable("TAG", getResources().getString(R.string.config));
                sendRequest(44, bundlec);
            } else {
                // When offline, the buttons are hidden so the error screen and its retry button
                // are the only way forward.
                buttonLayout.setVisibility(View.GONE);
                showErrorScreen(getString(R.string.internet_unavailble));
            }
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * This method overrides the Back Key event
     */
    @Override
    public void onBackPressed() {
        // Adds the slide-back animation after the default back handling.
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // Runs on every return to this screen, including back from payment options. It requests
        // shipping_charge_id again, so the rate list and totals are fetched anew through the same
        // chain.
        super.onResume();
        LogUtil.log(logPrefix + "onResume");
        try {
            if (!TextUtils.isEmpty(totalPrice)) {
                cartPriceTextView.setText(appHelper.formatPrice(totalPrice));
            }
            trackShippingScreen();
            //Get Shipping charge details
            if (networkChecker.isConnected()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                sendRequest(44, bundle);
            }
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sends a request to the service, with this activity's messenger for the reply
     */
    @Override
    public void sendRequest(int what, Bundle bundle) {
        sendRequest(what, bundle, mMessenger);
    }


    /**
     * Handle received message
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        /**
         * MessageHandler is created with no looper argument on the main thread, so every reply
         * handler below runs on the UI thread. Any what value other than 35, 44 or 45 is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 35:
                    handleCouponMessage(msg);
                    break;
                case 44:
                    handleDataMessage(msg);
                    break;
                case 45:
                    handleGiftCardMessage(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles coupon replies tagged apply or remove. A successful apply records the code and
     * reloads from shipping_charge_id, so totals and the coupon line come back from the server. A
     * failed apply shows the server's message on the dialog input, or closes the dialog when no
     * message came.
     */
    private void handleCouponMessage(Message msg) {
        try {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("TAG")) {
                String requestData = bundle.getString("TAG");
                if (requestData.equalsIgnoreCase(getString(R.string.tag_apply))) {
                    if (bundle.getBoolean("REQUEST_STATUS")) {
                        couponCode = bundle.getString(getString(R.string.tag_code));
                        Bundle extras = new Bundle();
                        extras.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                        sendRequest(44, extras);
                        // offer_TextInputLayout and the views restored below belong to the last
                        // opened offer dialog, stored by showApplyCouponDialog.
                        offer_TextInputLayout.setError("");
                        offer_TextInputLayout.setErrorEnabled(false);
                        if (dialog != null)
                            dialog.dismiss();
                    } else {
                        if (bundle.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = bundle.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage) && offer_TextInputLayout != null) {
                                SpannableString spannableString = new SpannableString(errorMessage);
                                spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                offer_TextInputLayout.setError(spannableString);
                                offer_TextInputLayout.setErrorEnabled(true);
                            }
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    // Whether the apply succeeded or failed, the dialog's progress is hidden and
                    // its input re-enabled, so the user can edit the code and retry.
                    dialogProgressbarView.setVisibility(View.GONE);
                    tv_proceed_button.setVisibility(View.VISIBLE);
                    editTxtOffer.setEnabled(true);
                } else if (requestData.equalsIgnoreCase(getString(R.string.remove))) {
                    if (bundle.getBoolean("REQUEST_STATUS")) {
                        // On a successful removal, the coupon row reverts to its empty state
                        // before the reload. Clearing couponCode lets a tap on the row open the
                        // apply dialog again.
                        couponCode = "";
                        txtViewCouponCode.setVisibility(View.VISIBLE);
                        appliedCouponView.setVisibility(View.GONE);
                        img_coupon_select.setVisibility(View.GONE);
                        Bundle extras = new Bundle();
                        extras.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                        sendRequest(44, extras);
                    } else {
                        if (bundle.containsKey(getString(R.string.tag_error_message))) {
                            showMessage(bundle.getString(getString(R.string.tag_error_message)));
                        }
                    }
                    // Always hides the overlay raised by the removal popup and restores the
                    // buttons, whatever the result.
                    transparentView.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Mirrors handleCouponMessage for gift cards, except that no code is stored locally. Applied
     * cards are only learned from the order-details lines drawn by displayOrderDetails.
     */
    private void handleGiftCardMessage(Message msg) {
        try {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("TAG")) {
                String requestData = bundle.getString("TAG");
                if (requestData.equalsIgnoreCase(getString(R.string.tag_apply))) {
                    // A successful apply reloads from shipping_charge_id; the new card then shows
                    // up as a chip when the chain reaches order details.
                    if (bundle.getBoolean("REQUEST_STATUS")) {
                        Bundle extras = new Bundle();
                        extras.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                        sendRequest(44, extras);
                        offer_TextInputLayout.setError("");
                        offer_TextInputLayout.setErrorEnabled(false);
                        if (dialog != null)
                            dialog.dismiss();
                    } else {
                        if (bundle.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = bundle.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage) && offer_TextInputLayout != null) {
                                SpannableString spannableString = new SpannableString(errorMessage);
                                spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                offer_TextInputLayout.setError(spannableString);
                                offer_TextInputLayout.setErrorEnabled(true);
                            }
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    dialogProgressbarView.setVisibility(View.GONE);
                    tv_proceed_button.setVisibility(View.VISIBLE);
                    editTxtOffer.setEnabled(true);
                } else if (requestData.equalsIgnoreCase(getString(R.string.remove))) {
                    // Clears the overlay raised by showRemoveGiftCardWarningPopup before it acts
                    // on the result.
                    transparentView.setVisibility(View.GONE);
                    if (bundle.getBoolean("REQUEST_STATUS")) {
                        Bundle extras = new Bundle();
                        extras.putSerializable("TAG", getResources().getString(R.string.shipping_charge_id));
                        sendRequest(44, extras);

                    } else {
                        // Removal has no dialog of its own, so a failure message goes both to the
                        // last offer dialog's input layout and through showMessage.
                        if (bundle.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = bundle.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage) && offer_TextInputLayout != null) {
                                offer_TextInputLayout.setError(errorMessage);
                                offer_TextInputLayout.setErrorEnabled(true);
                                showMessage(errorMessage);
                            }
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * It handles message of type Data
     */
    private void handleDataMessage(Message msg) {
        // Central step of the request chain. TAG names the request being answered, and most
        // branches send the next request. The overlay is hidden first; branches that send a
        // follow-up request raise it again.
        try {
            transparentView.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
            String requestData = bundle.getString("TAG");

            // Totals-only reply, requested after a rate is set. It redraws the header summary
            // without touching the rate list.
            if (requestData.equalsIgnoreCase(getString(R.string.cart_order_details))) {
                Bundle orderDetailsBundle = bundle.getBundle(getString(R.string.cart_order_details));
                OrderDetailsList = (ArrayList<OrderDetailsItemModel>) orderDetailsBundle.getSerializable(getResources().getString(R.string.cart_order_details));
                totalQuantity = orderDetailsBundle.getString(getString(R.string.total_quantity));
                totalPrice = orderDetailsBundle.getString(getString(R.string.total_price));
                displayOrderDetails(totalQuantity, totalPrice, OrderDetailsList);
            } else if (requestData.equalsIgnoreCase(getString(R.string.list))) {
                buttonLayout.setVisibility(View.VISIBLE);
                errorScreenView.setVisibility(View.GONE);
                if (requestStatus) {
                    ArrayList<Checkout.ShippingRate> shippingChargeList = (ArrayList<Checkout.ShippingRate>) bundle.getSerializable(getResources().getString(R.string.list));
                    // Read here but used only after the rates are handled, so the totals are drawn
                    // last.
                    Bundle orderDetailsBundle = bundle.getBundle(getString(R.string.cart_order_details));

                    // A null list skips the rate handling, and an empty list leaves the previous
                    // rates on screen, but both still reach the totals below.
                    if (shippingChargeList != null) {
                        if (shippingChargeList.size() > 0) {
                            noShippingTextView.setVisibility(View.INVISIBLE);
                            populateAllCartData();
                            // A stored id of null or "-1" skips this matching, so selectedPosition
                            // keeps whatever the adapter already held. Otherwise the rate whose
                            // id equals the stored id, ignoring case, is selected; with no match the
                            // selection is cleared to -1 so the default rules below apply.
                            if(selectedShippingChargeId!=null && !selectedShippingChargeId.equalsIgnoreCase("-1")) {
                                boolean isCodeAvailable = false;
                                // The loop does not break, so if several ids match, the last match
                                // stays selected.
                                for (int i = 0; i < shippingChargeList.size(); i++) {
                                    Checkout.ShippingRate e = shippingChargeList.get(i);
                                    if (e.id.equalsIgnoreCase(selectedShippingChargeId)) {
                                        listViewShippingCharge.setSelection(i);
                                        shippingChargeAdapter.selectedPosition = i;
                                        isCodeAvailable = true;
                                    }
                                }
                                if(!isCodeAvailable){
                                    shippingChargeAdapter.selectedPosition=-1;
                                }
                            }
                            // An adapter that already has rows keeps its selectedPosition and only
                            // swaps the list. A freshly built adapter takes over the selection
                            // matched above.
                            if(shippingChargeAdapter.items.size()>0){
                                shippingChargeAdapter.setItems(shippingChargeList);
                                shippingChargeAdapter.notifyDataSetChanged();
                            }else {
                                int sel = shippingChargeAdapter.selectedPosition;
                                shippingChargeAdapter = new ShippingChargeAdapter(this, shippingChargeList);
                                shippingChargeAdapter.selectedPosition = sel;
                                listViewShippingCharge.setAdapter(shippingChargeAdapter);
                            }
                            // A kept selection can point past the end of a shorter new list; for
                            // example, index 3 with two rates resets to -1, and the default rules
                            // below then choose.
                            if (shippingChargeAdapter.selectedPosition >= shippingChargeList.size()) {
                                shippingChargeAdapter.selectedPosition = -1;
                            }
                            // Fallback when nothing is selected yet. defaultShippingCharge is a
                            // comma-separated list tried in its own order, and the first entry
                            // that equals a rate's title, ignoring case, wins. With "A,B" and
                            // rates [B, A], index 1 is chosen because "A" is tried first. Entries
                            // are not trimmed, so in "A, B" the second entry is " B". If nothing
                            // matches, or no default is configured, the first rate (index 0) is
                            // used.
                            if (shippingChargeAdapter.selectedPosition == -1) {
                                if (!TextUtils.isEmpty(defaultShippingCharge)) {
                                    try {
                                        String[] codeArray = defaultShippingCharge.split(",");
                                        for (int i = 0; i < codeArray.length; i++) {
                                            String code = codeArray[i];
                                            for (int j = 0; j < shippingChargeList.size(); j++) {
                                                Checkout.ShippingRate e = shippingChargeList.get(j);
                                                if (e.title.equalsIgnoreCase(code)) {
                                                    listViewShippingCharge.setSelection(j);
                                                    shippingChargeAdapter.selectedPosition = j;
                                                    break;
                                                }
                                            }
                                            if (shippingChargeAdapter.selectedPosition != -1) {
                                                break;

                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                    if (shippingChargeAdapter.selectedPosition == -1) {
                                        shippingChargeAdapter.selectedPosition = 0;
                                    }
                                }else {
                                    shippingChargeAdapter.selectedPosition= 0;
                                }
                            }
                            //Send the Shipping charge selected
                            try{
                                // By this point selectedPosition lies between 0 and the list size
                                // minus one, so the rate sent is always one from the new list. Its
                                // set_shipping_charge reply then requests fresh order details.
                                // Exceptions in this step are ignored.
                                Gson gson = new Gson();
                                Checkout.ShippingRate charge = shippingChargeAdapter.items.get(shippingChargeAdapter.selectedPosition);
                                String model = gson.toJson(charge);
                                transparentView.setVisibility(View.VISIBLE);
                                transparentView.setBackgroundColor(Color.TRANSPARENT);
                                Bundle bundle1 = new Bundle();
                                bundle1.putSerializable("TAG", getResources().getString(R.string.set_shipping_charge));
                                bundle1.putString(getString(R.string.set_shipping_charge), model);
                                sendRequest(44, bundle1);
                            }catch (Exception e){

                            }

                        }
                    }

                    // These totals come with the list reply. The later set_shipping_charge reply
                    // triggers a cart_order_details request, and its reply redraws them again.
                    OrderDetailsList = (ArrayList<OrderDetailsItemModel>) orderDetailsBundle.getSerializable(getResources().getString(R.string.cart_order_details));
                    totalQuantity = orderDetailsBundle.getString(getString(R.string.total_quantity));
                    totalPrice = orderDetailsBundle.getString(getString(R.string.total_price));
                    displayOrderDetails(totalQuantity, totalPrice, OrderDetailsList);

                } else {
                    // A failed list reply while online means no rates: the rate list is emptied
                    // and the no-shipping text shown, but the cart rows and totals still appear.
                    // When offline, the error screen is shown instead.
                    buttonLayout.setVisibility(View.GONE);
                    String errorMessage = bundle.getString(getString(R.string.message));
                    if (!networkChecker.isConnected()) {
                        showErrorScreen(getString(R.string.check_internet));
                    } else {
                        noShippingTextView.setVisibility(View.VISIBLE);
                        shippingChargeAdapter.setItems(new ArrayList<Checkout.ShippingRate>());
                        shippingChargeAdapter.notifyDataSetChanged();
                        populateAllCartData();


                        Bundle orderDetailsBundle = bundle.getBundle(getString(R.string.cart_order_details));
                        OrderDetailsList = (ArrayList<OrderDetailsItemModel>) orderDetailsBundle.getSerializable(getResources().getString(R.string.cart_order_details));
                        totalQuantity = orderDetailsBundle.getString(getString(R.string.total_quantity));
                        totalPrice = orderDetailsBundle.getString(getString(R.string.total_price));
                        displayOrderDetails(totalQuantity, totalPrice, OrderDetailsList);
                    }
                }
            } else if (requestData.equalsIgnoreCase(getString(R.string.shipping_charge_id))) {
                // The stored rate id is replaced only when the reply carries it, so an earlier id
                // survives a reply that lacks it.
                if (bundle.containsKey(getString(R.string.shipping_charge_id))) {
                    selectedShippingChargeId = bundle.getString(getString(R.string.shipping_charge_id));
                }
                // Always continues to the list request, with the transparent overlay up until that
                // reply arrives.
                transparentView.setVisibility(View.VISIBLE);
                transparentView.setBackgroundColor(Color.TRANSPARENT);
                //Send request to get the Shipping charge list
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("TAG", getResources().getString(R.string.list));
                sendRequest(44, bundle1);
            } else if (requestData.equalsIgnoreCase(getString(R.string.set_shipping_charge))) {
                // On success, the chain moves on to cart_order_details. A checkout failure reason
                // opens a dialog that ends this screen; otherwise a plain message, if one is
                // present, is shown.
                if (requestStatus) {
                    transparentView.setVisibility(View.VISIBLE);
                    transparentView.setBackgroundColor(Color.TRANSPARENT);
                    Bundle cartBundle = new Bundle();
                    cartBundle.putSerializable("TAG", getResources().getString(R.string.cart_order_details));
                    sendRequest(44, cartBundle);
                } else if (bundle.containsKey(getString(R.string.tag_checkout_failure))) {
                    String failureReason = bundle.getString(getString(R.string.tag_checkout_failure));
                    if (!TextUtils.isEmpty(failureReason)) {
                        showCheckoutFailureDialog(failureReason);
                    }
                } else if (bundle.containsKey(getString(R.string.message))) {
                    String failureReason = bundle.getString(getString(R.string.message));
                    if (!TextUtils.isEmpty(failureReason)) {
                        showMessage(failureReason);
                    }
                }
            } else if (requestData.equalsIgnoreCase(getString(R.string.config))) {
                //SHOW DISCOUNT COUPON AND GIFT CARD AS PER APP CONFIG STATUS
                if (requestStatus) {
                    // Both flags default to true, so a missing key leaves its row as the layout
                    // set it. The offers section is hidden only when both flags end false;
                    // has_gift_card false with no discount key hides just the gift card row.
                    boolean isGiftCard = true;
                    boolean isDiscount = true;
                    if (bundle.containsKey(getString(R.string.has_gift_card)) || bundle.containsKey(getString(R.string.has_discount_coupon))) {
                        if (bundle.containsKey(getString(R.string.has_gift_card))) {
                            isGiftCard = bundle.getBoolean(getString(R.string.has_gift_card));
                            if (isGiftCard) {
                                layout_gift_card.setVisibility(View.VISIBLE);
                            } else {
                                layout_gift_card.setVisibility(View.GONE);
                            }
                        }
                        if (bundle.containsKey(getString(R.string.has_discount_coupon))) {
                            isDiscount = bundle.getBoolean(getString(R.string.has_discount_coupon));
                            if (isDiscount) {
                                layout_coupon_code.setVisibility(View.VISIBLE);
                            } else {
                                layout_coupon_code.setVisibility(View.GONE);
                            }
                        }
                        if (!isGiftCard && !isDiscount) {
                            layout_line_offers_text.setVisibility(View.GONE);
                            linear_layout_payment_offers.setVisibility(View.GONE);
                        }
                    }
                }
                // Read whether or not the config request succeeded, as long as the reply has the
                // key.
                if(bundle.containsKey(getString(R.string.tag_default_shipping))){
                    defaultShippingCharge=bundle.getString(getString(R.string.tag_default_shipping));
                }
            }
        } catch (Exception ex) {
            new ErrorReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Removal prefers the icon's tag, which holds the full code from displayOrderDetails, over
     * couponCode, which may have had its mobile prefix stripped. When offline, nothing is sent.
     */
    private View.OnClickListener couponSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (networkChecker.isConnected()) {
                String code =couponCode;
                try {
                    if(v.getTag()!=null){
                        code=String.valueOf(v.getTag());
                    }
                }catch (Exception e){

                }
                showRemoveCouponWarningPopup(code);
            } else {
                showMessage(getString(R.string.check_internet));
            }
        }
    };

    /**
     * Shows the cart items (or the buy-now item) below the header
     */
    private void populateAllCartData() {
        // Builds a new CartItemsAdapter on each call, which happens on every list reply. A null or
        // empty item list leaves the RecyclerView as it was.
        LogUtil.log(logPrefix + "populateAllCartData");
        ProductStore cartManager = ProductStore.getInstance(this);
        ArrayList<ShoppingCartItem> cartItems;
        // Buy-now uses a one-item list holding the stored buy-now item instead of the cart.
        if (isFromBuyNow) {
            cartItems = new ArrayList<>();
            cartItems.add(cartManager.getBuyNowItem());
        } else {
            cartItems = cartManager.getCartItems();
        }
        if (cartItems != null && cartItems.size() > 0) {
            mAdapter = new CartItemsAdapter(cartItems);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows subView as row 0 and the cart items from row 1 on, so adapter position p maps to
     * cartItems[p - 1].
     */
    private class CartItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int headerType = 1;
        private View headerViewRef;
        ProductStore cartManager;
        private ImageConfigModel imageConfig;
        private ArrayList<ShoppingCartItem> cartItems;
        Picasso imageLoader;

        /**
         * The image config is read once here; without one, product images keep MATCH_PARENT
         * sizing.
         */
        CartItemsAdapter(ArrayList<ShoppingCartItem> cartItemModel) {
            imageLoader = Picasso.with(ShippingChargesActivity.this);
            cartManager = ProductStore.getInstance(ShippingChargesActivity.this);
            this.cartItems = cartItemModel;
            if (AppConfig.settings.getImageConfigModel() != null) {
                imageConfig = AppConfig.settings.getImageConfigModel();
            }
        }

        /**
         * Return whether the position specified is a header position.
         *
         * @param position the position
         * @return true for a header position, false otherwise
         */
        public boolean isHeaderPosition(int position) {
            return position == 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeaderPosition(position)) {
                return headerType;
            }
            // other item types
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes whenever rows shift.
            return position;
        }

        @Override
        public int getItemCount() {
            // The header is always counted: a null or empty cart gives 1 row, and three items give
            // 4.
            if (cartItems == null) {
                return 1;
            } else if (cartItems.size() <= 0) {
                return 1;
            } else {
                return cartItems.size() + 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case headerType:
                    // Every header holder wraps the single subView, so the header is never
                    // inflated per row and onBindViewHolder leaves it alone.
                    headerViewRef = subView;
                    viewHolder = new HeaderViewHolder(headerViewRef);
                    break;
                case 2:
                    // Sizes the product image by the configured view type. Square uses
                    // product_listitem_width for both sides. Vertical keeps that width and sets
                    // the height to 1.5 times it, so 100 px wide gives 150 px high. Any other type
                    // keeps MATCH_PARENT.
                    int productImageWidthHeight = LinearLayout.LayoutParams.MATCH_PARENT;
                    int productImageHeight = LinearLayout.LayoutParams.MATCH_PARENT;
                    if (imageConfig != null) {
                        switch (imageConfig.getImage_view_type()) {
                            case "square":
                                productImageHeight = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                productImageWidthHeight = productImageHeight;
                                break;
                            case "vertical":
                                productImageWidthHeight = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                productImageHeight = (int) (1.5 * productImageWidthHeight);
                                break;
                        }
                    }

                    View shippingCartItemLayout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shipping_cart_item, null);
                    viewHolder = new CartItemViewHolder(shippingCartItemLayout, productImageWidthHeight, productImageHeight);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (viewHolder.getItemViewType()) {
                case 2:
                    try {
                        final CartItemViewHolder holder = (CartItemViewHolder) viewHolder;
                        // Subtracting one skips the header row.
                        ShoppingCartItem cart = cartItems.get(position - 1);
                        final ProductModel productModel = cart.getProduct();

                        Variant productVariant = null;

                        // Finds the cart line's variant by id, ignoring case. Entries with empty
                        // ids are skipped, and an empty target id matches nothing, which leaves
                        // productVariant null.
                        String targetVariantId = cart.getVariant_id();
                        if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                            ArrayList<Variant> variantList = productModel.getVariantList();
                            for (int j = 0; j < variantList.size(); j++) {
                                if (!TextUtils.isEmpty(variantList.get(j).getVariants_Id())) {
                                    if (!TextUtils.isEmpty(targetVariantId)) {
                                        if (targetVariantId.equalsIgnoreCase(variantList.get(j).getVariants_Id())) {
                                            productVariant = variantList.get(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        //Display the Product Image
                        if (productModel.getImageInfoList() != null && productModel.getImageInfoList().size() > 0) {
                            // Picks the image id of the matched variant's first image. Without
                            // one, imageId stays empty and the product's first image is used.
                            String imageId = "";
                            if (productVariant != null) {
                                if (productVariant.getImageInfoArrayList() != null) {
                                    if (productVariant.getImageInfoArrayList().size() > 0) {
                                        ArrayList<ImageInfo> variantImages = productVariant.getImageInfoArrayList();
                                        int defaultPos = 0;
                                        if (defaultPos < variantImages.size()) {
                                            imageId = variantImages.get(0).getImageId();
                                        }
                                    }
                                }
                            }

                            ImageInfo imageInfo = null;
                            // If a variant image id has no match among the product's images,
                            // imageInfo stays null and the placeholder branch below runs.
                            if (!TextUtils.isEmpty(imageId)) {
                                ArrayList<ImageInfo> imageInfoArrayList = productModel.getImageInfoList();
                                for (int k = 0; k < imageInfoArrayList.size(); k++) {
                                    if (imageInfoArrayList.get(k).getImageId().equalsIgnoreCase(imageId)) {
                                        imageInfo = productModel.getImageInfoList().get(k);
                                        break;
                                    }
                                }
                            } else {
                                imageInfo = productModel.getImageInfoList().get(0);
                            }

                            if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getSrc())) {
                                try {
                                    final String imageUrl = imageInfo.getSrc();
                                    final int defaultWidth = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    final int defaultHeight = (int) getResources().getDimension(R.dimen.product_listitem_height);
                                    // Both callbacks of this first request hide the progress bar.
                                    // Its b() starts a second request for the same URL, without
                                    // the resize and centerCrop calls, and the b() of that
                                    // second request shows the no-image placeholder.
                                    imageLoader
                                            .load(imageUrl)
                                            .resize(defaultWidth, (int) getResources().getDimension(R.dimen.product_listitem_height))
                                            .transform(new ru.truba.touchgallery.ScaleTransformation(ShippingChargesActivity.this, defaultWidth, defaultHeight))
                                            .centerCrop()
                                            .into(holder.productImage, new ru.truba.touchgallery.ProgressCallback(holder.productImageProgress) {
                                                @Override
                                                public void onLoaded() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onFailed() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                    imageLoader
                                                            .load(imageUrl)
                                                            .transform(new ru.truba.touchgallery.ScaleTransformation(ShippingChargesActivity.this, defaultWidth, defaultHeight))
                                                            .into(holder.productImage, new ru.truba.touchgallery.ProgressCallback(holder.productImageProgress) {
                                                                @Override
                                                                public void onLoaded() {

                                                                }

                                                                @Override
                                                                public void onFailed() {
                                                                    holder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                                                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                                }
                                                            });
                                                }
                                            });
                                } catch (Exception e) {
                                    new ErrorReporter(ShippingChargesActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                                }
                            } else {
                                // An image entry without a source gets the gray background and the
                                // no-image icon, with the progress bar hidden.
                                holder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                                holder.productImageProgress.setVisibility(View.GONE);
                                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            }
                        } else {
                            // A product with no images at all shows the same placeholder as an
                            // image without a source.
                            holder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            holder.productImageProgress.setVisibility(View.GONE);
                        }

                        //Product Name
                        if (!TextUtils.isEmpty(productModel.getTitle())) {
                            // Titles are parsed as HTML, so markup and entities in them render as
                            // formatted text.
                            holder.productName.setText(Html.fromHtml(productModel.getTitle()));
                        } else {
                            holder.productName.setText("");
                        }

                        //Variant/Options Text
                        if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                            // Without an id match, the variant falls back to the cart line's
                            // stored index into the variant list.
                            if (productVariant == null) {
                                productVariant = productModel.getVariantList().get(cart.getVariantIndex());
                            }
                            String optionsText = "";
                            ArrayList<ProductOptions> optionsArray = productVariant.getOptionList();
                            // Option names are joined with " / ", skipping any name that contains
                            // the default title value. Red and Large give "Red / Large"; a single
                            // default option gives empty text and hides the line.
                            for (int j = 0; j < optionsArray.size(); j++) {
                                String option = optionsArray.get(j).getName();
                                if (!option.contains(getResources().getString(R.string.default_title_value))) {
                                    if (!optionsText.isEmpty()) {
                                        optionsText += " / ";
                                    }
                                    optionsText += option;
                                }
                            }
                            if (!TextUtils.isEmpty(optionsText)) {
                                holder.variantOption1.setVisibility(View.VISIBLE);
                                holder.variantOption1.setText(Html.fromHtml(optionsText));
                            } else {
                                holder.variantOption1.setVisibility(View.GONE);
                            }
                            String quantityVale = String.format(getString(R.string.msg_quantity), String.valueOf(cart.getQuantity()));

                            //price
                            holder.quantityValue.setText(quantityVale);
                            // Prices are floats formatted by appHelper. The original price is
                            // shown only above zero, and the percent only when the original price
                            // is non-zero and the variant's total discount is positive.
                            float originalPrice = productVariant.getOriginal_price();

                            float discountedPrice = productVariant.getPrice();

                            if (originalPrice > 0.0f) {
                                holder.mrpPrice.setVisibility(View.VISIBLE);
                                holder.mrpPrice.setText(appHelper.formatPrice(String.valueOf(originalPrice)));
                            } else {
                                holder.mrpPrice.setVisibility(View.GONE);
                            }

                            holder.discountedPrice.setText(appHelper.formatPrice(String.valueOf(discountedPrice)));
                            float discountPercent = 0.0f;
                            if (originalPrice != 0) {
                                discountPercent = productVariant.getTotal_discount();
                            }

                            if (discountPercent > 0.0f) {
                                String discountPercentString = appHelper.formatDiscount(String.valueOf(discountPercent));
                                holder.discountPercent.setVisibility(View.VISIBLE);
                                holder.discountPercent.setText(String.format(getString(R.string.msg_percentage_off), discountPercentString));
                            } else {
                                holder.mrpPrice.setVisibility(View.GONE);
                                holder.discountPercent.setVisibility(View.GONE);
                            }

                            // Strike-through marks the original price as the amount before the
                            // discount.
                            holder.mrpPrice.setPaintFlags(holder.mrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            //Shipping Charges Selected
                            if (productVariant.isShippingRequires()) {
                                // Variants that require shipping show their own charge, or the
                                // applicable label when the charge is zero or less.
                                holder.chargesLayout.setVisibility(View.VISIBLE);
                                if (productVariant.getShippingCharges() > 0) {
                                    String shippingText = appHelper.formatPrice(String.valueOf(productVariant.getShippingCharges()));
                                    holder.chargeValue.setText(shippingText);
                                } else {
                                    holder.chargeValue.setText(getResources().getString(R.string.shipping_applicable));
                                }
                            } else {
                                holder.chargesLayout.setVisibility(View.GONE);
                            }


                        } else {
                            holder.chargesLayout.setVisibility(View.GONE);
                        }
                        // Rows on this screen are read-only. Remove and edit controls are hidden,
                        // and so are the original price, discount and per-item shipping lines,
                        // whatever was set above, so each row ends with name, options, quantity
                        // and price.
                        holder.removeIcon.setVisibility(View.GONE);
                        holder.removeText.setVisibility(View.GONE);
                        holder.mrpPrice.setVisibility(View.GONE);
                        holder.discountPercent.setVisibility(View.GONE);
                        holder.chargesLayout.setVisibility(View.GONE);

                        //Edit Button
                        holder.editIcon.setVisibility(View.GONE);
                        holder.editText.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        new ErrorReporter(ShippingChargesActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                    break;
                default:
                    break;
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(final View itemView) {
                super(itemView);
            }
        }

        /**
         * ViewHolder which holds reference to different views in Shopping Cart
         */
        public class CartItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout userImageLayout;
            ImageView productImage;
            ProgressBar productImageProgress;
            TextView productName;
            TextView mrpPrice;
            TextView discountedPrice;
            TextView discountPercent;
            RelativeLayout chargesLayout;
            TextView chargeValue;
            TextView quantityValue;
            TextView variantOption1;
            TextView variantOption2;
            TextView variantOption3;
            TextView availabilityView;
            ImageView removeIcon;
            TextView removeText;
            ImageView editIcon;
            TextView editText;

            /**
             * width and height come from onCreateViewHolder. MATCH_PARENT means no configured
             * type, so the image keeps its layout size and gets a white background.
             */
            public CartItemViewHolder(View itemView, int width, int height) {
                super(itemView);
                userImageLayout = (RelativeLayout) itemView.findViewById(R.id.layout_user_image);
                chargesLayout = (RelativeLayout) itemView.findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtview_product_name);
                productImageProgress = (ProgressBar) itemView.findViewById(R.id.imgView_product_image_pb);
                chargeValue = (TextView) itemView.findViewById(R.id.shipping_charges_shopping_cart_value_textview);
                variantOption1 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_1);
                variantOption2 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_2);
                variantOption3 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_3);
                quantityValue = (TextView) itemView.findViewById(R.id.txt_item_qty_value);
                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpPrice = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                removeIcon = (ImageView) itemView.findViewById(R.id.img_remove_item);
                removeIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
                removeText = (TextView) itemView.findViewById(R.id.txt_remove_item);
                editIcon = (ImageView) itemView.findViewById(R.id.img_edit_item);
                editIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
                editText = (TextView) itemView.findViewById(R.id.txt_edit_item);
                availabilityView = (TextView) itemView.findViewById(R.id.item_availability_textview);
                if (width != LinearLayout.LayoutParams.MATCH_PARENT) {
                    productImage.getLayoutParams().width = width;
                    productImage.getLayoutParams().height = height;
                } else {
                    productImage.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }


    /**
     * This class handle the views for Shipping charge items
     */
    private class ShippingChargeAdapter extends BaseAdapter {
        ShippingChargesActivity activity;
        /**
         * Index into items of the chosen rate, or -1 for none. The activity reads and writes it
         * directly rather than through a method.
         */
        int selectedPosition = -1;
        ArrayList<Checkout.ShippingRate> items;

        public ShippingChargeAdapter(ShippingChargesActivity activity, ArrayList<Checkout.ShippingRate> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            // items is never null here: the constructor and setItems are only given lists, either
            // new ones or a list already checked for null.
            return items.size();
        }

        /**
         * Swaps the list but keeps selectedPosition, so a caller with a shorter list must
         * bounds-check it, as the list reply does.
         */
        public void setItems(ArrayList<Checkout.ShippingRate> items){
            this.items=items;
            notifyDataSetChanged();
        }
        @Override
        public Object getItem(int position) {
            // Both return placeholders; the activity reads items and selectedPosition directly
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in, and caches its child views
            // in a holder stored on the view's tag.
            View view = convertView;
            try {

                ShippingChargeViewHolder holder = null;
                LayoutInflater inflater = activity.getLayoutInflater();
                if (view == null) {
                    view = inflater.inflate(R.layout.activity_shipping_charge_item, null);
                    holder = new ShippingChargeViewHolder();

                    holder.titleView = (TextView) view.findViewById(R.id.textview_shipping_charge_title);
                    holder.valueView = (TextView) view.findViewById(R.id.textview_shipping_charge_value);
                    holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_paymentmode_imageview);
                    view.setTag(holder);
                } else {
                    holder = (ShippingChargeViewHolder) view.getTag();
                }
                // The selected row gets the filled icon in the toolbar color. Other rows, and
                // every row when nothing is selected, get the bordered circle in the grid color.
                if(selectedPosition!=-1){
                    if(selectedPosition==position){
                        holder.selectedIcon.setImageResource(R.drawable.icon_address_selected);
                        holder.selectedIcon.setColorFilter(ContextCompat.getColor(ShippingChargesActivity.this, R.color.toolbar_background_color));
                    }else {
                        holder.selectedIcon.setImageResource(R.drawable.circle_with_border_drawable);
                        holder.selectedIcon.setColorFilter(ContextCompat.getColor(ShippingChargesActivity.this, R.color.grid_background_color));
                    }
                }else {
                    holder.selectedIcon.setImageResource(R.drawable.circle_with_border_drawable);
                    holder.selectedIcon.setColorFilter(ContextCompat.getColor(ShippingChargesActivity.this, R.color.grid_background_color));
                }

                holder.titleView.setVisibility(View.VISIBLE);
                Checkout.ShippingRate charge = items.get(position);
                holder.titleView.setText(charge.title);
                holder.valueView.setText(appHelper.formatPrice(String.valueOf(charge.price)));
                // compareTo ignores scale, so both 0 and 0.00 count as free and show the Free
                // label in green.
                if (charge.price.compareTo(new BigDecimal(0.0)) == 0) {
                    holder.valueView.setTextColor(ContextCompat.getColor(ShippingChargesActivity.this, R.color.green));
                    holder.valueView.setText(getString(R.string.label_free));
                } else {
                    holder.valueView.setTextColor(ContextCompat.getColor(ShippingChargesActivity.this, R.color.black));
                }

                return view;
            } catch (Exception ex) {
                new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }

            // After an exception, the view is returned in whatever state it had reached.
            return view;
        }

        private class ShippingChargeViewHolder {
            TextView titleView;
            TextView valueView;
            ImageView selectedIcon;
        }
    }

    /**
     * Only request 201 is handled. The presence of the checkout_failure extra, not its value,
     * passes the failure up with RESULT_OK and closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 201:
                    if (data.hasExtra(getString(R.string.tag_checkout_failure))) {
                        Intent intent=new Intent();
                        intent.putExtra(getString(R.string.tag_checkout_failure), true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                    break;
            }
        }
    }

    /**
     * This method displays the general Error Screen according to the error message received
     *
     * @param message : The error message
     */
    private void showErrorScreen(String message) {
        // Hides the title and shows only the description. An empty message keeps the description
        // text set earlier.
        try {
            errorScreenView.setVisibility(View.VISIBLE);
            errorScreenTitle.setVisibility(View.GONE);
            errorScreenDescription.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(message)) {
                errorScreenDescription.setText(message);
            }
        } catch (Exception ex) {
            new ErrorReporter(getApplicationContext(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * This method shows the popup to remove coupon code
     *
     * @param code : The selected coupon code
     */
    private void showRemoveCouponWarningPopup(final String code) {
        try {
            LogUtil.log(logPrefix + "showRemoveCouponWarningPopup");
            // Asks for confirmation before removal. Yes sends remove with what 35 and raises the
            // transparent overlay until handleCouponMessage hides it; No closes the dialog and
            // sends nothing.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_coupon))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle bundle1 = new Bundle();
                                bundle1.putSerializable("TAG", getString(R.string.remove));
                                bundle1.putString(getString(R.string.tag_code), code);

                                sendRequest(35, bundle1);
                                transparentView.setVisibility(View.VISIBLE);
                                transparentView.setBackgroundColor(Color.TRANSPARENT);
                            } catch (Exception e) {
                                new ErrorReporter(ShippingChargesActivity.this, e, getResources().getString(R.string.app_id), getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }

                    })
                    .show();
        } catch (Exception ex) {
            new ErrorReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * This method shows Offer dialog for Discount Coupon entry
     */
    private void showApplyCouponDialog() {
        // Builds a new coupon dialog each time. Its input, layout, apply button and progress view
        // are stored in fields at the end so handleCouponMessage can report the result on them
        // later.
        LogUtil.log(logPrefix + "showApplyCouponDialog");
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_offers);
        dialog.setCancelable(true);

        final RelativeLayout progressView = (RelativeLayout) dialog.findViewById(R.id.dialog_progressbar_view);
        TextView subject = (TextView) dialog.findViewById(R.id.textview_offer);
        subject.setText(getString(R.string.offer_title_coupon));

        final EditText registerEditText = (EditText) dialog.findViewById(R.id.editTxt_offer);
        // Prefills the dialog with the displayed coupon code and puts the cursor at the end.
        if (!TextUtils.isEmpty(couponCode)) {
            registerEditText.setText(couponCode);
            registerEditText.setSelection(registerEditText.getText().length());
        }
        // This local variable shadows the field, so the click listener uses this dialog's layout;
        // the field is set from it at the end.
        final TextInputLayout offer_TextInputLayout = (TextInputLayout) dialog.findViewById(R.id.offer_TextInputLayout);
        offer_TextInputLayout.setHint(getString(R.string.offer_hint_coupon));

        ImageView img_cancel = (ImageView) dialog.findViewById(R.id.img_cancel);
        final TextView tv_proceed_button = (TextView) dialog.findViewById(R.id.btn_offer);
        tv_proceed_button.setText(getString(R.string.shopping_cart_coupon_code_apply_coupon));
        tv_proceed_button.setAllCaps(true);
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_proceed_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LogUtil.log(logPrefix + "showApplyCouponDialog-tv_proceed_button");
                    // The input is trimmed; blank input or no network shows an inline error and
                    // sends nothing.
                    String emailId = registerEditText.getText().toString().trim();

                    if (emailId.isEmpty()) {
                        offer_TextInputLayout.setErrorEnabled(true);
                        SpannableString spannableString = new SpannableString(getString(R.string.offer_empty_coupon));
                        spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offer_TextInputLayout.setError(spannableString);

                    } else if (!networkChecker.isConnected()) {
                        offer_TextInputLayout.setErrorEnabled(true);
                        SpannableString spannableString = new SpannableString(getString(R.string.internet_unavailble));
                        spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offer_TextInputLayout.setError(spannableString);
                    } else {
                        offer_TextInputLayout.setError("");
                        offer_TextInputLayout.setErrorEnabled(false);

                        //Show progress and disable the input
                        progressView.setVisibility(View.VISIBLE);
                        // Hiding the button and disabling the input prevent a second submission
                        // until handleCouponMessage re-enables them.
                        tv_proceed_button.setVisibility(View.GONE);
                        registerEditText.setEnabled(false);

                        //Submit the coupon code
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("TAG", getString(R.string.tag_apply));
                        bundle.putString(getString(R.string.tag_code), emailId);

                        sendRequest(35, bundle);
                    }
                } catch (Exception ex) {
                    new ErrorReporter(ShippingChargesActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            }
        });

        // Stores this dialog's views in the fields read by the reply handlers, replacing any
        // earlier dialog's views.
        editTxtOffer = registerEditText;
        this.offer_TextInputLayout = offer_TextInputLayout;
        this.tv_proceed_button = tv_proceed_button;
        dialogProgressbarView = progressView;
        dialog.show();
    }

    private void showGiftCouponDialog() {
        // Uses the same dialog layout as the coupon dialog, relabeled for gift cards. It prefills
        // nothing and submits with what 45, so the reply goes to handleGiftCardMessage.
        LogUtil.log(logPrefix + "showGiftCouponDialog");
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_offers);
        dialog.setCancelable(true);

        final RelativeLayout progressView = (RelativeLayout) dialog.findViewById(R.id.dialog_progressbar_view);
        TextView subject = (TextView) dialog.findViewById(R.id.textview_offer);
        subject.setText(getString(R.string.msg_offer_title_gift));

        final EditText registerEditText = (EditText) dialog.findViewById(R.id.editTxt_offer);
        final TextInputLayout offer_TextInputLayout = (TextInputLayout) dialog.findViewById(R.id.offer_TextInputLayout);
        offer_TextInputLayout.setHint(getString(R.string.add_gift_card_code));

        ImageView img_cancel = (ImageView) dialog.findViewById(R.id.img_cancel);
        final TextView tv_proceed_button = (TextView) dialog.findViewById(R.id.btn_offer);
        tv_proceed_button.setText(getString(R.string.offer_button_gift));

        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_proceed_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "showGiftCouponDialog-tv_proceed_button");
                // Same checks as the coupon dialog: a blank trimmed code or no network shows the
                // error inline and sends nothing.
                String emailId = registerEditText.getText().toString().trim();

                if (emailId.isEmpty()) {
                    offer_TextInputLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.offer_empty_gift));
                    spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    offer_TextInputLayout.setError(spannableString);
                } else if (!networkChecker.isConnected()) {
                    offer_TextInputLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.internet_unavailble));
                    spannableString.setSpan(new ErrorSpan(AppConfig.typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    offer_TextInputLayout.setError(spannableString);
                } else {
                    offer_TextInputLayout.setErrorEnabled(false);
                    offer_TextInputLayout.setError("");

                    //Show progress and disable the input
                    progressView.setVisibility(View.VISIBLE);
                    tv_proceed_button.setVisibility(View.GONE);
                    registerEditText.setEnabled(false);

                    //Submit the gift card code
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("TAG", getString(R.string.tag_apply));
                    bundle.putString(getString(R.string.tag_code), emailId);

                    // Progress stays up until handleGiftCardMessage hides it on the apply reply.
                    sendRequest(45, bundle);
                }
            }
        });

        editTxtOffer = registerEditText;
        this.tv_proceed_button = tv_proceed_button;
        this.offer_TextInputLayout = offer_TextInputLayout;
        dialogProgressbarView = progressView;
        dialog.show();
    }

    private void showCheckoutFailureDialog(String error) {
        try {
            // The dialog is not cancelable, so the only way out is OK, which returns RESULT_OK
            // with the checkout_failure flag and finishes this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setMessage(error);
            builder.setPositiveButton(getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent data=new Intent();
                            data.putExtra(getString(R.string.tag_checkout_failure), true);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    });
            builder.create().show();
        } catch (Exception ex) {
            new ErrorReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }



    private void showRemoveGiftCardWarningPopup(final String code) {
        // Confirms gift card removal. Yes sends the card's JSON under tag_model_json with what 45
        // and raises the overlay, which handleGiftCardMessage hides when the reply arrives.
        try {
            LogUtil.log(logPrefix + "showRemoveGiftCardWarningPopup");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_gift))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle bundle1 = new Bundle();
                                bundle1.putSerializable("TAG", getString(R.string.remove));
                                bundle1.putString(getString(R.string.tag_model_json), code);
                                sendRequest(45, bundle1);
                                transparentView.setVisibility(View.VISIBLE);
                                transparentView.setBackgroundColor(Color.TRANSPARENT);
                            } catch (Exception e) {
                                new ErrorReporter(ShippingChargesActivity.this, e, getResources().getString(R.string.app_id), getString(R.string.api_key), this.getClass().getSimpleName()).execute();

                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }

                    })
                    .show();
        } catch (Exception ex) {
            new ErrorReporter(this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }
}
