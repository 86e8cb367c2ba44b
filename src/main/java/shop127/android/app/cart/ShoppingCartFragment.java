/*
 * Runs the shopping cart screen: a list of cart items, a price-details footer and an integrations
 * block, or an empty-cart screen when nothing is left. CartHandler receives every server reply to
 * requests sent through the host BaseActivity and routes each reply by its request number. On
 * resume, the cart list reply triggers an order-details request, and that reply sets the totals
 * and rebuilds the list from ProductStore. Placing an order checks the integration fields and
 * stock, then chains validation, a view-type check, and either checkout or a login, address or
 * guest screen. The handlers and the adapter share cartItems, syncItems, orderTotal and several
 * flags that decide how rows are marked.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ecommerce.plobalapps.shopify.common.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.integrations.CartLocalDeliveryModel;

import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.GuestLoginActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

public class ShoppingCartFragment extends BaseFragment {
    /**
     * Static, so the saved scroll position outlives this fragment instance and is shared by every
     * instance of it. saveRecyclerState replaces the whole bundle on each call, so only the latest
     * position is kept.
     */
    private static Bundle recyclerStateBundle;
    private PlaceOrderClickListener placeOrderListener = null;
    private LinearLayout orderDetailsLayout;
    private RelativeLayout favoriteView;
    private TextView integrationTitle;
    float subTotal;
    /**
     * Estimated total rebuilt by displayOrderDetails from the order-detail lines. It is passed as
     * payment_amount to the favourites, login, address, guest and checkout screens, and it is
     * rounded for the place-order analytics event.
     */
    float orderTotal;
    float discountTotal;
    private RelativeLayout transparentOverlay;
    /**
     * Items as last read from ProductStore or as set by a sync reply. The adapter takes its row
     * count and its item rows from this list, not from syncItems.
     */
    private ArrayList<ShoppingCartItem> cartItems = null;
    /**
     * The server's view of the cart, from a list reply or a validation result. The adapter matches
     * each row to it by variant id to decide stock warnings, and hasOutOfStockItems compares it
     * against cartItems.
     */
    private ArrayList<ShoppingCartItem> syncItems;
    /**
     * Label and amount lines shown in the footer. A null list leaves the footer untouched; an
     * empty list switches to the empty-cart screen.
     */
    private ArrayList<OrderDetailsItemModel> orderDetails;
    private final int maxItems = 10;
    private AppController cartManager;
    private ItemButtonClickListener itemButtonListener = null;
    private CartAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private View rootView = null;
    private View footerView = null;
    private View integrationsView = null;
    private LayoutInflater inflater = null;
    private LinearLayout integrationsLayout;
    /**
     * Holds the isFromPlaceOrder flag and the sync list written by saveCartState.
     * onActivityCreated overwrites it with the system bundle, which can be null; saveCartState and
     * ensureSavedState recreate it when needed.
     */
    private Bundle savedState;
    private ArrayList<IntegrationsModel> integrations;
    private String cartType;
    private ActionCallback navigator;
    private final int columnCount = 2;
    private ProductStore cartStore;
    private ImageConfigModel imageConfig;
    private Messenger messenger;
    /**
     * Read from the "page_position" argument; stays -1 when the argument is absent.
     */
    private int pagePosition = -1;
    /**
     * Written by the sync handlers, by the adapter's second constructor and by updateItems, and
     * cleared while binding a row whose variant fails its quantity check. Its value is copied into
     * savedState and passed back to updateItems after a failed validation.
     */
    private boolean fromPlaceOrder;
    /**
     * Set to true only when a login, address or guest screen returns a failed validation with
     * items, and cleared in onStop. While it is true, requestCart sends nothing, and both the
     * adapter and hasOutOfStockItems apply different in-stock rules.
     */
    private boolean validationFailed;
    private ProgressBar progressBar = null;
    /**
     * Filled from the cartValid value of a reply or result intent and compared case-insensitively
     * with "true" or "false"; any other text counts as neither.
     */
    private String validationMessage = "";
    /**
     * Keeps requestCart from sending a second list request before the first reply arrives. It is
     * cleared when a list reply is handled or when any type 9 reply arrives while detached. While
     * it is set, rows missing from syncItems are drawn without the out-of-stock mark.
     */
    private boolean cartRequestPending = false;
    private final String recyclerStateKey = "recycler_state";
    private static boolean firstLaunch = true;
    /**
     * Opens the favourites feature in MainActivityContainer, with a feature_details JSON holding
     * the favourite label and container id "6", and the current orderTotal. The same listener is
     * attached again by FooterViewHolder, because the footer view is shared.
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                LogUtil.log("CarPg-add_more_faviourite_listener-OnClickListener");
                JSONObject featureDetailsJsonObject = new JSONObject();
                featureDetailsJsonObject.put("feature_name", getString(R.string.label_favorite));
                featureDetailsJsonObject.put("container_id", "6");
                Intent favoriteIntent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                favoriteIntent.putExtra("payment_amount", orderTotal);
                favoriteIntent.putExtra("feature_details", featureDetailsJsonObject.toString());
                startActivity(favoriteIntent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            } catch (Exception exp) {
                new ErrorReporter(getActivity(), exp,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    };

    /**
     * Reads the cart type (default "primary") and the page position from the arguments, inflates
     * the page plus the footer and integrations views that the adapter later shows as its last two
     * rows, and sets up the shared helpers before sending the first request. getArguments() must
     * not be null, because containsKey is called on it directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.log("CarPg-onCreateView");
        navigator = (ActionCallback) getActivity();
        Bundle bundle = getArguments();
        cartType = "primary";
        // The cart type decides what the empty screen's button does in showEmptyCart: "secondary"
        // finishes the activity, "drawer" navigates home with the cart type, and anything else
        // switches to the home tab.
        if (bundle.containsKey("typeOfCart")) {
            cartType = bundle.getString("typeOfCart");
        }
        if (bundle.containsKey("page_position")) {
            pagePosition = bundle.getInt("page_position");
        }
        this.inflater = inflater;
        rootView = this.inflater.inflate(R.layout.shopping_cart_page, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);

        // A grid with a span count of 1 lays out one row per line, so it behaves as a plain
        // vertical list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        // Inflated against the RecyclerView with attachToRoot false, so the views get RecyclerView
        // layout params but are only added when the adapter hands them out as footer and
        // integrations rows.
        footerView = inflater.inflate(R.layout.shopping_cart_footer, recyclerView, false);
        integrationsView = inflater.inflate(R.layout.shopping_cart_integrations, recyclerView, false);
        favoriteView = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);
        orderDetailsLayout = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        favoriteView.setOnClickListener(favoriteClickListener);

        integrationsLayout = (LinearLayout) integrationsView.findViewById(R.id.shopping_cart_integration_linearlayout);
        integrationTitle = (TextView) integrationsView.findViewById(R.id.shopping_cart_integration_details_textview);

        // Starts empty rather than null, so the adapter's sync lookup finds nothing until the
        // first list reply arrives.
        syncItems = new ArrayList<ShoppingCartItem>();
        progressBar = (ProgressBar) rootView.findViewById(R.id.cart_progressBar);
        // Keeps the spinner drawn above the overlay that is shown together with it.
        progressBar.bringToFront();
        transparentOverlay = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        // The overlay swallows taps so nothing beneath it can be pressed while a request runs.
        // requestCart gives it a white background, which hides the list; other requests make it
        // transparent, which keeps the content visible but still blocks input.
        transparentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // not implemented, to avoid touch event done
            }
        });
        cartManager = AppController.getInstance(activity);
        cartStore = ProductStore.getInstance(activity);
        // All replies to sendRequest arrive through this Messenger at CartHandler. The Handler
        // binds to the looper of the thread that creates it, which is the UI thread here.
        messenger = new Messenger(new CartHandler());
        orderDetails = new ArrayList<OrderDetailsItemModel>();
        itemButtonListener = new ItemButtonClickListener();
        placeOrderListener = new PlaceOrderClickListener();

        try {
            // Only when hosted in MainActivityContainer is closeFragment called with this fragment
            // and the screen view tracked; any failure is reported and creation continues.
            if (getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")) {
                ((MainActivityContainer) getActivity()).closeFragment(this);
                trackScreen();
            }
        } catch (Exception exp) {
            new ErrorReporter(activity, exp, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
        Bundle outBundle = new Bundle();
        outBundle.putString("TAG", getResources().getString(R.string.cart));
        // First request, type 34, tagged with the cart string. Its reply is handled by
        // handleCartDetailsResponse, which may render integrations and ask for order details.
        sendRequest(34, outBundle);
        // When the settings carry no image config, imageConfig stays null and item images keep
        // their layout size.
        if (AppConfig.settings.getImageConfigModel() != null) {
            imageConfig = AppConfig.settings.getImageConfigModel();
        }

        return rootView;
    }

    /**
     * Reads the cart from ProductStore rather than from the last server reply. An empty or null store
     * shows the empty-cart screen.
     */
    private void showCartItems() {
        // The list comes straight from ProductStore, so any item change saved there by a reply
        // handler shows up on the next call.
        cartItems = cartStore.getCartItems();
        if (cartItems != null && cartItems.size() > 0) {
            // A new adapter is built on every call. It reads cartItems directly, so the list it
            // draws is exactly what was just loaded.
            adapter = new CartAdapter(footerView);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            // Fills the footer and header totals from the current orderDetails. If orderDetails is
            // empty at this moment, this call switches the page to the empty-cart screen even
            // though cartItems has rows.
            displayOrderDetails();
            // restoring the saved recycler view state.
            restoreRecyclerState();
        } else {
            showEmptyCart();
        }
    }

    /**
     * Public entry for screen tracking; onCreateView calls it when the fragment sits in
     * MainActivityContainer.
     */
    public void trackScreen() {
        sendCartAnalytics();
    }

    /**
     * Sends one screen event with the cart feature name, the screens action and the platform
     * macro. A failure is reported with the app id from AppConfig and an empty key.
     */
    private void sendCartAnalytics() {
        try {
            EventTracker eventTracker = EventTracker.getInstance(getActivity());
            JSONObject properties = new JSONObject();
            String featureName = getString(R.string.tag_analytics_cart);
            properties.put(getString(R.string.tag_analytics_feature_name), featureName);
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macroMap = new HashMap<String, Object>();
            macroMap.put(getString(R.string.tag_analytics_macro_platform),
                    getString(R.string.tag_analytics_macro_value_platform));
            eventTracker.trackScreen(macroMap, properties);
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, AppConfig.settings.getApp_id(), "",
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Saves the scroll position so that the next restoreRecyclerState, after the list is rebuilt,
     * returns to the same place.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtil.log("CarPg-onPause");
        saveRecyclerState();
    }

    /**
     * Clears a pending redirect aimed at the cart, then asks for the cart list (type 9) and the
     * cart details with the order-details tag (type 34). Both replies end by rebuilding the list
     * and totals, so every return to this screen refreshes from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("CarPg-onResume");
        // The redirect target is cleared here only when it names the cart screen; the
        // isRedirecting flag itself is reset in requestCart, and only when validationFailed is
        // false.
        if (MainMenuTypeThree.isRedirecting && MainMenuTypeThree.redirectTarget.equalsIgnoreCase(getActivity().getResources()
                .getString(R.string.config_shop_cart))) {
            MainMenuTypeThree.redirectTarget = "";
        }
        requestCart();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.cart_order_details));
        sendRequest(34, bundle);
    }

    /**
     * Rebuilds the footer lines from orderDetails and recomputes orderTotal: lines whose isAdd is
     * true are added and the rest are subtracted. For example, lines of 100 (add), 15 (not add)
     * and 0 (add) give 100 - 15 + 0 = 85.
     */
    private void displayOrderDetails() {
        LogUtil.log("CarPg-displayOrderDetails");
        if (orderDetails != null) {
            if (orderDetails.size() == 0) {
                showEmptyCart();
            } else {
                // Looked up again because FooterViewHolder also assigns this field; both lookups
                // point into the single shared footerView.
                orderDetailsLayout = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
                orderDetailsLayout.removeAllViews();
                // Reset before summing, so repeated calls (the footer rebinds often) do not pile
                // up totals.
                orderTotal = 0.0f;
                for (int i = 0; i < orderDetails.size(); i++) {
                    OrderDetailsItemModel item = orderDetails.get(i);
                    View orderView = inflater.inflate(R.layout.order_details_item, null);
                    TextView orderItemName = (TextView) orderView.findViewById(R.id.order_details_item_name_textview);
                    TextView orderValue = (TextView) orderView.findViewById(R.id.order_details_item_value_textview);
                    String label = item.getName();
                    float price = item.getAmount();
                    orderItemName.setText(label);
                    // Matched by label text against the localized shipping string, ignoring case.
                    // A zero shipping line shows the "free" label in green instead of a formatted
                    // 0.
                    if (label.equalsIgnoreCase(getString(R.string.shipping_charges)) && price == 0) {
                        orderValue.setText(getString(R.string.label_free));
                        orderValue.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        // formatPrice receives the float rendered with String.valueOf, so 85
                        // arrives as "85.0".
                        orderValue.setText(appHelper.formatPrice(String.valueOf(item.getAmount())));
                    }
                    if (item.isAdd()) {
                        orderTotal = orderTotal + item.getAmount();
                    } else {
                        orderTotal = orderTotal - item.getAmount();
                    }
                    orderDetailsLayout.addView(orderView);
                }
                TextView estimatedTotal = (TextView) footerView.findViewById(R.id.txt_edit_total_value);
                estimatedTotal.setText(appHelper.formatPrice(String.valueOf(orderTotal)));
                // Pushes the new orderTotal into the header and switches every cart section back
                // to visible.
                updateCartTotals();
            }
        }
    }
    /**
     * Sums the quantities of cartItems (2 and 3 give 5) for the item-count label and shows
     * orderTotal as the header total. It then makes the cart sections visible and hides the empty
     * screen, the reverse of showEmptyCart. cartItems must not be null.
     */
    private void updateCartTotals() {
        TextView itemCount = (TextView) rootView.findViewById(R.id.txtview_item_count);
        TextView totalCount = (TextView) rootView.findViewById(R.id.txtview_total);
        int totalQuantity = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            totalQuantity = totalQuantity + cartItems.get(i).getQuantity();
        }
        itemCount.setText(String.format(activity.getString(R.string.msg_items_count), String.valueOf(totalQuantity)));
        totalCount.setText(String.format(activity.getString(R.string.msg_total_tems_count),
                appHelper.formatPrice(String.valueOf(orderTotal))));
        Button placeOrderButton = (Button) rootView.findViewById(R.id.btn_place_order);
        placeOrderButton.setOnClickListener(placeOrderListener);
        RelativeLayout topLayout = (RelativeLayout) rootView.findViewById(R.id.layout_item_rupees);
        topLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        (((RelativeLayout) footerView.findViewById(R.id.layout_price_details))).setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView.findViewById(R.id.layout_place_order)).setVisibility(View.VISIBLE);
        (((RelativeLayout) rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout))).setVisibility(View.GONE);
    }
    /**
     * Requests are dropped without notice while the fragment is detached. The host activity must
     * be a BaseActivity, and the reply comes back to CartHandler, whose cases use the same numbers
     * as these request types.
     */
    public void sendRequest(int requestType, Bundle bundle) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).sendRequest(requestType, bundle, messenger);
        }
    }
    /**
     * Handles the type 59 reply sent after a local delivery date is picked. On success, or on a
     * failure while online, a reply of type local_delivery rebuilds all integration views from
     * their models, which re-enables the time selector once its slot list is filled. Offline
     * failures only show the connection message, and exceptions are dropped without a report.
     */
    private void handleIntegrationResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (status) {
                // On success the type key must be present; on failure it is checked with
                // containsKey first.
                if (bundle.getString(getString(R.string.type)).equals("local_delivery")) {
                    renderIntegrations();
                }
            } else {
                if (networkChecker.isConnected()) {
                    if (bundle.containsKey(getString(R.string.type))) {
                        if (bundle.getString(getString(R.string.type)).equals("local_delivery")) {
                            renderIntegrations();
                        }
                    }
                    if (bundle.containsKey(getString(R.string.message))) {
                        showMessage(bundle.getString(getString(R.string.message)));
                    }
                } else {
                    showMessage(getString(R.string.check_internet));
                }
            }
        } catch (Exception e) {
        }
    }
    //method to restore recycler view state
    private void restoreRecyclerState() {
        // Does nothing until a position has been saved. The layout manager applies the stored
        // scroll state on its next layout.
        if (recyclerStateBundle != null) {
            Parcelable listState = recyclerStateBundle.getParcelable(recyclerStateKey);
            (recyclerView.getLayoutManager()).onRestoreInstanceState(listState);
        }
    }
    // method for saving state of recycler view
    private void saveRecyclerState() {
        // A fresh bundle replaces the previous one on every call. recyclerView and its layout
        // manager must already exist, which holds after onCreateView.
        recyclerStateBundle = new Bundle();
        Parcelable listState = ((recyclerView)
                .getLayoutManager()).onSaveInstanceState();
        recyclerStateBundle.putParcelable(recyclerStateKey, listState);
    }
    /**
     * Handles a type 8 login check. A logged-in user who is online only gets the spinner and a
     * transparent blocking overlay; a guest is sent to LoginActivity with request code 303 and the
     * current total.
     */
    private void handleLoginCheck(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.containsKey("TAG")) {
                if (bundle.getString("TAG").equalsIgnoreCase(
                        getString(R.string.is_user_loged_in))) {
                    if (bundle.getBoolean(getString(R.string.is_user_loged_in))) {
                        if (networkChecker.isConnected()) {
                            progressBar.setVisibility(View.VISIBLE);
                            transparentOverlay.setVisibility(View.VISIBLE);
                            transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }
                    } else {
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        loginIntent.putExtra("payment_amount", orderTotal);
                        loginIntent.putExtra(getString(R.string.tag_analytics_macro_source_screen),
                                getString(R.string.tag_source_screen_place_order));
                        startActivityForResult(loginIntent, 303);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                R.anim.shopify_left_out);
                    }
                }
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Handles the type 35 coupon reply. Only a coupon-tagged reply hides the spinner and overlay,
     * and it shows the server message when the request failed. When detached, the spinner is
     * hidden anyway. CartHandler restores the scroll position after this returns.
     */
    private void handleCouponResponse(Message msg) {
        try {
            if (isAdded()) {

                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                boolean removeCoupon = bundle.getBoolean("remove_coupon_code");
                if (bundle.containsKey("TAG")) {
                    String tag = bundle.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.coupon))) {
                        progressBar.setVisibility(View.GONE);
                        transparentOverlay.setVisibility(View.GONE);
                        if (!status) {
                            showMessage(bundle.getString(getString(R.string.message)));
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.tag_details))) {
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
                transparentOverlay.setVisibility(View.GONE);
            }
            // Makes sure savedState exists, whatever branch ran above.
            ensureSavedState();
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Handles the type 34 cart details reply, only while attached and only on success. A non-empty
     * integrations list replaces the stored one and is rendered with its optional title; an empty
     * list hides the block; a reply without the key leaves the block as it was.
     */
    private void handleCartDetailsResponse(Message msg) {
        boolean addedToFragment = isAdded();
        try {
            if (addedToFragment) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                // Made visible before the status check, so even a failed reply undoes the hiding
                // done by requestCart.
                recyclerView.setVisibility(View.VISIBLE);

                if (status) {
                    if (bundle.containsKey(getString(R.string.integrations))) {
                        ArrayList<IntegrationsModel> temp = (ArrayList<IntegrationsModel>)
                                bundle.getSerializable(getResources().getString(R.string.integrations));
                        if (temp != null && temp.size() > 0) {
                            integrations = temp;
                            if (bundle.containsKey(getString(R.string.title))) {
                                integrationTitle.setText(bundle.getString(getString(R.string.title)));
                                integrationTitle.setVisibility(View.VISIBLE);
                            }

                            integrationsLayout.setVisibility(View.VISIBLE);
                            renderIntegrations();
                        } else {
                            integrationsLayout.setVisibility(View.GONE);
                        }
                    }
                    // Only a reply carrying the order-details key, which the onResume request asks
                    // for, redraws the items and requests the order details (type 27) to fill the
                    // footer.
                    if (bundle.containsKey(getString(R.string.cart_order_details))) {
                        boolean isDataListAvailable =
                                bundle.getBoolean(getString(R.string.cart_order_details));
                        showCartItems();
                        Bundle outBundle = new Bundle();
                        outBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, outBundle);
                    }
                }
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Clears the integrations block and adds one child view per model, tagged with that model so
     * validateIntegrations can read it back. Models of an unknown type add no view. A failure on
     * one model is reported and the loop moves on; a failure outside the loop, such as a null
     * list, ends it without a report.
     */
    public void renderIntegrations() {
        integrationsLayout.removeAllViews();
        try {
            for (int i = 0; i < integrations.size(); i++) {
                try {
                    IntegrationsModel model = integrations.get(i);
                    View childView = null;
                    switch (model.getType()) {
                        // A note field shows the label as its hint and the saved value as its
                        // text. The watcher copies every edit into the model, so the model, not
                        // the view, holds what is checked and sent at checkout.
                        case "note":
                            childView = inflater.inflate(R.layout.ui_material_midtext, null);
                            final EditText editText = (EditText) childView.findViewById(R.id.ui_Material_midText_EditText);
                            editText.setHint(model.getLabel());
                            editText.setText(model.getValue());
                            final TextInputLayout inputLayout =
                                    (TextInputLayout) childView.findViewById(R.id.ui_Material_midText_TextInputLayout);
                            final IntegrationsModel finalModel = model;
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                    // validateIntegrations sets a two-space error, which is not
                                    // empty, so the first keystroke after a failed check clears
                                    // it.
                                    if (!TextUtils.isEmpty(inputLayout.getError())) {
                                        inputLayout.setErrorEnabled(false);
                                        inputLayout.setError(null);
                                    }
                                    finalModel.setValue(charSequence.toString());
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });

                            // Every path returns false except ACTION_SCROLL, so the EditText still
                            // handles ordinary touches itself. A scroll event lets the parent
                            // intercept again and is consumed.
                            editText.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    // keep the parent from intercepting touches while the field has focus
                                    if (editText.hasFocus()) {
                                        view.getParent().requestDisallowInterceptTouchEvent(true);
                                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_SCROLL:
                                                view.getParent().requestDisallowInterceptTouchEvent(false);
                                                return true;
                                        }
                                    } else {
                                        return false;
                                    }
                                    return false;
                                }
                            });
                            break;
                        // A text block shows the label as HTML with equal top_margin_10 margins on
                        // all four sides.
                        case "text":
                            TextView introText = new TextView(activity);
                            childView = introText;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins((int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10));
                            introText.setLayoutParams(params);
                            introText.setText(Html.fromHtml(model.getLabel()));
                            // The details object must be an Integer line limit. A null value
                            // throws while unboxing, and the inner catch reports it and skips the
                            // model. Any limit above 0 collapses the text to that many lines with
                            // a view-more link.
                            int maxLength = (Integer) model.getDetailsObject();
                            if (maxLength > 0) {
                                makeExpandable(introText, maxLength, getString(R.string.view_more), model.getLabel(), maxLength);
                            }
                            break;
                        case "local_delivery":
                            childView = createLocalDeliveryView(model);
                            break;
                    }
                    if (childView != null) {
                        childView.setTag(model);
                        integrationsLayout.addView(childView);
                    }
                } catch (Exception exp) {
                    new ErrorReporter(getActivity(), exp,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        } catch (Exception exp) {
            String message = exp.getMessage();
        }
    }
    /**
     * Builds the date and time selectors for a local delivery model whose details object must be a
     * CartLocalDeliveryModel. A chosen date triggers a server request for time slots, and a chosen
     * time writes the final text into the model's value, which validateIntegrations checks.
     */
    private View createLocalDeliveryView(IntegrationsModel model) {
        final IntegrationsModel integrationsModel = model;
        View childView = inflater.inflate(R.layout.cart_local_delivery, null);
        final CartLocalDeliveryModel details = (CartLocalDeliveryModel) model.getDetailsObject();
        final EditText dateSelectorBtn = (EditText) childView.findViewById(R.id.ui_datepicker_btn);
        final EditText timeSelectorBtn = (EditText) childView.findViewById(R.id.ui_timepicker_btn);

        final TextInputLayout dateSelectorTextInputLayout = (TextInputLayout) childView.findViewById(R.id.ui_datepicker_textinput);
        final TextInputLayout timeSelectorTextInputLayout = (TextInputLayout) childView.findViewById(R.id.ui_timePicker_textinput);
        final ProgressBar timeSelectorBtnProgressBar = (ProgressBar) childView.findViewById(R.id.ui_timepicker_btn_progress);
        // Captured when the view is built, so the date dialog opens on this value, not on later
        // picks, until the integrations are rendered again.
        final String selectedDisplayDate = details.getSelected_display_date();
        if (!TextUtils.isEmpty(selectedDisplayDate)) {
            dateSelectorBtn.setText(selectedDisplayDate);
        }

        dateSelectorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                if (!TextUtils.isEmpty(selectedDisplayDate)) {
                    try {
                        // The display date is kept as year/month/day with a one-based month, so a
                        // month part of 3 becomes Calendar month 2. Text that does not split into
                        // three numbers leaves today's date in place.
                        String selectedDate[] = selectedDisplayDate.split("/");
                        if (selectedDate.length == 3) {
                            year = Integer.parseInt(selectedDate[0]);
                            month = Integer.parseInt(selectedDate[1]) - 1;
                            day = Integer.parseInt(selectedDate[2]);
                        }
                    } catch (Exception e) {
                    }
                }
                DatePickerDialog date_picker_dialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                // The callback's i, i1 and i2 are year, zero-based month and day.
                                // The stored string adds one to the month, so it matches the
                                // format parsed above.
                                Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                                String monthString = DateFormat.format("MMM", calendar.getTime()).toString();
                                String dateString = i + "/" + (i1 + 1) + "/" + i2;
                                // Picking the date that is already selected returns early: no
                                // request is sent and the chosen time is kept.
                                if (!TextUtils.isEmpty(details.getSelected_display_date()) &&
                                        details.getSelected_display_date().equals(dateString)) {
                                    return;
                                }
                                String dayOfWeek = DateFormat.format("EEE", calendar.getTime()).toString();
                                // The text sent to the server is the weekday and month
                                // abbreviations, the day and the year, then the current zone
                                // offset formatted with the ZZZZ pattern.
                                String date = dayOfWeek + " " + monthString + " " + i2 + " " + i + " " +
                                        new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
                                dateSelectorBtn.setText(dateString);
                                details.setSelected_date(date);
                                details.setSelected_display_date(dateString);

                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", getString(R.string.cart));
                                bundle.putString(getString(R.string.type), "local_delivery");
                                bundle.putSerializable("local_delivery", integrationsModel);
                                // Sends the whole model as a type 59 request;
                                // handleIntegrationResponse re-renders the block when it answers.
                                sendRequest(59, bundle);

                                // A new date clears the selected time, the model's value and the
                                // slot list, and disables the time selector. No time from the
                                // previous day can survive, and validation sees the field as
                                // unfilled until a new time is picked.
                                timeSelectorBtnProgressBar.setVisibility(View.VISIBLE);

                                timeSelectorBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                timeSelectorBtn.setText(getString(R.string.select_time_text));
                                timeSelectorBtn.setEnabled(false);
                                details.setSelected_time("");
                                integrationsModel.setValue("");

                                ArrayList<String> timeSlots = details.getTimeListArrayList();
                                if (timeSlots != null && timeSlots.size() > 0) {
                                    timeSlots.clear();
                                }
                            }
                        }, year, month, day);
                // The minimum is one second before now, so today stays selectable while earlier
                // days are blocked.
                date_picker_dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                date_picker_dialog.show();
            }
        });
        if (!TextUtils.isEmpty(details.getSelected_time())) {
            timeSelectorBtn.setText(details.getSelected_time());
        }
        // The slot list is read once here. An empty or missing list keeps the time selector
        // disabled until the view is rebuilt.
        final ArrayList<String> timeListArrayList = details.getTimeListArrayList();
        if (timeListArrayList != null && timeListArrayList.size() > 0) {
            timeSelectorBtn.setEnabled(true);
        } else {
            timeSelectorBtn.setEnabled(false);
        }
        timeSelectorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-checks the saved time by exact string match; -1 means nothing is checked.
                int selectedIndex = -1;
                if (!TextUtils.isEmpty(details.getSelected_time())) {
                    for (int i = 0; i < timeListArrayList.size(); i++) {
                        if (details.getSelected_time().equals(timeListArrayList.get(i))) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
                CharSequence[] items = timeListArrayList.toArray(new CharSequence[timeListArrayList.size()]);
                AlertDialog.Builder alertDialogBuilder;
                // The Material light alert theme is used only from Lollipop on; older devices get
                // the default dialog style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder = new AlertDialog.Builder(activity,
                            android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(activity);
                }

                alertDialogBuilder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selectedTime = timeListArrayList.get(i);
                        // Tapping the time that is already selected only closes the dialog. A new
                        // time with slot text "10-12" sets the model value to the stored date text
                        // followed by " between 10-12".
                        if (TextUtils.isEmpty(details.getSelected_time()) || !selectedTime.equals(details.getSelected_time())) {
                            timeSelectorBtn.setText(selectedTime);
                            details.setSelected_time(selectedTime);
                            integrationsModel.setValue(details.getSelected_date() + " between " + selectedTime);
                            // Clears the error and red text left by a failed validateIntegrations.
                            if (!TextUtils.isEmpty(timeSelectorTextInputLayout.getError())) {
                                timeSelectorTextInputLayout.setErrorEnabled(false);
                                timeSelectorTextInputLayout.setError(null);
                                timeSelectorBtn.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.black));
                            }
                        }
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog tempDialog = alertDialogBuilder.create();
                tempDialog.show();
            }
        });
        return childView;
    }

    /**
     * Collapses textView to maxLine lines with a trailing clickable label, or shows the full text.
     * The work waits for a layout pass, because line ends exist only once the text is measured.
     * maxLine 0 keeps one line, a positive value keeps that many lines if the text is longer, and
     * -1 shows the full text with the label. lessLine carries the collapsed limit across expand
     * and collapse.
     */
    public void makeExpandable(final TextView textView, final int maxLine, final String viewMoreStringFromApi,
                               final String completeText, final int lessLine) {
        // The tag keeps the first text ever shown and is not replaced on later calls.
        if (textView.getTag() == null) {
            textView.setTag(textView.getText());
        }
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed at once, so each makeExpandable call acts on a single layout pass and
                // text changes below do not trigger it again.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int end;
                String text;
                if (maxLine == 0) {
                    int lineEndIndex = textView.getLayout().getLineEnd(0);
                    // Cuts enough characters to fit a space and the label on the last kept line.
                    // For example, a line ending at 120 with a 9-letter label keeps 112
                    // characters. Math.max stops the cut from going negative when the line is
                    // shorter than the label.
                    end = Math.max(0, lineEndIndex - viewMoreStringFromApi.length() + 1);
                    text = textView.getText().subSequence(0, end) + " " + viewMoreStringFromApi;
                    textView.setText(text);
                    // Without a link movement method, the ClickableSpan added by
                    // buildExpandableText would not receive taps.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    SpannableStringBuilder builder = buildExpandableText(Html.fromHtml(textView.getText()
                            .toString()), textView, maxLine, viewMoreStringFromApi, completeText, lessLine);
                    textView.setText(builder, TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && textView.getLineCount() > maxLine) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLine - 1);
                    end = Math.max(0, lineEndIndex - viewMoreStringFromApi.length() + 1);
                    text = textView.getText().subSequence(0, end) + " " + viewMoreStringFromApi;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    SpannableStringBuilder builder = buildExpandableText(Html.fromHtml(textView.getText()
                            .toString()), textView, maxLine, viewMoreStringFromApi, completeText, lessLine);
                    textView.setText(builder, TextView.BufferType.SPANNABLE);

                } else if (maxLine > 0 && textView.getLineCount() <= maxLine) {
                    // Text that already fits in maxLine lines is shown in full as HTML, with no
                    // label and no span.
                    textView.setText(Html.fromHtml(completeText));
                } else {
                    text = completeText + " " + viewMoreStringFromApi;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    SpannableStringBuilder builder = buildExpandableText(Html.fromHtml(textView.getText()
                            .toString()), textView, maxLine, viewMoreStringFromApi, completeText, lessLine);
                    textView.setText(builder, TextView.BufferType.SPANNABLE);

                }
            }
        });
    }

    /**
     * Copies the text and wraps the first occurrence of the label in a ClickableSpan; text without
     * the label comes back unchanged. A tap on a collapsed text (any maxLine other than -1)
     * expands it with the view-less label, and a tap on an expanded text collapses it back to
     * lessLine lines with the view-more label.
     */
    private SpannableStringBuilder buildExpandableText(Spanned describedText, final TextView textView,
                                                       final int maxLine, final String viewMoreStringFromApi, final String completeText, final int lessLine) {
        String query = describedText.toString();
        final int clickStart;
        final int clickEnd;

        SpannableStringBuilder ssb = new SpannableStringBuilder(describedText);
        if (query.contains(viewMoreStringFromApi)) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    final ViewGroup.LayoutParams layoutParams =
                            textView.getLayoutParams();
                    // Reapplying the same layout params and invalidating asks for a new layout, so
                    // the layout listener added by makeExpandable fires.
                    textView.setLayoutParams(layoutParams);
                    textView.invalidate();

                    if (maxLine != -1) {
                        makeExpandable(textView, -1, getString(R.string.view_less), completeText, lessLine);
                    } else {
                        makeExpandable(textView, lessLine, getString(R.string.view_more), completeText, lessLine);
                    }
                }


            };
            clickStart = query.indexOf(viewMoreStringFromApi);
            clickEnd = clickStart + viewMoreStringFromApi.length();
            ssb.setSpan(clickableSpan, clickStart, clickEnd, 0);
        }
        return ssb;
    }
    /**
     * Runs for a list reply on platforms other than zepo. It stores the server list as syncItems,
     * marks the cart as coming from place order, saves that state and installs a new adapter. The
     * adapter still draws its rows from cartItems; syncItems only decides the stock marks.
     */
    private void handleSyncListResponse(Bundle bundle) {
        LogUtil.log("CarPg-handleProductOutOfStock");
        try {
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (status) {
                if (bundle.containsKey("TAG")) {
                    if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                        syncItems =
                                (ArrayList<ShoppingCartItem>) bundle.
                                        getSerializable(getResources().getString(R.string.list));
                        if (syncItems != null) {
                            fromPlaceOrder = true;
                            saveCartState();
                            adapter = new CartAdapter(syncItems, true);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Handles the type 31 validation reply. The spinner and overlay are hidden first. A cartValid
     * of "true" blocks taps again and asks for the view type (type 16), the next step toward
     * checkout; any other value or a failed request shows the server message in a popup, if there
     * is one.
     */
    private void handleValidateResponse(Message msg) {
        try {
            progressBar.setVisibility(View.GONE);
            transparentOverlay.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            // The TAG must be present; a missing one throws and is reported.
            if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.validate))) {
                if (status) {
                    validationMessage = bundle.getString(getString(R.string.cartValid));
                    if (validationMessage.equalsIgnoreCase("true")) {
                        transparentOverlay.setVisibility(View.VISIBLE);
                        transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                        Bundle viewTypeBundle = new Bundle();
                        viewTypeBundle.putString("ID", getString(R.string.get_view_type));
                        sendRequest(16, viewTypeBundle);

                    } else {
                        if (bundle.containsKey(getString(R.string.message))) {
                            showValidationFailedPopup(bundle.getString(getString(R.string.message)));
                        }
                    }
                } else {
                    if (bundle.containsKey(getString(R.string.message))) {
                        showValidationFailedPopup(bundle.getString(getString(R.string.message)));
                    }
                }
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Writes the flag and the sync list into the fragment's own savedState field, not into the
     * bundle the system passes in, so the system bundle gets only what the superclass adds.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            saveCartState();
            ensureSavedState();
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Creates the bundle on first use and overwrites the isFromPlaceOrder and Synclist keys on
     * each call.
     */
    private void saveCartState() {
        if (savedState == null) {
            savedState = new Bundle();
        }
        savedState.putBoolean("isFromPlaceOrder", fromPlaceOrder);
        savedState.putSerializable("Synclist", syncItems);
    }

    /**
     * Only guarantees that savedState is not null; nothing is written into it.
     */
    private void ensureSavedState() {
        try {
            if (savedState == null) {
                savedState = new Bundle();
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }

    }

    /**
     * Replaces savedState with the system bundle, which is null on a fresh start, so anything
     * saveCartState wrote earlier is dropped.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
    }

    /**
     * Clearing the flag lets the next onResume send the cart request again and restores the normal
     * stock rules for rows.
     */
    @Override
    public void onStop() {
        super.onStop();
        validationFailed = false;
    }

    /**
     * Handles the type 30 sync reply, which the try-again button below requests. On success the
     * server list becomes both syncItems and cartItems; a non-empty list updates or creates the
     * adapter and an empty one shows the empty cart. A null list throws on size() and is reported.
     * A failed sync offers a retry dialog.
     */
    private void handleSyncResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (status) {
                if (bundle.containsKey("TAG")) {
                    if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                        syncItems =
                                (ArrayList<ShoppingCartItem>) bundle.
                                        getSerializable(getResources().getString(R.string.list));
                        // The server list becomes the cart and is persisted to ProductStore, so later
                        // screens and showCartItems see the same items.
                        cartItems = syncItems;
                        // Saved before the size check, so an empty server list also empties the
                        // stored cart.
                        cartStore.saveCartItems(cartItems);
                        if (syncItems.size() > 0) {
                            fromPlaceOrder = false;
                            saveCartState();
                            if (adapter != null) {
                                adapter.updateItems(syncItems, false);
                                updateCartTotals();
                            } else {
                                adapter = new CartAdapter(syncItems, false);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            showEmptyCart();
                        }
                    }
                }
            } else {
                // The close button runs no code of its own; the dialog closes as standard
                // AlertDialog buttons do.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.order_sync_fail))
                        .setPositiveButton(getString(R.string.tryagain),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("TAG", getString(R.string.list));
                                        bundle.putBoolean("send_order_details", true);
                                        sendRequest(30, bundle);
                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.btn_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Returns true when the server list is shorter than the local one, or when some matched item
     * is treated as in stock yet has a larger local quantity. For example, 3 local against 2 on
     * the server gives true. Items whose variant fails its quantity check do not count, and when
     * validationFailed is set, a server item flagged out of stock counts as in stock. Any
     * exception, including a null list, is reported and gives false.
     */
    private boolean hasOutOfStockItems(ArrayList<ShoppingCartItem> syncItems) {
        try {
            LogUtil.log("CarPg-checkForOutOfStockItems");

            if (cartItems.size() > syncItems.size()) {
                return true;
            } else {
                for (int j = 0; j < cartItems.size(); j++) {
                    ShoppingCartItem item = cartItems.get(j);
                    String itemid = item.getVariant_id();
                    for (int i = 0; i < syncItems.size(); i++) {
                        ShoppingCartItem cartItem = syncItems.get(i);
                        if (itemid.equalsIgnoreCase(cartItem.getVariant_id())) {
                            boolean isInStock = true;
                            //check product availability

                            if (cartItem.getProduct() != null && cartItem.getProduct().getVariantList() != null) {
                                // The in-stock value comes from the variant whose id equals the
                                // local item's variant id, not from the variant at
                                // getVariantIndex.
                                Variant variant = cartItem.getProduct().getVariantList().get(cartItem.getVariantIndex());
                                for (int v = 0; v < cartItem.getProduct().getVariantList().size(); v++) {
                                    Variant tempVariant = cartItem.getProduct().getVariantList().get(v);
                                    if (tempVariant.getVariants_Id().equals(itemid)) {
                                        isInStock = tempVariant.isQuantityCheck();
                                        if (validationFailed && cartItem.isOutOfStock()) {
                                            isInStock = true;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (isInStock && item.getQuantity() > cartItem.getQuantity()) {

                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
        return false;
    }

    /**
     * Handles type 9 replies by their tag: quantity update, delete or cart list. A successful
     * update or delete redraws from ProductStore, or shows the empty cart when cartItems was
     * already empty. A failure shows the server's message under the same key. The list tag clears
     * the pending flag and always goes on to request the order details (type 27).
     */
    private void handleCartUpdateResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                if (bundle.containsKey("TAG")) {
                    String tag = bundle.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.tag_update))) {
                        progressBar.setVisibility(View.GONE);
                        transparentOverlay.setVisibility(View.GONE);
                        if (status) {
                            // This checks the list held before the reply; showCartItems then
                            // reloads the real list from ProductStore.
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                showCartItems();
                            }
                            if (bundle.containsKey(getString(R.string.tag_update))) {
                                showMessage(getResources().getString(R.string.product_update_to_cart));
                            }
                        } else {
                            if (bundle.containsKey(getString(R.string.tag_update))) {
                                showMessage(bundle.getString(getString(R.string.tag_update)));
                            }
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                        if (status) {
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                showCartItems();
                            }
                        } else {
                            if (bundle.containsKey(getString(R.string.delete))) {
                                showMessage(bundle.getString(getString(R.string.delete)));
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        transparentOverlay.setVisibility(View.GONE);
                    } else if (tag.equalsIgnoreCase(getString(R.string.list))) {
                        cartRequestPending = false;
                        // Zepo platforms skip the sync-list step, so syncItems and the stock marks
                        // stay as they were.
                        if (!AppConfig.settings.getPlatform().equalsIgnoreCase("zepo")) {
                            handleSyncListResponse(bundle);
                        }
                        Bundle outBundle = new Bundle();
                        outBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, outBundle);
                        progressBar.setVisibility(View.GONE);
                        transparentOverlay.setVisibility(View.GONE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    transparentOverlay.setVisibility(View.GONE);
                }
            } else {
                // A reply arriving while detached still clears the pending flag, so requestCart
                // can send again later.
                cartRequestPending = false;
                progressBar.setVisibility(View.GONE);
                transparentOverlay.setVisibility(View.GONE);
            }
        } catch (Exception msgObj) {
            new ErrorReporter(getActivity(), msgObj,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Handles the type 27 order-details reply, only while attached, on success and with the list
     * tag. The new list replaces orderDetails, even when it is null or empty, in which case the
     * empty cart is shown first. A failed reply changes nothing here.
     */
    private void handleOrderDetailsResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                if (status) {
                    if (bundle.getString("TAG").equalsIgnoreCase(
                            getString(R.string.list))) {
                        orderDetails = (ArrayList<OrderDetailsItemModel>)
                                bundle.getSerializable(getResources().getString(R.string.list));
                        try {
                            if (orderDetails != null && orderDetails.size() > 0) {
                                displayOrderDetails();
                            } else {
                                showEmptyCart();
                            }
                            // showCartItems reloads cartItems from ProductStore and rebuilds the
                            // adapter. It runs after the totals are set, because it renders the
                            // footer through displayOrderDetails again.
                            showCartItems();
                        } catch (Exception exp) {
                            new ErrorReporter(getActivity(), exp,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }
                    }
                }
            }
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Does nothing while validationFailed is set, so the rows marked from a validation result stay
     * until onStop clears the flag. Otherwise it sends one type 9 list request at a time, and a
     * white overlay and spinner hide the list until the reply arrives.
     */
    public void requestCart() {
        if (!validationFailed) {
            if (MainMenuTypeThree.isRedirecting) {
                MainMenuTypeThree.isRedirecting = false;

            }
            if (!cartRequestPending) {
                DebugLog.log("CarPg-", "Cart Request Sent");
                cartRequestPending = true;
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                transparentOverlay.setVisibility(View.VISIBLE);
                transparentOverlay.setBackgroundColor(Color.WHITE);
                Bundle bundle = new Bundle();
                bundle.putBoolean("send_order_details", true);
                bundle.putString("TAG", getString(R.string.list));
                sendRequest(9, bundle);
            } else {
                DebugLog.log("CarPg-", "Cart Request Ignored");
            }
        }
    }

    /**
     * Handles the type 43 checkout reply. On success it opens the checkout feature in
     * MainActivityContainer (container id "1") with the total, order id "0", a payment option
     * named "Other" with id "other" and the buy-now flag false. The activity starts it, so no
     * result returns here. A failure shows the server message in a popup.
     */
    private void handleCheckoutResponse(Message msgObj) {
        try {
            if (isAdded()) {
                Bundle bundle = msgObj.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                transparentOverlay.setVisibility(View.GONE);
                if (status) {
                    try {
                        PaymentOptionsModel tempModel = new PaymentOptionsModel();
                        tempModel.setName("Other");
                        tempModel.setId("other");
                        JSONObject featureDetailsJsonObject = new JSONObject();
                        featureDetailsJsonObject.put("feature_name", getString(R.string.title_checkout));
                        featureDetailsJsonObject.put("container_id", "1");
                        Intent checkout = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                        checkout.putExtra("feature_details",
                                featureDetailsJsonObject.toString());
                        checkout.putExtra("payment_amount", orderTotal);
                        checkout.putExtra("orderId", "0");
                        checkout.putExtra(getString(R.string.tag_payment_model), tempModel);
                        checkout.putExtra(getString(R.string.tag_is_from_buy_now), false);

                        getActivity().startActivity(checkout);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } catch (Exception exp) {
                        new ErrorReporter(getActivity(), exp,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key),
                                getClass().getSimpleName()).execute();
                    }
                } else {
                    if (bundle.containsKey(getString(R.string.message))) {
                        showValidationFailedPopup(bundle.getString(getString(R.string.message)));
                    }
                }

            }

        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }
    /**
     * Handles the type 16 view-type reply, which must carry the get_view_type ID. A false view
     * type requests checkout (type 43) with the integrations. Otherwise a required or optional tag
     * sends a logged-in user to the address list (code 300) and anyone else to login (code 201),
     * with guest login allowed only for optional. Any other tag opens the guest form (code 203). A
     * failure offers a retry when online.
     */
    private void handleCheckoutLoginResponse(Message msgObj) {
        try {
            if (isAdded()) {
                Bundle bundle = msgObj.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                transparentOverlay.setVisibility(View.GONE);
                if (status) {

                    if (bundle.getString("ID").equalsIgnoreCase(
                            getString(R.string.get_view_type))) {
                        if (!bundle.getBoolean(getString(R.string.get_view_type))) {
                            try {
                                Bundle loginBundle = new Bundle();
                                if (integrations != null && integrations.size() > 0) {
                                    loginBundle.putSerializable(getString(R.string.integrations), integrations);
                                }
                                loginBundle.putSerializable("TAG", getResources().getString(R.string.webview));
                                sendRequest(43, loginBundle);
                            } catch (Exception exp) {
                                new ErrorReporter(getActivity(), exp,
                                        getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }
                        } else {
                            if (bundle.containsKey("TAG")) {
                                String tag = bundle.getString("TAG");
                                if (tag.equalsIgnoreCase(getString(R.string.required)) || tag.equalsIgnoreCase(getString(R.string.optional))) {
                                    if (bundle.getBoolean(getString(R.string.is_user_loged_in))) {
                                        Intent addressList = new Intent(activity, MyAddressesActivity.class);
                                        addressList.putExtra("payment_amount", orderTotal);
                                        if (integrations != null && integrations.size() > 0) {
                                            addressList.putExtra(getString(R.string.integrations), integrations);
                                        }
                                        startActivityForResult(addressList, 300);
                                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    } else {
                                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                                        loginIntent.putExtra("isFromPlaceOrder", true);
                                        loginIntent.putExtra("payment_amount", orderTotal);
                                        loginIntent.putExtra(getString(R.string.tag_analytics_macro_source_screen),
                                                getString(R.string.tag_source_screen_place_order));
                                        // Only the optional tag lets the login screen offer guest
                                        // login.
                                        if (tag.equalsIgnoreCase(getString(R.string.optional))) {
                                            loginIntent.putExtra("is_guest_login", true);
                                        } else {
                                            loginIntent.putExtra("is_guest_login", false);
                                        }

                                        startActivityForResult(loginIntent, 201);
                                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    }
                                } else {
                                    Intent checkout = new Intent(activity, GuestLoginActivity.class);
                                    checkout.putExtra("isFromPlaceOrder", true);
                                    checkout.putExtra("payment_amount", orderTotal);
                                    checkout.putExtra("is_guest_login", true);
                                    if (integrations != null && integrations.size() > 0) {
                                        checkout.putExtra(getString(R.string.integrations), integrations);
                                    }

                                    startActivityForResult(checkout, 203);
                                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                }

                            }
                        }
                    }

                } else {
                    if (networkChecker.isConnected()) {
                        showAccountDetailsError();
                    } else {
                        showMessage(getString(R.string.check_internet));
                    }
                }
            }

        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }


    /**
     * Adds up the quantities of all cartItems and sends them, with the rounded total and the
     * number of lines, to sendPlaceOrderAnalytics. Each item must carry a product and a variant
     * list, because both are read without null checks.
     */
    private void prepareOrderTracking() {
        Utility utility = Utility.getInstance(activity);
        int cartQuantity = 0;
        float amount = 0.0f;
        String productInfo = "";
        String pinfoParam = "";
        int qty = 0;
        String pId = "";
        String price = "";
        String order_id;
        for (int index = 0; index < cartItems.size(); index++) {
            ShoppingCartItem shoppingCartItem = cartItems.get(index);
            pId = shoppingCartItem.getProduct().getProduct_id();
            Variant variant = utility.getVariantByVariantId(shoppingCartItem.getVariant_id(), shoppingCartItem.getProduct().getVariantList());
            amount = variant.getPrice();
            // A discounted price of 0 or less falls back to the variant's original price.
            if (amount <= 0) {
                amount = variant.getOriginal_price();
            }
            price = appHelper.formatPrice("" + amount);
            qty = shoppingCartItem.getQuantity();
            cartQuantity = cartQuantity + qty;
            if (index == 0) {
                pinfoParam = "pId_" + pId +
                        "_p_" + price +
                        "_q_" + qty;
            } else {
                productInfo = "pId_" + pId +
                        "_p_" + price +
                        "_q_" + qty;
                pinfoParam = pinfoParam + "_" + productInfo;
            }
        }

        if (!TextUtils.isEmpty(pinfoParam)) {
            order_id = "oId_0";
            pinfoParam = pinfoParam + "_" + order_id;
        }

        // Math.round on the float gives an int that widens to long, so a total of 85.6 is sent as
        // 86.
        sendPlaceOrderAnalytics(Math.round(orderTotal), cartQuantity, cartItems.size());
    }
    /**
     * Sends one event with the place-order action. Amount, quantity and product count go as
     * strings beside the platform and e-commerce platform macros; errors are reported.
     */
    private void sendPlaceOrderAnalytics(long amount, int quantity, int numberOfProducts) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(activity);
            JSONObject properties = new JSONObject();
            String featureName = getString(R.string.tag_analytics_cart);
            properties.put(getString(R.string.tag_analytics_feature_name), featureName);
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.action_place_order));
            HashMap<String, Object> macroMap = new HashMap<String, Object>();
            macroMap.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(amount));
            macroMap.put(getString(R.string.tag_analytics_macro_platform),
                    getString(R.string.tag_analytics_macro_value_platform));
            macroMap.put(getString(R.string.tag_analytics_macro_ecom_platform),
                    getString(R.string.tag_analytics_macro_value_ecom_platform));
            macroMap.put(getString(R.string.tag_analytics_macro_quantity), String.valueOf(quantity));
            macroMap.put(getString(R.string.tag_analytics_macro_no_of_products), String.valueOf(numberOfProducts));
            eventTracker.trackEvent(macroMap, properties);
            com.facebook.FacebookSdk.isInitialized();
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    activity.getClass().getSimpleName()).execute();
        }
    }


    /**
     * The dialog cannot be cancelled, so the user must either retry the type 16 view-type request,
     * which blocks taps with a transparent overlay, or close it.
     */
    private void showAccountDetailsError() {

        android.support.v7.app.AlertDialog.Builder alertdialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertdialogBuilder
                .setMessage(getResources().getString(R.string.customer_account_detail_fail))
                .setPositiveButton(getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Bundle viewTypeBundle = new Bundle();
                            viewTypeBundle.putString("ID", getString(R.string.get_view_type));
                            sendRequest(16, viewTypeBundle);
                            transparentOverlay.setVisibility(View.VISIBLE);
                            transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                        } catch (Exception exp) {
                            new ErrorReporter(getActivity(), exp,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        android.support.v7.app.AlertDialog alertDialog = alertdialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Code 201 (login) with a login extra of 10 re-runs the view-type step when online. A failed
     * validation result instead marks the rows from the returned list. Code 303 is read but
     * changes nothing, and 300 and 203 share the failed-validation handling. A missing intent is
     * ignored for every code.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent intent) {
        try {
            LogUtil.log("CarPg-onActivityResult-requestCode" + requestCode);

            if (requestCode == 201) {
                if (intent != null) {
                    int login = intent.getIntExtra("login", 0);
                    if (login == 10) {
                        if (networkChecker.isConnected()) {
                            transparentOverlay.setVisibility(View.VISIBLE);
                            transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                            Bundle viewTypeBundle = new Bundle();
                            viewTypeBundle.putString("ID", getString(R.string.get_view_type));
                            sendRequest(16, viewTypeBundle);
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }

                    } else if (intent.hasExtra(getString(R.string.cartValid))) {
                        validationMessage = intent.getStringExtra(getString(R.string.cartValid));

                        if (validationMessage.equalsIgnoreCase("false")) {
                            // hasExtra was true, so getExtras is not null here. The list becomes
                            // syncItems through updateItems or the adapter's constructor.
                            syncItems = (ArrayList<ShoppingCartItem>) intent.getExtras().getSerializable(getString(R.string.validate_list));
                            if (syncItems != null && syncItems.size() > 0) {
                                // From here on, rows and hasOutOfStockItems use the validation
                                // rules, and requestCart is blocked until onStop.
                                validationFailed = true;
                                if (adapter != null) {
                                    adapter.updateItems(syncItems, fromPlaceOrder);
                                    updateCartTotals();
                                } else {
                                    adapter = new CartAdapter(syncItems, fromPlaceOrder);
                                    recyclerView.setAdapter(adapter);
                                }
                            }
                        }
                    }
                }

            } else if (requestCode == 303) {
                if (intent != null) {
                    int login = intent.getIntExtra("login", 0);
                    if (login == 10) {
                    }
                }
            } else if (requestCode == 300 || requestCode == 203) {
                // Result 300 from address selection, and 203 from the guest form that goes on to
                // it, are handled the same way as a failed validation after login.
                if (intent != null && intent.hasExtra(getString(R.string.cartValid))) {
                    validationMessage = intent.getStringExtra(getString(R.string.cartValid));

                    if (validationMessage.equalsIgnoreCase("false")) {
                        syncItems = (ArrayList<ShoppingCartItem>) intent.getExtras().getSerializable(getString(R.string.validate_list));
                        if (syncItems != null && syncItems.size() > 0) {
                            validationFailed = true;
                            if (adapter != null) {
                                adapter.updateItems(syncItems, fromPlaceOrder);
                                updateCartTotals();
                            } else {
                                adapter = new CartAdapter(syncItems, fromPlaceOrder);
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    }
                }
            }

        } catch (Exception exp) {
            new ErrorReporter(activity, exp, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }


    /**
     * Shows a non-cancelable alert with the given message.
     */
    private void showValidationFailedPopup(String message) {
        try {

            LogUtil.log("CarPg-showValidationFailedPopup");
            AlertDialog.Builder alertDialogBuilder;

            // Built without a theme. The title is always the update-cart alert, and only the
            // message changes.
            alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder
                    .setTitle(getString(R.string.dialog_update_cart_alert));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setMessage(message);
            alertDialogBuilder.setPositiveButton(getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.create().show();
        } catch (Exception exp) {
            new ErrorReporter(activity, exp, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Hides all the cart layout components and shows the empty cart screen.
     */
    void showEmptyCart() {
        RelativeLayout topLayout = (RelativeLayout) rootView.findViewById(R.id.layout_item_rupees);
        topLayout.setVisibility(View.GONE);
        // Looked up again only when the field is already set; the visibility call below needs
        // recyclerView to be non-null.
        if (recyclerView != null) {
            recyclerView =
                    (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        }
        recyclerView.setVisibility(View.GONE);
        (((RelativeLayout) footerView.findViewById(R.id.layout_price_details))).setVisibility(View.GONE);
        (((RelativeLayout) rootView.findViewById(R.id.layout_place_order))).setVisibility(View.GONE);
        (((RelativeLayout) rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout))).setVisibility(View.VISIBLE);
        ImageView errorImage = (ImageView) rootView.findViewById(R.id.error_screen_purpose_image);
        Button shopNowButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        // The width is set in pixels from a dimension resource, without a further layout request.
        shopNowButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.home_page_item_height);
        shopNowButton.setText(getString(R.string.continue_shopping));
        TextView datDescription = (TextView) rootView.findViewById(R.id.error_screen_description);

        errorImage.setImageResource(R.drawable.new_error_empty_cart);
        datDescription.setText(getString(R.string.shopping_cart_is_empty));


        shopNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LogUtil.log("CarPg-shopNowButton-setOnClickListener");
                    // The cart type read in onCreateView decides the button's effect; for example
                    // "secondary" closes the hosting activity instead of navigating.
                    switch (cartType) {
                        case "secondary":
                            activity.finish();
                            break;
                        case "drawer":
                            navigator.onAction(activity.getString(R.string.config_shop_home), cartType);
                            break;
                        default:
                            navigator.onAction(activity.getString(R.string.config_shop_home), "change_tab_to_home");
                            break;
                    }
                } catch (Exception exp) {
                    new ErrorReporter(activity, exp, activity.getString(R.string.app_id),
                            activity.getString(R.string.api_key),
                            getContext().getClass().getSimpleName()).execute();
                }
            }
        });
    }


    /**
     * Sends a type 9 delete for the item at that index, with the whole item and order details
     * requested. When the row's availability text is visible, meaning it shows a stock warning,
     * the request also carries the out-of-stock flag. An index outside cartItems throws and is
     * reported. The reply arrives in the delete branch of handleCartUpdateResponse.
     */
    public void requestRemoveItem(int itemIndex, TextView textView) {
        try {
            ShoppingCartItem item = cartItems.get(itemIndex);
            progressBar.setVisibility(View.VISIBLE);
            transparentOverlay.setVisibility(View.VISIBLE);
            transparentOverlay.setBackgroundColor(Color.TRANSPARENT);

            Bundle deleteBundle = new Bundle();
            deleteBundle.putBoolean("send_order_details", true);
            deleteBundle.putString("TAG", getString(R.string.delete));
            if (textView.getVisibility() == View.VISIBLE) {
                deleteBundle.putString(getString(R.string.outOfStock), getString(R.string.outOfStock));
            }
            deleteBundle.putSerializable(getString(R.string.cart_item), item);
            sendRequest(9, deleteBundle);
        } catch (Exception exp) {
            new ErrorReporter(getActivity(), exp,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }

    }

    /**
     * Only the yes button removes the item; cancel runs no code and just closes the dialog.
     */
    private void confirmRemoveItem(final int index, final TextView itemAvailability) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.should_remove_item_cart)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestRemoveItem(index, itemAvailability);
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
        android.support.v7.app.AlertDialog theDialog = builder.create();
        theDialog.show();
    }

    /**
     * Checks every integration view, using the model tagged on it by renderIntegrations, and marks
     * each required field whose value is empty rather than stopping at the first. A local delivery
     * model fails when no time has been picked, because only a chosen time fills its value; the
     * date and time fields are marked on their own. Required models of other types never fail.
     */
    private boolean validateIntegrations() {
        boolean validated = true;
        for (int i = 0; i < integrationsLayout.getChildCount(); i++) {
            View childView = integrationsLayout.getChildAt(i);
            IntegrationsModel model = (IntegrationsModel) childView.getTag();
            if (model.isRequired() && TextUtils.isEmpty(model.getValue())) {
                switch (model.getType()) {
                    case "local_delivery":
                        CartLocalDeliveryModel details = (CartLocalDeliveryModel) model.getDetailsObject();
                        if (TextUtils.isEmpty(details.getSelected_display_date())) {
                            EditText dateSelectorBtn = (EditText) childView.findViewById(R.id.ui_datepicker_btn);
                            TextInputLayout dateSelectorTextInputLayout = (TextInputLayout) childView.findViewById(R.id.ui_datepicker_textinput);
                            dateSelectorTextInputLayout.setErrorEnabled(true);
                            // A blank but non-empty error turns on the error state without
                            // readable text; the red text color marks the field.
                            dateSelectorTextInputLayout.setError("  ");
                            dateSelectorBtn.setTextColor(Color.RED);
                        }
                        if (TextUtils.isEmpty(details.getSelected_time())) {
                            EditText timeSelectorBtn = (EditText) childView.findViewById(R.id.ui_timepicker_btn);
                            TextInputLayout timeSelectorTextInputLayout = (TextInputLayout) childView.findViewById(R.id.ui_timePicker_textinput);
                            timeSelectorTextInputLayout.setErrorEnabled(true);
                            timeSelectorTextInputLayout.setError("  ");
                            timeSelectorBtn.setTextColor(Color.RED);
                        }
                        validated = false;
                        break;
                    case "note":
                        TextInputLayout inputLayout = (TextInputLayout) integrationsLayout.
                                getChildAt(i).findViewById(R.id.ui_Material_midText_TextInputLayout);
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError("  ");
                        validated = false;
                        break;
                }
            }
        }
        return validated;
    }

    /**
     * Sends the type 31 validation request with order details; handleValidateResponse takes the
     * reply.
     */
    private void requestValidation() {
        Bundle validationBundle = new Bundle();
        validationBundle.putString("TAG", getString(R.string.validate));
        validationBundle.putBoolean("send_order_details", true);
        sendRequest(31, validationBundle);
    }

    /**
     * Sends a type 9 update carrying the target quantity under "ID" and the item at that index. A
     * transparent overlay blocks taps until the update branch of handleCartUpdateResponse hides
     * it.
     */
    public void requestQuantityUpdate(int itemIndex, int targetQuantity) {
        ShoppingCartItem item = cartItems.get(itemIndex);
        progressBar.setVisibility(View.VISIBLE);
        transparentOverlay.setVisibility(View.VISIBLE);
        transparentOverlay.setBackgroundColor(Color.TRANSPARENT);

        Bundle updateBundle = new Bundle();
        updateBundle.putString("TAG", getString(R.string.tag_update));
        updateBundle.putInt("ID", targetQuantity);
        updateBundle.putBoolean("send_order_details", true);
        updateBundle.putSerializable(getString(R.string.cart_item), item);
        sendRequest(9, updateBundle);
    }
    /**
     * A dialog for changing the quantity of one cart item, picked by its index in cartItems. The
     * item is read when the dialog is built, so the index must still be valid at that point.
     */
    public class EditCartItemDialog extends Dialog {
        ShoppingCartFragment fragment;
        int position = 0;
        EditText quantityInput = null;
        Variant selectedVariant = null;

        public EditCartItemDialog(ShoppingCartFragment fragment, int position) {
            super(getActivity());
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature has to be requested before setContentView; Android refuses
            // window features once content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.shopping_cart_edit_item);
            populate();
        }

        /**
         * Fills the title, the variant options and the current quantity, then wires the buttons.
         * Any setup failure is reported and leaves the dialog partly filled.
         */
        private void populate() {
            try {
                ShoppingCartItem item = cartItems.get(position);
                ProductModel product = item.getProduct();
                TextView productTitle = (TextView) findViewById(R.id.txt_product_title);
                if (!TextUtils.isEmpty(product.getTitle())) {
                    productTitle.setText(Html.fromHtml(product.getTitle()));
                } else {
                    productTitle.setText("");
                }
                if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                    // Starts with the first variant, then takes any variant whose id matches the
                    // item's, ignoring case; the last match wins.
                    selectedVariant = product.getVariantList().get(0);
                    ArrayList<Variant> variantList = product.getVariantList();
                    for (int index = 0; index < variantList.size(); index++) {
                        if (!TextUtils.isEmpty(variantList.get(index).getVariants_Id()) && !TextUtils.isEmpty(item.getVariant_id())) {

                            String variantId = variantList.get(index).getVariants_Id();
                            if (item.getVariant_id().equalsIgnoreCase(variantId)) {
                                selectedVariant = variantList.get(index);
                            }
                        }
                    }
                }
                if (product.getOptionList() != null && selectedVariant != null) {
                    TextView variantOption1 = (TextView) findViewById(R.id.txt_product_variant_option_1);
                    TextView variantOption2 = (TextView) findViewById(R.id.txt_product_variant_option_2);
                    TextView variantOption3 = (TextView) findViewById(R.id.txt_product_variant_option_3);
                    String option1 = "";

                    ArrayList<ProductOptions> optionsList = selectedVariant.getOptionList();
                    // Option names are joined with " / ", so options Red and M read "Red / M".
                    // Names containing the default title value are left out.
                    for (int index = 0; index < optionsList.size(); index++) {

                        if (optionsList.get(index).getName() != null && !TextUtils.isEmpty(optionsList.get(index).getName())) {
                            String optionName = optionsList.get(index).getName();
                            if (!optionName.contains(getResources().getString(R.string.default_title_value))) {
                                option1 = option1 + Html.fromHtml(optionName);
                                if (index < optionsList.size() - 1) {
                                    option1 = option1 + " / ";
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(option1)) {
                        variantOption1.setVisibility(View.VISIBLE);
                        variantOption1.setText(option1);
                    } else {
                        variantOption1.setVisibility(View.GONE);
                    }
                } else {
                    (findViewById(R.id.layout_product_info)).setVisibility(View.GONE);
                }
                quantityInput = (EditText) findViewById(R.id.spinner_product_quantity);
                quantityInput.setText(String.valueOf(cartItems.get(position).getQuantity()));
                // Puts the cursor after the current quantity so typing replaces or extends it.
                quantityInput.setSelection(quantityInput.getText().length());

                Button addButton = (Button) findViewById(R.id.btn_add_edited_item);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field or a number below 1 shows a message and keeps the dialog
                        // open. A new quantity, such as 5 in place of 2, sends an update and
                        // closes the dialog; the same quantity just closes it.
                        if (!TextUtils.isEmpty(quantityInput.getText().toString())) {
                            int newQuantity = Integer.parseInt(quantityInput.getText().toString());
                            LogUtil.log("CarPg-btn_add_edited_item-setOnClickListener-quantity-" + newQuantity);
                            if (newQuantity < 1) {
                                showMessage(getString(R.string.cart_edit_quantity));
                            } else {
                                if (newQuantity != cartItems.get(position).getQuantity()) {
                                    fragment.requestQuantityUpdate(position, newQuantity);
                                    dismiss();
                                } else {
                                    dismiss();
                                }
                            }
                        } else {
                            showMessage(getString(R.string.cart_edit_quantity_empty));
                        }

                    }
                });
                Button cancelButton = (Button) findViewById(R.id.btn_cancel_edit_item);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            } catch (Exception exp) {
                new ErrorReporter(getActivity(), exp,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * When integrations exist they are checked first, and a failure scrolls to the integrations
     * row and stops. Next the local stock check runs against syncItems; if it passes, the order is
     * tracked, input is blocked and validation is requested, and otherwise a popup explains the
     * failure.
     */
    class PlaceOrderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            LogUtil.log("CarPg-PlaceOrderClickListener-onClick");
            boolean validated = true;
            if (integrations != null && integrations.size() > 0) {
                validated = validateIntegrations();
                if (!validated) {
                    // Rows are the items, then the footer, then the integrations, so with 3 items
                    // the integrations row is position 4.
                    recyclerView.scrollToPosition(cartItems.size() + 1);
                }
            }
            if (validated) {
                if (!hasOutOfStockItems(syncItems)) {
                    prepareOrderTracking();
                    progressBar.setVisibility(View.VISIBLE);
                    transparentOverlay.setVisibility(View.VISIBLE);
                    transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                    requestValidation();
                } else {
                    showValidationFailedPopup(getString(R.string.cart_valiaton_failed));
                }
            }
        }
    }


    // opens the quantity editor for the tapped cart item
    class ItemButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is the adapter position set when the row was bound; a missing or negative
            // tag opens nothing.
            Integer position = (Integer) view.getTag();
            if (position != null && position >= 0) {
                EditCartItemDialog dialog = new EditCartItemDialog(ShoppingCartFragment.this,
                        position.intValue());
                dialog.show();
            }
        }
    }

    /**
     * Maps each reply's request number to its handler and ignores unknown numbers. The lint
     * warning is suppressed; as an inner class, this handler keeps the fragment reachable while
     * messages are queued.
     */
    @SuppressLint("HandlerLeak")
    private class CartHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9:
                    saveRecyclerState(); // keep the list position before the list is rebuilt
                    handleCartUpdateResponse(msg);
                    break;
                case 30:
                    handleSyncResponse(msg);
                    break;
                case 43:
                    handleCheckoutResponse(msg);
                    break;
                case 27:
                    saveRecyclerState(); // keep the list position before the list is rebuilt
                    handleOrderDetailsResponse(msg);
                    break;
                case 8:
                    handleLoginCheck(msg);
                    break;
                case 31:
                    handleValidateResponse(msg);
                    break;
                case 16:
                    handleCheckoutLoginResponse(msg);
                    break;
                case 35:
                    handleCouponResponse(msg);
                    restoreRecyclerState(); // bring back the saved list position
                    break;
                case 34:
                    handleCartDetailsResponse(msg);
                    break;
                case 59:
                    handleIntegrationResponse(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one row per cartItems entry, then the shared footer and integrations views. Rows
     * always come from the fragment's cartItems, while syncItems, validationFailed and
     * cartRequestPending decide how each row's stock state is shown.
     */
    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int footerViewType = 2;
        private Picasso imageLoader;

        /**
         * The footer argument is not stored; the shared footerView field is used for the footer
         * row.
         */
        CartAdapter(View footerView) {
            imageLoader = Picasso.with(getContext());
        }
        /**
         * The list argument is not stored; this constructor only sets fromPlaceOrder, and rows
         * still come from cartItems.
         */
        public CartAdapter(ArrayList<ShoppingCartItem> list, boolean isFromPlaceOrder) {
            imageLoader = Picasso.with(getContext());
            fromPlaceOrder = isFromPlaceOrder;
        }
        /**
         * Replaces syncItems and rebinds every row, so the stock marks are recomputed against the
         * new list.
         */
        public void updateItems(ArrayList<ShoppingCartItem> list, boolean isFromPlaceOrder) {
            syncItems = list;
            fromPlaceOrder = isFromPlaceOrder;
            notifyDataSetChanged();
        }

        /**
         * With 3 items, positions 0 to 2 are item rows (type 1), position 3 is the footer (type 2)
         * and position 4 is the integrations (type 3).
         */
        @Override
        public int getItemViewType(int position) {
            int type = 1;
            int endPositionForCartItems = 0;
            if (cartItems != null) {
                endPositionForCartItems = cartItems.size() + 2;
            }
            if (position == endPositionForCartItems - 1) {
                type = 3;
            } else if (position == endPositionForCartItems - 2) {
                type = 2;
            }
            return type;
        }

        /**
         * The position itself serves as the id.
         */
        @Override
        public long getItemId(int position) {
            int itemPosition = position;
            return position;
        }

        /**
         * An empty or null cart has no rows at all, so the footer and integrations disappear with
         * the items; otherwise there are two extra rows.
         */
        @Override
        public int getItemCount() {
            int itemsCount = 0;
            if (cartItems == null || cartItems.size() <= 0) {
                itemsCount = 0;
            } else {
                itemsCount = cartItems.size() + 2;
            }
            return itemsCount;
        }

        /**
         * Item rows get a fixed image size from the image config: square uses the list-item width
         * for both sides, and vertical makes the height 1.5 times the width (200 gives 300). Any
         * other value, or no config, passes -1 to keep the layout's size. Footer and integrations
         * holders wrap the single shared views, which each appear once.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1: // Shopping cart item
                    int width = -1;
                    int height = -1;
                    if (imageConfig != null) {
                        switch (imageConfig.getImage_view_type()) {
                            case "square":
                                width = (int) activity.getResources().getDimension(
                                        R.dimen.product_listitem_width);
                                height = width;
                                break;
                            case "vertical":
                                width = (int) activity.getResources().getDimension(
                                        R.dimen.product_listitem_width);
                                height = (int) (width * 1.5);
                                break;
                        }
                    }
                    View v = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.shopping_cart_item, null);

                    ItemViewHolder vh = new ItemViewHolder(v, width, height);
                    holder = vh;
                    break;

                case footerViewType: // Footer layout
                    FooterViewHolder footerViewHolder = new FooterViewHolder(footerView);
                    holder = footerViewHolder;

                    break;

                case 3:
                    IntegrationsViewHolder integrationsViewHolder = new IntegrationsViewHolder(integrationsView);
                    holder = integrationsViewHolder;
                    break;

            }

            return holder;
        }

        /**
         * Item rows bind cartItems at the same position. Binding the footer re-runs
         * displayOrderDetails, which recomputes orderTotal and the header. Integrations rows need
         * no binding, because renderIntegrations manages their content.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, final int position) {
            switch (genericHolder.getItemViewType()) {

                case 1: // Shopping cart item

                    try {
                        ImageInfo imgIn = null;
                        final ItemViewHolder holder = (ItemViewHolder) genericHolder;
                        final ShoppingCartItem item = cartItems.get(position);
                        String variantId = item.getVariant_id();
                        String imageId = "";
                        final ProductModel product = item.getProduct();
                        // When the item's variant has images, the product image whose id matches
                        // the variant's first image is used; if no product image matches, imgIn
                        // stays null and the placeholder is shown. Without a variant image, the
                        // product's first image is used.
                        if (product.getImageInfoList() != null && product.getImageInfoList().size() > 0) {

                            if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                                ArrayList<Variant> variantList = product.getVariantList();
                                for (int index = 0; index < variantList.size(); index++) {
                                    if (!TextUtils.isEmpty(variantList.get(index).getVariants_Id()) &&
                                            !TextUtils.isEmpty(variantId) &&
                                            variantId.equalsIgnoreCase(variantList.get(index).getVariants_Id())) {
                                        if (variantList.get(index).getImageInfoArrayList() != null
                                                && variantList.get(index).getImageInfoArrayList().size() > 0) {
                                            ArrayList<ImageInfo> imageInfoArrayList = variantList.get(index).getImageInfoArrayList();
                                            for (int k = 0; k < imageInfoArrayList.size(); k++) {
                                                imageId = imageInfoArrayList.get(0).getImageId();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(imageId)) {
                                ArrayList<ImageInfo> imageInfoList = product.getImageInfoList();
                                for (int k = 0; k < imageInfoList.size(); k++) {
                                    String tempId = imageInfoList.get(k).getImageId();
                                    if (!TextUtils.isEmpty(tempId) && tempId.equalsIgnoreCase(imageId)) {
                                        imgIn = product.getImageInfoList().get(k);
                                        break;
                                    }
                                }
                            } else {
                                imgIn = product.getImageInfoList().get(0);
                            }

                            if (imgIn != null && !TextUtils.isEmpty(imgIn.getSrc())) {
                                try {
                                    final String imgPath = imgIn.getSrc();
                                    final int width = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    final int height = (int) getResources().getDimension(R.dimen.product_listitem_height);
                                    // The first load resizes to the list-item size, scales and
                                    // centre-crops. If it fails, a second load without resize or
                                    // crop is tried, and only if that also fails is the grey
                                    // placeholder set.
                                    imageLoader.load(imgPath).resize(width, (int) getResources().getDimension(R.dimen.product_listitem_height))
                                            .transform(new ru.truba.touchgallery.ScaleTransformation(activity, width, height))
                                            .centerCrop()
                                            .into(holder.productImage,
                                                    new ru.truba.touchgallery.ProgressCallback(holder.imageProgress) {
                                                        @Override
                                                        public void onLoaded() {
                                                            if (this.progressBar != null) {
                                                                this.progressBar.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailed() {
                                                            if (this.progressBar != null) {
                                                                this.progressBar.setVisibility(View.GONE);
                                                            }
                                                            imageLoader.load(imgPath).transform(new ru.truba.touchgallery.ScaleTransformation(activity, width, height))
                                                                    .into(holder.productImage,
                                                                            new ru.truba.touchgallery.ProgressCallback(holder.imageProgress) {
                                                                                @Override
                                                                                public void onLoaded() {
                                                                                }

                                                                                @Override
                                                                                public void onFailed() {

                                                                                    holder.productImage.setBackgroundColor(holder.productImage.getResources().getColor(R.color.image_background_gray));
                                                                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                                                }
                                                                            });
                                                        }
                                                    });
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                    new ErrorReporter(getActivity(), exp,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            getClass().getSimpleName()).execute();
                                }
                            } else {
                                holder.imageProgress.setVisibility(View.GONE);
                                holder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            }

                        } else {
                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            holder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                            holder.imageProgress.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(product.getTitle())) {
                            holder.productName.setText(Html.fromHtml(product.getTitle()));
                        } else {
                            holder.productName.setText("");
                        }


                        //check product availability
                        boolean isInStock = true;
                        // A row starts out in stock. A matching variant whose quantity check fails
                        // marks it out of stock and clears fromPlaceOrder, unless validationFailed
                        // is set.
                        if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                            for (int v = 0; v < product.getVariantList().size(); v++) {
                                Variant variant = product.getVariantList().get(v);
                                if (variant.getVariants_Id().equals(item.getVariant_id())) {
                                    if (!variant.isQuantityCheck() && !validationFailed) {
                                        isInStock = false;
                                        fromPlaceOrder = false;
                                    }
                                    break;
                                }
                            }
                        }


                        int primaryQuantity = -1;
                        boolean foundInSync = false;
                        String outOfStockVariantId = item.getVariant_id();
                        int foundItemIndex = -1;
                        // When validationFailed is set, a server item that is not flagged out of
                        // stock marks the row as not in stock. Finding the item also records its
                        // server quantity for the comparison below.
                        if (syncItems != null) {
                            for (int v = 0; v < syncItems.size(); v++) {
                                ShoppingCartItem itemTemp = syncItems.get(v);
                                if (outOfStockVariantId.equalsIgnoreCase(itemTemp.getVariant_id())) {
                                    if (!itemTemp.isOutOfStock() && validationFailed) {
                                        isInStock = false;
                                    }
                                    foundInSync = true;
                                    foundItemIndex = v;
                                    break;
                                }
                            }
                        }
                        // For an in-stock item found on the server with a larger local quantity, a
                        // server quantity below 1 strikes the quantity, shows out of stock, flags
                        // the item and disables editing. Otherwise the row shows "only N
                        // available" in orange with editing allowed; for example, 5 local against
                        // 2 gives N = 2. Every other case shows the plain quantity.
                        if (foundInSync) {
                            if (foundItemIndex != -1) {
                                primaryQuantity = syncItems.get(foundItemIndex).getQuantity();
                            }
                            int currentQuantity = item.getQuantity();
                            if (isInStock) {
                                if (currentQuantity > primaryQuantity) {
                                    if (primaryQuantity < 1) {
                                        holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                        holder.quantityText.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                        holder.availabilityText.setVisibility(View.VISIBLE);
                                        holder.availabilityText.setText(R.string.outOfStock);
                                        item.setIsOutOfStock(true);
                                        holder.editButton.setEnabled(false);
                                        holder.editButton.setClickable(false);
                                        holder.editText.setEnabled(false);
                                        holder.editText.setClickable(false);
                                        holder.availabilityText.setTextColor(getResources().getColor(R.color.product_discount_color));
                                    } else {
                                        holder.quantityText.setText(String.format(activity.getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                        holder.quantityText.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                        holder.availabilityText.setVisibility(View.VISIBLE);
                                        holder.availabilityText.setText(String.format(activity.getString(R.string.msg_only_product_available), primaryQuantity));
                                        holder.availabilityText.setTextColor(getResources().getColor(R.color.orange_color));
                                        holder.editButton.setEnabled(true);
                                        holder.editButton.setClickable(true);
                                        holder.editText.setEnabled(true);
                                        holder.editText.setClickable(true);
                                    }
                                } else {
                                    holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                    holder.availabilityText.setVisibility(View.GONE);
                                    holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                    holder.editButton.setEnabled(true);
                                    holder.editButton.setClickable(true);
                                    holder.editText.setEnabled(true);
                                    holder.editText.setClickable(true);

                                }
                            } else {
                                holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                holder.availabilityText.setVisibility(View.GONE);
                                holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                holder.editButton.setEnabled(true);
                                holder.editButton.setClickable(true);
                                holder.editText.setEnabled(true);
                                holder.editText.setClickable(true);
                            }
                        } else {
                            // An item missing from the server list is shown as out of stock when
                            // online, when syncItems is null or when it has entries, unless a cart
                            // request is still pending. Offline with an empty list, or while a
                            // request is pending, the row is drawn normally.
                            if (networkChecker.isConnected() || syncItems == null || syncItems.size() > 0) {
                                if (!cartRequestPending) {
                                    holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                    holder.quantityText.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    holder.availabilityText.setVisibility(View.VISIBLE);
                                    holder.availabilityText.setText(R.string.outOfStock);
                                    holder.editButton.setEnabled(false);
                                    holder.editButton.setClickable(false);
                                    holder.editText.setEnabled(false);
                                    holder.editText.setClickable(false);
                                    holder.availabilityText.setTextColor(getResources().getColor(R.color.product_discount_color));
                                } else {
                                    holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                    holder.availabilityText.setVisibility(View.GONE);
                                    holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                    holder.editButton.setEnabled(true);
                                    holder.editButton.setClickable(true);
                                    holder.editText.setEnabled(true);
                                    holder.editText.setClickable(true);
                                }
                            } else {
                                holder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                holder.availabilityText.setVisibility(View.GONE);
                                holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                holder.editButton.setEnabled(true);
                                holder.editButton.setClickable(true);
                                holder.editText.setEnabled(true);
                                holder.editText.setClickable(true);
                            }
                        }
                        if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                            // Starts from the variant at the item's variant index and switches to
                            // any variant whose id matches the item's, ignoring case; the last
                            // match wins.
                            Variant selectedVariant = product.getVariantList().get(item.getVariantIndex());
                            ArrayList<Variant> variantList = product.getVariantList();
                            for (int index = 0; index < variantList.size(); index++) {
                                if (!TextUtils.isEmpty(variantList.get(index).getVariants_Id()) &&
                                        !TextUtils.isEmpty(variantId) &&
                                        variantId.equalsIgnoreCase(variantList.get(index).getVariants_Id())) {
                                    selectedVariant = variantList.get(index);
                                }
                            }
                            String option = "";
                            ArrayList<ProductOptions> optionsList = selectedVariant.getOptionList();
                            for (int index = 0; index < optionsList.size(); index++) {
                                String optionName = optionsList.get(index).getName();
                                if (!optionName.contains(getResources().getString(R.string.default_title_value))) {
                                    option = option + optionName;
                                    if (index < optionsList.size() - 1) {
                                        option = option + " / ";
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(option)) {
                                holder.variantOption1.setVisibility(View.VISIBLE);
                                holder.variantOption1.setText(Html.fromHtml(option));
                            } else {
                                holder.variantOption1.setVisibility(View.GONE);
                            }
                            float productOriginalPrice = selectedVariant.getOriginal_price();
                            float productDiscountedPrice = selectedVariant.getPrice();

                            //handle original price
                            if (productOriginalPrice > 0) {
                                // The original price shows only when it is above 0, and it is
                                // hidden again below when there is no discount. The discounted
                                // price is always shown.
                                holder.originalPrice.setVisibility(View.VISIBLE);
                                holder.originalPrice.setText(appHelper.formatPrice(String.valueOf(productOriginalPrice)));
                            } else {
                                holder.originalPrice.setVisibility(View.GONE);
                            }
                            holder.discountedPrice.setText(appHelper.formatPrice(String.valueOf(productDiscountedPrice)));

                            // The discount is read only when the original price is not 0. A total
                            // discount of 20 fills msg_percentage_off with formatDiscount of
                            // "20.0".
                            float discount = 0;
                            if (productOriginalPrice != 0) {
                                discount = selectedVariant.getTotal_discount();
                            }
                            if (discount > 0) {
                                String percetage = appHelper.formatDiscount(String.valueOf(discount));
                                holder.discountPercent.setVisibility(View.VISIBLE);
                                holder.discountPercent.setText(String.format(getString(R.string.msg_percentage_off), percetage));
                            } else {
                                holder.originalPrice.setVisibility(View.GONE);
                                holder.discountPercent.setVisibility(View.GONE);
                            }

                            holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            //shipping charges
                            if (selectedVariant.isShippingRequires()) {
                                // A shipping charge above 0 is shown formatted; a zero charge on a
                                // variant that needs shipping shows the shipping-applicable text
                                // instead.
                                holder.shippingLayout.setVisibility(View.VISIBLE);
                                if (selectedVariant.getShippingCharges() > 0) {
                                    holder.shippingValue.setText(appHelper.formatPrice(String.valueOf(selectedVariant.getShippingCharges())));
                                } else {
                                    holder.shippingValue.setText(getResources().getString(R.string.shipping_applicable));
                                }
                            } else {
                                holder.shippingLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.shippingLayout.setVisibility(View.GONE);
                        }
                        //click listener
                        holder.removeButton.setTag(position);
                        // The listeners keep the position from bind time. Both remove controls
                        // pass the availability text, so requestRemoveItem can tell whether the
                        // row shows a stock warning.
                        holder.removeText.setTag(position);
                        holder.removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmRemoveItem(position, holder.availabilityText);
                            }
                        });
                        holder.removeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmRemoveItem(position, holder.availabilityText);
                            }
                        });

                        holder.editButton.setTag(position);
                        holder.editText.setTag(position);
                        // Both edit controls share one listener, which reads the position from the
                        // tag set just above.
                        holder.editButton.setOnClickListener(itemButtonListener);
                        holder.editText.setOnClickListener(itemButtonListener);

                        // A row tap opens product details with the product under "TAG" and the
                        // item's variant id under "ID".
                        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LogUtil.log("CarPg-cartViewHolder-mainRelativeLayout-setOnClickListener-id-" + product.getProduct_id());
                                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", item.getVariant_id());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        });
                    } catch (Exception exp) {
                        new ErrorReporter(getActivity(), exp,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key),
                                getClass().getSimpleName()).execute();
                    }
                    break;
                case footerViewType:
                    displayOrderDetails();
                    break;

            }
        }

        //add view holders
        public class IntegrationsViewHolder extends RecyclerView.ViewHolder {
            /**
             * No fields: the shared integrations view is filled by renderIntegrations, not by
             * binding.
             */
            public IntegrationsViewHolder(View itemView) {
                super(itemView);
            }
        }
        /**
         * Reassigns the fragment's favorite and order-details fields to children of the shared
         * footer view and attaches the favourites listener again; because footerView is shared,
         * these are the same views found in onCreateView.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
                favoriteView = (RelativeLayout) itemView.findViewById(R.id.shopping_cart_faviorite_view);
                favoriteView.setOnClickListener(favoriteClickListener);
                orderDetailsLayout = (LinearLayout) itemView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
            }
        }

        /**
         * Holds the views of one item row. The remove and edit icons are tinted with the same
         * color.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            RelativeLayout shippingLayout;
            ImageView productImage;
            TextView productName;
            ProgressBar imageProgress;
            TextView shippingValue;
            TextView variantOption1;
            TextView variantOption2;
            TextView variantOption3;
            TextView quantityText;
            TextView discountedPrice;
            TextView originalPrice;
            TextView discountPercent;
            ImageView removeButton;
            TextView removeText;
            ImageView editButton;
            TextView editText;
            TextView availabilityText;
            public ItemViewHolder(View itemView, int width, int height) {
                super(itemView);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_user_image);
                shippingLayout = (RelativeLayout) itemView.findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtview_product_name);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.imgView_product_image_pb);
                shippingValue = (TextView) itemView.findViewById(R.id.shipping_charges_shopping_cart_value_textview);
                variantOption1 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_1);
                variantOption2 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_2);
                variantOption3 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_3);
                quantityText = (TextView) itemView.findViewById(R.id.txt_item_qty_value);
                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                originalPrice = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove_item);
                removeButton.setColorFilter(getResources().getColor(R.color.img_remove_color));
                removeText = (TextView) itemView.findViewById(R.id.txt_remove_item);
                editButton = (ImageView) itemView.findViewById(R.id.img_edit_item);
                editButton.setColorFilter(getResources().getColor(R.color.img_remove_color));
                editText = (TextView) itemView.findViewById(R.id.txt_edit_item);
                availabilityText = (TextView) itemView.findViewById(R.id.item_availability_textview);
                // a fixed image size comes from the image config; otherwise only the background is set
                if (width != -1) {
                    // The sizes come from onCreateViewHolder, where -1 means no image config
                    // applied.
                    productImage.getLayoutParams().width = width;
                    productImage.getLayoutParams().height = height;
                } else {
                    productImage.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }
}
