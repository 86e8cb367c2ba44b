/*
 * Shows the shopping cart as one RecyclerView whose rows are the stored cart items, followed by a
 * footer with the order-detail lines and total and a row of checkout extras (text blocks, notes
 * and local-delivery pickers). Every server call goes through the host BaseActivity's sendRequest
 * with a numbered request and this fragment's Messenger. CartHandler routes each reply by its what
 * code to a handle method, which updates the shared fields cartItems, syncedItems,
 * orderDetailsItems and orderTotal and then redraws. Placing an order runs a fixed chain:
 * integration checks, a stock comparison, request 31, request 16, then a login, address or guest
 * screen whose result returns through onActivityResult.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

public class CartFragment extends BaseFragment {

    private final int maxVisibleItems = 10;
    private final int columnCount = 2;
    /**
     * Static, so one saved layout-manager state is shared by every CartFragment instance in the
     * process. A newly created cart page therefore reopens at the scroll offset the previous
     * instance saved. It is written by saveScrollPosition and read by restoreScrollPosition.
     */
    private static Bundle savedRecyclerState;
    private static boolean firstLaunch = true;
    private int pagePosition = -1;
    /**
     * Null until populateCartView copies the list from ProductStore; handleCartSync replaces it
     * with the synced list. The adapter's row count, the item count in updateTotals and every
     * position-based request read this list.
     */
    private ArrayList<ShoppingCartItem> cartItems = null;
    /**
     * The host activity cast to ActionCallback in onCreateView. The host must implement that
     * interface, or the cast throws. The empty-cart button uses it to navigate home.
     */
    private ActionCallback navigator;
    private RecyclerView cartList = null;
    private View rootView = null;
    private View footerView = null;
    /**
     * Inflated once and handed to every IntegrationsViewHolder. renderIntegrations fills its inner
     * container, so the integrations row keeps its views across rebinds.
     */
    private View integrationsView = null;
    private EditClickListener editClickListener = null;
    private PlaceOrderClickListener placeOrderListener = null;
    private CartAdapter cartAdapter = null;
    private LayoutInflater inflater = null;
    /**
     * Wraps a CartHandler and is passed with every request, which is how replies come back to this
     * fragment's handle methods.
     */
    private Messenger messenger;
    /**
     * Points into footerView. displayOrderDetails and FooterViewHolder reassign it to the same
     * footer child before filling it.
     */
    private LinearLayout orderDetailsContainer;
    /**
     * Order-detail lines from the latest what-27 reply. An empty list makes displayOrderDetails
     * show the empty cart, and a null list makes it do nothing.
     */
    private ArrayList<OrderDetailsItemModel> orderDetailsItems;
    /**
     * orderTotal is rebuilt by displayOrderDetails as the signed sum of the order-detail lines. It
     * is shown in the footer and summary bar and sent as payment_amount to the login, address,
     * checkout and favorites screens.
     */
    float discountAmount = 0, orderTotal = 0, taxAmount = 0;
    /**
     * Overlay above the list while a request runs: white in requestCart so the list is hidden, and
     * transparent for edits, validation and checkout so the list stays visible.
     */
    private RelativeLayout progressOverlay;
    private ProgressBar progressBar = null;
    private AppController cartHelper;
    private ProductStore cartStore;
    private ImageConfigModel imageConfig;
    private Bundle savedState;
    private RelativeLayout favoriteView;
    /**
     * Read from the typeOfCart argument, defaulting to "primary". Only the empty-cart button's
     * navigation depends on it.
     */
    private String cartType;
    /**
     * Holds the cartValid string from the last validation reply or activity result. Only "true" in
     * a validation reply lets checkout continue, and only "false" in an activity result triggers
     * the validation-failed display.
     */
    private String validationMessage = "";
    /**
     * validationFailed is set by onActivityResult and cleared in onStop; while set, requestCart
     * sends nothing and the binder treats rows differently. fromPlaceOrder is shared with the
     * adapter. requestPending limits requestCart to one list request at a time.
     */
    private boolean validationFailed, fromPlaceOrder, requestPending = false;
    /**
     * Checkout extras from the what-34 reply. The same list objects are rendered into the
     * integrations row, edited in place by their views, and sent on with the checkout, address and
     * guest requests.
     */
    private ArrayList<IntegrationsModel> integrations;
    /**
     * The server's view of the cart, compared row by row with cartItems by variant id. A shortfall
     * in quantity or a missing match produces the stock warnings in onBindViewHolder and
     * hasOutOfStockItems.
     */
    private ArrayList<ShoppingCartItem> syncedItems;
    private LinearLayout integrationsContainer;
    private TextView integrationTitle;
    /**
     * Key under which the layout manager's Parcelable state is stored in savedRecyclerState.
     */
    private final String recyclerStateKey = "recycler_state";

    public CartFragment() {
        requestPending = false;
    }

    /**
     * Expects arguments to be set, because getArguments() is used without a null check. It
     * inflates the page, the footer and the integrations row once, wires the shared helpers and
     * the Messenger, and sends the first what-34 request. The list itself is not filled here; it
     * waits for the replies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.log("CarPg-onCreateView");
        navigator = (ActionCallback) getActivity();
        Bundle arguments = getArguments();
        cartType = "primary";
        // typeOfCart overrides the "primary" default only when the key is present. page_position
        // is read the same way.
        if (arguments.containsKey("typeOfCart")) {
            cartType = arguments.getString("typeOfCart");
        }
        if (arguments.containsKey("page_position")) {
            pagePosition = arguments.getInt("page_position");
        }

        this.inflater = inflater;
        // The footer and integrations row are separate inflations rather than part of this layout,
        // because the adapter shows them as the last two list rows.
        rootView = this.inflater.inflate(R.layout.shopping_cart_page_36, null);
        cartList = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        // One span, so the grid behaves as a single-column list.
        cartList.setLayoutManager(new GridLayoutManager(activity, 1));
        // Passing cartList as the parent without attaching gives the footer RecyclerView layout
        // params, so it can be wrapped directly by FooterViewHolder.
        footerView = inflater.inflate(R.layout.shopping_cart_footer_36, cartList, false);
        integrationsView = inflater.inflate(R.layout.shopping_cart_integrations_36, cartList, false);
        // The favorites link is wired here, and again in FooterViewHolder on the same footer view.
        favoriteView = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);
        orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        favoriteView.setOnClickListener(favoriteClickListener);

        integrationsContainer = (LinearLayout) integrationsView.findViewById(R.id.shopping_cart_integration_linearlayout);
        integrationTitle = (TextView) integrationsView.findViewById(R.id.shopping_cart_integration_details_textview);
        syncedItems = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.cart_progressBar);
        // Raises the spinner above its siblings so the overlay does not cover it.
        progressBar.bringToFront();
        // A click listener on the overlay, even an empty one, makes it consume taps, so the list
        // underneath cannot be used while a request runs.
        progressOverlay = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        // swallows touches while a request is running
        progressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // AppController and ProductStore are obtained as process-wide instances. ProductStore is
        // the local cart and wish-list store read by populateCartView and saved by handleCartSync.
        cartHelper = AppController.getInstance(activity);
        cartStore = ProductStore.getInstance(activity);
        // The Handler is built here, on the thread running onCreateView. Its no-argument
        // constructor binds it to that thread's Looper, so every handle method runs on the UI
        // thread and may touch views.
        messenger = new Messenger(new CartHandler());
        orderDetailsItems = new ArrayList<>();
        editClickListener = new EditClickListener();
        placeOrderListener = new PlaceOrderClickListener();
        try {
            // The host is matched by its simple class name before the cast. Only inside
            // MainActivityContainer does the fragment call closeFragment(this) and then refresh(),
            // which only records a screen-view analytics event.
            if (getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")) {
                ((MainActivityContainer) getActivity()).closeFragment(this);
                refresh();
            }
        } catch (Exception e) {

            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

        // First what-34 request, tagged with the cart string. handleCartLoaded redraws the list
        // only when a reply carries the cart_order_details key.
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.cart));
        sendRequest(34, bundle);
        // The image configuration decides the item image shape in onCreateViewHolder. If it is
        // absent, imageConfig stays null and images keep the layout's own size.
        if (AppConfig.settings.getImageConfigModel() != null) {
            imageConfig = AppConfig.settings.getImageConfigModel();
        }
        return rootView;
    }

    /**
     * Rebuilds the list from the stored cart. A fresh adapter is created on every call, so every
     * row is rebound, including the footer, which redraws the order details. The scroll position
     * saved by the handler is then restored.
     */
    private void populateCartView() {
        cartItems = cartStore.getCartItems();
        // A null or empty stored cart switches straight to the empty-cart screen, and the adapter
        // is left as it was.
        if (cartItems != null && cartItems.size() > 0) {
            cartAdapter = new CartAdapter(footerView);
            cartList.setAdapter(cartAdapter);
            cartList.setVisibility(View.VISIBLE);

            displayOrderDetails();
            restoreScrollPosition();

        } else {
            showEmptyCart();
        }
    }

    /**
     * Only analytics happen here; the cart data is refreshed through onResume.
     */
    public void refresh() {
        sendScreenAnalytics();
    }

    /**
     * Builds one screen-view event: the attributes hold the feature name and the screens action,
     * and the control parameters carry the platform macro. Any failure is reported rather than
     * thrown.
     */
    private void sendScreenAnalytics() {
        try {
            EventTracker eventTracker = EventTracker.getInstance(getActivity());
            JSONObject attrObj = new JSONObject();
            String cart = getString(R.string.tag_analytics_cart);
            attrObj.put(getString(R.string.tag_analytics_feature_name), cart);
            attrObj.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> controlParams = new HashMap<>();
            controlParams.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            eventTracker.trackScreen(controlParams, attrObj);
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, AppConfig.settings.getApp_id(), "",
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Saving here lets the next populateCartView, in this or a later instance, return to the same
     * scroll offset.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtil.log("CarPg-onPause");
        saveScrollPosition();
    }

    /**
     * Every resume reloads the cart through requestCart and asks again for order details with a
     * what-34 request tagged cart_order_details.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("CarPg-onResume");
        // Clears MainMenuTypeThree.redirectTarget when it names the cart page. isRedirecting is
        // reset separately inside requestCart.
        if (MainMenuTypeThree.isRedirecting && MainMenuTypeThree.redirectTarget.equalsIgnoreCase(getActivity().getResources().getString(R.string.config_shop_cart))) {
            MainMenuTypeThree.redirectTarget = "";
        }
        // requestCart may send nothing, either because validation failed or because a list request
        // is still pending. The what-34 request below is sent on every resume regardless.
        requestCart();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.cart_order_details));
        sendRequest(34, bundle);
    }

    /**
     * Redraws the footer's order-detail lines and computes orderTotal from them. Lines flagged
     * isAdd add to the total and all others subtract. Example: Subtotal 100 (add), Discount 15
     * (subtract), Shipping charges 0 (add) gives 85, and the shipping line reads as free in green.
     */
    private void displayOrderDetails() {
        LogUtil.log("CarPg-displayOrderDetails");
        if (orderDetailsItems != null) {
            // An empty list means there is nothing to total, so the empty-cart screen is shown. A
            // null list leaves the screen untouched.
            if (orderDetailsItems.size() == 0) {
                showEmptyCart();
            } else {
                // Looked up again from footerView because FooterViewHolder may have reassigned the
                // field. Both point into the same footer instance.
                orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
                orderDetailsContainer.removeAllViews();

                // The total starts from zero on each redraw, so repeated binds of the footer do
                // not accumulate.
                orderTotal = 0;
                for (int index = 0; index < orderDetailsItems.size(); index++) {
                    OrderDetailsItemModel orderDetailsItemModel = orderDetailsItems.get(index);

                    View view = inflater.inflate(R.layout.order_details_item, null);
                    TextView nameTextView = (TextView) view.findViewById(R.id.order_details_item_name_textview);
                    TextView valueTextView = (TextView) view.findViewById(R.id.order_details_item_value_textview);

                    String name = orderDetailsItemModel.getName();
                    float amount = orderDetailsItemModel.getAmount();
                    nameTextView.setText(name);
                    // The free label is used only when the line's name matches the
                    // shipping-charges string, ignoring case, and its amount is exactly 0. Every
                    // other line shows its formatted amount.
                    if (name.equalsIgnoreCase(getString(R.string.shipping_charges)) && amount == 0f) {
                        valueTextView.setText(getString(R.string.label_free));
                        valueTextView.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        valueTextView.setText(appHelper.formatPrice(String.valueOf(orderDetailsItemModel.getAmount())));
                    }

                    // The sign depends only on isAdd. A discount line with a positive amount must
                    // therefore arrive with isAdd false to reduce the total.
                    if (orderDetailsItemModel.isAdd()) {
                        orderTotal += orderDetailsItemModel.getAmount();
                    } else {
                        orderTotal -= orderDetailsItemModel.getAmount();
                    }
                    orderDetailsContainer.addView(view);
                }
                TextView edittotalamout = (TextView) footerView.findViewById(R.id.txt_edit_total_value);
                edittotalamout.setText(appHelper.formatPrice(String.valueOf(orderTotal)));
                // updateTotals iterates cartItems, so this redraw needs the stored cart to have
                // been loaded first.
                updateTotals();
            }
        }
    }

    /**
     * Fills the bottom summary bar and switches the page from the empty state to the list state.
     * The item count is the sum of quantities, not the number of rows: rows with quantities 3 and
     * 1 show 4.
     */
    private void updateTotals() {

        TextView cartCountView = (TextView) rootView.findViewById(R.id.txtview_item_count);
        TextView cartTotalView = (TextView) rootView.findViewById(R.id.txtview_total);

        // cartItems must be non-null here; its quantities are summed on each call.
        int itemCount = 0;
        for (int index = 0; index < cartItems.size(); index++) {
            itemCount += cartItems.get(index).getQuantity();
        }
        cartCountView.setText(String.format(activity.getString(R.string.msg_items_count),
                String.valueOf(itemCount)));
        cartTotalView.setText(String.format(activity.getString(R.string.msg_total_tems_count),
                appHelper.formatPrice(String.valueOf(orderTotal))));

        // The Place Order listener is attached here, so it only becomes active once totals have
        // been drawn.
        Button btnPlaceOrder = (Button) rootView.findViewById(R.id.btn_place_order);
        btnPlaceOrder.setOnClickListener(placeOrderListener);
        rootView.findViewById(R.id.layout_item_rupees).setVisibility(View.VISIBLE);
        cartList.setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.layout_price_details).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layout_place_order).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).setVisibility(View.GONE);

    }

    /**
     * Does nothing when the fragment is detached, because getActivity() is then null. The host
     * must be a BaseActivity, which performs the request and replies through the Messenger.
     */
    public void sendRequest(int message, Bundle data) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).sendRequest(message, data, messenger);
        }
    }

    /**
     * Lays out n + 2 rows for n cart items: items at positions 0 to n-1 (type 1), the footer at n
     * (type 2) and the integrations row at n+1 (type 3). Row data always comes from the fragment's
     * cartItems. The lists passed to the constructor and to updateItems only affect syncedItems
     * and fromPlaceOrder.
     */
    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int spanCount = 2;
        private Picasso imageLoader;

        /**
         * Creates the Picasso loader for item images from the fragment's context.
         */
        CartAdapter(View footer) {
            imageLoader = Picasso.with(getContext());
        }

        /**
         * Sets the fragment's fromPlaceOrder. The image loader is created only while a context is
         * available.
         */
        public CartAdapter(ArrayList<ShoppingCartItem> items, boolean isFromPlaceOrder) {
            if (getContext() != null) {
                imageLoader = Picasso.with(getContext());
            }
            fromPlaceOrder = isFromPlaceOrder;
        }

        /**
         * Swaps in a new synced list and rebinds every row. The row count still follows cartItems,
         * so callers that change the cart itself must also update cartItems.
         */
        public void updateItems(ArrayList<ShoppingCartItem> items, boolean isFromPlaceOrder) {
            syncedItems = items;
            fromPlaceOrder = isFromPlaceOrder;

            notifyDataSetChanged();
        }

        /**
         * Example with 3 cart items: itemCount is 5, so position 4 is type 3 (integrations),
         * position 3 is type 2 (footer) and positions 0 to 2 are type 1. With cartItems null every
         * position maps to type 1, but getItemCount is then 0.
         */
        @Override
        public int getItemViewType(int position) {

            int itemCount = 0;

            if (cartItems != null) {
                itemCount = cartItems.size() + 2;
            }

            // The last two positions are reserved for the footer and the integrations row,
            // counting back from the end.
            int placeOrderPosition = itemCount - 1;
            int footerPosition = itemCount - 2;
            if (position == placeOrderPosition) {
                return 3;
            } else if (position == footerPosition) {
                return 2;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With no cart items the adapter reports no rows at all, so the footer and integrations
         * rows disappear along with the items.
         */
        @Override
        public int getItemCount() {
            if (cartItems != null && cartItems.size() > 0) {
                return cartItems.size() + 2;
            }
            return 0;
        }

        /**
         * Item rows are inflated fresh. Footer and integrations holders wrap the single shared
         * footerView and integrationsView instead of inflating new views.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    // -1 means no size override: ItemViewHolder leaves the image at its layout
                    // size when imageConfig is absent or names another shape.
                    int viewWidth = -1;
                    int viewHeight = viewWidth;
                    if (imageConfig != null) {
                        switch (imageConfig.getImage_view_type()) {
                            case "square":
                                viewWidth = (int) activity.getResources().getDimension(R.dimen.product_listitem_width);
                                viewHeight = viewWidth;
                                break;
                            case "vertical":
                                viewWidth = (int) activity.getResources().getDimension(R.dimen.product_listitem_width);
                                // Vertical images are one and a half times as tall as they are
                                // wide. A 120 px width gives 180 px.
                                viewHeight = (int) (viewWidth * 1.5);
                                break;
                        }

                    }
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_item_36, null);
                    holder = new ItemViewHolder(view, viewWidth, viewHeight);
                    break;
                case 2:
                    // The footer row wraps the view inflated in onCreateView, whose order-detail
                    // lines are filled by displayOrderDetails.
                    holder = new FooterViewHolder(footerView);
                    break;
                case 3:
                    holder = new IntegrationsViewHolder(integrationsView);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1:
                    try {
                        ItemViewHolder itemHolder = (ItemViewHolder) holder;
                        ShoppingCartItem cartItem = cartItems.get(position);
                        String cartvariantId = cartItem.getVariant_id();
                        String variantId = "";
                        ProductModel productModel = cartItem.getProduct();

                        // Image choice: take the first image id of the variant whose id matches
                        // the cart item (the last matching variant wins), then find the product
                        // image with that id. With no variant image, the product's first image is
                        // used. A variant image id that matches no product image leaves the
                        // placeholder.
                        if (productModel.getImageInfoList() != null && productModel.getImageInfoList().size() > 0) {
                            if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                                ArrayList<Variant> variants = productModel.getVariantList();
                                for (int index = 0; index < variants.size(); index++) {
                                    if (!TextUtils.isEmpty(variants.get(index).getVariants_Id()) && !TextUtils.isEmpty(cartvariantId) && cartvariantId.equalsIgnoreCase(variants.get(index).getVariants_Id())) {
                                        if (variants.get(index).getImageInfoArrayList() != null && variants.get(index).getImageInfoArrayList().size() > 0) {
                                            ArrayList<ImageInfo> imageInfos = variants.get(index).getImageInfoArrayList();
                                            if (0 < imageInfos.size()) {
                                                variantId = imageInfos.get(0).getImageId();
                                            }
                                        }
                                    }
                                }
                            }
                            ImageInfo imageInfo = null;
                            // A found variant image id is only a key, and the actual ImageInfo is
                            // looked up in the product's own image list.
                            if (!TextUtils.isEmpty(variantId)) {
                                ArrayList<ImageInfo> imageInfos = productModel.getImageInfoList();

                                for (int i = 0; i < imageInfos.size(); i++) {
                                    String imageInfoId = imageInfos.get(i).getImageId();
                                    if (!TextUtils.isEmpty(imageInfoId) && imageInfoId.equalsIgnoreCase(variantId)) {
                                        imageInfo = productModel.getImageInfoList().get(i);
                                        break;
                                    }
                                }
                            } else {
                                // Without a variant-specific image, the product's first image is
                                // the default.
                                imageInfo = productModel.getImageInfoList().get(0);
                            }

                            // Loads at the list-item dimensions with ScaleTransformation and
                            // center crop. Picasso needs resize before centerCrop. The row's
                            // progress bar is hidden once loading succeeds.
                            if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getSrc())) {
                                try {
                                    final String imageSrc = imageInfo.getSrc();
                                    int widthPerImage = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    final int heightPerImage = (int) getResources().getDimension(R.dimen.product_listitem_height);
                                    imageLoader.load(imageSrc).resize(widthPerImage, (int) getResources().getDimension(R.dimen.product_listitem_height)).transform(new ru.truba.touchgallery.ScaleTransformation(activity, widthPerImage, heightPerImage)).centerCrop().into(itemHolder.productImage, new ru.truba.touchgallery.ProgressCallback(itemHolder.imageProgress) {
                                        @Override
                                        public void onLoaded() {
                                            if (this.progressBar != null) {
                                                this.progressBar.setVisibility(View.GONE);
                                            }
                                        }

                                        // On failure the image is requested again without resizing
                                        // or cropping. Only if that also fails does the row switch
                                        // to the gray background and the no-image icon.
                                        @Override
                                        public void onFailed() {
                                            if (this.progressBar != null) {
                                                this.progressBar.setVisibility(View.GONE);
                                            }
                                            // retry without resizing, fall back to the placeholder image
                                            imageLoader.load(imageSrc).transform(new ru.truba.touchgallery.ScaleTransformation(activity, widthPerImage,
                                                    heightPerImage)).into(itemHolder.productImage, new ru.truba.touchgallery.ProgressCallback(itemHolder.imageProgress) {
                                                @Override
                                                public void onLoaded() {

                                                }

                                                @Override
                                                public void onFailed() {
                                                    itemHolder.productImage.setBackgroundColor(itemHolder.productImage.getResources().getColor(R.color.image_background_gray));
                                                    itemHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });


                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                                }
                            } else {
                                // The product has images, but none was chosen or the chosen one
                                // has no src, so the placeholder is shown and the spinner hidden.
                                itemHolder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                                itemHolder.imageProgress.setVisibility(View.GONE);
                                itemHolder.productImage.setImageResource(R.drawable.icon_product_no_image);

                            }
                        } else {
                            itemHolder.productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                            itemHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            itemHolder.imageProgress.setVisibility(View.GONE);
                        }

                        // Titles are parsed as HTML, so entities and tags in the title render. An
                        // empty title clears text left from a recycled row.
                        if (!TextUtils.isEmpty(productModel.getTitle())) {
                            itemHolder.productName.setText(Html.fromHtml(productModel.getTitle()));
                        } else {
                            itemHolder.productName.setText("");
                        }

                        // Starts true and turns false when the cart variant's quantity check is
                        // off outside validation-failed mode, which also clears fromPlaceOrder. In
                        // validation-failed mode the synced loop below may turn it false instead.
                        boolean isVariantQuantityAvailable = true;

                        if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                            for (int index = 0; index < productModel.getVariantList().size(); index++) {

                                Variant productVariant = productModel.getVariantList().get(index);
                                // Only the first variant whose id equals the cart item's variant
                                // id is consulted, and the loop stops there.
                                if (productVariant.getVariants_Id().equals(cartItem.getVariant_id())) {
                                    if (!productVariant.isQuantityCheck() && !validationFailed) {
                                        isVariantQuantityAvailable = false;
                                        fromPlaceOrder = false;
                                    }
                                    break;
                                }
                            }
                        }

                        String cartItemVariantId = cartItem.getVariant_id();
                        boolean isSyncedItemsAvailable = false;
                        int syncedItemIndex = -1;

                        // Finds the synced entry for this row by variant id, ignoring case.
                        // Without a match the row is treated as missing from the server's cart
                        // unless one of the fallbacks below applies.
                        if (syncedItems != null) {
                            for (int index = 0; index < syncedItems.size(); index++) {
                                ShoppingCartItem syncedItem = syncedItems.get(index);
                                String syncedVariantId = syncedItem.getVariant_id();
                                if (cartItemVariantId.equalsIgnoreCase(syncedVariantId)) {

                                    isSyncedItemsAvailable = true;
                                    syncedItemIndex = index;

                                    // After a failed validation, only items the validation list
                                    // flags as out of stock keep the shortfall display; the rest
                                    // show as normal.
                                    if (!syncedItem.isOutOfStock() && validationFailed) {
                                        isVariantQuantityAvailable = false;
                                    }
                                    break;
                                }
                            }
                        }
                        // -1 marks that no synced quantity was found. With a match it is replaced
                        // by the synced entry's quantity.
                        int syncedQuantity = -1;
                        if (isSyncedItemsAvailable) {
                            if (syncedItemIndex != -1) {
                                syncedQuantity = syncedItems.get(syncedItemIndex).getQuantity();
                            }
                            int cartItemQuantity = cartItem.getQuantity();
                            // Rows whose quantity is not tracked, or which validation did not
                            // flag, show a plain quantity even if the numbers differ.
                            if (isVariantQuantityAvailable) {
                                // The warning appears only when the cart asks for more than the
                                // server has. Example: cart 2, synced 5 shows a plain quantity;
                                // cart 5, synced 2 shows a warning.
                                if (cartItemQuantity > syncedQuantity) {
                                    // Nothing left on the server: the quantity is struck through,
                                    // the row reads out of stock, and the cart item itself is
                                    // flagged out of stock.
                                    if (syncedQuantity < 1) {

                                        itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                                        itemHolder.quantityText.setPaintFlags(itemHolder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                        itemHolder.availabilityText.setVisibility(View.VISIBLE);
                                        itemHolder.availabilityText.setText(R.string.outOfStock);
                                        cartItem.setIsOutOfStock(true);
                                        itemHolder.availabilityText.setTextColor(getResources().getColor(R.color.product_discount_color));
                                    } else {
                                        // Partial stock: cart 5, synced 2 strikes the quantity and
                                        // shows the only-available message with 2, in orange.
                                        itemHolder.quantityText.setText(String.format(activity.getString(R.string.msg_quantity),
                                                String.valueOf(cartItem.getQuantity())));
                                        itemHolder.quantityText.setPaintFlags(itemHolder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                        itemHolder.availabilityText.setVisibility(View.VISIBLE);
                                        itemHolder.availabilityText.setText(String.format(activity.getString(R.string.msg_only_product_available),
                                                syncedQuantity));
                                        itemHolder.availabilityText.setTextColor(getResources().getColor(R.color.orange_color));
                                    }
                                } else {
                                    // Enough stock: plain quantity with no strike-through and no
                                    // availability text.
                                    itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                                    itemHolder.availabilityText.setVisibility(View.GONE);
                                    itemHolder.quantityText.setPaintFlags(itemHolder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                                }
                            } else {
                                itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                                itemHolder.availabilityText.setVisibility(View.GONE);
                                itemHolder.quantityText.setPaintFlags(itemHolder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            }

                        } else if (!networkChecker.isConnected() && syncedItems != null && syncedItems.size() == 0) {
                            // No synced match while offline with an empty synced list: the row is
                            // shown as normal, because the stock cannot be checked.
                            itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                            itemHolder.availabilityText.setVisibility(View.GONE);
                            itemHolder.quantityText.setPaintFlags(itemHolder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        } else if (requestPending) {
                            // While a list request is pending, a missing synced match is expected,
                            // so the row is shown as normal.
                            itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                            itemHolder.availabilityText.setVisibility(View.GONE);
                            itemHolder.quantityText.setPaintFlags(itemHolder.quantityText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        } else {
                            // A cart item with no synced entry, while online and with no request
                            // pending, is shown as out of stock.
                            itemHolder.quantityText.setText(String.format(getString(R.string.msg_quantity), String.valueOf(cartItem.getQuantity())));
                            itemHolder.quantityText.setPaintFlags(itemHolder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            itemHolder.availabilityText.setVisibility(View.VISIBLE);
                            itemHolder.availabilityText.setText(R.string.outOfStock);
                            itemHolder.availabilityText.setTextColor(getResources().getColor(R.color.product_discount_color));
                        }

                        // Hidden availability text means the row is orderable and gets the
                        // quantity stepper. Any visible warning, including the only-N-available
                        // case, swaps in the sold-out panel with remove and wish-list actions.
                        if (itemHolder.availabilityText.getVisibility() == View.GONE) {
                            itemHolder.quantityContainer.setVisibility(View.VISIBLE);
                            itemHolder.soldOutContainer.setVisibility(View.GONE);
                            itemHolder.quantityEdit.setText(String.valueOf(cartItem.getQuantity()));
                            itemHolder.quantityEdit.setSelection(itemHolder.quantityEdit.getText().length());
                            // Typing a quantity and pressing Done sends at most one request: below
                            // 1 asks to remove, a changed value requests an update, and the same
                            // value does nothing. An empty field shows a message instead.
                            itemHolder.quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    boolean processed = false;
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        if (!TextUtils.isEmpty(itemHolder.quantityEdit.getText().toString())) {

                                            if (itemHolder.availabilityText.getVisibility() == View.GONE) {
                                                // Listeners capture the bound position, which stays
                                                // correct because cart changes rebuild or rebind the
                                                // adapter.
                                                int quantity = Integer.parseInt(itemHolder.quantityEdit.getText().toString());
                                                LogUtil.log("CarPg-plus_ImageView-setOnClickListener-quantity-" + quantity);
                                                if (quantity < 1) {
                                                    confirmRemoveItem(position, itemHolder.availabilityText);
                                                } else if (quantity != cartItems.get(position).getQuantity()) {
                                                    requestQuantityUpdate(position, quantity);
                                                }
                                            }

                                            // Hides the soft keyboard using the window token of
                                            // the currently focused view.
                                            InputMethodManager imm0 = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm0.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                                        } else {
                                            showMessage(getString(R.string.cart_edit_quantity_empty));
                                        }
                                        processed = true;
                                    }
                                    return processed;
                                }
                            });
                            // Plus reads the field rather than the stored quantity. Example:
                            // stored 2 and field "2" requests 3; a field edited to "5" without
                            // pressing Done requests 6.
                            itemHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(itemHolder.quantityEdit.getText().toString())) {
                                        int quantity = Integer.parseInt(itemHolder.quantityEdit.getText().toString());
                                        quantity++;
                                        LogUtil.log("CarPg-plus_ImageView-setOnClickListener-quantity-" + quantity);
                                        // The update is skipped only when the incremented value
                                        // equals the stored quantity.
                                        if (quantity != cartItems.get(position).getQuantity()) {
                                            requestQuantityUpdate(position, quantity);
                                        }

                                    } else {
                                        showMessage(getString(R.string.cart_edit_quantity_empty));
                                    }
                                }
                            });
                            // Minus from 1 reaches 0, which opens the remove confirmation instead
                            // of sending a zero quantity.
                            itemHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(itemHolder.quantityEdit.getText().toString())) {
                                        int quantity = Integer.parseInt(itemHolder.quantityEdit.getText().toString());
                                        LogUtil.log("CarPg-minus_ImageView-setOnClickListener-quantity-" + quantity);
                                        quantity--;
                                        if (quantity < 1) {
                                            confirmRemoveItem(position, itemHolder.availabilityText);
                                        } else if (quantity != cartItems.get(position).getQuantity()) {
                                            requestQuantityUpdate(position, quantity);

                                        }
                                    } else {
                                        showMessage(getString(R.string.cart_edit_quantity_empty));
                                    }
                                }
                            });
                        } else {
                            // The sold-out panel replaces the stepper, so quantities cannot be
                            // changed on a row with a warning.
                            itemHolder.quantityContainer.setVisibility(View.GONE);
                            itemHolder.soldOutContainer.setVisibility(View.VISIBLE);
                            itemHolder.soldOutRemoveText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmRemoveItem(position, itemHolder.availabilityText);
                                }
                            });
                            itemHolder.soldOutFavText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Move to wish list: the row is deleted first, flagged out of
                                    // stock because the availability text is visible, and request
                                    // 10 adds the product afterwards.
                                    requestItemDelete(position, itemHolder.availabilityText);
                                    // getWishListPosition returning -1 means the product is not in
                                    // the local wish list, so only then is the add request sent.
                                    int index = cartStore.getWishListPosition(cartItem.getProduct());
                                    // add to the wish list only when the product is not there yet
                                    if (index == -1) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("TAG", getString(R.string.add));
                                        bundle.putSerializable(getString(R.string.wish_list), cartItem.getProduct());
                                        sendRequest(10, bundle);
                                    }

                                }
                            });
                        }
                        // Variant details: start from the variant at the cart item's stored index,
                        // then prefer the last variant whose id matches the cart item's variant
                        // id.
                        if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                            Variant productVariant = productModel.getVariantList().get(cartItem.getVariantIndex());

                            ArrayList<Variant> variants = productModel.getVariantList();
                            for (int index = 0; index < variants.size(); index++) {
                                if (!TextUtils.isEmpty(variants.get(index).getVariants_Id()) && !TextUtils.isEmpty(cartvariantId) && cartvariantId.equalsIgnoreCase(variants.get(index).getVariants_Id())) {
                                    productVariant = variants.get(index);
                                }
                            }

                            // Option names are joined with " / ". Names containing the
                            // default-title string are left out. Example: Red and Large give "Red
                            // / Large".
                            String variantOptions = "";
                            ArrayList<ProductOptions> options = productVariant.getOptionList();
                            for (int index = 0; index < options.size(); index++) {
                                String name = options.get(index).getName();
                                if (!name.contains(getResources().getString(R.string.default_title_value))) {
                                    variantOptions += name;

                                    if (index < options.size() - 1) {
                                        variantOptions += " / ";
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(variantOptions)) {
                                itemHolder.option1Text.setVisibility(View.VISIBLE);
                                itemHolder.option1Text.setText(Html.fromHtml(variantOptions));
                            } else {
                                itemHolder.option1Text.setVisibility(View.GONE);
                            }

                            // The original price is shown only when positive, and the discounted
                            // price is always shown.
                            float originalPrice = productVariant.getOriginal_price();
                            float discountedPrice = productVariant.getPrice();

                            if (originalPrice > 0) {
                                itemHolder.originalPrice.setVisibility(View.VISIBLE);
                                itemHolder.originalPrice.setText(appHelper.formatPrice(String.valueOf(originalPrice)));
                            } else {
                                itemHolder.originalPrice.setVisibility(View.GONE);
                            }


                            itemHolder.discountedPrice.setText(appHelper.formatPrice(String.valueOf(discountedPrice)));

                            // The discount percentage is read only when an original price exists.
                            // With no positive discount the original price is hidden again, so a
                            // non-discounted item shows a single price.
                            float discountPercent = 0f;
                            if (originalPrice != 0.0) {
                                discountPercent = Float.parseFloat(String.valueOf(productVariant.getTotal_discount()));
                            }
                            if (discountPercent > 0) {
                                String discountPercentValue = appHelper.formatDiscount(String.valueOf(discountPercent));
                                itemHolder.discountPercent.setVisibility(View.VISIBLE);
                                itemHolder.discountPercent.setText(String.format(getString(R.string.msg_percentage_off), discountPercentValue));
                            } else {
                                itemHolder.originalPrice.setVisibility(View.GONE);
                                itemHolder.discountPercent.setVisibility(View.GONE);
                            }
                            // The original price is always painted struck through, whether or not
                            // it is visible.
                            itemHolder.originalPrice.setPaintFlags(itemHolder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            // Shipping-required variants show their charge, or the applicable text
                            // when the charge is 0. Other variants hide the line.
                            if (productVariant.isShippingRequires()) {
                                itemHolder.shippingContainer.setVisibility(View.VISIBLE);
                                if (productVariant.getShippingCharges() > 0) {
                                    String shippingPrice = appHelper.formatPrice(String.valueOf(productVariant.getShippingCharges()));
                                    itemHolder.shippingValue.setText(shippingPrice);
                                } else {
                                    itemHolder.shippingValue.setText(getResources().getString(R.string.shipping_applicable));
                                }
                            } else {
                                itemHolder.shippingContainer.setVisibility(View.GONE);
                            }


                        } else {
                            itemHolder.shippingContainer.setVisibility(View.GONE);
                        }

                        // Tapping the row opens product details with the product model and the
                        // cart's variant id, so the same variant is preselected.
                        itemHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogUtil.log("CarPg-cartViewHolder-mainRelativeLayout-setOnClickListener-id-" + productModel.getProduct_id());
                                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                                intent.putExtra("TAG", productModel);
                                intent.putExtra("ID", cartItem.getVariant_id());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        });

                    } catch (Exception e) {
                        new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                    break;
                case 2:
                    // Binding the footer rebuilds the order-detail lines and the totals from
                    // orderDetailsItems.
                    displayOrderDetails();
                    break;
            }
        }

        /**
         * Caches an item row's views. When onCreateViewHolder passes a size other than -1, it
         * overrides the product image's layout width and height before the first layout pass.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemContainer, shippingContainer;
            ProgressBar imageProgress;
            ImageView productImage, plusButton, minusButton;
            TextView productName, option1Text, option2Text, option3Text, quantityText, originalPrice, availabilityText,
                    discountedPrice, discountPercent, shippingValue, soldOutFavText, soldOutRemoveText;
            RelativeLayout quantityContainer, soldOutContainer;
            EditText quantityEdit;

            public ItemViewHolder(View itemView, int viewWidth, int viewHeight) {
                super(itemView);
                itemContainer = (RelativeLayout) itemView.findViewById(R.id.layout_user_image);
                shippingContainer = (RelativeLayout) itemView.findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtview_product_name);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.imgView_product_image_pb);
                shippingValue = (TextView) itemView.findViewById(R.id.shipping_charges_shopping_cart_value_textview);
                quantityEdit = (EditText) itemView.findViewById(R.id.product_item_addtocart_total_quantity);

                quantityContainer = (RelativeLayout) itemView.findViewById(R.id.product_item_addtocart_RelativeLayout);
                soldOutContainer = (RelativeLayout) itemView.findViewById(R.id.shopping_cart_item_sold_out_RelativeLayout);
                minusButton = (ImageView) itemView.findViewById(R.id.product_item_addtocart_minus);
                plusButton = (ImageView) itemView.findViewById(R.id.product_item_addtocart_plus);

                soldOutFavText = (TextView) itemView.findViewById(R.id.shopping_cart_item_sold_out_fav_TextView);
                soldOutRemoveText = (TextView) itemView.findViewById(R.id.shopping_cart_item_sold_out_remove_TextView);

                option1Text = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_1);
                option2Text = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_2);
                option3Text = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_3);
                quantityText = (TextView) itemView.findViewById(R.id.txt_item_qty_value);

                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                originalPrice = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                availabilityText = (TextView) itemView.findViewById(R.id.item_availability_textview);


                if (viewWidth != -1) {
                    productImage.getLayoutParams().width = viewWidth;
                    productImage.getLayoutParams().height = viewHeight;
                }
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
                // Points the fragment's favoriteView and orderDetailsContainer fields at the
                // footer being wrapped, which is the same footerView inflated in onCreateView, and
                // reattaches the favorites listener.
                favoriteView = (RelativeLayout) itemView.findViewById(R.id.shopping_cart_faviorite_view);
                favoriteView.setOnClickListener(favoriteClickListener);
                orderDetailsContainer = (LinearLayout) itemView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
            }
        }

        /**
         * Holds the shared integrations view. Its contents are managed by renderIntegrations and
         * read back by validateIntegrations.
         */
        public class IntegrationsViewHolder extends RecyclerView.ViewHolder {

            public IntegrationsViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Opens MainActivityContainer on the favorites feature, described by a small JSON string with
     * a feature name and container_id "6", and passes the current orderTotal as payment_amount.
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                LogUtil.log("CarPg-add_more_faviourite_listener-OnClickListener");
                JSONObject jsonData = new JSONObject();
                jsonData.put("feature_name", getString(R.string.label_favorite));
                jsonData.put("container_id", "6");
                Intent i = new Intent(getActivity().getApplicationContext(),
                        MainActivityContainer.class);
                i.putExtra("payment_amount", orderTotal);
                i.putExtra("feature_details",
                        jsonData.toString());
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            } catch (Exception e) {
                new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    };

    /**
     * Routes every reply arriving on the fragment's Messenger by its what code. Unknown codes are
     * ignored. Because it runs on the UI thread, the handle methods update views directly.
     */
    @SuppressLint("HandlerLeak")
    private class CartHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 34:
                    handleCartLoaded(msg);
                    break;
                // Codes 27 and 9 save the scroll offset first, because their handlers can rebuild
                // the adapter through populateCartView, which restores it.
                case 27:
                    saveScrollPosition();
                    handleCartFetch(msg);
                    break;
                case 9:
                    saveScrollPosition();
                    handleCartUpdate(msg);
                    break;
                case 30:
                    handleCartSync(msg);
                    break;
                case 16:
                    handleViewTypeResult(msg);
                    break;
                case 43:
                    handleCheckoutResult(msg);
                    break;
                // After a coupon reply the saved offset is restored, so the list does not jump.
                case 35:
                    handleCouponResult(msg);
                    restoreScrollPosition();
                    break;
                case 8:
                    handleLoginResult(msg);
                    break;
                case 31:
                    handlePlaceOrderValidation(msg);
                    break;
                case 10:
                    handleWishlistResult(msg);
                    break;

                case 59:
                    handleDeliveryUpdate(msg);
                    break;

            }
        }
    }

    private void handleWishlistResult(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), navigator.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles what-59 replies for local delivery. A success of that type re-renders the
     * integrations, so the updated time list appears. On failure while online, it re-renders for
     * that type and shows any message. Offline it shows the connection message. Any exception here
     * is dropped without a report.
     */
    private void handleDeliveryUpdate(Message msg) {
        try {
            Bundle bundle = msg.getData();
            // The success branch reads the type key without checking that it exists.
            if (bundle.getBoolean("REQUEST_STATUS")) {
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
        } catch (Exception ignored) {

        }
    }

    /**
     * Applies the shared saved state to the current layout manager, if any state was saved.
     */
    private void restoreScrollPosition() {
        if (savedRecyclerState != null) {
            Parcelable listState = savedRecyclerState.getParcelable(recyclerStateKey);
            cartList.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * Needs cartList and its layout manager, so it only works after onCreateView. A new Bundle
     * replaces the shared one on each save.
     */
    private void saveScrollPosition() {
        savedRecyclerState = new Bundle();
        Parcelable listState = cartList.getLayoutManager().onSaveInstanceState();
        savedRecyclerState.putParcelable(recyclerStateKey, listState);
    }

    /**
     * Handles what-8 replies tagged is_user_loged_in. A logged-in user who is online only gets the
     * transparent progress overlay. A logged-out user is sent to LoginActivity with request code
     * 303 and the current total.
     */
    private void handleLoginResult(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.containsKey("TAG")) {
                String eventName = bundle.getString("TAG");
                if (eventName.equalsIgnoreCase(getString(R.string.is_user_loged_in))) {
                    // check if user is logged in or not.
                    if (bundle.getBoolean(getString(R.string.is_user_loged_in))) {
                        if (networkChecker.isConnected()) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressOverlay.setVisibility(View.VISIBLE);
                            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }

                    } else {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("payment_amount", orderTotal);
                        intent.putExtra(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_place_order));
                        startActivityForResult(intent, 303);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles what-35 coupon replies. Coupon-tagged replies clear the progress overlay and show
     * the server message on failure. When detached it only clears the progress. It always ends by
     * ensuring the savedState bundle exists.
     */
    private void handleCouponResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                boolean remove = bundle.getBoolean("remove_coupon_code");

                if (bundle.containsKey("TAG")) {
                    String eventName = bundle.getString("TAG");
                    if (eventName.equalsIgnoreCase(getString(R.string.coupon))) {
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                        if (!status) {
                            showMessage(bundle.getString(getString(R.string.message)));
                        }
                    } else if (eventName.equalsIgnoreCase(getString(R.string.tag_details))) {
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
                progressOverlay.setVisibility(View.GONE);
            }
            initSavedState();

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles what-34 replies while the fragment is added. A non-empty integrations list is stored
     * and rendered, and an empty one hides the integrations container. Only when the reply carries
     * the cart_order_details key does it redraw the cart and then send request 27 tagged list for
     * fresh order details.
     */
    private void handleCartLoaded(Message msg) {

        // Checked once up front, so nothing here touches views of a fragment that has been
        // detached.
        boolean isFragmentAlive = isAdded();
        try {
            if (isFragmentAlive) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                cartList.setVisibility(View.VISIBLE);
                if (status) {
                    if (bundle.containsKey(getString(R.string.integrations))) {
                        ArrayList<IntegrationsModel> integrationsModels = (ArrayList<IntegrationsModel>) bundle.getSerializable(getResources().getString(R.string.integrations));
                        if (integrationsModels != null && integrationsModels.size() > 0) {
                            integrations = integrationsModels;
                            if (bundle.containsKey(getString(R.string.title))) {
                                integrationTitle.setText(bundle.getString(getString(R.string.title)));
                                integrationTitle.setVisibility(View.VISIBLE);
                            }
                            integrationsContainer.setVisibility(View.VISIBLE);
                            renderIntegrations();
                        } else {
                            // An integrations key with an empty or null list hides the row's
                            // container but keeps the previous integrations field.
                            integrationsContainer.setVisibility(View.GONE);
                        }
                    }

                    // populateCartView runs before request 27, so the list appears from the stored
                    // cart while the order details are still loading.
                    if (bundle.containsKey(getString(R.string.cart_order_details))) {
                        boolean orderDataChanged = bundle.getBoolean(getString(R.string.cart_order_details));
                        populateCartView();
                        Bundle request = new Bundle();
                        request.putString("TAG", getResources().getString(R.string.list));

                        sendRequest(27, request);
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Clears the integrations container and rebuilds one child view per model, tagged with that
     * model. Unknown types add nothing. A failure in one model is reported and the loop continues;
     * the outer catch also covers a null integrations list.
     */
    public void renderIntegrations() {
        integrationsContainer.removeAllViews();
        try {
            for (int index = 0; index < integrations.size(); index++) {
                try {
                    final IntegrationsModel model = integrations.get(index);
                    View integrationView = null;
                    // Three types are recognised: text, note and local_delivery.
                    switch (model.getType()) {
                        case "text":
                            final TextView textView = new TextView(activity);
                            integrationView = textView;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins((int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10),
                                    (int) getResources().getDimension(R.dimen.top_margin_10));
                            textView.setLayoutParams(params);
                            textView.setText(Html.fromHtml(model.getLabel()));
                            // For text items the details object must be an Integer line limit;
                            // anything else throws and is reported for that item only. A limit of
                            // 0 or less shows the full label with no link.
                            int lineLimit = (Integer) model.getDetailsObject();

                            if (lineLimit > 0) {
                                addViewMoreLink(textView, lineLimit, getString(R.string.view_more), model.getLabel(), lineLimit);
                            }
                            break;
                        // Notes write every change straight into model.setValue, so the typed text
                        // is what validateIntegrations and the checkout requests see.
                        case "note":
                            integrationView = inflater.inflate(R.layout.ui_material_midtext, null);
                            final EditText editText = (EditText) integrationView.findViewById(R.id.ui_Material_midText_EditText);
                            editText.setHint(model.getLabel());
                            editText.setText(model.getValue());
                            final TextInputLayout textInputLayout = (TextInputLayout) integrationView.findViewById(R.id.ui_Material_midText_TextInputLayout);
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Typing clears an error that validateIntegrations set on a
                                    // required empty note.
                                    if (!TextUtils.isEmpty(textInputLayout.getError())) {
                                        textInputLayout.setErrorEnabled(false);
                                        textInputLayout.setError(null);
                                    }

                                    model.setValue(s.toString());
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });

                            // keeps the parent from intercepting scroll gestures while the note is focused
                            editText.setOnTouchListener (new View.OnTouchListener() {
                                // While the note has focus, the parent is asked not to intercept
                                // touches, so the note scrolls instead of the list. A scroll
                                // action re-allows interception and is consumed. Returning false
                                // otherwise lets the EditText handle the touch as usual.
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (editText.hasFocus()) {
                                        v.getParent().requestDisallowInterceptTouchEvent(true);
                                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                                            case MotionEvent.ACTION_SCROLL:
                                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                                return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                            break;
                        case "local_delivery":
                            integrationView = createDeliveryView(model);
                            break;
                    }

                    // The model tag is how validateIntegrations maps each child back to its model.
                    // A type that produced no view is neither shown nor validated.
                    if (integrationView != null) {
                        integrationView.setTag(model);
                        integrationsContainer.addView(integrationView);
                    }
                } catch (Exception exp) {
                    new ErrorReporter(getActivity(), exp, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Builds the date and time pickers for one local-delivery model whose details object is a
     * CartLocalDeliveryModel. Choices are written back into that model: the display date, the full
     * date, the time and the combined value that validation checks.
     */
    private View createDeliveryView(final IntegrationsModel model) {
        View view = inflater.inflate(R.layout.cart_local_delivery, null);
        final CartLocalDeliveryModel details = (CartLocalDeliveryModel) model.getDetailsObject();

        final EditText dateEdit = (EditText) view.findViewById(R.id.ui_datepicker_btn);
        final EditText timeEdit = (EditText) view.findViewById(R.id.ui_timepicker_btn);

        final TextInputLayout datePickertextInputLayout = (TextInputLayout) view.findViewById(R.id.ui_datepicker_textinput);
        final TextInputLayout timeTextInputLayout = (TextInputLayout) view.findViewById(R.id.ui_timePicker_textinput);

        final ProgressBar timeProgress = (ProgressBar) view.findViewById(R.id.ui_timepicker_btn_progress);

        // Captured when the view is built. The date dialog's starting day comes from this value
        // until renderIntegrations rebuilds the view after a what-59 reply.
        final String selectedDisplayDate = details.getSelected_display_date();
        if (!TextUtils.isEmpty(selectedDisplayDate)) {
            dateEdit.setText(selectedDisplayDate);
        }

        // Opens a date picker starting on today, or on the saved display date when it splits into
        // three numeric parts. A parse failure silently keeps today.
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year, month, day;
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                if (!TextUtils.isEmpty(selectedDisplayDate)) {
                    try {
                        String[] splits = selectedDisplayDate.split("/");
                        if (splits.length == 3) {
                            year = Integer.parseInt(splits[0]);
                            // The display date stores a 1-based month, so 1 is subtracted to get
                            // the picker's 0-based month. A stored 3 opens month index 2.
                            month = Integer.parseInt(splits[1]) - 1;
                            day = Integer.parseInt(splits[2]);
                        }
                    } catch (Exception ignored) {

                    }
                }

                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The Calendar is built from the picker's own fields and only supplies the
                        // month and weekday names below.
                        Calendar c = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth());
                        String month = DateFormat.format("MMM", c.getTime()).toString();
                        // The display date is year/month/day with a 1-based month: picker month
                        // index 2 becomes "3" in the middle part.
                        final String displayDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                        // Picking the same day again changes nothing. Only a new day resets the
                        // time and asks the server for its time slots.
                        if (TextUtils.isEmpty(details.getSelected_display_date()) || !details.getSelected_display_date().equals(displayDate)) {
                            // The full date is abbreviated weekday, abbreviated month, day, year
                            // and the device's time-zone offset, separated by spaces. The offset
                            // is formatted from the current time, not the chosen day. It later
                            // prefixes the model's value.
                            String selectedDate = DateFormat.format("EEE", c.getTime()).toString() + " " + month + " " + dayOfMonth + " " + year + " " + new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());
                            dateEdit.setText(displayDate);
                            details.setSelected_date(selectedDate);
                            details.setSelected_display_date(displayDate);

                            // a new date needs a fresh list of delivery times
                            Bundle bundle = new Bundle();
                            bundle.putString("TAG", getString(R.string.cart));
                            bundle.putString(getString(R.string.type), "local_delivery");
                            bundle.putSerializable("local_delivery", model);
                            // Request 59 carries the whole model. Its what-59 reply re-renders the
                            // integrations, which rebuilds this view with the new time list
                            // enabled.
                            sendRequest(59, bundle);
                            timeProgress.setVisibility(View.VISIBLE);
                            timeEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            timeEdit.setText(getString(R.string.select_time_text));
                            // Until that reply the time field is disabled and both the selected
                            // time and the model value are blank, so a required delivery fails
                            // validateIntegrations.
                            timeEdit.setEnabled(false);
                            details.setSelected_time("");
                            model.setValue("");
                            // The old list is cleared in place. It is the same list object the
                            // time dialog reads, so stale slots cannot be chosen.
                            final ArrayList<String> timeListArrayList = details.getTimeListArrayList();
                            if (timeListArrayList != null && timeListArrayList.size() > 0) {
                                timeListArrayList.clear();
                            }
                        }
                    }
                }, year, month, day);
                // The minimum date is the current time minus 1000 ms, which keeps today selectable
                // while blocking earlier days.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 500 * 2);
                dialog.show();
            }
        });
        if (!TextUtils.isEmpty(details.getSelected_time())) {
            timeEdit.setText(details.getSelected_time());
        }
        // The time field is enabled only when the model already has a non-empty list of times.
        final ArrayList<String> timeListArrayList = details.getTimeListArrayList();
        if (timeListArrayList != null && timeListArrayList.size() > 0) {
            timeEdit.setEnabled(true);
        } else {
            timeEdit.setEnabled(false);
        }
        // Opens a single-choice list of the model's time slots with the saved time checked, and
        // writes the choice back into the field and the model.
        timeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // -1 leaves no slot checked when no time is saved or the saved time is not in the
                // list.
                int selectedIndex = -1;
                if (!TextUtils.isEmpty(details.getSelected_time())) {

                    for (int index = 0; index < timeListArrayList.size(); index++) {
                        if (details.getSelected_time().equals(timeListArrayList.get(index))) {
                            selectedIndex = index;
                            break;
                        }
                    }
                }
                CharSequence[] items = timeListArrayList.toArray(new CharSequence[timeListArrayList.size()]);

                AlertDialog.Builder builder;
                // API 21 and later get the light Material alert theme, and older devices the
                // builder's default.
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(activity);
                }
                builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        final String time = timeListArrayList.get(item);
                        // Re-choosing the saved time only closes the dialog.
                        if (TextUtils.isEmpty(details.getSelected_time()) || !time.equals(details.getSelected_time())) {
                            timeEdit.setText(time);
                            details.setSelected_time(time);
                            // The model value becomes "<full date> between <time>". This non-empty
                            // value is what lets a required delivery pass validateIntegrations.
                            model.setValue(details.getSelected_date() + " between " + time);
                            if (!TextUtils.isEmpty(timeTextInputLayout.getError())) {
                                timeTextInputLayout.setErrorEnabled(false);
                                timeTextInputLayout.setError(null);
                                timeEdit.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.black));
                            }
                        }
                        dialog.dismiss();
                    }

                });
                AlertDialog alert = builder.create();

                alert.show();
            }
        });


        return view;
    }


    /**
     * Truncates a text item to lineLimit lines and appends a clickable btnName, or shows the full
     * text plus btnName when lineLimit is negative. It waits for a layout pass so line counts are
     * known. The original text is kept in the view's tag on the first call.
     */
    public void addViewMoreLink(final TextView textView, final int lineLimit, final String btnName, final String txt, final int moreLines) {
        //store original text
        if (textView.getTag() == null) {
            textView.setTag(textView.getText());
        }

        //add global view tree
        ViewTreeObserver vto = textView.getViewTreeObserver();
        // A global layout listener is used because getLineCount and getLayout are only meaningful
        // after the view has been laid out.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = textView.getViewTreeObserver();
                // Removed as soon as it runs, so each call acts once. Every toggle registers a
                // fresh listener.
                obs.removeGlobalOnLayoutListener(this);

                //if line limit is 0 then add view more link
                if (lineLimit == 0) {

                    // Limit 0 keeps only as much of the first line as fits beside the link.
                    int lineEndIndex = textView.getLayout().getLineEnd(0);
                    // The cut leaves room for the link. Example: line end 120 and a 9-character
                    // btnName keep 112 characters, then a space and the link. Math.max stops the
                    // index going negative when the line is shorter than the label.
                    String text = textView.getText().subSequence(0, Math.max(0, lineEndIndex - btnName.length() + 1)) + " " + btnName;

                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(makeExpandableText(Html.fromHtml(textView.getText().toString()), textView, lineLimit, btnName, txt, moreLines),
                            TextView.BufferType.SPANNABLE);
                }
                //line limit is greater than zero and the text has more lines than that
                else if (lineLimit > 0 && textView.getLineCount() > lineLimit) {

                    // Cuts at the end of the last allowed line, for example the third line's end
                    // when lineLimit is 3.
                    int lineEndIndex = textView.getLayout().getLineEnd(lineLimit - 1);
                    String text = textView.getText().subSequence(0, Math.max(0, lineEndIndex - btnName.length() + 1)) + " " + btnName;

                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(makeExpandableText(Html.fromHtml(textView.getText().toString()), textView, lineLimit, btnName, txt, moreLines),
                            TextView.BufferType.SPANNABLE);
                }
                //if text can't be decreased then return original text
                else if (lineLimit > 0 && textView.getLineCount() <= lineLimit) {

                    // Text that already fits within the limit is restored from the original HTML
                    // with no link.
                    textView.setText(Html.fromHtml(txt));

                }
                //if line limit is less than zero
                else {
                    //append view more link
                    String text = txt + " " + btnName;
                    // A negative limit is the expanded state: the full text followed by btnName,
                    // which the toggle passes as the view-less label.
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(makeExpandableText(Html.fromHtml(textView.getText().toString()), textView, lineLimit, btnName, txt, moreLines),
                            TextView.BufferType.SPANNABLE);
                }
            }
        });
    }

    /**
     * Wraps the first occurrence of btnName in a ClickableSpan whose click toggles between the
     * truncated and expanded forms. Without that label the text is returned unchanged.
     */
    private SpannableStringBuilder makeExpandableText(final Spanned strSpanned, final TextView tv, final int lineLimit, final String btnName, final String txt, final int moreLines) {

        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(btnName)) {
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Setting the same layout params requests a new layout, which fires the global
                    // layout listener that the toggle call below registers.
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.invalidate();

                    // Toggling from any non-negative limit expands with -1 and the view-less
                    // label. From -1 it collapses back to moreLines with the view-more label.
                    // Example: 3 lines, tap, full text, tap, 3 lines again.
                    if (lineLimit != -1) {
                        addViewMoreLink(tv, -1, getString(R.string.view_less), txt, moreLines);
                    } else {
                        addViewMoreLink(tv, moreLines, getString(R.string.view_more), txt, moreLines);
                    }

                }
            }, str.indexOf(btnName), str.indexOf(btnName) + btnName.length(), 0);

        }

        return ssb;
    }

    /**
     * Called from the what-9 list branch except on the zepo platform. A successful list reply
     * stores the server's cart as syncedItems, records it in savedState, and rebuilds the adapter
     * so rows show shortfalls against it.
     */
    private void handleOutOfStockResult(Bundle bundle) {
        LogUtil.log("CarPg-handleProductOutOfStock");
        try {
            boolean success = bundle.getBoolean("REQUEST_STATUS");
            if (success) {
                if (bundle.containsKey("TAG")) {
                    String command = bundle.getString("TAG");
                    if (command.equalsIgnoreCase(getString(R.string.list))) {
                        // A reply with no list leaves the adapter as it was.
                        syncedItems = (ArrayList<ShoppingCartItem>) bundle.getSerializable(getResources().getString(R.string.list));
                        if (syncedItems != null) {
                            fromPlaceOrder = true;
                            saveState();
                            cartAdapter = new CartAdapter(syncedItems, true);
                            cartList.setAdapter(cartAdapter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles what-30 replies. On success the synced list becomes the local cart and is saved to
     * ProductStore, then the adapter is updated or created; an empty list shows the empty cart. On
     * failure a dialog lets the user resend request 30.
     */
    private void handleCartSync(Message message) {
        try {
            Bundle bundle = message.getData();
            boolean success = bundle.getBoolean("REQUEST_STATUS");
            if (success) {
                if (bundle.containsKey("TAG")) {
                    String command = bundle.getString("TAG");
                    if (command.equalsIgnoreCase(getString(R.string.list))) {
                        // The synced list must be present, because its size is read below; a
                        // missing list throws and is reported.
                        syncedItems = (ArrayList<ShoppingCartItem>) bundle.getSerializable(getResources().getString(R.string.list));

                        // the synced list replaces the local cart
                        cartItems = syncedItems;
                        cartStore.saveCartItems(cartItems);

                        if (syncedItems.size() > 0) {
                            fromPlaceOrder = false;
                            saveState();
                            // An existing adapter is reused, so updateTotals runs explicitly. A
                            // new adapter redraws its footer when it binds.
                            if (cartAdapter != null) {
                                cartAdapter.updateItems(syncedItems, false);
                                updateTotals();
                            } else {
                                cartAdapter = new CartAdapter(syncedItems, false);
                                cartList.setAdapter(cartAdapter);
                            }
                        } else {
                            showEmptyCart();
                        }
                    }
                }
            } else {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.order_sync_fail))
                        .setPositiveButton(getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The retry resends the same kind of request: TAG list with order
                                // details requested.
                                Bundle request = new Bundle();
                                request.putString("TAG", getString(R.string.list));
                                request.putBoolean("send_order_details", true);
                                sendRequest(30, request);
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception e) {

            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Decides whether checkout must stop for stock. It returns true when the local cart has more
     * rows than the synced one, or when any matched row asks for more than the synced quantity and
     * its synced variant tracks quantity. Example: cart 3 against synced 1 with the quantity check
     * on gives true.
     */
    private boolean hasOutOfStockItems(ArrayList<ShoppingCartItem> syncedItems) {
        try {
            LogUtil.log("CarPg-checkForOutOfStockItems");
            // More local rows than synced rows means some item vanished server-side, so no
            // per-item check is needed.
            if (cartItems.size() > syncedItems.size()) {
                return true;
            }
            for (int cartitemIndex = 0; cartitemIndex < cartItems.size(); cartitemIndex++) {
                ShoppingCartItem cartItem = cartItems.get(cartitemIndex);
                String cartItemVariantId = cartItem.getVariant_id();
                for (int index = 0; index < syncedItems.size(); index++) {
                    ShoppingCartItem syncedItem = syncedItems.get(index);
                    String syncedVariantId = syncedItem.getVariant_id();
                    // Rows are matched by variant id, ignoring case. Cart rows with no synced
                    // match are not flagged by this loop.
                    if (cartItemVariantId.equalsIgnoreCase(syncedVariantId)) {
                        boolean isVariantQuantityAvailable = true;
                        if (syncedItem.getProduct() != null) {
                            ArrayList<Variant> productVariantList =  syncedItem.getProduct().getVariantList();
                            if (productVariantList != null) {
                                Variant productVariant = productVariantList.get(syncedItem.getVariantIndex());
                                for (int i = 0; i < syncedItem.getProduct().getVariantList().size(); i++) {

                                    Variant syncedVariant =  syncedItem.getProduct().getVariantList().get(i);
                                    if (syncedVariant.getVariants_Id().equals(cartItemVariantId)) {
                                        // The synced variant's quantity check decides whether a
                                        // shortfall counts. After a failed validation, items the
                                        // server flags out of stock count regardless.
                                        isVariantQuantityAvailable = syncedVariant.isQuantityCheck();
                                        if (validationFailed && syncedItem.isOutOfStock()) {
                                            isVariantQuantityAvailable = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Any exception, including a null synced list, is reported and the method
                        // falls through to false, so checkout is not blocked.
                        if (isVariantQuantityAvailable && cartItem.getQuantity() > syncedItem.getQuantity()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
        return false;
    }

    /**
     * Handles what-9 replies while added, branching on TAG: update and delete redraw the cart or
     * show the server message, and list ends a requestCart round and asks for order details. When
     * detached it still clears requestPending and the progress views, so a later resume can
     * request again.
     */
    private void handleCartUpdate(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                if (bundle.containsKey("TAG")) {
                    String eventName = bundle.getString("TAG");
                    // Quantity-change replies. Success redraws from the stored cart, and the
                    // update message is shown only when the reply carries the update key.
                    if (eventName.equalsIgnoreCase(getString(R.string.tag_update))) {
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                        if (status) {
                            // Emptiness is judged on the fragment's current cartItems.
                            // populateCartView reloads the list from ProductStore before drawing.
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {

                                populateCartView();

                            }
                            if (bundle.containsKey(getString(R.string.tag_update))) {
                                showMessage(getResources().getString(R.string.product_update_to_cart));
                            }
                        } else {
                            if (bundle.containsKey(getString(R.string.tag_update))) {
                                showMessage(bundle.getString(getString(R.string.tag_update)));
                            }
                        }
                    } else if (eventName.equalsIgnoreCase(getString(R.string.delete))) {
                        // Delete replies. The progress views are cleared after either outcome.
                        if (status) {

                            if (cartItems.size() == 0) {

                                // The adapter is told about the now-empty list before the empty
                                // screen is shown.
                                cartAdapter.updateItems(cartItems, fromPlaceOrder);
                                showEmptyCart();


                            } else {
                                populateCartView();
                            }

                        } else {
                            if (bundle.containsKey(getString(R.string.delete))) {
                                showMessage(bundle.getString(getString(R.string.delete)));
                            }

                        }
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                    } else if (eventName.equalsIgnoreCase(getString(R.string.list))) {
                        // The list request from requestCart has returned, so another may now be
                        // sent.
                        requestPending = false;
                        // The platform name, compared ignoring case, decides whether the stock
                        // comparison runs. Request 27 for order details is sent either way.
                        if (!AppConfig.settings.getPlatform().equalsIgnoreCase("zepo"))
                            handleOutOfStockResult(bundle);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, bundle2);
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressOverlay.setVisibility(View.GONE);
                }
            } else {
                requestPending = false;
                progressBar.setVisibility(View.GONE);
                progressOverlay.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Handles what-27 replies tagged list while added. The order-detail lines replace
     * orderDetailsItems and are drawn, or an empty list shows the empty cart. Then
     * populateCartView redraws the items against the same lines.
     */
    private void handleCartFetch(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");

                String eventName = bundle.getString("TAG");
                if (status) {
                    // Failed replies and other tags leave the existing order details untouched.
                    if (eventName.equalsIgnoreCase(getString(R.string.list))) {
                        orderDetailsItems = (ArrayList<OrderDetailsItemModel>) bundle.getSerializable(getResources().getString(R.string.list));
                        try {
                            if (orderDetailsItems != null && orderDetailsItems.size() > 0) {
                                displayOrderDetails();
                            } else {
                                showEmptyCart();
                            }
                            // Runs after the direct redraw, so the final state matches both the
                            // stored cart and the new order details.
                            populateCartView();
                        } catch (Exception e) {
                            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Starts a full cart reload: request 9 tagged list, with order details requested. The list is
     * hidden under a white overlay until handleCartUpdate's list branch clears requestPending and
     * the progress.
     */
    public void requestCart() {
        // After a failed validation nothing is requested, so the validation results stay on screen
        // until onStop clears the flag.
        if (!validationFailed) {
            if (MainMenuTypeThree.isRedirecting) {
                MainMenuTypeThree.isRedirecting = false;
            }

            // One list request at a time. A resume while one is pending only logs that the request
            // was ignored.
            if (!requestPending) {
                DebugLog.log("CarPg-", "Cart Request Sent");
                requestPending = true;
                cartList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressOverlay.setVisibility(View.VISIBLE);
                progressOverlay.setBackgroundColor(Color.WHITE);
                Bundle request = new Bundle();
                request.putBoolean("send_order_details", true);
                request.putString("TAG", getString(R.string.list));
                sendRequest(9, request);
            } else {
                DebugLog.log("CarPg-", "Cart Request Ignored");
            }
        }
    }

    /**
     * Handles what-43 replies while added. Only the overlay is hidden here. Success opens
     * MainActivityContainer on the checkout feature with a payment option named Other, orderId
     * "0", the current total and buy-now off. Failure shows the server message in the validation
     * dialog.
     */
    private void handleCheckoutResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                progressOverlay.setVisibility(View.GONE);
                if (status) {
                    try {
                        // The payment option is built locally and passed to the checkout screen as
                        // a Parcelable or Serializable extra.
                        PaymentOptionsModel paymentOptionsModel = new PaymentOptionsModel();
                        paymentOptionsModel.setName("Other");
                        paymentOptionsModel.setId("other");

                        JSONObject jsonData = new JSONObject();
                        jsonData.put("feature_name",
                                getString(R.string.title_checkout));
                        jsonData.put("container_id", "1");
                        Intent i = new Intent(getActivity()
                                .getApplicationContext(),
                                MainActivityContainer.class);
                        i.putExtra("feature_details",
                                jsonData.toString());
                        i.putExtra("payment_amount", orderTotal);
                        i.putExtra("orderId", "0");
                        i.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel);
                        i.putExtra(getString(R.string.tag_is_from_buy_now), false);
                        getActivity().startActivity(i);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                    } catch (Exception e) {
                        new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

                    }
                } else {

                    if (bundle.containsKey(getString(R.string.message))) {
                        showValidationError(bundle.getString(getString(R.string.message)));
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * Handles what-16 replies while added. It chooses where checkout continues: request 43 when
     * the view-type flag is false, otherwise the address, login or guest screen depending on TAG
     * and login state. Failure offers a retry when online or a connection message when offline.
     */
    private void handleViewTypeResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean status = bundle.getBoolean("REQUEST_STATUS");
                // The overlay set before request 16 is cleared first, whatever the outcome.
                progressOverlay.setVisibility(View.GONE);
                if (status) {
                    String id = bundle.getString("ID");
                    if (id.equalsIgnoreCase(getString(R.string.get_view_type))) {
                        boolean viewTypeApp = bundle.getBoolean(getString(R.string.get_view_type));
                        // A false flag continues in the host through request 43, carrying the
                        // integrations when there are any.
                        if (!viewTypeApp) {
                            try {
                                Bundle request = new Bundle();
                                if (integrations != null && integrations.size() > 0)
                                    request.putSerializable(getString(R.string.integrations), integrations);
                                request.putSerializable("TAG", getResources().getString(R.string.webview));
                                sendRequest(43, request);
                            } catch (Exception e) {
                                new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        } else {
                            if (bundle.containsKey("TAG")) {
                                String eventName = bundle.getString("TAG");
                                // Required and optional both lead to addresses for logged-in users
                                // (result code 300). Otherwise they lead to login (result code
                                // 201), where the guest option is offered only for optional.
                                if (eventName.equalsIgnoreCase(getString(R.string.required)) || eventName.equalsIgnoreCase(getString(R.string.optional))) {
                                    if (bundle.getBoolean(getString(R.string.is_user_loged_in))) {
                                        // if user is logged in, go to the user address list.
                                        Intent intent = new Intent(activity, MyAddressesActivity.class);
                                        intent.putExtra("payment_amount", orderTotal);
                                        if (integrations != null && integrations.size() > 0) {
                                            intent.putExtra(getString(R.string.integrations), integrations);
                                        }
                                        startActivityForResult(intent, 300);
                                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    } else {
                                        // if user is not logged in, show the login view.
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("isFromPlaceOrder", true);
                                        intent.putExtra("payment_amount", orderTotal);
                                        intent.putExtra(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_place_order));
                                        if (eventName.equalsIgnoreCase(getString(R.string.optional))) {
                                            intent.putExtra("is_guest_login", true);
                                        } else {
                                            intent.putExtra("is_guest_login", false);
                                        }
                                        startActivityForResult(intent, 201);
                                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    }
                                } else {
                                    // Any other TAG goes straight to the guest form with result
                                    // code 203, carrying the integrations.
                                    Intent intent = new Intent(activity, GuestLoginActivity.class);
                                    intent.putExtra("isFromPlaceOrder", true);
                                    intent.putExtra("payment_amount", orderTotal);
                                    intent.putExtra("is_guest_login", true);
                                    if (integrations != null && integrations.size() > 0)
                                        intent.putExtra(getString(R.string.integrations), integrations);
                                    startActivityForResult(intent, 203);
                                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                                }

                            }
                        }
                    }
                } else {
                    // The account-error dialog can resend request 16; offline there is nothing to
                    // retry.
                    if (networkChecker.isConnected()) {
                        showAccountError();
                    } else {
                        showMessage(getString(R.string.check_internet));
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sends the place-order analytics event with the order total rounded to a whole number, the
     * total quantity and the number of cart rows. Example: total 85.6 with rows of quantity 3 and
     * 1 sends 86, 4 and 2.
     */
    private void prepareOrderAnalytics() {

        Utility utility = Utility.getInstance(activity);
        int quantity = 0;
        String orderId = "";

        for (int index = 0; index < cartItems.size(); index++) {
            ShoppingCartItem cartItem = cartItems.get(index);
            String productId = cartItem.getProduct().getProduct_id();
            Variant variant = utility.getVariantByVariantId(
                    cartItem.getVariant_id(), cartItem.getProduct().getVariantList());
            float price = variant.getPrice();
            if (price <= 0) {
                price = variant.getOriginal_price();
            }
            String priceString = appHelper.formatPrice(price + "");
            int qty = cartItem.getQuantity();
            // Quantities are summed across rows, so a row of quantity 3 counts 3.
            quantity += qty;
            if (index == 0) {
                orderId = "pId_" + productId + "_p_" + priceString + "_q_" + qty;
            } else {
                orderId = orderId + "_pId_" + productId + "_p_" + priceString + "_q_" + qty;
            }
        }

        if (!TextUtils.isEmpty(orderId)) {
            orderId = orderId + "_oId_0";
        }

        sendPlaceOrderAnalytics(Math.round(orderTotal), quantity, cartItems.size());

    }

    /**
     * Builds one place-order event: the attributes hold the cart feature and the place-order
     * action, and the control parameters hold the amount, the two platform macros, the quantity
     * and the product count, all as strings. Failures are reported rather than thrown.
     */
    private void sendPlaceOrderAnalytics(long cartAmount, int noOfItems, int noOfProducts) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(activity);
            JSONObject attrObj = new JSONObject();
            String featureName = getString(R.string.tag_analytics_cart);
            String action = getString(R.string.action_place_order);
            attrObj.put(getString(R.string.tag_analytics_feature_name), featureName);
            attrObj.put(getString(R.string.tag_analytics_action), action);

            HashMap<String, Object> controlParams = new HashMap<>();
            controlParams.put(getString(R.string.tag_analytics_macro_cart_amount), String
                    .valueOf(cartAmount));
            controlParams.put(getString(R.string.tag_analytics_macro_platform),
                    getString(R.string.tag_analytics_macro_value_platform));
            controlParams.put(getString(R.string.tag_analytics_macro_ecom_platform),
                    getString(R.string.tag_analytics_macro_value_ecom_platform));
            controlParams.put(getString(R.string.tag_analytics_macro_quantity), String
                    .valueOf(noOfItems));
            controlParams.put(getString(R.string.tag_analytics_macro_no_of_products), String
                    .valueOf(noOfProducts));

            eventTracker.trackEvent(controlParams, attrObj);
            com.facebook.FacebookSdk.isInitialized();
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), activity.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Place Order runs its checks in order: required integrations, then stock against syncedItems,
     * then analytics and request 31. A failure in either check stops the chain at that step and
     * shows the problem.
     */
    class PlaceOrderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LogUtil.log("CarPg-PlaceOrderClickListener-onClick");
            boolean hasViews = true;
            // Integrations are checked only when there are any; otherwise hasViews stays true.
            if (integrations != null && integrations.size() > 0) {
                hasViews = validateIntegrations();
                if (!hasViews) {
                    // Position n+1 is the integrations row, so the list scrolls to the fields that
                    // validateIntegrations just marked. With 3 cart items that is position 4.
                    cartList.scrollToPosition(cartItems.size() + 1);
                }
            }
            if (hasViews) {
                // A stock shortfall shows the validation dialog and sends nothing.
                if (!hasOutOfStockItems(syncedItems)) {
                    prepareOrderAnalytics();
                    progressBar.setVisibility(View.VISIBLE);
                    progressOverlay.setVisibility(View.VISIBLE);
                    progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                    requestValidation();
                } else {
                    showValidationError(getString(R.string.cart_valiaton_failed));
                }
            }
        }
    }

    /**
     * Shown when the what-16 reply fails while online. Try Again resends request 16 with the
     * transparent overlay, and Close only dismisses.
     */
    private void showAccountError() {

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getResources().getString(R.string.customer_account_detail_fail))
                .setPositiveButton(getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Bundle request = new Bundle();
                            request.putString("ID", getString(R.string.get_view_type));
                            sendRequest(16, request);
                            progressOverlay.setVisibility(View.VISIBLE);
                            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                        } catch (Exception e) {
                            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // Not cancelable, so the user must choose retry or close.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Opens the edit dialog for the row index stored in the clicked view's tag. A missing or
     * negative tag does nothing.
     */
    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            Integer index = (Integer) clickedView.getTag();
            if (index != null && index >= 0) {
                new EditItemDialog(CartFragment.this, index).show();
            }
        }
    }

    /**
     * Dialog for editing one cart row's quantity. It shows the product title and the selected
     * variant's options, and calls requestQuantityUpdate on the fragment when the quantity
     * changes.
     */
    public class EditItemDialog extends Dialog {

        CartFragment cartFragment = null;
        int position = 0;
        EditText quantityEdit = null;
        Variant selectedVariant = null;

        public EditItemDialog(CartFragment fragment, int pos) {
            super(getActivity());
            cartFragment = fragment;
            position = pos;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.shopping_cart_edit_item);
            populate();
        }

        /**
         * Reads the row at the given position from cartItems, so the position must still be valid
         * when the dialog is created.
         */
        private void populate() {
            try {
                ShoppingCartItem cartitem = cartItems.get(position);
                ProductModel product = cartitem.getProduct();
                TextView productTitle = (TextView) findViewById(R.id.txt_product_title);
                if (!TextUtils.isEmpty(product.getTitle())) {
                    productTitle.setText(Html.fromHtml(product.getTitle()));
                } else {
                    productTitle.setText("");
                }

                // The first variant is the fallback, and the last variant whose id matches the
                // cart row's variant id replaces it.
                if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                    selectedVariant = product.getVariantList().get(0);

                    ArrayList<Variant> variants = product.getVariantList();
                    for (int i = 0; i < variants.size(); i++) {
                        if (!TextUtils.isEmpty(variants.get(i).getVariants_Id()) && !TextUtils.isEmpty(cartitem.getVariant_id())) {
                            String variantId = variants.get(i).getVariants_Id();

                            if (cartitem.getVariant_id().equalsIgnoreCase(variantId)) {
                                selectedVariant = variants.get(i);
                            }
                        }
                    }
                }


                // Products without an option list, or with no variant, hide the product-info block
                // entirely.
                if (product.getOptionList() != null && selectedVariant != null) {
                    TextView option1Text = (TextView) findViewById(R.id.txt_product_variant_option_1);
                    TextView option2Text = (TextView) findViewById(R.id.txt_product_variant_option_2);
                    TextView option3Text = (TextView) findViewById(R.id.txt_product_variant_option_3);
                    String variantOptions = "";
                    ArrayList<ProductOptions> options = selectedVariant.getOptionList();
                    for (int index = 0; index < options.size(); index++) {
                        if (options.get(index).getName() != null && !TextUtils.isEmpty(options.get(index).getName())) {
                            String name = options.get(index).getName();
                            if (!name.contains(getResources().getString(R.string.default_title_value))) {
                                variantOptions += Html.fromHtml(name);

                                if (index < options.size() - 1) {
                                    variantOptions += " / ";
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(variantOptions)) {
                        option1Text.setVisibility(View.VISIBLE);
                        option1Text.setText(variantOptions);
                    } else {
                        option1Text.setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.layout_product_info).setVisibility(View.GONE);
                }

                quantityEdit = (EditText) findViewById(R.id.spinner_product_quantity);
                quantityEdit.setText(String.valueOf(cartItems.get(position).getQuantity()));
                quantityEdit.setSelection(quantityEdit.getText().length());

                Button addedItemButton = (Button) findViewById(R.id.btn_add_edited_item);
                addedItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Empty input shows a message and keeps the dialog open. Below 1 also
                        // keeps it open with the quantity message. A changed value sends the
                        // update and closes, and an unchanged one only closes.
                        if (!TextUtils.isEmpty(quantityEdit.getText().toString())) {
                            int quantity = Integer.parseInt(quantityEdit.getText().toString());
                            LogUtil.log("CarPg-btn_add_edited_item-setOnClickListener-quantity-" + quantity);
                            if (quantity < 1) {
                                showMessage(getString(R.string.cart_edit_quantity));
                            } else if (quantity != cartItems.get(position).getQuantity()) {
                                cartFragment.requestQuantityUpdate(position, quantity);
                                dismiss();
                            } else {
                                dismiss();
                            }

                        } else {
                            showMessage(getString(R.string.cart_edit_quantity_empty));
                        }
                    }
                });

                Button cancelButton = (Button) findViewById(R.id.btn_cancel_edit_item);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

            } catch (Exception e) {
                new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Sends request 9 tagged delete with the cart row at the given position and shows the
     * transparent overlay. handleCartUpdate's delete branch redraws or shows the server message.
     */
    public void requestItemDelete(int position, TextView availabilityTextView) {
        try {
            ShoppingCartItem cartItem = cartItems.get(position);
            progressBar.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
            Bundle request = new Bundle();
            request.putBoolean("send_order_details", true);
            request.putString("TAG", getString(R.string.delete));

            // A visible availability warning on the row adds the outOfStock key, which marks the
            // deletion as an out-of-stock removal.
            if (availabilityTextView.getVisibility() == View.VISIBLE) {
                request.putString(getString(R.string.outOfStock), getString(R.string.outOfStock));
            }
            request.putSerializable(getString(R.string.cart_item), cartItem);
            sendRequest(9, request);
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Asks before removing. Yes deletes the row, and Cancel just closes the dialog.
     */
    private void confirmRemoveItem(final int position, final TextView availabilityTextView) {
        android.support.v7.app.AlertDialog.Builder addToCartDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        addToCartDialog.setMessage(R.string.should_remove_item_cart)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                requestItemDelete(position, availabilityTextView);
                            }
                        })
                .setNegativeButton(getResources().getString(
                        R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
        android.support.v7.app.AlertDialog alertDialog = addToCartDialog.create();
        alertDialog.show();
    }

    /**
     * Sends request 9 tagged update with the new quantity under ID and the cart row.
     * handleCartUpdate's update branch clears the overlay and redraws from the stored cart.
     */
    public void requestQuantityUpdate(int position, int quantity) {
        ShoppingCartItem cartItem = cartItems.get(position);
        progressBar.setVisibility(View.VISIBLE);
        progressOverlay.setVisibility(View.VISIBLE);
        progressOverlay.setBackgroundColor(Color.TRANSPARENT);
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.tag_update));
        request.putInt("ID", quantity);
        request.putBoolean("send_order_details", true);
        request.putSerializable(getString(R.string.cart_item), cartItem);
        sendRequest(9, request);
    }

    /**
     * Handles what-31 replies tagged validate. It continues to request 16 only when the server's
     * cartValid string equals "true", ignoring case; any other result, or a failure, shows the
     * server message if one is present.
     */
    private void handlePlaceOrderValidation(Message msg) {
        try {
            // The progress set by Place Order is cleared first, whatever the reply says.
            progressBar.setVisibility(View.GONE);
            progressOverlay.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.validate))) {
                if (status) {
                    validationMessage = bundle.getString(getString(R.string.cartValid));
                    // A successful reply can still reject the cart, so the cartValid string
                    // decides.
                    if (validationMessage.equalsIgnoreCase("true")) {
                        progressOverlay.setVisibility(View.VISIBLE);
                        progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                        Bundle request = new Bundle();
                        request.putString("ID", getString(R.string.get_view_type));
                        sendRequest(16, request);
                    } else if (bundle.containsKey(getString(R.string.message))) {
                        showValidationError(bundle.getString(getString(R.string.message)));
                    }
                } else if (bundle.containsKey(getString(R.string.message))) {
                    showValidationError(bundle.getString(getString(R.string.message)));
                }
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * Non-cancelable alert with the update-cart title and a single OK button, used for server
     * validation messages and the local stock check.
     */
    private void showValidationError(String message) {
        try {
            LogUtil.log("CarPg-showValidationFailedPopup");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Walks the integrations row's children and reads each one's model from its tag. A required
     * model with an empty value fails: notes get an error marker, and delivery pickers get markers
     * on whichever of date or time is missing. Other types are not checked.
     */
    private boolean validateIntegrations() {
        boolean isValid = true;
        for (int index = 0; index < integrationsContainer.getChildCount(); index++) {
            View view = integrationsContainer.getChildAt(index);
            // Every child must carry its model tag, which renderIntegrations sets on each view it
            // adds.
            IntegrationsModel model = (IntegrationsModel) view.getTag();
            // Only required models with an empty value are examined. Optional fields and filled
            // values pass untouched.
            if (model.isRequired() && TextUtils.isEmpty(model.getValue())) {
                switch (model.getType()) {
                    case "note":
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.ui_Material_midText_TextInputLayout);
                        textInputLayout.setErrorEnabled(true);
                        // A two-space error turns on the error state without showing any message
                        // text.
                        textInputLayout.setError("  ");
                        isValid = false;

                        break;
                    case "local_delivery":
                        CartLocalDeliveryModel details = (CartLocalDeliveryModel) model.getDetailsObject();
                        // Example: a date chosen but no time marks only the time field, yet the
                        // delivery still fails because its value is set only once a time is
                        // chosen.
                        if (TextUtils.isEmpty(details.getSelected_display_date())) {
                            EditText dateEdit = (EditText) view.findViewById(R.id.ui_datepicker_btn);
                            TextInputLayout datePickertextInputLayout = (TextInputLayout) view.findViewById(R.id.ui_datepicker_textinput);
                            datePickertextInputLayout.setErrorEnabled(true);
                            datePickertextInputLayout.setError("  ");
                            dateEdit.setTextColor(Color.RED);
                        }
                        if (TextUtils.isEmpty(details.getSelected_time())) {
                            EditText timeEdit = (EditText) view.findViewById(R.id.ui_timepicker_btn);
                            TextInputLayout timeTextInputLayout = (TextInputLayout) view.findViewById(R.id.ui_timePicker_textinput);
                            timeTextInputLayout.setErrorEnabled(true);
                            timeTextInputLayout.setError("  ");
                            timeEdit.setTextColor(Color.RED);
                        }
                        isValid = false;
                        break;
                }
            }
        }
        return isValid;
    }

    private void requestValidation() {
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.validate));
        request.putBoolean("send_order_details", true);
        sendRequest(31, request);
    }

    // Shows the empty cart screen
    void showEmptyCart() {
        // Hides the summary bar, the list, the price details and the Place Order bar, then shows
        // the empty-state layout with the empty-cart image, message and a continue-shopping
        // button.
        rootView.findViewById(R.id.layout_item_rupees).setVisibility(View.GONE);
        if (cartList != null) {
            cartList = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        }
        cartList.setVisibility(View.GONE);
        footerView.findViewById(R.id.layout_price_details).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_place_order).setVisibility(View.GONE);
        rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout).setVisibility(View.VISIBLE);
        ImageView emptyCartImage = (ImageView) rootView.findViewById(R.id
                .error_screen_purpose_image);

        Button bt = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        bt.getLayoutParams().width = (int) getResources().getDimension(R.dimen.home_page_item_height);
        bt.setText(getString(R.string.continue_shopping));
        TextView descriptionText = (TextView) rootView.findViewById(R.id
                .error_screen_description);
        emptyCartImage.setImageResource(R.drawable.new_error_empty_cart);
        descriptionText.setText(getString(R.string.shopping_cart_is_empty));

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LogUtil.log("CarPg-shopNowButton-setOnClickListener");
                    // secondary finishes the host with the reverse slide; drawer asks the
                    // navigator for home passing "drawer"; every other type, including the default
                    // "primary", asks for home with change_tab_to_home.
                    switch (cartType) {
                        case "secondary":
                            activity.finish();
                            activity.overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
                            break;
                        case "drawer":
                            navigator.onAction(activity.getString(R.string.config_shop_home), cartType);
                            break;
                        default:
                            navigator.onAction(activity.getString(R.string.config_shop_home), "change_tab_to_home");
                            break;
                    }
                } catch (Exception e) {
                    new ErrorReporter(activity, e,
                            activity.getString(R.string.app_id), activity.getString(R.string.api_key),
                            CartFragment.this.getContext().getClass().getSimpleName()).execute();
                }
            }
        });
    }

    /**
     * Ensures savedState is a Bundle without replacing an existing one.
     */
    private void initSavedState() {
        try {
            if (savedState == null) {
                savedState = new Bundle();
            }

        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Writes fromPlaceOrder and syncedItems into the savedState field through saveState, then
     * makes sure that bundle exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveState();
            initSavedState();
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Stores fromPlaceOrder under isFromPlaceOrder and syncedItems under Synclist in the
     * savedState field, creating the bundle when needed.
     */
    private void saveState() {
        if (savedState == null) {
            savedState = new Bundle();
        }
        savedState.putBoolean("isFromPlaceOrder", fromPlaceOrder);
        savedState.putSerializable("Synclist", syncedItems);
    }

    /**
     * Replaces savedState with the framework's bundle, which is null on a first creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
    }


    /**
     * 201 (login): a login result of 10 restarts the view-type step. Otherwise, as for 300
     * (addresses) and 203 (the guest form that goes on to them), a cartValid of "false" with a
     * non-empty validation list switches the cart into the validation-failed display.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LogUtil.log("CarPg-onActivityResult-requestCode" + requestCode);
            // Login result: a login extra of 10 restarts the flow at request 16 while online.
            // Otherwise a cartValid of false with a non-empty validation list switches to the
            // validation-failed display.
            if (requestCode == 201) {
                if (data != null) {
                    if (data.getIntExtra("login", 0) == 10) {
                        if (networkChecker.isConnected()) {
                            progressOverlay.setVisibility(View.VISIBLE);
                            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                            Bundle request = new Bundle();
                            request.putString("ID", getString(R.string.get_view_type));
                            sendRequest(16, request);
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }
                    } else {
                        if (data.hasExtra(getString(R.string.cartValid))) {
                            validationMessage = data.getStringExtra(getString(R.string.cartValid));
                            if (validationMessage.equalsIgnoreCase("false")) {
                                Bundle bundle = data.getExtras();
                                syncedItems = (ArrayList<ShoppingCartItem>) bundle.getSerializable(getString(R.string.validate_list));
                                if (syncedItems != null && syncedItems.size() > 0) {
                                    // validationFailed blocks requestCart until onStop and changes
                                    // how rows judge stock. syncedItems now holds the validation
                                    // list that drives the per-row warnings.
                                    validationFailed = true;
                                    if (cartAdapter != null) {
                                        cartAdapter.updateItems(syncedItems, fromPlaceOrder);
                                        updateTotals();
                                    } else {
                                        cartAdapter = new CartAdapter(syncedItems, fromPlaceOrder);
                                        cartList.setAdapter(cartAdapter);
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (requestCode == 303) {
                if (data != null) {
                    if (data.getIntExtra("login", 0) == 10) {
                    }

                }
            } else if (requestCode == 300 || requestCode == 203) {
                // Address and guest results share the same validation-failed handling as the login
                // result. A validation list that is missing or empty changes nothing.
                if (data != null && data.hasExtra(getString(R.string.cartValid))) {
                    validationMessage = data.getStringExtra(getString(R.string.cartValid));
                    if (validationMessage.equalsIgnoreCase("false")) {
                        Bundle bundle = data.getExtras();
                        syncedItems = (ArrayList<ShoppingCartItem>) bundle.getSerializable(getString(R.string.validate_list));
                        if (syncedItems != null && syncedItems.size() > 0) {
                            validationFailed = true;
                            if (cartAdapter != null) {
                                cartAdapter.updateItems(syncedItems, fromPlaceOrder);
                                updateTotals();
                            } else {
                                cartAdapter = new CartAdapter(syncedItems, fromPlaceOrder);
                                cartList.setAdapter(cartAdapter);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Clearing the flag on stop lets the next resume reload the cart normally.
     */
    @Override
    public void onStop() {
        super.onStop();
        // reset validation status
        validationFailed = false;
    }

}
