/*
 * Runs the payment step of checkout: it lists the payment modes, the shipping address, the order
 * lines, the coupon and gift-card controls, and then starts the flow for the chosen mode. Every
 * service call goes out through sendRequest with a numeric code and a Bundle, and every reply
 * comes back through the messenger to MessageHandler, which routes by the same code to a handle
 * method. Codes 26, 35 and 45 carry several kinds of request, so their replies are told apart by
 * the "TAG" string. onServiceConnected sends the first config and list requests, and the list
 * reply flows through the wallet readiness check (when it applies) into displayPaymentModes and
 * displayOrderDetails. The coupon and gift-card dialogs share view fields with the reply handlers,
 * and the adapter's selectedPosition, appliedCouponCode, cartTotal and the wallet flags are shared
 * across clicks, replies and activity results.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.DiscountCoupon;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.wallet.WalletUtils;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.network.NetworkChecker;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;

import shop127.android.app.R;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;
import shop127.android.app.view.CustomListView;
import shop127.android.app.view.ErrorSpan;

/**
 * Implements the connection-failure callback because createGoogleApiClient passes this activity to
 * enableAutoManage, which reports connection failures to onConnectionFailed.
 */
public class PaymentOptionsActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private CustomListView paymentModeListView;
    private Button payNowButton;
    private PaymentModeAdapter paymentModeAdapter;
    private TextView orderTotalView;
    private TextView itemCountView;
    private TextView deliveryToView;
    private TextView deliveryAddressView;
    private TextView cityView;
    private TextView stateView;
    private TextView countryView;
    private TextView mobileNumberView;
    private LinearLayout orderDetailsLayout;
    /**
     * Starts as an empty list and is replaced by the serialized order-line list from each
     * successful list reply in displayPaymentModes.
     */
    private ArrayList<OrderDetailsItemModel> orderDetailsItems;
    private ScrollView scrollView;
    /**
     * Wraps a MessageHandler created on the main thread in initializeComponents, so every reply
     * delivered through it runs on the UI thread. sendRequest(int, Bundle) attaches it to every
     * request.
     */
    private Messenger messenger;
    private TextView errorTitleView;
    private TextView errorDescriptionView;
    private RelativeLayout errorScreenView;
    /**
     * Overlay shown while a request is pending. Its empty click listener swallows taps so the page
     * below can't be used. A white background hides the page during the initial load and retries;
     * a background of 0 keeps the page visible behind it during remove actions.
     */
    private RelativeLayout transparentView;
    private NetworkChecker networkChecker;
    private LinearLayout buttonLayout;
    private Button retryButton;
    /**
     * Set only by displayShippingAddress. Stays null until a list reply carries an address model,
     * and in that case no address extra goes to the card screen.
     */
    private Checkout.ShippingAddress shippingAddress;
    /**
     * Built in code in onCreate, placed in the menu by onPrepareOptionsMenu, and filled with the
     * formatted total by displayOrderDetails.
     */
    private TextView cartPriceView;
    /**
     * Read from the launching intent and forwarded unchanged to each screen this activity opens,
     * so later screens know which checkout path started them.
     */
    private boolean isFromBuyNow = false;
    /**
     * Rounded total from displayPaymentModes. For example, "12.5" becomes 13 and "12.49" becomes
     * 12. Because the payment_amount extras cast it back to float, the fraction is lost there.
     */
    private long cartTotal;
    /**
     * An empty or null value means no coupon is shown as applied. The coupon layout opens the
     * apply dialog only in that state. The value may have the stored mobile prefix stripped, so
     * removals use the button tag instead.
     */
    private String appliedCouponCode;
    private RelativeLayout couponLayout, giftCardLayout;
    private LinearLayout offersLayout;
    private LinearLayout offersTextLayout;
    private RelativeLayout appliedCouponView;
    private TextView couponCodeView, appliedCouponCodeView, appliedCouponSuccessView;
    private ImageView couponSelectIcon;
    /**
     * The next four fields point at the views of whichever offer dialog was opened last. The
     * coupon and gift-card reply handlers use them to restore the dialog, and they stay null until
     * a dialog has been opened.
     */
    private TextView dialogApplyButton;
    private RelativeLayout dialogProgressView;
    private TextView amountTextView;
    /**
     * The offer dialog opened last, either coupon or gift card. The reply handlers dismiss it
     * after a successful apply.
     */
    private Dialog dialog;
    private TextInputLayout couponInputLayout;
    private EditText couponInput;
    private AppController appDetails;
    private ImageView couponSelectButton;
    private FlowLayout giftCardFlowLayout;
    private GoogleApiClient googleApiClient;
    /**
     * Set first from whether the list contains the wallet mode, then overwritten by the
     * asynchronous readiness result. Together with isFirstLoad, it lets the adapter swap the pay
     * button for the wallet container.
     */
    private boolean isAndroidPayAvailable = false;
    /**
     * Stays true when the launcher class is the preview activity. In that case the adapter never
     * swaps the pay button and wallet container while drawing rows.
     */
    private boolean isFirstLoad = true;
    /**
     * Replaces the pay button when the wallet mode is selected. Its click starts loadPaymentData,
     * and it is made non-clickable until onActivityResult handles request code 309.
     */
    private View googleWalletContainer;
    private PaymentsClient walletClient;
    /**
     * Created and shown by handlePaymentSuccess once a token is sent, and cancelled by
     * handleAndroidPayResponse when the reply to code 58 arrives.
     */
    private ProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        LogUtil.log("PayMPg-onCreate");
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            // The flag changes only when the extra is present, so a launch without it keeps the
            // false default.
            isFromBuyNow = intent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }
        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
        // Created before initializeComponents and before the menu is prepared, so
        // onPrepareOptionsMenu and displayOrderDetails find it non-null.
        cartPriceView = new TextView(this);
        initializeComponents();
        // Builds walletClient. Nothing uses it until the wallet container is clicked or a list
        // reply triggers the readiness check, both of which happen after onCreate returns.
        createGoogleApiClient();

    }

    /**
     * Called by checkIfReallyAndroidPayAvailable before the readiness check. It reads the
     * wallet-enabled boolean from the application's meta-data, and Bundle.getBoolean yields false
     * when that key is absent.
     */
    private boolean isAndroidPayEnabledInManifest() {
        LogUtil.log("PayMPg-isAndroidPayEnabledInManifest");
        boolean isAvailableInManifest = false;
        ApplicationInfo ai;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing package name falls through to the catch below and returns false.
            isAvailableInManifest =
                    bundle.getBoolean("com.google.android.gms.wallet.api.enabled");
        } catch (PackageManager.NameNotFoundException e) {
            // not found: report as not enabled
        }
        return isAvailableInManifest;
    }

    /**
     * Logs the result's error message and shows the Play services error message.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.log("PayMPg-", "onConnectionFailed:" + connectionResult.getErrorMessage());
        showMessage(getString(R.string.msg_play_service_error));
    }

    /**
     * enableAutoManage lets Play services connect and disconnect the client along with this
     * activity's lifecycle, and sends failures to onConnectionFailed. The PaymentsClient used for
     * readiness and payment data is built separately through WalletUtils.
     */
    private void createGoogleApiClient() {
        LogUtil.log("PayMPg-createGoogleAPIClient");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                        .build())
                .enableAutoManage(this, this)
                .build();

        walletClient = WalletUtils.createPaymentsClient(this);
    }

    /**
     * Expects the menu inflated by the base class to contain all three items. It shows the
     * cart-price item, using cartPriceView as its action view, and hides the grid/list toggle and
     * search.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem cartItemView = menu.findItem(R.id.action_cart_price_view);
        cartItemView.setVisible(true);

        MenuItem ToggleViewItem = menu.findItem(R.id.action_product_grid_list_view);
        ToggleViewItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);

        // Padding is in pixels. The text colour follows the app theme colour from appHelper.
        cartPriceView.setPadding(5, 5, 15, 5);
        cartPriceView.setTypeface(AppConfig.typeface);
        cartPriceView.setTextSize(14);
        cartPriceView.setTextColor(appHelper.getThemeColor());
        cartItemView.setActionView(cartPriceView);

        return true;
    }

    /**
     * Must run after setContentView because every lookup here reads the inflated layout. It also
     * creates the messenger, adapter and listeners that the later request and reply code relies
     * on.
     */
    private void initializeComponents() {
        LogUtil.log("PayMPg-initializeComponents");
        googleWalletContainer = findViewById(R.id.google_wallet_fragment_container);
        messenger = new Messenger(new MessageHandler());
        appDetails = AppController.getInstance(this);
        appliedCouponView = (RelativeLayout) findViewById(R.id.shopping_cart_applied_coupon_view);
        couponCodeView = (TextView) findViewById(R.id.txtview_couponcode);
        appliedCouponCodeView = (TextView) findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        appliedCouponSuccessView = (TextView) findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
        couponSelectIcon = (ImageView) findViewById(R.id.img_coupon_select);
        // Tints the coupon-remove icon grey. Its visibility is switched later by
        // displayOrderDetails and by the coupon remove reply.
        couponSelectIcon.setColorFilter(ContextCompat.getColor(this, R.color.light_gray_text_color));

        orderDetailsLayout = (LinearLayout) findViewById(R.id.payment_options_order_details_items_LinearLayout);
        orderDetailsItems = new ArrayList<>();

        transparentView = (RelativeLayout) findViewById(R.id.payment_transparent_view);

        // This empty listener makes the overlay consume clicks while it is visible, so the views
        // under it get no taps during a pending request.
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        networkChecker = NetworkChecker.getInstance(getApplicationContext());

        // Uses the same view id as couponSelectIcon, so both fields refer to one ImageView.
        // Clicking it runs couponClickListener, which asks before removing the applied coupon.
        couponSelectButton = (ImageView) findViewById(R.id.img_coupon_select);

        if (couponSelectButton != null) {
            couponSelectButton.setOnClickListener(couponClickListener);
        }
        giftCardFlowLayout = (FlowLayout) findViewById(R.id.payment_options_gift_card_flow_layout);
        amountTextView = (TextView) findViewById(R.id.payment_amount_textview);
        itemCountView = (TextView) findViewById(R.id.item_count_textview);
        orderTotalView = (TextView) findViewById(R.id.order_final_total_value_textview);
        deliveryToView = (TextView) findViewById(R.id.delivery_to_textview);
        deliveryAddressView = (TextView) findViewById(R.id.delivery_to_address_textview);
        cityView = (TextView) findViewById(R.id.address_city_textview);
        stateView = (TextView) findViewById(R.id.address_state_textview);
        countryView = (TextView) findViewById(R.id.address_country_textview);
        mobileNumberView = (TextView) findViewById(R.id.mobile_number_value_textview);
        paymentModeListView = (CustomListView) findViewById(R.id.layout_payment_mode_listview);
        payNowButton = (Button) findViewById(R.id.pay_now_button);
        couponLayout = (RelativeLayout) findViewById(R.id.layout_coupon_code);
        giftCardLayout = (RelativeLayout) findViewById(R.id.layout_gift_card);
        offersLayout = (LinearLayout) findViewById(R.id.linear_layout_offers);
        offersTextLayout = (LinearLayout) findViewById(R.id.layout_line_offers_text);

        // The adapter starts with an empty list and selectedPosition -1. The first successful list
        // reply fills it and selects row 0.
        ArrayList<PaymentOptionsModel> paymentModes = new ArrayList<>();
        paymentModeAdapter = new PaymentModeAdapter(this, paymentModes);
        paymentModeListView.setAdapter(paymentModeAdapter);

        // Must stay after the lookups above, because it attaches listeners to the list view, pay
        // button, gift-card layout and coupon layout.
        initializeListeners();

        scrollView = (ScrollView) findViewById(R.id.scrollview_payment_options);
        errorScreenView = (RelativeLayout) findViewById(R.id.error_screen_view);
        errorTitleView = (TextView) findViewById(R.id.error_screen_title);
        errorDescriptionView = (TextView) findViewById(R.id.error_screen_description);
        retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        buttonLayout = (LinearLayout) findViewById(R.id.button_linearlayout);
        // Retry hides the error and the page. When online, it covers the page with a white overlay
        // and requests both config and list again. When offline, it shows the error screen again
        // with the connection message.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.log("PayMPg-error_screen_retry_btn");
                errorScreenView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                boolean isConnected = networkChecker.isConnected();
                if (isConnected) {
                    transparentView.setVisibility(View.VISIBLE);
                    transparentView.setBackgroundColor(Color.WHITE);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("TAG", getResources().getString(R.string.config));
                    // Both requests share code 26. handlePaymentOptionsResponse separates their
                    // replies by the TAG strings config and list.
                    sendRequest(26, bundle);
                    Bundle bundleList = new Bundle();
                    bundleList.putSerializable("TAG", getResources().getString(R.string.list));
                    sendRequest(26, bundleList);
                } else {
                    showImageErrorScreen(getString(R.string.check_internet));
                }
                view.startAnimation(clickAnimation);

            }
        });

        // Clicking the wallet container, which is visible only after the wallet mode is chosen,
        // starts the payment-data request.
        googleWalletContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPaymentData();
            }
        });

    }

    /**
     * Builds the wallet request from the current checkout's paymentDue and currencyCode, the
     * wallet key stored in AppConfig from the wallet mode's label, and the shop's accepted card
     * brands. AutoResolveHelper shows the wallet sheet and returns the result to onActivityResult
     * with request code 309.
     */
    private void loadPaymentData() {

        SDKUtility sdkUtility = SDKUtility.getInstance(this);
        Checkout checkout = sdkUtility.getCheckoutNew();
        // Disabled to block a second launch while the sheet is open. onActivityResult enables it
        // again for request code 309, whether or not an intent comes back.
        googleWalletContainer.setClickable(false);
        PaymentDataRequest paymentDataRequest =
                WalletUtils.createPaymentDataRequest(WalletUtils.createTransactionInfo(checkout.paymentDue, checkout.currencyCode),
                        AppConfig.settings.getAndroid_pay_key(), sdkUtility.getShop().acceptedCardBrands);
        AutoResolveHelper.resolveTask(walletClient.loadPaymentData(paymentDataRequest), this, 309);
    }

    /**
     * Rebuilds the order lines and gift-card chips from scratch on every call, so repeated list
     * replies do not duplicate rows. The item id picks the label: a gift-card row's name holds
     * GiftCard JSON, a discount row's name holds DiscountCoupon JSON, a shipping row shows its
     * name, and a row with no id shows its name. A row whose id matches none of these tags gets a
     * null label.
     */
    private void displayOrderDetails(String totalQuantity, String totalPrice, ArrayList<OrderDetailsItemModel> orderDetailsItems) {
        try {
            orderDetailsLayout.removeAllViews();
            giftCardFlowLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared outside the loop, so once a discount row has been parsed, later rows do not
            // clear it. After the loop, the coupon views reflect whether any discount row
            // appeared. For example, rows [shipping, discount] first reset and then set the coupon
            // state, and rows [shipping] leave it reset.
            DiscountCoupon discountCoupon = null;
            boolean giftCardExist = false;
            Gson gson = new Gson();
            for (int i = 0; i < orderDetailsItems.size(); i++) {
                final OrderDetailsItemModel item = orderDetailsItems.get(i);
                String itemName = null;
                Checkout.GiftCard giftCard = null;
                if (item.getId() != null) {
                    if (item.getId().equals(getString(R.string.tag_gift_card))) {
                        // Parses the row name as JSON. Malformed JSON throws, the catch at the end
                        // reports it, and the rest of the rows are not drawn.
                        giftCard = gson.fromJson(item.getName(), Checkout.GiftCard.class);
                        itemName = getString(R.string.msg_offer_title_gift) + " : " + "****" + giftCard.lastCharacters;
                    } else if (item.getId().equals(getString(R.string.tag_discount_coupon))) {
                        itemName = getString(R.string.discount);
                        discountCoupon = gson.fromJson(item.getName(), DiscountCoupon.class);
                    } else if (item.getId().equalsIgnoreCase(getString(R.string.tag_shipping_rate))) {
                        itemName = item.getName();
                    }
                } else if (TextUtils.isEmpty(itemName)) {
                    itemName = item.getName();
                }
                View orderDetailsItemView = inflater.inflate(R.layout.order_details_item, null);
                TextView nameTextView = (TextView) orderDetailsItemView.findViewById(R.id.order_details_item_name_textview);
                TextView valueTextView = (TextView) orderDetailsItemView.findViewById(R.id.order_details_item_value_textview);
                // Deductions, where isAdd is false, get a "- " prefix and green text. For example,
                // an amount of 5 becomes "- " followed by the formatted price.
                String amount = appHelper.formatPrice(String.valueOf(item.getAmount()));
                if (!item.isAdd()) {
                    amount = "- " + amount;
                    valueTextView.setTextColor(ContextCompat.getColor(this, R.color.green));
                }

                valueTextView.setText(amount);
                nameTextView.setText(itemName);
                // A shipping row whose amount equals 0 shows the free label in green instead of
                // the formatted zero price. This check matches the tag case-sensitively.
                if (item.getId() != null && item.getId().equals(getString(R.string.tag_shipping_rate)) && item.getAmount() == 0.00f) {
                    valueTextView.setTextColor(ContextCompat.getColor(this, R.color.green));
                    valueTextView.setText(getString(R.string.label_free));
                }

                orderDetailsLayout.addView(orderDetailsItemView);

                // Each gift card also gets a chip in the flow layout. Its remove action asks for
                // confirmation and passes the row's raw JSON name, which becomes the model JSON of
                // request 45.
                if (giftCard != null) {
                    giftCardExist = true;
                    giftCardFlowLayout.setVisibility(View.VISIBLE);
                    View singleView = inflater.inflate(R.layout.payment_options_gift_card_item_flow_layout, null);
                    TextView name = (TextView) singleView.findViewById(R.id.payment_options_gift_name);
                    ImageView imageView = (ImageView) singleView.findViewById(R.id.payment_options_gift_remove_iv);
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.green));
                    name.setText("****" + giftCard.lastCharacters);

                    RelativeLayout removeSingleGiftCard = (RelativeLayout) singleView.findViewById(R.id.payment_options_gift_remove);
                    removeSingleGiftCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (networkChecker.isConnected()) {
                                showRemoveGiftCardWarningPopup(item.getName());
                            } else {
                                showMessage(getString(R.string.check_internet));
                            }
                        }
                    });

                    FlowLayout.FlowLayoutParams flowLayoutParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The dimension is converted to whole pixels and used as the gap to the next
                    // chip.
                    int rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);

                    flowLayoutParams.rightMargin = rightMargin;

                    singleView.setLayoutParams(flowLayoutParams);
                    giftCardFlowLayout.addView(singleView);
                }


                if (discountCoupon != null) {
                    couponCodeView.setVisibility(View.GONE);
                    appliedCouponView.setVisibility(View.VISIBLE);
                    couponSelectIcon.setVisibility(View.VISIBLE);
                    appliedCouponCode = discountCoupon.code;
                    // Strips the stored mobile-discount text from the displayed code. For example,
                    // a stored "MOB" and a code "MOBSAVE10" display as "SAVE10", and every
                    // occurrence is removed. The full code still goes to the button tag below, so
                    // removal sends the unstripped code.
                    String mobileCode = prefs.getString(getString(R.string.tag_mobile_discount), "");
                    if (!TextUtils.isEmpty(mobileCode)) {
                        if (appliedCouponCode.contains(mobileCode)) {
                            appliedCouponCode = appliedCouponCode.replace(mobileCode, "");
                        }
                    }
                    // The code is rendered in a blue font tag in front of the applied message, so
                    // the text is parsed as HTML rather than set as plain text.
                    Spanned couponCodeTv = Html.fromHtml("<font color=\"#0099cc\">"
                            + appliedCouponCode + "</font> "
                            + getString(R.string.msg_discount_applied) + "</font>");
                    appliedCouponCodeView.setText(couponCodeTv);

                    String finalOffer = appHelper.formatPrice(discountCoupon.amount);
                    appliedCouponSuccessView.setText(getString(R.string.msg_coupon_code_applied_message) + " " + finalOffer);
                    // couponClickListener reads this tag ahead of appliedCouponCode, so removal
                    // requests carry the code exactly as the discount row held it.
                    couponSelectButton.setTag(discountCoupon.code);

                } else {
                    appliedCouponCode = "";
                    couponCodeView.setVisibility(View.VISIBLE);
                    appliedCouponView.setVisibility(View.GONE);
                    couponSelectIcon.setVisibility(View.GONE);
                }

            }

            // When at least one gift card exists, an add chip is placed after the cards and opens
            // the gift-card dialog. Otherwise the whole flow layout is hidden.
            if (!giftCardExist) {
                giftCardFlowLayout.setVisibility(View.GONE);
            } else {
                View singleView = inflater.inflate(R.layout.payment_options_gift_card_add_sing, null);
                singleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGiftCouponDialog();
                    }
                });

                int flowHeight = (int) getResources().getDimension(R.dimen.top_margin_26);

                FlowLayout.FlowLayoutParams flowLayoutParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, flowHeight);
                flowLayoutParams.rightMargin = 1;
                singleView.setLayoutParams(flowLayoutParams);
                giftCardFlowLayout.addView(singleView);
            }

            // The quantity arrives as a string. For example, "1" uses the singular format and "3"
            // the plural. A non-numeric value throws, and the catch below reports it.
            if (Integer.parseInt(totalQuantity) > 1) {
                itemCountView.setText(String.format(getString(R.string.msg_items_count_normal), totalQuantity));
            } else {
                itemCountView.setText(String.format(getString(R.string.msg_item_count_normal), totalQuantity));
            }
            // The toolbar price is updated only for a non-empty total, while the order total view
            // is set regardless.
            if (!TextUtils.isEmpty(totalPrice)) {
                cartPriceView.setText(appHelper.formatPrice(totalPrice));
            }

            orderTotalView.setText(appHelper.formatPrice(totalPrice));
        } catch (Exception e) {
            // Any failure is reported through ErrorReporter. Rows added before the failure stay on
            // screen.
            new ErrorReporter(getApplicationContext(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * On confirmation, sends code 45 with TAG remove and the gift card's JSON, and covers the page
     * with a see-through overlay. handleGiftCardResponse's remove branch lifts the overlay and
     * refreshes the list.
     */
    private void showRemoveGiftCardWarningPopup(final String giftCard) {
        try {
            LogUtil.log("PayMPg-showRemoveGiftCardWarningPopup");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_gift))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle removeInputData = new Bundle();
                                removeInputData.putSerializable("TAG", getString(R.string.remove));
                                removeInputData.putString(getString(R.string.tag_model_json), giftCard);
                                sendRequest(45, removeInputData);
                                transparentView.setVisibility(View.VISIBLE);
                                transparentView.setBackgroundColor(0);
                            } catch (Exception e) {
                                new ErrorReporter(PaymentOptionsActivity.this, e,
                                        getResources().getString(R.string.app_id), getString(R.string.api_key),
                                        this.getClass().getSimpleName()).execute();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * On confirmation, sends code 35 with TAG remove and the coupon code, and covers the page with
     * a see-through overlay. handleCouponResponse's remove branch resets the coupon views and
     * refreshes the list.
     */
    private void showRemoveCouponWarningPopup(final String couponCode) {
        try {
            LogUtil.log("PayMPg-showRemoveCouponWarningPopup");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_coupon))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle removeInputData = new Bundle();
                                removeInputData.putSerializable("TAG", getString(R.string.remove));
                                removeInputData.putString(getString(R.string.tag_code), couponCode);
                                sendRequest(35, removeInputData);
                                transparentView.setVisibility(View.VISIBLE);
                                transparentView.setBackgroundColor(0);
                            } catch (Exception e) {
                                new ErrorReporter(PaymentOptionsActivity.this, e,
                                        getResources().getString(R.string.app_id), getString(R.string.api_key),
                                        this.getClass().getSimpleName()).execute();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    private void initializeListeners() {
        paymentModeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    LogUtil.log("PayMPg-payment_mode_listview-setOnItemClickListener-position-" + position);
                    // Storing the position and calling notifyDataSetChanged redraws the rows.
                    // getView then moves the filled icon and, after the first load, swaps the pay
                    // button and wallet container for the selected mode.
                    paymentModeAdapter.selectedPosition = position;
                    paymentModeAdapter.notifyDataSetChanged();
                    PaymentOptionsModel model = paymentModeAdapter.paymentModes.get(paymentModeAdapter.selectedPosition);
                } catch (Exception e) {
                    new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        });

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position of -1 means no list has arrived yet. handlePaymentOptionsResponse
                // selects row 0 once a non-empty list is received.
                if (paymentModeAdapter.selectedPosition != -1) {
                    if (networkChecker.isConnected()) {
                        try {
                            final PaymentOptionsModel model = paymentModeAdapter.paymentModes.get(paymentModeAdapter.selectedPosition);
                            LogUtil.log("PayMPg-pay_now_button-setOnClickListener-id-" + model.getId());
                            trackPaymentOptionEvent(model);
                            // Picks the flow by the mode id, compared case-insensitively with
                            // string resources. Card opens CardDetailsActivity with request code
                            // 201, web opens the web checkout with 301, wallet shows the wallet
                            // container, and any other id asks the service which screen comes
                            // next.
                            if (model.getId().equalsIgnoreCase(getString(R.string.credit_card))) {
                                Intent intent = new Intent(getApplicationContext(), CardDetailsActivity.class);
                                if (shippingAddress != null) {
                                    Gson gson = new Gson();
                                    String addressString = gson.toJson(shippingAddress);
                                    intent.putExtra(getString(R.string.address), addressString);
                                }
                                intent.putExtra(getString(R.string.tag_payment_model), model);
                                intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                                // The card screen's result returns to onActivityResult under
                                // request code 201, where only a checkout-failure extra is acted
                                // on.
                                startActivityForResult(intent, 201);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (model.getId().equalsIgnoreCase(getString(R.string.others_web))) {
                                callWebCheckOut(model);
                            } else if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {

                                // The launcher activity's class name decides the wallet path. When
                                // it contains PreviewMainActivity, an information dialog appears
                                // instead of the wallet container.
                                PackageManager pm = getPackageManager();
                                String packageName = getPackageName();
                                String className = pm.getLaunchIntentForPackage(packageName).
                                        getComponent().getClassName();
                                if (className.contains("PreviewMainActivity")) {
                                    String message = getString(R.string.msg_android_pay_info);
                                    showAndroidPayInfoMessage(message);
                                } else {
                                    // Only swaps the pay button for the wallet container; the
                                    // payment-data request starts when the container is clicked.
                                    payNowButton.setVisibility(View.GONE);
                                    googleWalletContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Any other mode (cash on delivery, bank deposit, ...) asks the
                                // service which screen follows; the reply is the get_view_type
                                // branch of handlePaymentOptionsResponse.
                                transparentView.setVisibility(View.VISIBLE);
                                Bundle viewTypeData = new Bundle();
                                viewTypeData.putSerializable("TAG", getString(R.string.get_view_type));
                                viewTypeData.putSerializable(getString(R.string.tag_payment_model), model);
                                sendRequest(26, viewTypeData);
                            }

                        } catch (Exception e) {
                            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    } else {
                        showMessage(getResources().getString(R.string.check_internet));
                    }
                } else {
                    showMessage(getResources().getString(R.string.select_payment_mode));
                }
            }
        });

        giftCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGiftCouponDialog();
            }
        });
        // Opens the apply dialog only when no coupon is applied. An applied coupon is removed
        // through couponClickListener instead.
        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(appliedCouponCode))
                    showApplyCouponDialog();
            }
        });
    }

    /**
     * Creates a new dialog on each call and stores its progress view, button, input layout and
     * field in the shared fields that handleCouponResponse uses to restore or dismiss it.
     */
    private void showApplyCouponDialog() {
        LogUtil.log("PayMPg-showApplyCouponDialog");
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_offers);
        dialog.setCancelable(true);
        RelativeLayout buttonProgressBar = (RelativeLayout) dialog.findViewById(R.id.dialog_progressbar_view);
        TextView textView = (TextView) dialog.findViewById(R.id.textview_offer);
        textView.setText(getString(R.string.offer_title_coupon));
        final EditText editText = (EditText) dialog.findViewById(R.id.editTxt_offer);
        if (!TextUtils.isEmpty(appliedCouponCode)) {
            editText.setText(appliedCouponCode);
            editText.setSelection(editText.getText().length());
        }
        final TextInputLayout offerInputLayout = (TextInputLayout) dialog.findViewById(R.id.offer_TextInputLayout);
        offerInputLayout.setHint(getString(R.string.offer_hint_coupon));
        ImageView cancelImageView = (ImageView) dialog.findViewById(R.id.img_cancel);
        TextView offerButton = (TextView) dialog.findViewById(R.id.btn_offer);
        offerButton.setText(getString(R.string.shopping_cart_coupon_code_apply_coupon));
        offerButton.setAllCaps(true);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String offerCode = editText.getText().toString().trim();
                    // Checks run in order: empty input, then connectivity, then sending. For
                    // example, "  SAVE10 " is trimmed and sent as "SAVE10" under code 35 with TAG
                    // apply. The button is hidden and the field disabled until the reply restores
                    // them.
                    if (offerCode.isEmpty()) {
                        SpannableString s = new SpannableString(getString(R.string.offer_empty_coupon));
                        s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offerInputLayout.setErrorEnabled(true);
                        offerInputLayout.setError(s);
                    } else if (!networkChecker.isConnected()) {
                        offerInputLayout.setErrorEnabled(true);
                        SpannableString s = new SpannableString(getString(R.string.internet_unavailble));
                        s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        offerInputLayout.setError(s);
                    } else {
                        offerInputLayout.setError("");
                        offerInputLayout.setErrorEnabled(false);
                        buttonProgressBar.setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                        editText.setEnabled(false);
                        Bundle applyInputData = new Bundle();
                        applyInputData.putSerializable("TAG", getString(R.string.tag_apply));
                        applyInputData.putString(getString(R.string.tag_code), offerCode);
                        sendRequest(35, applyInputData);
                    }
                } catch (Exception exception) {
                    new ErrorReporter(PaymentOptionsActivity.this, exception, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        });

        // These assignments run before show(). A reply can only follow a click on the button, so
        // the handlers never see the previous dialog's views for this request.
        dialogProgressView = buttonProgressBar;
        dialogApplyButton = offerButton;
        couponInputLayout = offerInputLayout;
        couponInput = editText;
        dialog.show();
    }


    /**
     * Uses the same layout and shared fields as the coupon dialog but sends code 45, so
     * handleGiftCardResponse restores these views. No code is pre-filled.
     */
    private void showGiftCouponDialog() {
        LogUtil.log("PayMPg-showGiftCouponDialog");
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_offers);
        dialog.setCancelable(true);
        RelativeLayout buttonProgressBar = (RelativeLayout) dialog.findViewById(R.id.dialog_progressbar_view);
        TextView textView = (TextView) dialog.findViewById(R.id.textview_offer);
        textView.setText(getString(R.string.msg_offer_title_gift));
        final EditText editText = (EditText) dialog.findViewById(R.id.editTxt_offer);
        final TextInputLayout offerInputLayout = (TextInputLayout) dialog.findViewById(R.id.offer_TextInputLayout);
        offerInputLayout.setHint(getString(R.string.add_gift_card_code));
        ImageView cancelImageView = (ImageView) dialog.findViewById(R.id.img_cancel);
        TextView offerButton = (TextView) dialog.findViewById(R.id.btn_offer);
        offerButton.setText(getString(R.string.offer_button_gift));
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String offerCode = editText.getText().toString().trim();
                // Same order as the coupon dialog: an empty code or no connection shows an error
                // on the field, and anything else sends the trimmed code with TAG apply.
                if (offerCode.isEmpty()) {
                    offerInputLayout.setErrorEnabled(true);
                    SpannableString s = new SpannableString(getString(R.string.offer_empty_gift));
                    s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    offerInputLayout.setError(s);
                } else if (!networkChecker.isConnected()) {
                    offerInputLayout.setErrorEnabled(true);
                    SpannableString s = new SpannableString(getString(R.string.internet_unavailble));
                    s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    offerInputLayout.setError(s);
                } else {
                    offerInputLayout.setErrorEnabled(false);
                    offerInputLayout.setError("");
                    buttonProgressBar.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    editText.setEnabled(false);
                    Bundle applyInputData = new Bundle();
                    applyInputData.putSerializable("TAG", getString(R.string.tag_apply));
                    applyInputData.putString(getString(R.string.tag_code), offerCode);
                    sendRequest(45, applyInputData);
                }
            }
        });

        dialogProgressView = buttonProgressBar;
        dialogApplyButton = offerButton;
        couponInputLayout = offerInputLayout;
        couponInput = editText;
        dialog.show();
    }


    /**
     * Non-cancelable, so the user must choose. Retry resends only the list request behind a white
     * overlay. When still offline, it opens another retry dialog with the connection message. Back
     * closes the dialog and finishes the activity.
     */
    public void showRetryDialog(final String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionsActivity.this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(msg)
                .setPositiveButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isConnected = networkChecker.isConnected();
                        if (isConnected) {
                            transparentView.setVisibility(View.VISIBLE);
                            transparentView.setBackgroundColor(Color.WHITE);
                            scrollView.setVisibility(View.GONE);
                            buttonLayout.setVisibility(View.GONE);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("TAG", getResources().getString(R.string.list));
                            sendRequest(26, bundle);
                            dialog.cancel();
                        } else {
                            // The new dialog carries the connection message, so repeated offline
                            // retries keep asking until the connection returns or the user goes
                            // back.
                            showRetryDialog(getResources().getString(R.string.internet_unavailble));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Sends a payment-mode analytics event with the mode name, the rounded cartTotal as text, and
     * the platform values as macros, plus the feature name and action as JSON fields. Failures are
     * reported, and the payment flow goes on.
     */
    private void trackPaymentOptionEvent(PaymentOptionsModel model) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(PaymentOptionsActivity.this);
            HashMap<String, Object> macros = new HashMap<String, Object>();
            macros.put(getString(R.string.tag_analytics_macro_payment_mode), model.getName());
            macros.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(cartTotal));
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            macros.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));
            JSONObject otherFields = new JSONObject();
            otherFields.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_payment));
            otherFields.put(getString(R.string.tag_analytics_action), getString(R.string.action_payment_option));
            eventTracker.trackEvent(macros, otherFields);
        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), PaymentOptionsActivity.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows a non-cancelable information dialog whose OK button only closes it. It is used when
     * the wallet is picked from the preview launcher.
     */
    private void showAndroidPayInfoMessage(String msg) {
        try {
            LogUtil.log("PayMPg-showAndroidPayInfoMessage");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionsActivity.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getString(R.string.msg_information));
            alertDialogBuilder.setMessage(msg)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), PaymentOptionsActivity.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the card screen (201), the web checkout (301) and the wallet sheet (309). Results
     * are acted on only when an intent comes back, except for re-enabling the wallet container.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.log("PayMPg-onActivityResult");
        // A result without an intent is ignored for request codes 201 and 301. For 309 it only
        // makes the wallet container clickable again.
        if (intent == null && requestCode == 309) {
            googleWalletContainer.setClickable(true);
        }
        if (intent != null) {
            switch (requestCode) {
                case 201:
                    // Passes the checkout-failure flag back to this activity's caller as RESULT_OK
                    // and closes this screen. Other card-screen results leave the page as it is.
                    if (intent.hasExtra(getString(R.string.tag_checkout_failure))) {
                        Intent mainIntent = new Intent();
                        mainIntent.putExtra(getString(R.string.tag_checkout_failure), true);
                        setResult(RESULT_OK, mainIntent);
                        finish();
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                    break;
                case 301:
                    // Any returned intent from the web checkout, whatever the result code, sends
                    // code 16 with ID admin and shows the overlay. handleAdminResponse then
                    // refreshes the list or lifts the overlay.
                    Bundle cardInputData = new Bundle();
                    cardInputData.putSerializable("ID", getString(R.string.tag_admin));
                    sendRequest(16, cardInputData);
                    transparentView.setVisibility(View.VISIBLE);
                    break;

                case 309:
                    switch (resultCode) {
                        case RESULT_OK:
                            // A successful wallet result carries the PaymentData that
                            // handlePaymentSuccess reads the token from.
                            PaymentData paymentData = PaymentData.getFromIntent(intent);
                            handlePaymentSuccess(paymentData);
                            break;
                        // An error result hands the intent to getStatusFromIntent. Every other code
                        // does nothing besides re-enabling the container below.
                        case AutoResolveHelper.RESULT_ERROR:
                            AutoResolveHelper.getStatusFromIntent(intent);
                            break;
                        default:
                            break;
                    }
                    // Re-enabled after any wallet result so the user can open the sheet again.
                    googleWalletContainer.setClickable(true);
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Request 58 is sent, with the payment token's text under "TAG", only when the payment data
     * holds a token. Only then does the non-cancelable progress dialog appear; handleAndroidPayResponse
     * closes it.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {
        PaymentMethodToken paymentMethodToken = paymentData.getPaymentMethodToken();
        if (paymentMethodToken != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("TAG", paymentMethodToken.getToken());
            sendRequest(58, bundle);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            Log.d("PaymentData", "PaymentMethodToken received");
        }
    }

    /**
     * Opens the container screen with a checkout feature JSON using container id "1", the total as
     * a float (the rounded cartTotal, so 12.49 becomes 12.0), the selected model, order id "0" and
     * the buy-now flag. Its result returns under request code 301.
     */
    private void callWebCheckOut(PaymentOptionsModel model) {
        try {
            LogUtil.log("PayMPg-callWebCheckOut");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("feature_name", getString(R.string.title_checkout));
            jsonObject.put("container_id", "1");
            Intent intent = new Intent(this, MainActivityContainer.class);
            intent.putExtra("feature_details", jsonObject.toString());
            intent.putExtra("payment_amount", (float) cartTotal);
            intent.putExtra(getString(R.string.tag_payment_model), model);
            intent.putExtra("orderId", "0");
            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
            startActivityForResult(intent, 301);
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * The first config and list requests are sent from this hook. The page stays hidden behind a
     * white overlay until handlePaymentOptionsResponse shows it again. The toolbar title is parsed
     * as HTML.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        transparentView.setVisibility(View.VISIBLE);
        transparentView.setBackgroundColor(Color.WHITE);
        scrollView.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        Bundle configInputData = new Bundle();
        configInputData.putSerializable("TAG", getResources().getString(R.string.config));
        sendRequest(26, configInputData);
        Bundle bundle = new Bundle();
        bundle.putSerializable("TAG", getResources().getString(R.string.list));
        sendRequest(26, bundle);
        Spanned title = Html.fromHtml(getString(R.string.title_payment_mode));
        setToolbarTitle(title);

    }

    /**
     * Plays the reverse slide animation after the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);

    }

    /**
     * Holds the payment modes and the selected index, where -1 means nothing is selected. Drawing
     * the selected row also decides, after the first load, whether the pay button or the wallet
     * container is visible.
     */
    private class PaymentModeAdapter extends BaseAdapter {
        int selectedPosition = -1;
        PaymentOptionsActivity activity;
        ArrayList<PaymentOptionsModel> paymentModes;

        public PaymentModeAdapter(PaymentOptionsActivity activity, ArrayList<PaymentOptionsModel> paymentModes) {
            this.activity = activity;
            this.paymentModes = paymentModes;
        }

        @Override
        public int getCount() {
            return paymentModes.size();
        }

        /**
         * Replaces the list reference instead of copying into it, then redraws. Callers pass the
         * list from the reply, or a filtered new list.
         */
        public void setPaymentModes(ArrayList<PaymentOptionsModel> modes) {
            paymentModes = modes;
            notifyDataSetChanged();
        }

        /**
         * getItem returns null and getItemId returns 0. Code in this activity reads paymentModes
         * directly by selectedPosition instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder;
                LayoutInflater inflater = activity.getLayoutInflater();
                PaymentOptionsModel model = paymentModes.get(position);
                // Reuses a recycled row through its ViewHolder tag, so findViewById runs only when
                // a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.activity_payment_option_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.payment_mode_textview);
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.selected_paymentmode_imageview);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // The selected row gets the filled, tinted icon. After the first load and with the
                // wallet ready, it also sets the buttons. For example, selecting the wallet mode
                // hides the pay button and shows the container, and selecting card does the
                // reverse.
                if (selectedPosition != -1 && selectedPosition == position) {
                    viewHolder.iconView.setImageResource(R.drawable.icon_address_selected);
                    viewHolder.iconView.setColorFilter(ContextCompat.getColor(PaymentOptionsActivity.this, R.color.toolbar_background_color));
                    if (isAndroidPayAvailable && !isFirstLoad) {
                        if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                            payNowButton.setVisibility(View.GONE);
                            googleWalletContainer.setVisibility(View.VISIBLE);
                        } else {
                            payNowButton.setVisibility(View.VISIBLE);
                            googleWalletContainer.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // Unselected rows get the bordered circle in the grid background colour, which
                    // clears any earlier selection look on a recycled view.
                    viewHolder.iconView.setImageResource(R.drawable.circle_with_border_drawable);
                    viewHolder.iconView.setColorFilter(ContextCompat.getColor(PaymentOptionsActivity.this, R.color.grid_background_color));
                }

                viewHolder.titleView.setText(model.getName());

                return convertView;
            } catch (Exception e) {
                // A drawing failure is reported, and the view as it stands at that point is
                // returned.
                new ErrorReporter(getApplicationContext(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                return convertView;
            }
        }

        private class ViewHolder {
            TextView titleView;
            ImageView iconView;
        }
    }

    /**
     * Routes each reply by msg.what to the handler for the code the request was sent with. Codes
     * not listed are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    handleAdminResponse(msg);
                    break;
                case 26:
                    handlePaymentOptionsResponse(msg);
                    break;
                case 35:
                    handleCouponResponse(msg);
                    break;
                case 45:
                    handleGiftCardResponse(msg);
                    break;
                case 58:
                    handleAndroidPayResponse(msg);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds this activity's messenger to the base class request, so every reply comes back to
     * MessageHandler on the main thread.
     */
    @Override
    public void sendRequest(int what, Bundle data) {
        sendRequest(what, data, messenger);
    }

    /**
     * Logs a screen view on every resume, including returns from the card, web and wallet screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("PayMPg-onResume");
        trackScreenView();
    }

    /**
     * Sends a screen-view event with the payment screen name, the screens action and the platform
     * macro. A failure is reported with the app id from settings.
     */
    private void trackScreenView() {
        try {
            EventTracker eventTracker = EventTracker.getInstance(this);
            JSONObject jsonObject = new JSONObject();
            String screenName = getString(R.string.tag_analytics_payment_option);
            jsonObject.put(getString(R.string.tag_analytics_feature_name), screenName);
            jsonObject.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macros = new HashMap<>();
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            eventTracker.trackScreen(macros, jsonObject);
        } catch (Exception e) {
            new ErrorReporter(this, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * On success, opens ThankYouActivity with the selected model and the buy-now flag, then
     * finishes. On failure, shows the reply's error message if present and shows the page again.
     * The progress dialog from handlePaymentSuccess is cancelled in both cases.
     */
    private void handleAndroidPayResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.getBoolean("REQUEST_STATUS")) {
                Intent intent = new Intent(this, ThankYouActivity.class);
                PaymentOptionsModel model = paymentModeAdapter.paymentModes.get(paymentModeAdapter.selectedPosition);
                if (model != null) {
                    intent.putExtra(getString(R.string.tag_payment_model), model);
                }
                intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                startActivity(intent);
                finish();
            } else {
                if (data.containsKey(getString(R.string.tag_error_message))) {
                    showErrorMessage(data.getString(getString(R.string.tag_error_message)), false, null);
                }
                transparentView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the page first, then acts on one of three TAGs: list, config or get_view_type.
     * Branches that need to hide the page or keep the overlay do so after this.
     */
    private void handlePaymentOptionsResponse(Message msg) {
        transparentView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            String tag = data.getString("TAG");
            if (tag.equalsIgnoreCase(getString(R.string.list))) {
                if (requestStatus) {
                    scrollView.setVisibility(View.VISIBLE);
                    ArrayList<PaymentOptionsModel> paymentModels = (ArrayList<PaymentOptionsModel>) data.
                            getSerializable(getResources().getString(R.string.list));
                    // The wallet mode's label is stored in AppConfig as the wallet key that
                    // loadPaymentData later passes to the payment-data request.
                    isAndroidPayAvailable = hasAndroidPay(paymentModels);
                    if (isAndroidPayAvailable) {
                        PaymentOptionsModel model = getAndroidPayModel(paymentModels);
                        AppConfig.settings.setAndroid_pay_key(model.getLabel());
                    }
                    PackageManager pm = getPackageManager();
                    String packageName = getPackageName();
                    String className = pm.getLaunchIntentForPackage(packageName).
                            getComponent().getClassName();
                    // Auto-selects the first mode only when nothing is selected yet. Later list
                    // replies keep the user's choice by index.
                    if (paymentModels.size() > 0 && paymentModeAdapter.selectedPosition == -1) {
                        paymentModeAdapter.selectedPosition = 0;
                    }
                    // Outside the preview launcher, this marks the first load done. When the
                    // wallet mode is listed, the overlay stays up and the method returns;
                    // checkIfReallyAndroidPayAvailable then calls displayPaymentModes when its
                    // check finishes. Preview builds skip the check and show the list with the
                    // wallet mode included.
                    if (!className.contains("PreviewMainActivity")) {
                        isFirstLoad = false;
                        if (isAndroidPayAvailable) {
                            transparentView.setVisibility(View.VISIBLE);
                            checkIfReallyAndroidPayAvailable(paymentModels, data);
                            return;
                        }
                    }

                    displayPaymentModes(paymentModels, data);
                } else {
                    // A failed list hides the page and shows the error screen: the connection
                    // message when offline, otherwise the reply's message. A missing message keeps
                    // the previous description text.
                    scrollView.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.GONE);
                    String msg2 = data.getString(getString(R.string.message));
                    if (!networkChecker.isConnected()) {
                        showImageErrorScreen(getString(R.string.check_internet));
                    } else {
                        showImageErrorScreen(msg2);
                    }
                }
            } else if (tag.equalsIgnoreCase(getString(R.string.config))) {
                // Acts only on a successful reply that carries at least one offer flag. A missing
                // flag counts as true in the combined check. For example, has_gift_card false with
                // no discount key hides only the gift-card row. Both false hides the whole offers
                // section and its header.
                if (requestStatus && (data.containsKey(getString(R.string.has_gift_card))
                        || data.containsKey(getString(R.string.has_discount_coupon)))) {
                    boolean isGiftCard = true, isDiscountCoupon = true;
                    if (data.containsKey(getString(R.string.has_gift_card))) {
                        isGiftCard = data.getBoolean(getString(R.string.has_gift_card));
                        if (isGiftCard) {
                            giftCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            giftCardLayout.setVisibility(View.GONE);
                        }
                    }
                    if (data.containsKey(getString(R.string.has_discount_coupon))) {
                        isDiscountCoupon = data.getBoolean(getString(R.string.has_discount_coupon));
                        if (isDiscountCoupon) {
                            couponLayout.setVisibility(View.VISIBLE);
                        } else {
                            couponLayout.setVisibility(View.GONE);
                        }
                    }
                    if (!isGiftCard && !isDiscountCoupon) {
                        offersTextLayout.setVisibility(View.GONE);
                        offersLayout.setVisibility(View.GONE);
                    }
                }
            } else if (tag.equalsIgnoreCase(getString(R.string.get_view_type))) {
                // The reply names the next screen for modes other than card, web and wallet: a
                // thank-you screen, a web view URL, or bank deposit details. Any other view type
                // only leaves the restored page. A failed reply opens the retry dialog with the
                // reply's message, or the generic failure text.
                if (requestStatus) {
                    String viewType = data.getString(getString(R.string.get_view_type));
                    String orderId = data.getString("orderId");
                    if (viewType.equalsIgnoreCase(getString(R.string.title_thank_you))) {
                        Intent intent = new Intent(this, ThankYouActivity.class);
                        intent.putExtra("payment_amount", (float) cartTotal);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                        // This screen is closed before the thank-you screen opens, so back from
                        // there does not return to the payment options.
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else if (viewType.equalsIgnoreCase(getString(R.string.get_url))) {
                        try {
                            // The container screen gets a checkout feature JSON whose elements
                            // hold the URL and, when present, the reply's param, along with the
                            // app details from AppController.
                            String url = data.getString(getString(R.string.get_url));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("feature_name", getString(R.string.title_checkout));
                            jsonObject.put("container_id", "1");
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("webview_url", url);
                            if (data.containsKey(getString(R.string.param))) {
                                jsonObject1.put(getString(R.string.param), data.getString(getString(R.string.param)));
                            }
                            jsonObject.put("elements_json", jsonObject1);
                            jsonObject.put("app_details", appDetails.getAppInfoJson());
                            Intent intent = new Intent(PaymentOptionsActivity.this, MainActivityContainer.class);
                            intent.putExtra("feature_details", jsonObject.toString());
                            intent.putExtra("payment_amount", (float) cartTotal);
                            intent.putExtra("orderId", orderId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } catch (Exception e) {
                            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                    } else if (viewType.equalsIgnoreCase(getString(R.string.bank_deposit))) {
                        try {
                            String bankDepositDetail = data.getString(getResources().getString(R.string.param));
                            // Parsing checks that the param is JSON before it is passed on as
                            // text. A malformed or missing value is caught below and reported, and
                            // no screen opens.
                            JSONObject bankDetails = new JSONObject(bankDepositDetail);
                            Intent intent = new Intent(this, BankDepositActivity.class);
                            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                            intent.putExtra("bank_deposit_detail", bankDetails.toString());
                            intent.putExtra("payment_amount", (float) cartTotal);
                            intent.putExtra("orderId", orderId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                    }
                } else {
                    if (data.containsKey(getString(R.string.message))) {
                        showRetryDialog(data.getString(getString(R.string.message)));
                    } else {
                        showRetryDialog(getResources().getString(R.string.api_failure));
                    }

                }
            }
        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * A null or empty list keeps the adapter's current modes, and the address is drawn only when
     * the reply has one. The order lines, quantity and total must be present. For example, a total
     * of "19.6" stores cartTotal 20. A missing total makes parseFloat throw, which is reported,
     * and the order lines are left undrawn.
     */
    private void displayPaymentModes(ArrayList<PaymentOptionsModel> paymentModels, Bundle data) {
        try {
            LogUtil.log("PayMPg-displayPaymentModes");
            if (paymentModels != null && paymentModels.size() > 0) {
                paymentModeAdapter.setPaymentModes(paymentModels);
            }
            String addModel;
            if (data.containsKey(getString(R.string.address_model))) {
                addModel = data.getString(getResources().getString(R.string.address_model));
                Gson gson = new Gson();
                Checkout.ShippingAddress addrs = gson.fromJson(addModel, Checkout.ShippingAddress.class);
                displayShippingAddress(addrs);
            }
            orderDetailsItems = (ArrayList<OrderDetailsItemModel>) data.getSerializable(getResources().getString(R.string.cart_order_details));
            String totalQuantity = data.getString(getString(R.string.total_quantity));
            String totalPrice = data.getString(getString(R.string.total_price));
            cartTotal = Math.round(Float.parseFloat(totalPrice));
            displayOrderDetails(totalQuantity, totalPrice, orderDetailsItems);
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * There are three outcomes. With no accepted card brands, or with the manifest flag off, the
     * wallet mode is dropped from the list. Otherwise the asynchronous readiness check decides
     * whether the wallet mode stays.
     */
    private void checkIfReallyAndroidPayAvailable(final ArrayList<PaymentOptionsModel> paymentModels, final Bundle data) {
        try {
            LogUtil.log("PayMPg-checkIfReallyAndroidPayAvailable");
            SDKUtility sdkUtility = SDKUtility.getInstance(this);
            if (sdkUtility.getShop().acceptedCardBrands != null && sdkUtility.getShop().acceptedCardBrands.size() > 0) {
                if (isAndroidPayEnabledInManifest()) {
                    // The readiness check is asynchronous, and the overlay set by
                    // handlePaymentOptionsResponse stays up until its listener runs on the main
                    // thread.
                    Task<Boolean> task = WalletUtils.isReadyToPay(walletClient);

                    task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            try {
                                // getResult rethrows an API failure as ApiException, which falls
                                // back to the list without the wallet. A normal result replaces
                                // the list-based flag, so the adapter's button swap follows real
                                // readiness.
                                isAndroidPayAvailable = task.getResult(ApiException.class);
                                if (isAndroidPayAvailable) {
                                    displayPaymentModes(paymentModels, data);
                                } else {
                                    ArrayList<PaymentOptionsModel> excludePayModes = excludeAndroidPay(paymentModels);
                                    displayPaymentModes(excludePayModes, data);
                                    googleWalletContainer.setVisibility(View.GONE);
                                    DebugLog.log("PayMPg-", "Android Pay was not available");
                                }
                                // The overlay is lifted only after the list is drawn, so the user
                                // never sees a list that still has to lose its wallet mode.
                                transparentView.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                buttonLayout.setVisibility(View.VISIBLE);
                            } catch (ApiException apiException) {
                                Log.w("isReadyToPay failed", apiException);
                                showModesWithoutWallet(paymentModels, data);
                            }
                        }
                    });
                } else {
                    showModesWithoutWallet(paymentModels, data);
                }
            } else {
                showModesWithoutWallet(paymentModels, data);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            // Any other failure while deciding is reported, and the page still opens with the
            // wallet mode removed.
            showModesWithoutWallet(paymentModels, data);
        }
    }

    /** Shows the modes without the wallet mode, hides the wallet container and lifts the overlay. */
    private void showModesWithoutWallet(ArrayList<PaymentOptionsModel> paymentModels, Bundle data) {
        displayPaymentModes(excludeAndroidPay(paymentModels), data);
        googleWalletContainer.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Returns a new list and leaves the input unchanged, keeping order. For example, [card,
     * wallet, web] gives [card, web], and a list without the wallet mode is copied as is.
     */
    private ArrayList<PaymentOptionsModel> excludeAndroidPay(ArrayList<PaymentOptionsModel> paymentModels) {
        ArrayList<PaymentOptionsModel> paymentModes = new ArrayList<>();
        for (PaymentOptionsModel paymentModel : paymentModels) {
            if (!paymentModel.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                paymentModes.add(paymentModel);
            }
        }
        return paymentModes;
    }

    /**
     * Matches the wallet mode id case-insensitively, the same comparison the pay button and
     * adapter use.
     */
    private boolean hasAndroidPay(final ArrayList<PaymentOptionsModel> paymentModels) {
        for (PaymentOptionsModel model : paymentModels) {
            if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first wallet mode, or null when there is none. Its caller runs only after
     * hasAndroidPay returned true, so it receives a model there.
     */
    private PaymentOptionsModel getAndroidPayModel(final ArrayList<PaymentOptionsModel> paymentModels) {
        for (PaymentOptionsModel model : paymentModels) {
            if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                return model;
            }
        }
        return null;
    }

    /**
     * Keeps the address for the card screen extra and fills the delivery views. For example, the
     * name shows as first and last name joined by a space, and country and zip likewise.
     */
    private void displayShippingAddress(Checkout.ShippingAddress addrs) {
        shippingAddress = addrs;
        deliveryToView.setText(addrs.getFirstName() + " " + addrs.getLastName());
        deliveryAddressView.setText(addrs.getAddress());
        cityView.setText(addrs.getCity());
        stateView.setText(addrs.getProvince());
        countryView.setText(addrs.getCountry() + " " + addrs.getZip());
        mobileNumberView.setText(addrs.getPhone());
    }

    /**
     * Shows only the description line. An empty or null message leaves the previous description
     * text in place.
     */
    private void showImageErrorScreen(String errorMessage) {
        LogUtil.log("PayMPg-showImageErrorScreen");
        errorScreenView.setVisibility(View.VISIBLE);
        errorTitleView.setVisibility(View.GONE);
        errorDescriptionView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(errorMessage)) {
            errorDescriptionView.setText(errorMessage);
        }
    }

    /**
     * Replies to code 16, sent after the web checkout returns. Success requests the list again and
     * leaves the overlay up until that reply arrives. Failure lifts the overlay and shows the
     * page.
     */
    private void handleAdminResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (requestStatus) {
                Bundle inputData = new Bundle();
                inputData.putSerializable("TAG", getString(R.string.list));
                sendRequest(26, inputData);
            } else {
                transparentView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles coupon replies by TAG. Apply success refreshes the list and closes the dialog. Apply
     * failure with a message shows it on the dialog's field and keeps the dialog open. Apply
     * failure without a message closes the dialog. Remove success resets the coupon views at once
     * and refreshes the list, and remove failure shows the message.
     */
    private void handleCouponResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.containsKey("TAG")) {
                String tag = data.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.tag_apply))) {
                    if (data.getBoolean("REQUEST_STATUS")) {
                        // Stores the code as returned in the reply, not the text typed into the
                        // dialog.
                        appliedCouponCode = data.getString(getString(R.string.tag_code));
                        Bundle inputData = new Bundle();
                        inputData.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, inputData);

                        couponInputLayout.setError("");
                        couponInputLayout.setErrorEnabled(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else if (data.containsKey(getString(R.string.tag_error_message))) {
                        String error = data.getString(getString(R.string.tag_error_message));
                        if (!TextUtils.isEmpty(error) && couponInputLayout != null) {
                            SpannableString s = new SpannableString(error);
                            s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            couponInputLayout.setError(s);
                            couponInputLayout.setErrorEnabled(true);
                        }
                    } else if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Restores the dialog's button, field and progress view for every apply
                    // outcome, so the user can try another code after an error.
                    dialogProgressView.setVisibility(View.GONE);
                    dialogApplyButton.setVisibility(View.VISIBLE);
                    couponInput.setEnabled(true);
                } else if (tag.equalsIgnoreCase(getString(R.string.remove))) {
                    if (data.getBoolean("REQUEST_STATUS")) {
                        appliedCouponCode = "";
                        couponCodeView.setVisibility(View.VISIBLE);
                        appliedCouponView.setVisibility(View.GONE);
                        couponSelectIcon.setVisibility(View.GONE);
                        Bundle inputData = new Bundle();
                        inputData.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, inputData);
                    } else if (data.containsKey(getString(R.string.tag_error_message))) {
                        String error = data.getString(getString(R.string.tag_error_message));
                        showMessage(error);
                    }
                    // The overlay is lifted right away. The list request sent on success redraws
                    // the order lines when its reply arrives.
                    transparentView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getString(R.string.app_id),
                    getString(R.string.api_key), PaymentOptionsActivity.this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * Handles gift-card replies with the same apply steps as coupons. Remove lifts the overlay
     * first, refreshes the list on success, and on failure shows the error on the last dialog's
     * field plus a message. That error is shown only when a dialog has been opened at some point,
     * because couponInputLayout is set only by the dialogs.
     */
    private void handleGiftCardResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.containsKey("TAG")) {
                String tag = data.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.tag_apply))) {
                    if (data.getBoolean("REQUEST_STATUS")) {
                        Bundle inputData = new Bundle();
                        inputData.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, inputData);
                        couponInputLayout.setError("");
                        couponInputLayout.setErrorEnabled(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else if (data.containsKey(getString(R.string.tag_error_message))) {
                        String error = data.getString(getString(R.string.tag_error_message));
                        if (!TextUtils.isEmpty(error) && couponInputLayout != null) {
                            SpannableString s = new SpannableString(error);
                            s.setSpan(new ErrorSpan(AppConfig.typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            couponInputLayout.setError(s);
                            couponInputLayout.setErrorEnabled(true);
                        }
                    } else if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialogProgressView.setVisibility(View.GONE);
                    dialogApplyButton.setVisibility(View.VISIBLE);
                    couponInput.setEnabled(true);
                } else if (tag.equalsIgnoreCase(getString(R.string.remove))) {
                    transparentView.setVisibility(View.GONE);
                    if (data.getBoolean("REQUEST_STATUS")) {
                        Bundle inputData = new Bundle();
                        inputData.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, inputData);
                    } else if (data.containsKey(getString(R.string.tag_error_message))) {
                        String error = data.getString(getString(R.string.tag_error_message));
                        if (!TextUtils.isEmpty(error) && couponInputLayout != null) {
                            couponInputLayout.setError(error);
                            couponInputLayout.setErrorEnabled(true);
                            showMessage(error);
                        }
                    } else if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(PaymentOptionsActivity.this, e, getString(R.string.app_id),
                    getString(R.string.api_key), PaymentOptionsActivity.this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * Sends the button's tag, the full code set by displayOrderDetails, in place of
     * appliedCouponCode, which may have had the mobile prefix stripped. Without a tag, the stored
     * code is used. When offline, it shows the connection message and sends nothing.
     */
    private View.OnClickListener couponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtil.log("PayMPg-remove_coupon_click_listener");
            if (networkChecker.isConnected()) {
                String tag = appliedCouponCode;
                try {
                    if (view.getTag() != null) {
                        tag = String.valueOf(view.getTag());
                    }
                } catch (Exception e) {

                }
                showRemoveCouponWarningPopup(tag);
            } else {
                showMessage(getString(R.string.check_internet));
            }
        }
    };

}
