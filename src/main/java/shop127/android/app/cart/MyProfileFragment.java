/*
 * Shows the shopper's profile screen: sign-in state, name and email, latest order, default address
 * and the first wish-list item, plus a push-notification toggle and logout. Each data load goes
 * through sendRequest to the hosting BaseActivity as a numbered request, a Bundle and this
 * fragment's Messenger. Replies come back as Messages that MessageHandler routes by their what
 * value to a handle method, which switches its section between progress, empty, error and content
 * layouts. loadProfile asks for login state and the wish list; a signed-in reply then chains
 * customer-details and order-history requests. Add-to-cart goes out directly or through
 * VariantsChooserDialog, and a successful add removes the item from the wish list.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.buy3.model.Customer;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import io.intercom.android.sdk.Intercom;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CleverTapHelper;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;

import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.EditAddressActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.TrackOrderActivity;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AnalyticsTracker;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

public class MyProfileFragment extends BaseFragment
{
    /**
     * Inflated profile layout. Every view lookup in onCreateView and initComponents goes through
     * it, so it must be assigned before initComponents runs.
     */
    private View rootView = null;
    /**
     * Shared blocking spinner, made non-cancellable in initComponents. Logout and add-to-cart
     * requests show it, and handleLogoutResponse and handleAddToCartResponse dismiss it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Host activity cast to ActionCallback. It is used to switch tabs and to report onDone after
     * logout and add-to-cart replies.
     */
    private ActionCallback activityCallback;
    private LayoutInflater inflater = null;
    private LinearLayoutManager linearlayoutmanager = null;
    private RecyclerView recyclerview = null;
    private CheckBox notificationCheckBox;
    /* WishList displays */
    private RelativeLayout favoriteItemLayout, emptyFavLayout;
    private Button continueShoppingButton;
    private RelativeLayout relativelayout_transparent;
    private RelativeLayout orderProgressLayout, favoriteProgressLayout, favoriteErrorLayout, emptyOrderLayout, myOrderCellLayout, orderErrorLayout;
    /* Address Displays */
    private RelativeLayout addressCellLayout, editAddressLayout, emptyAddressLayout, addressProgressLayout, errorScreenLayout, addressErrorLayout, logoutLayout;
    private TextView addressNameText, addressText, cityText, pincodeText, stateText, countryText, companyText, mobileText;
    /* Variables */
    private Customer customer;
    private TextView userNameText, userEmailText, errorDescriptionText;
    private WishListAdapter wishListAdapter = null;
    private int selectedPosition = -1;
    private int requestCount = 0;
    /**
     * One listener instance is attached to the profile card's remove icon and to every adapter
     * row's remove icon.
     */
    private RemoveClickListener removeClickListener = null;
    private AddToCartClickListener addToCartListener = null;
    /**
     * Reply channel passed with every request. It wraps the MessageHandler built in
     * initComponents, so replies are handled on the thread that created that handler.
     */
    private Messenger messenger;
    /**
     * Cached wish list, replaced from wishListStore on each populateWishList call and sent back
     * with each list request. Index 0 is the item shown in the profile card, and it is the item
     * the card's remove and add-to-cart listeners act on.
     */
    private ArrayList<WishListItem> wishListItems = null;
    /**
     * Source of truth for the wish list; populateWishList re-reads it after every list or
     * add-to-cart reply instead of trusting the cache.
     */
    private ProductStore wishListStore;
    /**
     * First entry of the last order-history reply, set in populateOrders and read by the
     * track-order click handler.
     */
    private Customer.Order latestOrder;
    private LinearLayout orderListLayout, addressHeadingLayout;
    private RelativeLayout loginLayout, otherDetailsLayout, customerProgressLayout, userInfoLayout, trackOrderLayout, orderViewMoreLayout, favViewMoreLayout;
    private Button startShoppingButton;
    private Button addToCartButton;
    private ImageView removeProductImage, productImageView;
    private ProgressBar imageProgressBar;
    private TextView productNameText, mrpText, discountedPriceText, discountPercentText, orderIdText, orderDateText, orderItemText, orderTotalText, loginText;
    private ProductModel product = null;
    private Button addAddressButton, retryButton;
    /**
     * Comes from the wish-list reply, defaulting to true when the key is absent. When false,
     * populateWishList and the chooser dialog prefer in-stock variants, and the dialog filters
     * option values.
     */
    private boolean showOutOfStock = true;
    private RelativeLayout viewMoreAddressLayout;
    private Picasso picasso;
    /**
     * Index most recently passed to moveWishItemToCart.
     */
    private int selectedIndex;
    private AnalyticsTracker analytics;
    private AppController userSession;
    private ScrollView scrollView;
    /**
     * Set to true while the logout dialog is open and cleared by OK or Cancel. A session-expired
     * reply from customer details or order history opens no second dialog while it is true.
     */
    private boolean loggingOut = false;

    /**
     * Inflates the profile layout without a parent, then runs initComponents, which already sends
     * the first data requests. Only after that does it wire the notification toggle, because that
     * toggle is looked up here and not in initComponents.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogUtil.log("ProPg-onCreateView");
        this.inflater = inflater;

        rootView = this.inflater.inflate(R.layout.fragment_profile, null);
        picasso = Picasso.with(getContext());
        initComponents();

        notificationCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_notification);
        RelativeLayout notificationLayout = (RelativeLayout) rootView.findViewById(R.id.relative_notification);
        TextView seperatorText = (TextView) rootView.findViewById(R.id.textview_seperator);
        // Analytics helper used later by the share listener to record product shares.
        analytics = AnalyticsTracker.getInstance(activity);

        // Preview builds hide the notification row and its separator, so the toggle cannot be
        // changed there.
        if (AppConfig.settings.is_preview_app())
        {
            notificationLayout.setVisibility(View.GONE);
            seperatorText.setVisibility(View.GONE);
        }
        // The stored setting is read with a false first argument before the listener is attached.
        // This seeds the checkbox without firing onCheckedChanged, so nothing is written or pushed
        // to CleverTap on creation.
        notificationCheckBox.setChecked(appHelper.notificationSetting(false, false));
        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saves the new choice first (true as the first argument writes), then mirrors it
                // to the analytics profile.
                appHelper.notificationSetting(true, isChecked);
                updateClevertapProfile(isChecked);
            }
        });
        return rootView;
    }

    /**
     * Pushes a CleverTap profile built from the customer held by SDKUtility: full name, email,
     * customer id and three channel flags. Only the push flag follows the toggle; the email and
     * SMS flags are always sent as true. Any exception, from missing customer data or from the
     * analytics calls, is sent to ErrorReporter instead of escaping to the checkbox listener.
     */
    private void updateClevertapProfile(boolean isEnabled)
    {
        try
        {
            CleverTapAPI cleverTapInstance = CleverTapHelper.getInstance(activity);
            // The return value is not used; the instance call comes before the static getCustomer
            // read below.
            SDKUtility.getInstance(activity);
            Customer customer = SDKUtility.getCustomer();
            HashMap<String, Object> profileUpdate = new HashMap<>();
            // With a null first or last name, string concatenation yields the text null for that
            // part instead of failing.
            profileUpdate.put("Name", customer.firstName + " " + customer.lastName);
            profileUpdate.put("Email", customer.email);
            profileUpdate.put("Identity", customer.customerId);
            profileUpdate.put("MSG-email", true);
            profileUpdate.put("MSG-push", isEnabled);
            profileUpdate.put("MSG-sms", true);
            cleverTapInstance.pushProfile(profileUpdate);
            DebugLog.log("ProPg-", "Analytics : Clevertap");
            // Logs every pushed attribute as key : value for debugging; a null value throws here
            // and lands in the catch below.
            for (Map.Entry<String, Object> attribute : profileUpdate.entrySet())
            {
                DebugLog.log("ProPg-", attribute.getKey().toString() + " : " + attribute.getValue().toString());
            }
        }
        catch (Exception e)
        {
            new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), this.getContext().getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sets up the whole screen in one pass: a non-cancellable progress dialog, the host cast to
     * ActionCallback (a host that does not implement it fails with ClassCastException), the
     * Messenger around a new MessageHandler, store and adapter instances, then every section's
     * views and click listeners. loadProfile runs last because it immediately changes the
     * visibility of views that are only looked up above it.
     */
    private void initComponents()
    {
        LogUtil.log("ProPg-initComponents");
        //instantiate the progress screens
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setCancelable(false);
        //find the sync callback
        this.activityCallback = (ActionCallback) activity;
        // message handler for all the events
        messenger = new Messenger(new MessageHandler());
        // Singleton stores bound to the host activity; the wish-list store is read again in each
        // populateWishList.
        wishListStore = ProductStore.getInstance(activity);
        userSession = AppController.getInstance(activity);
        removeClickListener = new RemoveClickListener();
        wishListAdapter = new WishListAdapter(this.getActivity());
        linearlayoutmanager = new LinearLayoutManager(this.getActivity());
        relativelayout_transparent = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        errorScreenLayout = (RelativeLayout) rootView.findViewById(R.id.error_screen_view);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        errorDescriptionText = (TextView) rootView.findViewById(R.id.error_screen_description);
        retryButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        // Retry on the full-screen offline view re-runs loadProfile, which checks connectivity
        // again and either restores the content or shows this error view again.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-error_screen_retry_btn-setOnClickListener");
                loadProfile();
                v.startAnimation(clickAnimation);
            }
        });
        /* UserDetails */
        userInfoLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_userinfo);
        customerProgressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_customer_progress_bar);
        userNameText = (TextView) rootView.findViewById(R.id.textview_user_name);
        userEmailText = (TextView) rootView.findViewById(R.id.textview_user_email);
        /* My profile Login layout*/
        loginLayout = (RelativeLayout) rootView.findViewById(R.id.relative_myprofile_login);
        loginText = (TextView) rootView.findViewById(R.id.btn_myprofile_login);
        loginText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-btn_myprofile_login-setOnClickListener");
                // Login is started for a result with request code 201. onActivityResult only
                // reacts to that code, so both places must change together.
                Intent profileIntent = new Intent(activity, LoginActivity.class);
                profileIntent.putExtra("isFromPlaceOrder", true);
                profileIntent.putExtra(activity.getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
                profileIntent.putExtra("is_guest_login", false);
                startActivityForResult(profileIntent, 201);
                // Slide transition for the new screen; the same pair of animations is used for
                // every navigation from this fragment.
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });
        /* Initialized for Custom Styles */
        /* Fav Custom Styles */
        favoriteItemLayout = (RelativeLayout) rootView.findViewById(R.id.layout_favorite_item);
        emptyFavLayout = (RelativeLayout) rootView.findViewById(R.id.empty_fav_RelativeLayout);
        continueShoppingButton = (Button) rootView.findViewById(R.id.btn_continue_shopping);
        imageProgressBar = (ProgressBar) rootView.findViewById(R.id.product_grid_item_image_progressBar);
        productNameText = (TextView) rootView.findViewById(R.id.txtView_product_name);
        discountedPriceText = (TextView) rootView.findViewById(R.id.txt_price_discounted);
        mrpText = (TextView) rootView.findViewById(R.id.txt_price_mrp);
        discountPercentText = (TextView) rootView.findViewById(R.id.txt_discount_percent);
        favViewMoreLayout = (RelativeLayout) rootView.findViewById(R.id.relative_fav_view_more);
        productImageView = (ImageView) rootView.findViewById(R.id.imgView_product_image);
        removeProductImage = (ImageView) rootView.findViewById(R.id.imgView_remove_product);
        removeProductImage.setColorFilter(getResources().getColor(R.color.img_remove_color));
        addToCartButton = (Button) rootView.findViewById(R.id.btn_add_to_cart);
        addToCartButton.setOnClickListener(addToCartListener);
        /* Order Layout Custom Styles */
        orderProgressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_order_progress_bar);
        favoriteProgressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_favorite_progress_bar);
        favoriteErrorLayout = (RelativeLayout) rootView.findViewById(R.id.layout_favorite_error);
        continueShoppingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LogUtil.log("ProPg-btn_continue_shopping-setOnClickListener");
                    // Leaves the profile by asking the host, through ActionCallback, to switch to
                    // the home tab; any failure is reported, not thrown.
                    activityCallback.onAction(activity.getString(R.string.config_shop_home), "change_tab_to_home");
                }
                catch (Exception e)
                {
                    new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                }

            }
        });
        favViewMoreLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LogUtil.log("ProPg-relative_fav_view_more-setOnClickListener");
                    // Feature details travel to MainActivityContainer as a JSON string extra; a
                    // JSONException from put is caught below and reported.
                    JSONObject featureJson = new JSONObject();
                    featureJson.put("feature_name", activity.getString(R.string.label_favorite));
                    featureJson.put("container_id", "6");
                    // Opens the wish list container from the profile
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureJson.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    // After starting the container, the host is also told to move its tab to
                    // favourites, and the view-more event is tracked with the favourites source
                    // screen.
                    activityCallback.onAction(getResources().getString((R.string.config_shop_profile)), "change_tab_to_favourite");
                    trackViewMoreAnalytics(activity.getString(R.string.tag_source_screen_favorites));
                }
                catch (Exception e)
                {
                    new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                }
            }
        });
        /* Other Details */
        otherDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.relative_other_details);
        orderErrorLayout = (RelativeLayout) rootView.findViewById(R.id.relative_order_error);
        orderIdText = (TextView) rootView.findViewById(R.id.textview_orderId);
        orderDateText = (TextView) rootView.findViewById(R.id.textview_order_date);
        orderItemText = (TextView) rootView.findViewById(R.id.textview_order_item);
        orderTotalText = (TextView) rootView.findViewById(R.id.textview_order_total);
        orderListLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_order_list);
        trackOrderLayout = (RelativeLayout) rootView.findViewById(R.id.relative_order_track_order);
        orderViewMoreLayout = (RelativeLayout) rootView.findViewById(R.id.relative_order_view_more);
        myOrderCellLayout = (RelativeLayout) rootView.findViewById(R.id.relative_myorder_cell);
        emptyOrderLayout = (RelativeLayout) rootView.findViewById(R.id.empty_myorder_RelativeLayout);
        startShoppingButton = (Button) rootView.findViewById(R.id.btn_start_shopping);
        startShoppingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    LogUtil.log("ProPg-btn_start_shopping-setOnClickListener");
                    activityCallback.onAction(activity.getString(R.string.config_shop_home), "change_tab_to_home");
                }
                catch (Exception e)
                {
                    new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                }
            }
        });
        trackOrderLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-relative_order_track_order-setOnClickListener");
                // Opens the latest order's tracking page only when a track URL is present; without
                // one the click does nothing. latestOrder is only set once an order-history reply
                // holding at least one order has been shown.
                if (!TextUtils.isEmpty(latestOrder.getTrackUrl()))
                {
                    Uri uri = Uri.parse(latestOrder.getTrackUrl());
                    // Custom Tab styled with the app theme colour, a visible page title, a
                    // back-arrow close icon and the default share menu item.
                    android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                    builder.setToolbarColor(appHelper.getThemeColor());
                    builder.setShowTitle(true);
                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
                    builder.addDefaultShareMenuItem();
                    builder.build().launchUrl(getActivity(), uri);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    trackOrderAnalytics(latestOrder);
                }
            }
        });
        orderViewMoreLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-relative_order_view_more-setOnClickListener");
                // Opens the full order list screen and records a view-more event with the orders
                // source screen.
                Intent orderIntent = new Intent(getActivity(), TrackOrderActivity.class);
                startActivity(orderIntent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                trackViewMoreAnalytics(activity.getString(R.string.tag_source_screen_orders));
            }
        });
        /* Address Layout Custom Styles */
        addressProgressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_address_progress_bar);
        addressCellLayout = (RelativeLayout) rootView.findViewById(R.id.relative_address_cell);
        addressNameText = (TextView) rootView.findViewById(R.id.textview_name);
        addressText = (TextView) rootView.findViewById(R.id.textview_address);
        companyText = (TextView) rootView.findViewById(R.id.textview_company);
        cityText = (TextView) rootView.findViewById(R.id.textview_city);
        pincodeText = (TextView) rootView.findViewById(R.id.textview_pincode);
        stateText = (TextView) rootView.findViewById(R.id.textview_state);
        countryText = (TextView) rootView.findViewById(R.id.textview_country);
        mobileText = (TextView) rootView.findViewById(R.id.textview_mobile);
        addressHeadingLayout = (LinearLayout) rootView.findViewById(R.id.linear_address_heading);
        viewMoreAddressLayout = (RelativeLayout) rootView.findViewById(R.id.relative_view_more_address);
        editAddressLayout = (RelativeLayout) rootView.findViewById(R.id.relative_edit_address_view);
        addressErrorLayout = (RelativeLayout) rootView.findViewById(R.id.layout_address_error);
        emptyAddressLayout = (RelativeLayout) rootView.findViewById(R.id.empty_address_RelativeLayout);
        addAddressButton = (Button) rootView.findViewById(R.id.btn_add_address);
        addAddressButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-btn_add_address-setOnClickListener");
                // Opens the address editor in add mode. The favorite string is used as both the
                // extra's key and its value, the same pair the edit and view-more address handlers
                // send.
                Intent intent = new Intent(getActivity(), EditAddressActivity.class);
                intent.putExtra("TAG", activity.getString(R.string.add));
                intent.putExtra(activity.getString(R.string.favorite), activity.getString(R.string.favorite));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });
        editAddressLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-relative_edit_address_view-setOnClickListener");
                // Editing needs a loaded address; customer is only set by handleCustomerDetails.
                // The address is passed as a Gson JSON string under the address_model key.
                if (customer.address != null)
                {
                    Intent addressEditIntent = new Intent(getActivity(), EditAddressActivity.class);
                    addressEditIntent.putExtra("TAG", getString(R.string.edit));
                    String addressModelString = new Gson().toJson(customer.address);
                    addressEditIntent.putExtra(activity.getString(R.string.address_model), addressModelString);
                    addressEditIntent.putExtra(activity.getString(R.string.favorite), activity.getString(R.string.favorite));
                    startActivity(addressEditIntent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }

            }
        });
        viewMoreAddressLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-relative_view_more_address-setOnClickListener");
                // Opens the full address list and records a view-more event with the addresses
                // source screen.
                Intent addressesIntent = new Intent(getActivity(), MyAddressesActivity.class);
                addressesIntent.putExtra(getString(R.string.favorite), getString(R.string.favorite));
                startActivity(addressesIntent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                trackViewMoreAnalytics(getString(R.string.tag_source_screen_addresses));
            }
        });
        /* Logout */
        logoutLayout = (RelativeLayout) rootView.findViewById(R.id.relativelayout_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogUtil.log("ProPg-relativelayout_logout-setOnClickListener");
                // A user-started logout is cancellable. The session-expired path calls the same
                // dialog with false, so it offers no way out.
                showLogoutDialog(getString(R.string.dialog_logout_message), true);
            }
        });
        loadProfile();
    }

    /**
     * Builds one analytics event: the feature name is my profile, the action is view more, and the
     * source screen goes into the macro map. Exceptions from JSON building or tracking are
     * reported, not thrown.
     */
    private void trackViewMoreAnalytics(String source_screen)
    {
        try
        {
            EventTracker eventTracker = EventTracker.getInstance(activity);
            JSONObject cleverTapJsonData = new JSONObject();
            cleverTapJsonData.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_my_profile));
            cleverTapJsonData.put(getString(R.string.tag_analytics_action), getString(R.string.action_view_more));
            HashMap<String, Object> macroData = new HashMap<String, Object>();
            macroData.put(getString(R.string.tag_analytics_macro_source_screen), source_screen);
            eventTracker.trackEvent(macroData, cleverTapJsonData);
        }
        catch (Exception exp)
        {
            new ErrorReporter(activity, exp, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Same event shape as trackViewMoreAnalytics, with the track-order action. The macro map
     * carries the order id, the total amount as strings and the my-profile source screen.
     */
    private void trackOrderAnalytics(Customer.Order order)
    {
        try
        {
            EventTracker eventTracker = EventTracker.getInstance(activity);
            JSONObject cleverTapJsonData = new JSONObject();
            cleverTapJsonData.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_my_profile));
            cleverTapJsonData.put(getString(R.string.tag_analytics_action), getString(R.string.action_track_order));
            HashMap<String, Object> macroData = new HashMap<String, Object>();
            macroData.put(getString(R.string.tag_analytics_macro_order_id), String.valueOf(order.orderId));
            macroData.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(order.totalAmount));
            macroData.put(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
            eventTracker.trackEvent(macroData, cleverTapJsonData);
        }
        catch (Exception exp)
        {
            new ErrorReporter(activity, exp, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reacts only to the login screen started with request code 201, and only when its result
     * Intent carries the integer extra login equal to 10. Then the login prompt is hidden and the
     * whole profile reloads. Other results, or a null Intent, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            LogUtil.log("ProPg-onActivityResult-requestCode-" + requestCode);
            if (requestCode == 201 && data != null && data.getIntExtra("login", 0) == 10)
            {
                loginLayout.setVisibility(View.GONE);
                loadProfile();
            }
        }
        catch (Exception e)
        {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * used to display the logout dialog
     *
     * @param message -message to be displayed
     */
    private void showLogoutDialog(String message, boolean isCancellable)
    {
        loggingOut = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        //Setting Dialog Message
        alertDialog.setMessage(message);
        // Starts non-cancellable. Only the isCancellable path below turns back-key dismissal on
        // and adds a Cancel button, so the session-expired dialog can only be confirmed.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // getString and getResources need an attached fragment. A tap after detach returns
                // early, leaving loggingOut true and the dialog open.
                if (!isAdded())
                {
                    return;
                }
                loggingOut = false;
                LogUtil.log("ProPg-logout-setOnClickListener");
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.show();
                Bundle resultBundle = new Bundle();
                resultBundle.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_analytics_value_my_profile));
                // Request 23 is answered with a Message of the same what value, which
                // MessageHandler routes to handleLogoutResponse.
                sendRequest(23, resultBundle);
                dialog.dismiss();
            }
        });
        if (isCancellable)
        {
            alertDialog.setCancelable(true);
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    loggingOut = false;
                    dialog.dismiss();
                }
            });
        }

        AlertDialog noNetworkDialog = alertDialog.create();
        noNetworkDialog.show();
    }

    /**
     * Handler subclass that is not static and so keeps a reference to the fragment, hence the lint
     * suppression. Each reply's what value matches the request id it answers: 10 wish list, 9 add
     * to cart, 8 login status, 48 order history, 49 customer details, 23 logout. Any other value
     * is ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 10:
                    handleWishListResponse(msg);
                    break;
                case 9:
                    handleAddToCartResponse(msg);
                    break;
                case 8:
                    handleLoginStatus(msg);
                    break;
                case 48:
                    handleOrderHistory(msg);
                    break;
                case 49:
                    handleCustomerDetails(msg);
                    break;
                case 23:
                    handleLogoutResponse(msg);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The spinner and the customer progress view are hidden whatever the outcome. On success the
     * host gets onDone. The user counts as logged out unless the reply carries is_user_loged_in as
     * true, so a missing key is treated as logged out. A failed logout only hides the progress
     * views. Exceptions are reported only while attached, since reporting needs resources.
     */
    private void handleLogoutResponse(Message msg)
    {
        try
        {
            Bundle messageBundle = msg.getData();
            boolean isSuccess = messageBundle.getBoolean("REQUEST_STATUS");
            progressDialog.dismiss();
            customerProgressLayout.setVisibility(View.GONE);
            if (isSuccess)
            {
                activityCallback.onDone();
                boolean isLoggedOut = messageBundle.containsKey(getString(R.string.is_user_loged_in)) ? !messageBundle.getBoolean(getString(R.string.is_user_loged_in)) : true;
                if (isLoggedOut)
                {
                    // Outside preview builds, the Intercom session is ended and replaced with an
                    // anonymous user before the UI switches back to the login prompt.
                    if (!AppConfig.settings.is_preview_app())
                    {
                        Intercom.client().logout();
                        Intercom.client().registerUnidentifiedUser();
                    }
                    loginLayout.setVisibility(View.VISIBLE);
                    // Removing the inflated order rows keeps a later sign-in from showing rows
                    // left over from the previous account.
                    orderListLayout.removeAllViews();
                    otherDetailsLayout.setVisibility(View.GONE);
                    userInfoLayout.setVisibility(View.GONE);
                }
                else
                {
                    loginLayout.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            if (isAdded())
                new ErrorReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }


    }

    /**
     * Online, it puts the customer and address sections into their loading state and sends the
     * login-status request (8). It then puts the favourites section into its loading state and
     * sends the list request (10) with the current cache, which is null before the first
     * populateWishList. The login reply decides whether details and orders are requested. Offline,
     * the whole scroll view is swapped for the full-screen error with the no-internet text.
     */
    public void loadProfile()
    {
        if (networkChecker.isConnected())
        {
            scrollView.setVisibility(View.VISIBLE);
            errorScreenLayout.setVisibility(View.GONE);
            Bundle resultBundle = new Bundle();
            customerProgressLayout.setVisibility(View.VISIBLE);
            myOrderCellLayout.setVisibility(View.GONE);
            addressCellLayout.setVisibility(View.GONE);
            addressProgressLayout.setVisibility(View.VISIBLE);
            emptyAddressLayout.setVisibility(View.GONE);
            resultBundle.putString("TAG", getString(R.string.is_user_loged_in));
            sendRequest(8, resultBundle);
            Bundle resultBundle2 = new Bundle();
            favoriteProgressLayout.setVisibility(View.VISIBLE);
            favoriteItemLayout.setVisibility(View.GONE);
            emptyFavLayout.setVisibility(View.GONE);
            emptyAddressLayout.setVisibility(View.GONE);
            resultBundle2.putString("TAG", getString(R.string.list));
            resultBundle2.putSerializable(getString(R.string.wish_list), wishListItems);
            sendRequest(10, resultBundle2);
        }
        else
        {
            scrollView.setVisibility(View.GONE);
            errorScreenLayout.setVisibility(View.VISIBLE);
            errorDescriptionText.setText(getString(R.string.internet_unavailble));
        }

    }

    /**
     * Details are reloaded before super.onResume on every resume, including returns from the
     * address editor and the product screen. On first show this means the wish list is requested
     * both here and by loadProfile.
     */
    @Override
    public void onResume()
    {
        LogUtil.log("ProPg-onResume");
        loadDetails();
        super.onResume();
    }

    /**
     * Unlike loadProfile, it sends without checking connectivity. It puts the address section into
     * its loading state, sends customer details (49), then puts favourites into its loading state
     * and sends a list request (10) with the current cache.
     */
    private void loadDetails()
    {
        LogUtil.log("ProPg-sendUpdateAddressRequest");
        Bundle addressBundle = new Bundle();
        addressErrorLayout.setVisibility(View.GONE);
        addressProgressLayout.setVisibility(View.VISIBLE);
        addressCellLayout.setVisibility(View.GONE);
        emptyAddressLayout.setVisibility(View.GONE);
        addressBundle.putString("TAG", getString(R.string.customer_details));
        sendRequest(49, addressBundle);   //request for customer details
        Bundle resultBundle = new Bundle();
        favoriteProgressLayout.setVisibility(View.VISIBLE);
        favoriteItemLayout.setVisibility(View.GONE);
        emptyFavLayout.setVisibility(View.GONE);
        emptyAddressLayout.setVisibility(View.GONE);
        resultBundle.putString("TAG", getString(R.string.list));
        resultBundle.putSerializable(getString(R.string.wish_list), wishListItems);
        sendRequest(10, resultBundle);

    }

    private void handleCustomerDetails(Message msg)
    {
        /* Calling Addresses */
        addressProgressLayout.setVisibility(View.GONE);
        // The address spinner is hidden before the isAdded check, so it also stops on a late
        // reply; the rest needs getString and therefore an attached fragment.
        Bundle resultBundle = msg.getData();
        boolean isSuccess = resultBundle.getBoolean("REQUEST_STATUS");
        if (isAdded())
        {
            if (isSuccess)
            {
                // Content is applied only when the reply carries a TAG key. A successful reply
                // without one leaves the section empty, with only its spinner hidden.
                boolean isTAG = resultBundle.containsKey("TAG");
                if (isTAG)
                {
                    userInfoLayout.setVisibility(View.VISIBLE);
                    Gson gsonObject = new Gson();
                    String customerString = resultBundle.getString(getString(R.string.customer_details));
                    if (customerString != null)
                    {
                        customerProgressLayout.setVisibility(View.GONE);
                        // The parsed customer is kept in the field so the edit-address click can
                        // serialise its address later. It also replaces the header values taken
                        // earlier from the cached preferences in handleLoginStatus.
                        customer = gsonObject.fromJson(customerString, Customer.class);
                        // Name rule, shared with handleLoginStatus: first name alone, last name
                        // alone, or both joined by one space. When both are empty the text keeps
                        // whatever it had.
                        if (!TextUtils.isEmpty(customer.firstName))
                            userNameText.setText(customer.firstName);
                        if (!TextUtils.isEmpty(customer.lastName))
                        {
                            if (!TextUtils.isEmpty(customer.firstName))
                                userNameText.setText(customer.firstName + " " + customer.lastName);
                            else
                                userNameText.setText(customer.lastName);
                        }
                        if (!TextUtils.isEmpty(customer.email))
                        {
                            userEmailText.setVisibility(View.VISIBLE);
                            userEmailText.setText(customer.email);
                        }
                        else
                            userEmailText.setVisibility(View.GONE);
                        // Without an address, the empty-address placeholder with its add button is
                        // shown instead of the address cell.
                        if (customer.address != null)
                        {
                            addressHeadingLayout.setVisibility(View.VISIBLE);
                            showAddress(customer.address);
                        }
                        else
                        {
                            addressErrorLayout.setVisibility(View.GONE);
                            addressCellLayout.setVisibility(View.GONE);
                            emptyAddressLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else
            {
                // Failure handling: a message equal (ignoring case) to the access-denied tag means
                // the session expired. That opens the non-cancellable logout dialog unless one is
                // already open. Any other non-empty message shows the address error view with a
                // retry icon. An empty message leaves the section blank.
                String messageString = resultBundle.getString(getString(R.string.message));
                addressErrorLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(messageString))
                {
                    if (messageString.equalsIgnoreCase(getString(R.string.tag_access_denied)))
                    {
                        if (!loggingOut)
                            showLogoutDialog(getString(R.string.session_expire), false);
                    }
                    else
                        showFavErrorView(getString(R.string.address));
                }
            }
        }
    }

    /**
     * Same reply shape as customer details. On failure, though, an empty message also shows the
     * order error view, so a reply without a message still offers retry. The order list arrives as
     * a Serializable ArrayList that is cast without a check. Exceptions are reported only while
     * attached.
     */
    private void handleOrderHistory(Message msg)
    {
        try
        {
            orderProgressLayout.setVisibility(View.GONE);
            Bundle orderErrorBundle = msg.getData();
            boolean isSuccess = orderErrorBundle.getBoolean("REQUEST_STATUS");
            if (isAdded())
            {
                if (isSuccess)
                {
                    boolean isTAG = orderErrorBundle.containsKey("TAG");
                    if (isTAG)
                    {
                        ArrayList<Customer.Order> orderArrayList = (ArrayList<Customer.Order>) orderErrorBundle.getSerializable(getResources().getString(R.string.order_history));
                        if (orderArrayList != null)
                        {
                            populateOrders(orderArrayList);
                        }
                    }
                }
                else
                {
                    String messageString = orderErrorBundle.getString(getString(R.string.message));
                    if (!TextUtils.isEmpty(messageString))
                    {
                        if (messageString.equalsIgnoreCase(getString(R.string.tag_access_denied)))
                        {
                            if (!loggingOut)
                                showLogoutDialog(getString(R.string.session_expire), false);
                        }
                        else
                            showFavErrorView(getString(R.string.order_details));
                    }
                    else
                        showFavErrorView(getString(R.string.order_details));
                }
            }
        }
        catch (Exception e)
        {
            if (isAdded())
                new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Only the first order of the list is shown, with up to all of its items. An empty list shows
     * the empty-orders view with its start-shopping button. Any exception while filling the cell
     * is reported instead of thrown.
     */
    private void populateOrders(ArrayList<Customer.Order> orderArrayList)
    {
        try
        {
            if (orderArrayList.size() > 0)
            {
                myOrderCellLayout.setVisibility(View.VISIBLE);
                emptyOrderLayout.setVisibility(View.GONE);
                latestOrder = orderArrayList.get(0);
                // The order number label is set only for ids above zero, so an id of 0 keeps the
                // previous text.
                if (latestOrder.orderId > 0)
                    orderIdText.setText(String.format(getString(R.string.myorders_tab_order_no), "#" + latestOrder.orderId));
                Date dateString = latestOrder.orderDate;
                // Pattern dd-MMMM-yyyy in the default locale: two-digit day, full month name,
                // four-digit year, separated by hyphens.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
                String date1 = sdf.format(dateString);
                orderDateText.setText(getString(R.string.ordered_on) + " " + date1);
                List<Customer.Order.OrderItem> orderDetailsArrayList = latestOrder.items;
                // Old rows are cleared before inflating, so repeated replies or retries do not
                // stack duplicate item rows.
                orderListLayout.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Totals are compared with compareTo, not equals, so a zero with any scale counts
                // as zero; a zero total leaves the label unchanged.
                if (latestOrder.totalAmount.compareTo(new BigDecimal(0)) != 0)
                    orderTotalText.setText(getString(R.string.order_total) + " " + appHelper.formatPrice(String.valueOf(latestOrder.totalAmount)));
                if (orderDetailsArrayList != null && orderDetailsArrayList.size() != 0)
                {
                    for (int i = 0; i < orderDetailsArrayList.size(); i++)
                    {
                        // The item count is the size of the whole list; it is set on every pass of
                        // the loop but ends up the same.
                        orderItemText.setText(getString(R.string.item) + " " + orderDetailsArrayList.size());
                        View orderItemLayout = inflater.inflate(R.layout.order_item, null);
                        ImageView productImage = (ImageView) orderItemLayout.findViewById(R.id.imageView_product);
                        TextView productNameText = (TextView) orderItemLayout.findViewById(R.id.textview_product_name);
                        TextView productVariantText = (TextView) orderItemLayout.findViewById(R.id.textview_product_variant);
                        TextView productQuantityText = (TextView) orderItemLayout.findViewById(R.id.textview_quantity);
                        TextView productPriceText = (TextView) orderItemLayout.findViewById(R.id.textView_product_price);
                        View lineView = orderItemLayout.findViewById(R.id.view_order_item);
                        productNameText.setText(orderDetailsArrayList.get(i).getName());
                        if (!TextUtils.isEmpty(orderDetailsArrayList.get(i).getVariant()))
                        {
                            productVariantText.setVisibility(View.VISIBLE);
                            productVariantText.setText(orderDetailsArrayList.get(i).getVariant());
                        }
                        else
                            productVariantText.setVisibility(View.GONE);

                        // The quantity is inserted into the localized msg_quantity format; a zero
                        // price leaves that row's price text empty.
                        productQuantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(orderDetailsArrayList.get(i).getQuantity())));
                        if (orderDetailsArrayList.get(i).getPrice().compareTo(new BigDecimal(0)) != 0)
                            productPriceText.setText(appHelper.formatPrice(String.valueOf(orderDetailsArrayList.get(i).getPrice())));

                        // The separator is shown on every row except the last: with three items,
                        // rows 0 and 1 get a line and row 2 does not.
                        if (i != orderDetailsArrayList.size() - 1)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        orderListLayout.addView(orderItemLayout);
                    }
                }
            }
            else
            {
                emptyOrderLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Acts only when the reply's TAG equals is_user_loged_in ignoring case. Signed in: the login
     * prompt is hidden and the details shown, the header is filled at once from the customer JSON
     * cached in private preferences, and then customer details (49) and order history (48) are
     * requested. Signed out: the login prompt is shown and the user info and details sections are
     * hidden.
     */
    private void handleLoginStatus(Message msg)
    {
        try
        {
            Bundle resultBundle = msg.getData();
            boolean isSuccess = resultBundle.getBoolean("REQUEST_STATUS");
            if (resultBundle.containsKey("TAG") && resultBundle.getString("TAG").equalsIgnoreCase(getString(R.string.is_user_loged_in)))
            {
                if (resultBundle.getBoolean(getString(R.string.is_user_loged_in)))
                {
                    customerProgressLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.GONE);
                    otherDetailsLayout.setVisibility(View.VISIBLE);
                    //Getting the User Information from the SharedPreferences
                    Utility.getInstance(getContext());
                    // Mode 0 is Context.MODE_PRIVATE. The cached object lets the header show a
                    // name before the customer-details reply arrives and replaces it.
                    SharedPreferences loginPreferences = getActivity().getSharedPreferences("user_new_basic_details", 0);
                    String userObject = loginPreferences.getString("CUSTOMERNEWOBJECT", "");
                    if (!TextUtils.isEmpty(userObject))
                    {
                        Gson gso = new Gson();
                        Customer customer = gso.fromJson(userObject, Customer.class);
                        if (!TextUtils.isEmpty(customer.firstName))
                            userNameText.setText(customer.firstName);
                        if (!TextUtils.isEmpty(customer.lastName))
                        {
                            if (!TextUtils.isEmpty(customer.firstName))
                                userNameText.setText(customer.firstName + " " + customer.lastName);
                            else
                                userNameText.setText(customer.lastName);
                        }
                        if (!TextUtils.isEmpty(customer.email))
                            userEmailText.setText(customer.email);
                        else
                            userEmailText.setVisibility(View.GONE);
                    }
                    Bundle customerBundle = new Bundle();
                    customerBundle.putString("TAG", getString(R.string.customer_details));
                    emptyAddressLayout.setVisibility(View.GONE);
                    sendRequest(49, customerBundle);   //request for customer details
                    Bundle orderBundle = new Bundle();
                    emptyOrderLayout.setVisibility(View.GONE);
                    // The order spinner is shown before the request; handleOrderHistory hides it
                    // again on any reply.
                    orderProgressLayout.setVisibility(View.VISIBLE);
                    orderBundle.putString("TAG", getString(R.string.order_list));
                    sendRequest(48, orderBundle);
                }
                else
                {
                    customerProgressLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                    otherDetailsLayout.setVisibility(View.GONE);
                    userInfoLayout.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            new ErrorReporter(activity, e, activity.getString(R.string.app_id), activity.getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Each address line is shown only when its value is non-empty and hidden otherwise, so a view
     * never keeps stale text from another address. The name line hides only when both first and
     * last names are empty. The pincode is appended to the city with a space, and only when a city
     * exists; the mobile number gets the label prefix and two spaces.
     */
    private void showAddress(AddressModel address)
    {
        addressCellLayout.setVisibility(View.VISIBLE);
        addressErrorLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(address.getFirst_name()))
            addressNameText.setText(address.getFirst_name());
        if (!TextUtils.isEmpty(address.getLast_name()))
        {
            if (!TextUtils.isEmpty(address.getFirst_name()))
                addressNameText.setText(address.getFirst_name() + " " + address.getLast_name());
            else
                addressNameText.setText(address.getLast_name());
        }
        // The visibility check runs after the text rules above so a name-only or last-name-only
        // address still shows its line.
        if (TextUtils.isEmpty(address.getFirst_name()) && TextUtils.isEmpty(address.getLast_name()))
        {
            addressNameText.setVisibility(View.GONE);
        }
        else
            addressNameText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(address.getAddress1()))
        {
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(address.getAddress1());
        }
        else
            addressText.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(address.getCity()))
        {
            cityText.setVisibility(View.VISIBLE);
            cityText.setText(address.getCity());
            if (!TextUtils.isEmpty(address.getPincode()))
            {
                cityText.setText(address.getCity() + " " + address.getPincode());
            }
        }
        else
            cityText.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(address.getCompany()))
        {
            companyText.setVisibility(View.VISIBLE);
            companyText.setText(address.getCompany());
        }
        else
            companyText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(address.getState()))
        {
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(address.getState());
        }
        else
            stateText.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(address.getCountry()))
        {
            countryText.setVisibility(View.VISIBLE);
            countryText.setText(address.getCountry());
        }
        else
            countryText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(address.getMobile()))
        {
            mobileText.setVisibility(View.VISIBLE);
            mobileText.setText(getString(R.string.mobile_collon) + "  " + address.getMobile());
        }
        else
            mobileText.setVisibility(View.GONE);
    }

    /**
     * Dismisses the spinner and notifies the host first. When the add succeeded and TAG equals add
     * ignoring case, the first wish-list item is removed with the toast suppressed. Any message
     * the reply carries under the add key is shown in either case, and the card is redrawn from
     * the store. Exceptions, including a reply without TAG, are reported instead of thrown.
     */
    private void handleAddToCartResponse(Message msg)
    {
        try
        {
            if (progressDialog != null || progressDialog.isShowing())
                progressDialog.dismiss();
            Bundle resultBundle = msg.getData();
            activityCallback.onDone();
            boolean isSuccess = resultBundle.getBoolean("REQUEST_STATUS");
            if (isSuccess && resultBundle.getString("TAG").equalsIgnoreCase(getString(R.string.add)))
            {
                // true disables the removal toast and sets the remove-from-cart analytics flag to
                // false in moveWishItemToCart.
                moveWishItemToCart(0, true);
            }
            if (resultBundle.containsKey(getString(R.string.add)))
            {
                showMessage(resultBundle.getString(getString(R.string.add)));
            }
            populateWishList();
        }
        catch (Exception exception)
        {
            new ErrorReporter(activity, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    public void onRefresh()
    {

    }

    /**
     * Asks to remove the item at position 0, the one shown in the profile card; the clicked view's
     * tag is not read.
     */
    private class RemoveClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            confirmRemoveFavorite(0);
        }
    }


    /**
     * RecyclerView adapter over the fragment's wishListItems. Each row shows image, title,
     * first-variant prices and add-to-cart state, and it shares the fragment's remove listener.
     * Its own AddToCartClickListener, like the fragment's, works on the first list item.
     */
    public class WishListAdapter extends RecyclerView.Adapter
    {
        private final Context context;
        private Picasso picasso;
        private AddToCartClickListener addToCartListener = null;
        private ShareClickListener shareListener = null;

        public WishListAdapter(Context ctx)
        {
            this.context = ctx;
            picasso = Picasso.with(this.context);
            addToCartListener = new AddToCartClickListener();
        }

        @Override
        public int getItemCount()
        {
            // A null or empty list yields zero rows, so nothing is bound before the first
            // populateWishList.
            return wishListItems != null && wishListItems.size() > 0 ? wishListItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position gets its own view type, so RecyclerView only reuses a holder for the
            // same position and never rebinds a row for another item.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createWishListViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindWishListViewHolder((WishListViewHolder) holder, position);
        }

        public WishListViewHolder createWishListViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without a parent, so the item layout's root layout params are not applied.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.wishlist_item, null);
            return new WishListViewHolder(itemView);
        }

        /**
         * Prices come from the first variant only. The original price shows only when above zero,
         * and a discount above zero shows the percent-off label; with no discount the original
         * price is hidden too. The button is disabled with the not-available text when the product
         * is not on the store, and with the out-of-stock text when it is out of stock; otherwise
         * it reads add to cart. With no variants the price views and button keep their layout
         * defaults.
         */
        public void bindWishListViewHolder(final WishListViewHolder wishListViewHolder, int position)
        {
            final ProductModel wishProduct = wishListItems.get(position).getProduct();
            final boolean isAvailable = wishListItems.get(position).isAvailable_onStore();
            wishListViewHolder.removeImage.setColorFilter(getResources().getColor(R.color.img_remove_color));
            loadImage(picasso, wishListViewHolder.productImage, wishListViewHolder.imageProgress, wishProduct.getImageInfo());
            if (!TextUtils.isEmpty(wishProduct.getTitle()))
            {
                wishListViewHolder.productName.setText(Html.fromHtml(wishProduct.getTitle()));
            }
            else
            {
                wishListViewHolder.productName.setText("");
            }
            if (wishProduct.getVariantList() != null && wishProduct.getVariantList().size() > 0)
            {

                Variant variant = wishProduct.getVariantList().get(0);
                float originalPrice = variant.getOriginal_price();
                float price = variant.getPrice();
                wishListViewHolder.discountedPrice.setText(appHelper.formatPrice(String.valueOf(price)));
                float totalDiscount = variant.getTotal_discount();
                if (originalPrice > 0)
                {
                    wishListViewHolder.mrpText.setVisibility(View.VISIBLE);
                    wishListViewHolder.mrpText.setText(appHelper.formatPrice(String.valueOf(originalPrice)));
                }
                else
                    wishListViewHolder.mrpText.setVisibility(View.GONE);

                if (totalDiscount > 0)
                {
                    String percentValue = appHelper.formatDiscount(String.valueOf(totalDiscount));
                    wishListViewHolder.discountPercent.setVisibility(View.VISIBLE);
                    wishListViewHolder.discountPercent.setText(String.format(getString(R.string.msg_percentage_off), percentValue));
                }
                else
                {
                    // Hiding the original price here overrides the branch above: an original of
                    // 120 with a total discount of 0 shows only the current price.
                    wishListViewHolder.mrpText.setVisibility(View.GONE);
                    wishListViewHolder.discountPercent.setVisibility(View.GONE);
                }
                // check availability on store
                if (isAvailable)
                {
                    if (wishProduct.isOutOfStock())
                    {
                        wishListViewHolder.addToCartButton.setText(R.string.outOfStock);
                        wishListViewHolder.addToCartButton.setEnabled(false);
                        wishListViewHolder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                    }
                    else
                    {
                        wishListViewHolder.addToCartButton.setText(R.string.addToCart);
                        wishListViewHolder.addToCartButton.setEnabled(true);
                        wishListViewHolder.addToCartButton.setTextColor(getResources().getColor(R.color.border_style_text_color));
                    }
                }
                else
                {
                    wishListViewHolder.addToCartButton.setText(R.string.product_not_available_onstore);
                    wishListViewHolder.addToCartButton.setEnabled(false);
                    wishListViewHolder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                }
                // Strikethrough is added each bind by OR-ing the flag, so repeated binds leave it
                // set once.
                wishListViewHolder.mrpText.setPaintFlags(wishListViewHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            wishListViewHolder.removeImage.setTag(position);
            wishListViewHolder.removeImage.setOnClickListener(removeClickListener);
            wishListViewHolder.addToCartButton.setTag(position);
            wishListViewHolder.addToCartButton.setVisibility(View.VISIBLE);
            wishListViewHolder.actionLayout.setVisibility(View.GONE);
            wishListViewHolder.addToCartButton.setOnClickListener(addToCartListener);
            wishListViewHolder.itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button text doubles as availability state: only a row not showing the
                    // not-available text opens product details.
                    if (!wishListViewHolder.addToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.product_not_available_onstore)))
                    {
                        Intent prdIntent = new Intent(context, ProductDetailsActivity.class);
                        prdIntent.putExtra("TAG", wishProduct);
                        prdIntent.putExtra("ID", 0);
                        context.startActivity(prdIntent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            });
            wishListViewHolder.position = position;
            wishListViewHolder.itemView.setTag(wishListViewHolder);
        }

        /**
         * Holds one row's view references plus the bound position; shareIcon and actionLayout are
         * looked up here, and bind hides actionLayout.
         */
        public class WishListViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout itemLayout;
            ProgressBar imageProgress;
            View itemView;
            int position;
            TextView discountedPrice;
            TextView mrpText;
            TextView discountPercent;
            Button addToCartButton;
            ImageView productImage;
            TextView productName;
            ImageView removeImage, shareIcon;
            RelativeLayout actionLayout;

            public WishListViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                addToCartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtView_product_name);
                removeImage = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                actionLayout = (RelativeLayout) itemView.findViewById(R.id.actionLayout);

            }
        }
    }

    //AddToCart Button ClickListener
    private class AddToCartClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if (networkChecker.isConnected())
            {
                String productAttributes = "";
                final int index = 0;
                final ProductModel product = wishListItems.get(index).getProduct();
                if (product.getVariantList() != null && product.getVariantList().size() > 0)
                {

                    Variant variant = product.getVariantList().get(index);

                    ArrayList<ProductOptions> productOptionsArrayList = product.getOptionList();
                    ArrayList<ProductOptions> variantOptionsArrayList = variant.getOptionList();
                    if (variantOptionsArrayList != null && productOptionsArrayList != null && variantOptionsArrayList.size() > 0 && productOptionsArrayList.size() > 0)
                    {
                        // The loop runs over the variant's options and reads the product option at
                        // the same position, so the two lists must line up.
                        for (int i = 0; i < variantOptionsArrayList.size(); i++)
                        {
                            String optionName = productOptionsArrayList.get(i).getName();
                            String optionVariantName = variantOptionsArrayList.get(i).getName();
                            productAttributes += "\n" + optionName + " : " + optionVariantName;
                        }

                    }
                }
                if (productAttributes.contains(getResources().getString(R.string.default_title_value)))
                {
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.show();
                    // Direct add: quantity 1 of variant 0, identified by the first variant's id,
                    // sent as request 9 with the my-profile feature name; handleAddToCartResponse
                    // handles the reply.
                    ShoppingCartItem cartItem = new ShoppingCartItem();
                    cartItem.setProduct(product);
                    cartItem.setQuantity(1);
                    cartItem.setVariantIndex(0);
                    cartItem.setVariant_id((product.getVariantList().get(0).getVariants_Id()));
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("TAG", getString(R.string.add));
                    resultBundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_my_profile));
                    resultBundle.putSerializable(getString(R.string.cart_item), cartItem);
                    sendRequest(9, resultBundle);   //request for adding cart
                }
                else
                {
                    // Dismisses any spinner left open before the dialog takes over; a product
                    // without options gets no dialog and nothing happens.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (product.getOptionList() != null && product.getOptionList().size() > 0)
                    {

                        new VariantsChooserDialog(MyProfileFragment.this, product, index).show();
                    }
                }
            }
            else
            {
                showMessage(getResources().getString(R.string.internet_unavailble));
            }

        }
    }

    //Removing from WishList click listener
    private void confirmRemoveFavorite(final int position)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.should_remove_item_fav).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                moveWishItemToCart(position, false);
            }
        }).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.create().show();
    }

    /**
     * Shares a wish-list product as plain text. The row position comes from the clicked view's
     * tag. The message is the localized share text with the app and product names, followed by a
     * deep link (host, product sub-URL and product id) when deep linking is enabled, or by the
     * product's web URL otherwise. The share is then recorded as a my-profile share.
     */
    private class ShareClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            try
            {
                int position = (int) v.getTag();
                ProductModel product = wishListItems.get(position).getProduct();
                String productName;
                if (!TextUtils.isEmpty(product.getTitle()))
                {
                    productName = Html.fromHtml(product.getTitle()).toString();
                }
                else
                {
                    productName = Html.fromHtml(" ").toString();
                }
                String msg;
                if (AppConfig.settings != null && AppConfig.settings.is_deep_linking_enable())
                {
                    msg = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), productName);
                    msg = msg + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getProduct_id();
                }
                else
                {
                    msg = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), productName);
                    msg = msg + product.getProductURL();
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(Intent.createChooser(share, "Sharing " + productName + " via " + getString(R.string.app_name)));
                analytics.trackProductShare(activity, product, getString(R.string.tag_analytics_my_profile));
            }
            catch (Exception exception)
            {
                new ErrorReporter(activity, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Replies that arrive after detach are dropped. On success, the out-of-stock preference is
     * read from the reply before populateWishList, which depends on it to choose the shown
     * variant. On failure, the favourites error view with a retry icon is shown.
     */
    private void handleWishListResponse(Message msg)
    {
        try
        {
            Bundle resultBundle = msg.getData();
            boolean isSuccess = resultBundle.getBoolean("REQUEST_STATUS");
            if (isAdded())
            {
                if (isSuccess)
                {
                    showOutOfStock = resultBundle.getBoolean(getString(R.string.json_key_show_out_of_stock_products), true);
                    populateWishList();
                }
                else
                {
                    showFavErrorView(getString(R.string.favorite));
                }
            }
        }
        catch (Exception e)
        {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    private void showFavErrorView(String tag)
    {
        LogUtil.log("ProPg-showFavErrorView");
        // Tags are compared ignoring case. Each matching branch inflates a new error view and puts
        // it in its container in place of any earlier one.
        if (tag.equalsIgnoreCase(getString(R.string.favorite)))
        {
            // Favourites branch: its retry icon re-sends the list request (10) with the current
            // cache when online, or shows the no-internet message otherwise.
            favoriteErrorLayout.setVisibility(View.VISIBLE);
            emptyFavLayout.setVisibility(View.GONE);
            favoriteProgressLayout.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View favErrorLayout = inflater.inflate(R.layout.error_screen_myprofile, null);
            ImageView retryImageView = (ImageView) favErrorLayout.findViewById(R.id.retry_imageview);
            retryImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (networkChecker.isConnected())
                    {
                        Bundle resultBundle = new Bundle();
                        favoriteErrorLayout.setVisibility(View.GONE);
                        favoriteProgressLayout.setVisibility(View.VISIBLE);
                        resultBundle.putString("TAG", getString(R.string.list));
                        resultBundle.putSerializable(getString(R.string.wish_list), wishListItems);
                        sendRequest(10, resultBundle);   //request for the wish list
                    }
                    else
                    {
                        showMessage(getString(R.string.internet_unavailble));
                    }
                }
            });
            favoriteErrorLayout.removeAllViews();
            favoriteErrorLayout.addView(favErrorLayout);
        }
        //If Error comes from order layout
        if (tag.equalsIgnoreCase(getString(R.string.order_details)))
        {
            // Order branch: its retry icon shows the order spinner and re-sends the order-history
            // request (48).
            orderErrorLayout.setVisibility(View.VISIBLE);
            emptyOrderLayout.setVisibility(View.GONE);
            myOrderCellLayout.setVisibility(View.GONE);
            orderProgressLayout.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorViewLayout = inflater.inflate(R.layout.error_screen_myprofile, null);
            ImageView retryImageView = (ImageView) errorViewLayout.findViewById(R.id.retry_imageview);
            retryImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (networkChecker.isConnected())
                    {
                        Bundle resultBundle = new Bundle();
                        orderErrorLayout.setVisibility(View.GONE);
                        resultBundle = new Bundle();
                        orderProgressLayout.setVisibility(View.VISIBLE);
                        myOrderCellLayout.setVisibility(View.GONE);
                        resultBundle.putString("TAG", getString(R.string.order_list));
                        sendRequest(48, resultBundle);  //request for order history
                    }
                    else
                    {
                        showMessage(getString(R.string.internet_unavailble));
                    }
                }
            });
            orderErrorLayout.removeAllViews();
            orderErrorLayout.addView(errorViewLayout);
        }
        if (tag.equalsIgnoreCase(getString(R.string.address)))
        {
            addressErrorLayout.setVisibility(View.VISIBLE);
            addressProgressLayout.setVisibility(View.GONE);
            addressCellLayout.setVisibility(View.GONE);
            emptyAddressLayout.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This local orderErrorLayout is the inflated error view for the address section.
            // Within this block it shadows the field of the same name, and its retry re-sends
            // customer details (49).
            View orderErrorLayout = inflater.inflate(R.layout.error_screen_myprofile, null);
            ImageView retryImageView = (ImageView) orderErrorLayout.findViewById(R.id.retry_imageview);
            retryImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (networkChecker.isConnected())
                    {
                        Bundle customerResultBundle = new Bundle();
                        emptyAddressLayout.setVisibility(View.GONE);
                        addressErrorLayout.setVisibility(View.GONE);
                        addressProgressLayout.setVisibility(View.VISIBLE);
                        addressCellLayout.setVisibility(View.GONE);
                        Bundle addressBundle = new Bundle();
                        addressBundle.putString("TAG", getString(R.string.customer_details));
                        sendRequest(49, addressBundle);   //request for customer details
                    }
                    else
                    {
                        showMessage(getString(R.string.internet_unavailble));
                    }
                }
            });
            addressErrorLayout.removeAllViews();
            addressErrorLayout.addView(orderErrorLayout);
        }
    }

    /**
     * Re-reads the store each time and hides the spinner. For a non-empty list it fills the card
     * from item 0: image, title, price of the chosen variant, add-to-cart state and click
     * handlers. An empty or null list shows the empty-favourites view instead. Listeners are
     * attached here, not in initComponents, so the card's add-to-cart button only works after the
     * first populate.
     */
    private void populateWishList()
    {
        // Fetching the WishList Items and display in Favorite List
        wishListItems = wishListStore.getWishList();
        favoriteProgressLayout.setVisibility(View.GONE);
        favoriteItemLayout.setVisibility(View.GONE);
        if (wishListItems != null && wishListItems.size() > 0)
        {
            favoriteItemLayout.setVisibility(View.VISIBLE);
            favoriteErrorLayout.setVisibility(View.GONE);
            emptyFavLayout.setVisibility(View.GONE);
            final ProductModel wishProduct = wishListItems.get(0).getProduct();
            final boolean isAvailable = wishListItems.get(0).isAvailable_onStore();
            if (wishProduct.getImageInfoList() != null && wishProduct.getImageInfoList().size() > 0)
            {
                ImageInfo image = wishProduct.getImageInfoList().get(0);
                if (image != null)
                {
                    String src = image.getSrc();
                    if (!TextUtils.isEmpty(src))
                    {
                        // Default image box from the dimensions (pixel values truncated to int).
                        // Square mode uses the list-item width for both sides. Vertical mode makes
                        // the height 1.5 times that width, so a width of 200 gives 300. Any other
                        // mode keeps the defaults on a white background. The box is applied to the
                        // view only when an image config exists.
                        int width = (int) getResources().getDimension(R.dimen.fav_item_width);
                        int heigth = (int) getResources().getDimension(R.dimen.product_listitem_height);
                        if (AppConfig.settings.getImageConfigModel() != null)
                        {
                            ImageConfigModel imageConfigModel = AppConfig.settings.getImageConfigModel();
                            if (imageConfigModel != null)
                            {
                                switch (imageConfigModel.getImage_view_type())
                                {
                                    case "square":
                                        heigth = (int) activity.getResources().getDimension(R.dimen.product_listitem_width);
                                        width = heigth;
                                        break;
                                    case "vertical":
                                        width = (int) activity.getResources().getDimension(R.dimen.product_listitem_width);
                                        heigth = (int) (width * 1.5);
                                        break;
                                    default:
                                        productImageView.setBackgroundColor(Color.WHITE);
                                        break;
                                }
                                productImageView.getLayoutParams().width = width;
                                productImageView.getLayoutParams().height = heigth;
                            }
                            else
                            {
                                productImageView.setBackgroundColor(Color.WHITE);
                            }
                        }
                        // Picasso resizes to the chosen box and centre-crops. The progress
                        // callback hides the spinner on load and swaps in the no-image drawable on
                        // failure.
                        picasso.load(src).resize(width, heigth).centerCrop().into(productImageView, new ru.truba.touchgallery.ProgressCallback(imageProgressBar)
                        {

                            @Override
                            public void onLoaded()
                            {
                                if (this.progressBar != null)
                                {
                                    this.progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailed()
                            {
                                if (this.progressBar != null)
                                {
                                    this.progressBar.setVisibility(View.GONE);
                                }
                                productImageView.setImageResource(R.drawable.icon_product_no_image);
                            }
                        });
                    }
                    else
                    {
                        // A missing source, image entry or image list all show the no-image
                        // drawable and stop the spinner.
                        imageProgressBar.setVisibility(View.GONE);
                        productImageView.setImageResource(R.drawable.icon_product_no_image);
                    }
                }
                else
                {
                    imageProgressBar.setVisibility(View.GONE);
                    productImageView.setImageResource(R.drawable.icon_product_no_image);
                }
            }
            else
            {
                imageProgressBar.setVisibility(View.GONE);
                productImageView.setImageResource(R.drawable.icon_product_no_image);
            }
            if (!TextUtils.isEmpty(wishProduct.getTitle()))
                productNameText.setText(Html.fromHtml(wishProduct.getTitle()));
            else
                productNameText.setText("");
            if (wishProduct.getVariantList() != null && wishProduct.getVariantList().size() > 0)
            {
                Variant variant = null;
                int defaultIndex = 0;
                // With out-of-stock shown, variant 0 is used. Otherwise the first variant that is
                // untracked or has at least one unit wins. For variants [tracked with 0, tracked
                // with 3, untracked], index 1 is chosen. If none qualifies or the scan throws,
                // index 0 is used.
                if (!showOutOfStock)
                {

                    try
                    {
                        for (int j = 0; j < wishProduct.getVariantList().size(); j++)
                        {
                            variant = wishProduct.getVariantList().get(j);
                            if (variant.isQuantityCheck())
                            {
                                if (variant.getQuantity() >= 1)
                                {
                                    defaultIndex = j;
                                    break;
                                }
                            }
                            else
                            {
                                defaultIndex = j;
                                break;
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        defaultIndex = 0;
                    }
                }
                variant = wishProduct.getVariantList().get(defaultIndex);
                float originalPrice = variant.getOriginal_price();
                float price = variant.getPrice();
                discountedPriceText.setText(appHelper.formatPrice(String.valueOf(price)));
                float totalDiscount = variant.getTotal_discount();
                if (originalPrice > 0)
                {
                    mrpText.setVisibility(View.VISIBLE);
                    mrpText.setText(appHelper.formatPrice(String.valueOf(originalPrice)));
                }
                else
                    mrpText.setVisibility(View.GONE);

                if (totalDiscount > 0)
                {
                    String percentValue = appHelper.formatDiscount(String.valueOf(totalDiscount));
                    discountPercentText.setVisibility(View.VISIBLE);
                    discountPercentText.setText(String.format(getString(R.string.msg_percentage_off), percentValue));
                }
                else
                {
                    // As in the adapter, no discount hides the original price even when it is
                    // above zero.
                    mrpText.setVisibility(View.GONE);
                    discountPercentText.setVisibility(View.GONE);
                }
                if (isAvailable)
                {
                    if (wishProduct.isOutOfStock())
                    {
                        addToCartButton.setText(R.string.outOfStock);
                        addToCartButton.setEnabled(false);
                        addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                    }
                    else
                    {
                        addToCartButton.setText(R.string.addToCart);
                        addToCartButton.setEnabled(true);
                        addToCartButton.setTextColor(getResources().getColor(R.color.border_style_text_color));
                    }
                }
                else
                {
                    addToCartButton.setText(R.string.product_not_available_onstore);
                    addToCartButton.setEnabled(false);
                    addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                }
                mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Listeners are attached on every populate; a new add-to-cart listener replaces the
            // previous one each time.
            removeProductImage.setOnClickListener(removeClickListener);
            addToCartListener = new AddToCartClickListener();
            addToCartButton.setOnClickListener(addToCartListener);
            favoriteItemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Same availability test as the adapter rows: the button's text decides
                    // whether the card opens product details.
                    if (!addToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.product_not_available_onstore)))
                    {
                        LogUtil.log("ProPg-layout_favorite_item-setOnClickListener-id-" + wishProduct.getProduct_id());
                        Intent prdIntent = new Intent(getContext(), ProductDetailsActivity.class);
                        prdIntent.putExtra("TAG", wishProduct);
                        prdIntent.putExtra("ID", 0);
                        getContext().startActivity(prdIntent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            });
        }
        else
        {
            emptyFavLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sends the wish list update request for the item at the given index.
     *
     * @param index the selected index
     */
    private void moveWishItemToCart(int index, boolean isToastMessageEnable)
    {
        // The item is sent as request 10 with TAG add and the product under the wish_list key, and
        // the reply returns through handleWishListResponse. The analytics flag is the inverse of
        // the toast flag, so a user removal (toast on) asks for remove analytics and a removal
        // after add-to-cart does not.
        selectedIndex = index;
        WishListItem item = wishListItems.get(index);
        Bundle resultBundle = new Bundle();
        resultBundle.putString("TAG", getString(R.string.add));
        resultBundle.putSerializable(getString(R.string.wish_list), item.getProduct());
        resultBundle.putBoolean(getString(R.string.send_remove_from_cart_analytics), !isToastMessageEnable);
        resultBundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_my_profile));
        sendRequest(10, resultBundle);
        if (!isToastMessageEnable)
            showMessage(getResources().getString(R.string.remove_from_wishlist));
    }

    /**
     * Sends the request using messenger.
     *
     * @param requestId the request id
     * @param bundle    the bundle
     */
    public void sendRequest(int requestId, Bundle bundle)
    {
        // Requests made while detached are silently dropped. Otherwise the host must be a
        // BaseActivity, which receives the id, the bundle and the reply Messenger.
        if (getActivity() != null)
            ((BaseActivity) getActivity()).sendRequest(requestId, bundle, messenger);
    }

    /**
     * Dialog to show the variants of a particular product.
     */
    private class VariantsChooserDialog extends Dialog
    {
        /**
         * Variant for the current variantIndex, or null when the selections match none; the add
         * button adds only a non-null one.
         */
        private Variant selectedVariant;
        /** The index of the product on initialization. */
        int initialIndex = 0;

        /**
         * Indicates whether this dialog is being initialized for the first
         * time.
         */
        private boolean initialized;

        /** The layout to house all the options. */
        private LinearLayout optionsLayout;

        /** The add button. */
        private TextView addButton;

        /** The cancel button. */
        private TextView cancelButton;

        /** The options of the product. */
        private ArrayList<ProductOptions> options;

        /** The selected options of the product. */
        private String[] selectedValues;

        /** The default product variant. */
        Variant defaultVariant = null;

        /** The index of the default variant of the product. */
        int variantIndex = 0;

        /** The product. */
        private ProductModel product = null;

        /** The color for the selected option button. */
        private int selectedColor;

        /** The product's quantity. */
        private int quantity = 1;
        /**
         * Owning fragment passed in by the caller; requests and messages go through the enclosing
         * instance's methods.
         */
        MyProfileFragment fragment;

        /**
         * Instantiates a new variants chooser dialog.
         *
         * @param fragment  the owning fragment
         * @param product   the product
         * @param initIndex the initial index
         */
        public VariantsChooserDialog(MyProfileFragment fragment, ProductModel product, int initIndex)
        {
            // The dialog is built on the fragment's activity, so it must be created while the
            // fragment is attached.
            super(getActivity());
            this.fragment = fragment;
            initialIndex = initIndex;
            this.product = product;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The title bar is removed before setContentView, which requestWindowFeature requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.variants_chooser);

            addButton = (TextView) findViewById(R.id.btn_add_edited_item);
            cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);

            addButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Resolving first refreshes variantIndex from the current selections, and
                        // updateSelectedVariant maps it to a variant. Three outcomes: a full match
                        // adds that variant with the dialog's quantity and closes; -1 without a
                        // variant means the selected combination does not exist; any other index
                        // names the first unselected option. Example: with options Color and Size
                        // and only Color chosen, the index is 1 and the message asks for Size.
                        int selectedIndex = resolveSelectedIndex();
                        updateSelectedVariant();
                        if (selectedIndex == -1 && selectedVariant != null)
                        {
                            ShoppingCartItem cartItem = new ShoppingCartItem();
                            cartItem.setProduct(product);
                            cartItem.setQuantity(quantity);
                            cartItem.setVariantIndex(variantIndex);
                            cartItem.setVariant_id(selectedVariant.getVariants_Id());
                            LogUtil.log("ProPg-VariantsChooser-add-setOnClickListener-id-" + product.getProduct_id());
                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                            progressDialog.show();
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("TAG", getString(R.string.add));
                            resultBundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_my_profile));
                            resultBundle.putSerializable(getString(R.string.cart_item), cartItem);
                            sendRequest(9, resultBundle);   // Request for adding cart
                            cancel();
                        }
                        else if (selectedIndex == -1)
                        {
                            showMessage(getString(R.string.product_not_available_onstore));
                        }
                        else
                        {
                            String productAttribute = "Product";
                            // Falls back to the word Product when the index lies outside the
                            // option list.
                            if (options.size() > selectedIndex)
                            {
                                productAttribute = options.get(selectedIndex).getName();
                            }
                            showMessage(getString(R.string.please_select) + productAttribute);
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception ex)
                    {
                        new ErrorReporter(getActivity(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    cancel();
                }
            });

            optionsLayout = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
            selectedColor = getResources().getColor(R.color.border_style_text_color);
            // Order matters: defaults are chosen first, then out-of-stock values are filtered from
            // the first option, and only then are the chips built from the filtered values.
            initBasicInfo();
            if (!showOutOfStock)
            {
                hideOutOfStockProducts();
            }
            populateProductInfo();
        }

        /**
         * Used to hide the Out of stock products.
         */
        private void hideOutOfStockProducts()
        {
            LogUtil.log("ProPg-hideOutOfStockProducts");
            if (product.getVariantList() != null && product.getVariantList().size() > 0)
            {
                ProductOptions option = product.getOptionList().get(0);
                ArrayList<String> values = option.getValues();
                ArrayList<String> filteredValues = new ArrayList<String>();
                for (int i = 0; i < values.size(); i++)
                {
                    String value = values.get(i);
                    ArrayList<Variant> variants = product.getVariantList();
                    ArrayList<Variant> filteredVariants = new ArrayList<Variant>();
                    for (int j = 0; j < variants.size(); j++)
                    {
                        Variant variant = variants.get(j);
                        ArrayList<ProductOptions> options = variant.getOptionList();
                        if (options.size() > 0)
                        {
                            String optionName = options.get(0).getName();
                            boolean isQuantity = (variant.isQuantityCheck() && variant.getQuantity() < 1) ? false : true;
                            if (value.equalsIgnoreCase(optionName) && isQuantity)
                            {
                                filteredVariants.add(variants.get(j));
                            }
                        }
                    }
                    if (filteredVariants.size() > 0)
                        filteredValues.add(values.get(i));
                }
                option.setValues(filteredValues);
            }

        }

        /**
         * Used to set some initial values of the product.
         */
        private void initBasicInfo()
        {
            LogUtil.log("ProPg-initBasicInfo");
            options = product.getOptionList();
            if (options != null)
            {
                selectedValues = new String[options.size()];
                Arrays.fill(selectedValues, "");
            }
            initialized = true;
            if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex)
            {
                int defaultIndex = 0;
                if (!showOutOfStock)
                {
                    for (int j = 0; j < product.getVariantList().size(); j++)
                    {
                        Variant variant = product.getVariantList().get(j);
                        if (variant.isQuantityCheck())
                        {
                            if (variant.getQuantity() >= 1)
                            {
                                defaultIndex = j;
                                break;
                            }
                            else
                                continue;
                        }
                        else
                        {
                            defaultIndex = j;
                            break;
                        }
                    }
                }
                variantIndex = defaultIndex;
                selectedVariant = product.getVariantList().get(variantIndex);
                selectDefaultValues();
            }
        }

        /**
         * Preselects the option values of the selected variant.
         */
        private void selectDefaultValues()
        {
            try
            {
                if (selectedVariant != null)
                {
                    // Each variant option entry holds the variant's chosen value in its name
                    // field; values are copied by position, and positions beyond selectedValues
                    // are skipped.
                    ArrayList<ProductOptions> optionList = selectedVariant.getOptionList();
                    for (int i = 0; i < optionList.size(); i++)
                    {
                        String optionValue = optionList.get(i).getName();

                        if (selectedValues.length > i)
                            selectedValues[i] = optionValue;
                    }
                }
            }
            catch (Exception ex)
            {
                new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }
        }

        /**
         * Used to populate the values of the product based on the selected values.
         */
        private void populateProductInfo()
        {
            LogUtil.log("ProPg-populateProductInfo");
            boolean showOptions = true;
            String temString = getString(R.string.select_varient);
            String selectVariant = temString + " ";
            ArrayList<ProductOptions> options;
            if (AppConfig.settings.is_dependant_product_options())
            {
                options = getDependentOptions();
            }
            else
            {
                options = this.options;
            }
            // Products whose only option carries the default-title value have nothing to choose,
            // so no chips are built and the default variant is used as is.
            if (options != null && options.size() == 1)
            {
                ProductOptions productOptions = options.get(0);
                if (productOptions.getValues().contains(getString(R.string.default_title_value)))
                {
                    showOptions = false;
                }
            }
            if (showOptions && options != null && options.size() > 0)
            {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < options.size(); i++)
                {
                    ProductOptions option = options.get(i);
                    if (option.getValues().size() > 0)
                    {
                        View optionsContainer = inf.inflate(R.layout.product_options_container, null);
                        FlowLayout valueFlowLayout = (FlowLayout) optionsContainer
                                .findViewById(R.id.action_product_details_option_1_FlowLayout);
                        TextView optionLabel = (TextView) optionsContainer
                                .findViewById(R.id.action_product_details_option_1_TextView);

                        ArrayList<String> values = option.getValues();

                        optionLabel.setText(String.format("%s%s", selectVariant, option.getName()));

                        // Dependent options keep one entry per option position, so index i here
                        // also indexes selectedValues.
                        String selectedValue = selectedValues[i];
                        for (int j = 0; j < values.size(); j++)
                        {
                            View optionView = inf.inflate(R.layout.product_options_layout, null);
                            TextView optionValue = (TextView) optionView
                                    .findViewById(R.id.product_options_textView);
                            String val = values.get(j);
                            if (val.equals(selectedValue))
                            {
                                optionView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                optionValue.setTextColor(selectedColor);
                            }
                            // An empty value is shown as a single space so its chip still has a
                            // clickable body.
                            if (!TextUtils.isEmpty(val))
                                optionValue.setText(Html.fromHtml(val));
                            else
                                optionValue.setText(" ");

                            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            params.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            params.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            optionView.setLayoutParams(params);
                            optionView.setTag(val);

                            final int position = i;
                            optionView.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    //Clear Child Layouts to populate with new value
                                    optionsLayout.removeAllViews();
                                    // The tapped option and every option after it are reset before
                                    // the tapped value is stored; optionsLayout has just been
                                    // emptied so the recursive render does not stack blocks.
                                    // Example: selections Red, M, Cotton and a tap on Blue at
                                    // position 0 give Blue, empty, empty.
                                    for (int k = position; k < selectedValues.length; k++)
                                    {
                                        selectedValues[k] = "";
                                    }
                                    selectedValues[position] = (String) v.getTag();
                                    populateProductInfo();
                                }
                            });
                            valueFlowLayout.addView(optionView);
                        }
                        optionsLayout.addView(optionsContainer);
                    }
                }
                // On the first render initialized is still true, so resolving is skipped and the
                // default variant from initBasicInfo stays selected. On later renders the
                // selection is resolved here before the variant update.
                if (!initialized)
                    resolveSelectedIndex();
                initialized = false;
                updateSelectedVariant();
            }
            else
            {
                if (showOptions == false)
                {
                    if (!initialized)
                        resolveSelectedIndex();
                    initialized = false;
                    updateSelectedVariant();
                }
            }
            // Runs on every render, so after any chip tap variantIndex matches the current
            // selections; the add button resolves and updates again before reading it.
            resolveSelectedIndex();
        }

        /**
         * Used to pick the variant for the currently selected values.
         */
        private void updateSelectedVariant()
        {
            if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex)
            {
                selectedVariant = product.getVariantList().get(variantIndex);
            }
            else
                selectedVariant = null;
            if (selectedVariant != null)
            {
                selectedVariant.getOriginal_price();
                selectedVariant.getPrice();
            }
        }

        /**
         * Used to populate the selected values of the product based on the previous results.
         *
         * @return the array list
         */
        private ArrayList<ProductOptions> getDependentOptions()
        {
            ArrayList<ProductOptions> options = null;
            try
            {
                options = new ArrayList<ProductOptions>();
                if (selectedValues != null && selectedValues.length > 0 && !TextUtils.isEmpty(selectedValues[0]))
                {
                    if (product.getVariantList() != null && product.getVariantList().size() > 0)
                    {
                        String prevstring = selectedValues[0];
                        options.add(this.options.get(0));
                        ArrayList<Variant> variants = product.getVariantList();
                        ArrayList<Variant> filteredVariants = new ArrayList<Variant>();
                        for (int j = 0; j < variants.size(); j++)
                        {
                            ArrayList<ProductOptions> variantOptionList = variants.get(j).getOptionList();
                            if (variantOptionList.size() > 0)
                            {
                                String optionName = variantOptionList.get(0).getName();
                                if (prevstring.equalsIgnoreCase(optionName))
                                {
                                    filteredVariants.add(variants.get(j));
                                }
                            }
                        }
                        // match holds the selection of the option before j. Empty means no filter,
                        // so for j equal to 1 every variant with the chosen first value
                        // contributes, and beyond that only the immediately previous option is
                        // compared.
                        String match = "";
                        for (int j = 1; j < selectedValues.length; j++)
                        {
                            ProductOptions filteredOption = new ProductOptions();
                            ProductOptions previousOption = this.options.get(j);
                            ArrayList<String> values = new ArrayList<String>();
                            filteredOption.setName(previousOption.getName());
                            filteredOption.setProduct_id(previousOption.getProduct_id());
                            filteredOption.setPosition(previousOption.getPosition());
                            filteredOption.setOptions_id(previousOption.getOptions_id());
                            filteredOption.setVariant_id(previousOption.getVariant_id());
                            for (int k = 0; k < filteredVariants.size(); k++)
                            {
                                Variant variant = filteredVariants.get(k);
                                ArrayList<ProductOptions> variantOptions = variant.getOptionList();
                                if (variantOptions.size() > j)
                                {
                                    prevstring = variantOptions.get(j).getName();
                                    String optionName1 = variantOptions.get(j - 1).getName();
                                    boolean isQuantity = (variant.isQuantityCheck() && !showOutOfStock && variant.getQuantity() < 1) ? false : true;
                                    boolean isValidVariant = TextUtils.isEmpty(match) || match.equalsIgnoreCase(optionName1);
                                    if ((isValidVariant) && !values.contains(prevstring) && isQuantity)
                                    {
                                        values.add(prevstring);
                                    }
                                }
                            }
                            filteredOption.setValues(values);
                            options.add(filteredOption);
                            match = selectedValues[j];
                        }
                    }
                }
                else
                {
                    options = this.options;
                }
            }
            catch (Exception exception)
            {
                new ErrorReporter(activity, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                options = this.options;
            }
            return options;
        }

        /**
         * Used to find the selected index based on the selected values.
         *
         * @return the selected index
         */
        private int resolveSelectedIndex()
        {
            int selectedIndex = -1;
            variantIndex = -1;
                String combination = "";
                // The selected values are joined in option order with no
                // separator, stopping at the first empty one. That prefix is compared, ignoring
                // case, with each variant's option names joined the same way. On a match, the
                // variant's index goes into variantIndex and -1 is returned. Otherwise the index
                // of the first empty option is returned. For example, selections {"Red", "M", ""}
                // build "RedM". On a product whose variants all carry three options, "RedM"
                // matches no variant string, so 2 is returned and the add button asks for the
                // third option.
                for (int i = 0; i < selectedValues.length; i++)
                {
                    // The first empty selection ends the scan. The prefix built so far is compared
                    // with each variant's joined values.
                    if (TextUtils.isEmpty(selectedValues[i]))
                    {
                        ArrayList<Variant> variants = product.getVariantList();
                        for (int j = 0; j < variants.size(); j++)
                        {
                            Variant variant = variants.get(j);
                            ArrayList<ProductOptions> variantOptions = variant.getOptionList();
                            String variantOption = "";
                            for (int k = 0; k < variantOptions.size(); k++)
                            {
                                variantOption += variantOptions.get(k).getName();

                            }
                            if (combination.equalsIgnoreCase(variantOption))
                            {
                                variantIndex = j;
                                selectedIndex = -1;
                                return selectedIndex;
                            }
                        }
                        selectedIndex = i;
                        return selectedIndex;
                    }
                    else
                    {
                        combination += selectedValues[i];
                    }
                }
                // Reached only when every option has a value. The whole joined selection must
                // equal one variant's joined values ignoring case; with no match the method
                // returns -1 and variantIndex stays -1. For a combination no variant has,
                // updateSelectedVariant then yields null and the add button reports the product as
                // not available.
                ArrayList<Variant> variants = product.getVariantList();
                for (int j = 0; j < variants.size(); j++)
                {
                    Variant variant = variants.get(j);
                    ArrayList<ProductOptions> variantOptions = variant.getOptionList();
                    String variantOption = "";
                    for (int k = 0; k < variantOptions.size(); k++)
                    {
                        variantOption += variantOptions.get(k).getName();

                    }
                    if (combination.equalsIgnoreCase(variantOption))
                    {
                        variantIndex = j;
                        selectedIndex = -1;
                        break;
                    }
                }
            return selectedIndex;
        }
    }

    /**
     * Loads a wish-list row image into a square box whose sides are both the home-page item
     * height, with Picasso resizing, scaling through ScaleTransformation and centre-cropping.
     * Success hides the row's spinner. A failure, if still attached, retries once without resize
     * and crop. A second failure shows the no-image drawable. A null image info shows that
     * drawable at once.
     */
    private void loadImage(Picasso picasso, final ImageView imgview,
                           final ProgressBar indicator, ImageInfo imageInfo)
    {
        if (imageInfo != null)
        {
            final int maxProductWidth = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
            final int maxProductHeight = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
            // Final copies let the anonymous callbacks reuse the loader and image source for the
            // retry.
            final Picasso finalPicasso = picasso;
            final ImageInfo finalImageInfo = imageInfo;
            picasso.load(imageInfo.getSrc()).resize(maxProductWidth, maxProductHeight).transform(new ru.truba.touchgallery.ScaleTransformation(activity, maxProductWidth, maxProductHeight)).centerCrop().into(imgview, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    indicator.setVisibility(View.GONE);
                }

                @Override
                public void onError()
                {
                    if (!isAdded())
                    {
                        return;
                    }
                    // Try again without resizing if the request failed
                    finalPicasso.load(finalImageInfo.getSrc()).transform(new ru.truba.touchgallery.ScaleTransformation(activity, maxProductWidth, maxProductHeight)).into(imgview, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            indicator.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError()
                        {
                            indicator.setVisibility(View.GONE);
                            imgview.setImageResource(R.drawable.icon_product_no_image);
                        }
                    });
                }
            });
        }
        else
        {
            imgview.setImageResource(R.drawable.icon_product_no_image);
            indicator.setVisibility(View.GONE);
        }
    }
}
