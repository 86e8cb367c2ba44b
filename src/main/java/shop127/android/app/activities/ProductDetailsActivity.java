/*
 * Shows one product's detail screen: an image pager, prices and discount, option selectors, a
 * description web view, related-product rows, and add-to-cart, buy-now, wishlist and share
 * actions. Work is requested through sendRequest with a numeric type, and ProductDetailsHandler
 * routes each reply by the same number to a handle method on the main thread. Once the service
 * connects, the product comes from the launching intent; a config request (34) and, for a partial
 * product, a full fetch (6) each end in initBasicInfo followed by populateData. The chosen variant
 * lives in selectedVariantId plus the selectedOptionValues slots, and most drawing methods resolve
 * selectedVariant afresh from that id through VariantResolver. Buy now chains validation (31), a
 * login-type lookup (16), and then either checkout (43) or the login, address or guest screens,
 * whose results return through onActivityResult.
 */
package shop127.android.app.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.utils.VariantResolver;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.PlobalScrollView;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import shop127.android.app.R;
import shop127.android.app.adapters.ProductsAdapter;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

/**
 * Implementing PlobalScrollView.ScrollViewListener routes scroll events to onScrollChanged.
 * appHelper, networkChecker, analytics, showMessage, setToolbarTitle and the three-argument
 * sendRequest are not declared here, so they come from BaseActivity.
 */
public class ProductDetailsActivity extends BaseActivity implements PlobalScrollView.ScrollViewListener {

    private Context appContext = null;
    /**
     * selectedVariantIndex is the position in the product's variant list that
     * findSelectedVariantIndex sets. It stays 0 until that method first runs, and it becomes -1
     * when no variant matches the selection. getBuyNowAmount and the cart items built for add and
     * buy now read it.
     */
    int pendingPosition = 0, selectedVariantIndex = 0;
    /**
     * This is the id of the chosen variant. It starts empty, can be seeded from the intent's "ID"
     * extra, and is then set by handleProductResult or findSelectedVariantIndex. Every
     * VariantResolver.resolve call here reads it, so it, not selectedVariant, decides which
     * variant is shown.
     */
    private String selectedVariantId = "";
    private ProductModel product = null;
    /**
     * Holds the variant resolved from selectedVariantId. updatePriceViews, updateAddToCartState
     * and changeImageOnVariantSelection each overwrite it, so it is only current right after one
     * of them runs.
     */
    private Variant selectedVariant = null;
    private ProductStore storeManager;
    private VariantResolver variantResolver;
    private AppController cartManager;
    /**
     * Every request made through the two-argument sendRequest carries this as its reply channel.
     * Its handler is created in onCreate, on the main thread, so the handle methods may touch
     * views directly.
     */
    private Messenger messenger;
    private ArrayList<ProductOptions> optionList;
    private Bitmap likeBitmap = null, likeHoverBitmap = null;
    private WishListClickListener wishlistClickListener = null;
    private AddToCartClickListener addToCartClickListener = null;
    private ShareProductClickListener shareClickListener = null;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private ProgressDialog progressDialog = null;
    private LayoutInflater layoutInflater;
    private ImageView wishIconView = null, placeholderIcon = null;
    private RelativeLayout shippingChargesLayout, progressOverlay,addToCartLayout,buyNowLayout,bottomAddToCartLayout,bottomBuyNowLayout;
    private TextView mrpText, discountedPriceText, discountPercentText, shippingChargesText, sizeChartText, addToCartText,bottomAddToCartText;
    /**
     * Holds one slot per product option, in option order; "" means not chosen yet. initBasicInfo
     * sizes it, syncSelectedOptions fills it from the resolved variant, option taps change it, and
     * findSelectedVariantIndex joins the slots to find the matching variant.
     */
    private String[] selectedOptionValues;
    private ImageView wishlistIcon, bottomWishlistIcon,arrowIcon,bottomArrowIcon,shareLikeIcon,addToCartIcon,bottomAddToCartIcon;
    private ArrayList<IntegrationsModel> integrationsList;
    private LinearLayout optionsContainer, indicatorLayout, integrationsContainer, bottomShareCartLayout,wishlistShareCartLayout;
    private TextView cartCountText;
    /**
     * firstLoad makes the first renderOptionSelectors pass keep the variant that initBasicInfo
     * resolved. showShippingCharge, showMoreSection and showBuyNow come from the config reply, and
     * showOutOfStock from the product reply. dataLoaded holds back scroll-driven refreshes until
     * the first product reply has been handled.
     */
    private boolean firstLoad, inWishlist = false, showShippingCharge = false, showMoreSection = false, dataLoaded = false,
            showOutOfStock = true,showBuyNow = true;
    private PlobalScrollView scrollView;
    private View sizeChartLine;
    private int unusedCounter = 0;
    private WebView descriptionWebView;
    private ProductImagePagerAdapter imagePagerAdapter;
    private ProgressBar descriptionProgressBar;
    private AnimatorSet flipAnimator;
    private int selectedTextColor;
    private RelativeLayout shareLayout,likeLayout;
    /**
     * Stores the last cartValid string from a validation reply, which is compared with "true"
     * ignoring case.
     */
    private String cartValidStatus = "";

    /**
     * This is a millisecond timestamp, set in onResume only when the integration flag is on;
     * onPause subtracts it to get the seconds spent on screen.
     */
    private long resumeTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        LogUtil.log("PDPg-onCreate");
        appContext = this.getApplicationContext();
        storeManager = ProductStore.getInstance(this.appContext);
        // Creating the handler in onCreate binds it to the main looper, so every reply is handled
        // on the UI thread.
        messenger = new Messenger(new ProductDetailsHandler());
        variantResolver = VariantResolver.getInstance(this);
        progressOverlay = (RelativeLayout) findViewById(R.id.product_details_transparent_view);
        // The empty listener swallows taps, so while the overlay is visible during a request the
        // views beneath it cannot be clicked.
        progressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        layoutInflater = getLayoutInflater();
        descriptionProgressBar = (ProgressBar) findViewById(R.id.progressbar_description_webview);
        scrollView = (PlobalScrollView) findViewById(R.id.scrollview_product_details);
        scrollView.setScrollViewListener(this);
        wishlistShareCartLayout = (LinearLayout) findViewById(R.id.layout_wishlist_share_addtocart);
        // refreshLayout runs again whenever the bounds of the top wishlist, share and cart row
        // change.
        wishlistShareCartLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshLayout();
            }
        });
        bottomShareCartLayout = (LinearLayout) findViewById(R.id.layout_wishlist_bottom_share_addtocart);
        integrationsContainer = (LinearLayout) findViewById(R.id.activity_product_details_integrations);

       // This colour marks the chosen option value in renderOptionSelectors; the selected border
       // drawable is applied next to it.
       selectedTextColor = getResources().getColor(R.color.border_style_text_color);

        appHelper = EventTracker.getInstance(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager_product_images);
        // The casts below are needed because the field is typed as the PageIndicator interface,
        // while setSnap, setFillColor and setRadius exist only on CirclePageIndicator.
        pageIndicator = (CirclePageIndicator) findViewById(R.id.viewpager_product_indicator);
        indicatorLayout = (LinearLayout) findViewById(R.id.linearlayout_indicator);
        optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
        sizeChartText = (TextView) findViewById(R.id.product_details_size_char_tv);
        sizeChartText.setOnClickListener(sizeChartClickListener);
        sizeChartLine = findViewById(R.id.line_size_chart);

        shippingChargesText = (TextView) findViewById(R.id.shipping_charges_product_details_value_textview);
        shippingChargesLayout = (RelativeLayout) findViewById(R.id.shipping_charges_product_details_relative_layout);
        discountedPriceText = (TextView) findViewById(R.id.txt_price_discounted);
        mrpText = (TextView) findViewById(R.id.txt_price_mrp);
        discountPercentText = (TextView) findViewById(R.id.txt_discount_percent);

        ((CirclePageIndicator) pageIndicator).setSnap(true);
        ((CirclePageIndicator) pageIndicator).setFillColor(this.appHelper.getThemeColor());
        ((CirclePageIndicator) pageIndicator).setRadius(getResources().getDimension(R.dimen.top_margin_4));
        // OR-ing in STRIKE_THRU_TEXT_FLAG keeps the view's other paint flags, so the original
        // price is drawn struck through.
        this.mrpText.setPaintFlags(
                this.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.cartManager = AppController.getInstance(this);

        // Both heart bitmaps are decoded once here, and updateWishlistIcons swaps between them.
        likeBitmap = BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.like_icon);
        likeHoverBitmap = BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.like_icon_hover);

        wishlistClickListener = new WishListClickListener();

        wishIconView = (ImageView) findViewById(R.id.imageview_wish_icon);
        // A single AnimatorSet is shared; animateCartButton points it at whichever add-to-cart
        // layout it needs to flip.
        flipAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flip);

        addToCartClickListener = new AddToCartClickListener();
        shareClickListener = new ShareProductClickListener();

        shareLikeIcon = (ImageView) findViewById(R.id.pdp_share_like_like_iv);
        shareLayout = (RelativeLayout) findViewById(R.id.pdp_share_like_share_relative);
        likeLayout = (RelativeLayout) findViewById(R.id.pdp_share_like_like_relative);
        // The 100 ms delay lets the first layout pass finish before refreshLayout runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout();
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LogUtil.log("PDPg-onPause");
            // Loading about:blank replaces the description page when the screen is left; onResume
            // asks for the description again.
            descriptionWebView.loadUrl("about:blank");
            if (AppConfig.LimeSpot.enabled) {
                long currentTime = System.currentTimeMillis();
                // Integer division truncates, so 7.9 s on screen counts as 7, and 5.9 s counts as
                // 5, which the check below rejects.
                long time = (currentTime - resumeTime) / 1000;
                if (time > 5) {// track only if time spend on page is more than 5 seconds
                    Bundle bundle = new Bundle();
                    bundle.putString("TAG", "LIMESPOT");
                    bundle.putString(getString(R.string.type), "ACTIVTY_LOG");
                    // The selected variant's id is sent, not the product id, so time on screen is
                    // logged against that variant.
                    bundle.putString("ID", selectedVariantId);
                    String itemTimeSpend = String.valueOf(time);
                    bundle.putString("ItemTimeSpend", itemTimeSpend);
                    bundle.putString("SOURCE", getString(R.string.tag_analytics_pdp));
                    bundle.putString("ACTIVTY_LOG", "ItemTimeSpend");
                    // A reply to type 59 is routed to handleIntegrationsResult, whose switch has
                    // no case for this "ACTIVTY_LOG" type, so it is ignored there.
                    sendRequest(59, bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {

        // The guard keeps scroll events that arrive before the first product reply from refreshing
        // a screen that has no data yet.
        if (dataLoaded) {
            refreshLayout();
        }
    }


    private void refreshLayout() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this left-in, right-out pair replaces the default
        // exit animation.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("PDPg-onResume");
        try {
            trackScreenView();
            // The block runs only once a product is loaded, so it redraws the screen when the user
            // comes back to it.
            if (this.product != null) {
                ArrayList<Variant> varientList = this.product.getVariantList();
                // Clearing every variant's added flag resets the label to Add to cart; bindButtons
                // then redraws the buttons from that state.
                for (int i = 0; i < varientList.size(); i++) {
                    Variant variant = varientList.get(i);
                    variant.setAddedToCart(false);
                }
                bindButtons();
                // The description is requested again because onPause replaced the page with
                // about:blank.
                requestDescription();
            }
            if (AppConfig.LimeSpot.enabled) {
                resumeTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackScreenView() {
        try {
            // Builds a feature attribute object holding the feature name and the screens action,
            // plus a macro map holding the platform value, and passes both to
            // EventTracker.trackScreen. Any failure, such as a JSON error, goes to ErrorReporter
            // instead of escaping onResume.
            EventTracker tracker = EventTracker.getInstance(this);
            JSONObject featureAttr = new JSONObject();
            String featureName = getString(R.string.tag_analytics_pdp);
            featureAttr.put(
                    getString(R.string.tag_analytics_feature_name),
                    featureName);
            featureAttr.put(getString(R.string.tag_analytics_action),
                    getString(R.string.tag_analytics_screens));

            HashMap<String, Object> macroProperties = new HashMap<String, Object>();
            macroProperties.put(
                    getString(R.string.tag_analytics_macro_platform),
                    getString(R.string.tag_analytics_macro_value_platform));

            tracker.trackScreen(macroProperties, featureAttr);
        } catch (Exception e) {
            new ErrorReporter(this, e, AppConfig.settings.getApp_id(),
                    "", this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // Both items must be present; a menu without them is left as it is, and true is still
            // returned so it is shown.
            if (menu.findItem(R.id.action_product_grid_list_view) != null && menu.findItem(R.id.action_cart) != null) {

                // Hides the grid/list toggle and shows the cart item, whose custom action view
                // holds the count badge.
                menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
                MenuItem itemCart = menu.findItem(R.id.action_cart);
                itemCart.setVisible(true);
                View count = itemCart.getActionView();
                // cartCountText stays null until the menu is prepared, which is why
                // updateCartBadge checks it before writing.
                cartCountText = (TextView) count.findViewById(R.id.cart_custom_menu_textView);
                updateCartBadge();
                // Taps on a custom action view do not reach onOptionsItemSelected, so the click
                // listener is set on the view itself.
                count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject featureDetails = new JSONObject();
                            // Opens the cart inside MainActivityContainer, identified by its
                            // feature name and container id "2"; addToCart builds the same JSON
                            // for its go-to-cart shortcut.
                            featureDetails.put("feature_name", appHelper
                                    .getFeatureName(getString(R.string.config_shop_cart)));
                            featureDetails.put("container_id", "2");
                            Intent cartIntent = new Intent(getApplicationContext(),
                                    MainActivityContainer.class);
                            cartIntent.putExtra("feature_details",
                                    featureDetails.toString());
                            startActivity(cartIntent);
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } catch (Exception e) {
                            new ErrorReporter(ProductDetailsActivity.this, e,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    ProductDetailsActivity.this.getClass().getSimpleName()).execute();
                        }
                    }
                });
            }
        }
        return true;
    }

    private void updateCartBadge() {
        ArrayList<ShoppingCartItem> itemsArrayList = this.storeManager.getCartItems();
        // Only a non-empty cart writes a count; an empty or null list leaves the badge text as it
        // is.
        if (cartCountText != null && itemsArrayList != null && itemsArrayList.size() > 0) {
            cartCountText.setText(String.valueOf(itemsArrayList.size()));
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // The product arrives as a serializable extra under "TAG", and an optional "ID" extra
            // preselects a variant by id.
            Intent intent = getIntent();
            if (intent != null) {
                this.product = (ProductModel) intent.getSerializableExtra("TAG");
                if (intent.hasExtra("ID")) {
                    this.selectedVariantId = intent.getStringExtra("ID");
                }
                // A product without full details triggers a type 6 fetch, which
                // handleProductResult answers by replacing the product and redrawing.
                if (!this.product.isAllDetailsAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.list), this.product);
                    sendRequest(6, bundle);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable(
                    "TAG",
                    getString(R.string.tag_analytics_pdp));
            // Type 34 is sent after the intent is read, whether or not a fetch was needed. Its
            // reply, in handleConfigResult, supplies the display flags and integration rules and
            // then draws the product.
            sendRequest(34, bundle);

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Prepares the state that the render methods share: the toolbar title, the option list with
     * one blank slot per option, firstLoad, and the selected variant. It must run before
     * populateData, which reads selectedOptionValues and selectedVariant.
     */
    private void initBasicInfo() {
        LogUtil.log("PDPg-initBasicInfo");
        if (!TextUtils.isEmpty(this.product.getTitle())) {
            // Parsing the title as HTML turns any markup or entities into styled text;
            // setTitleText does the same for the in-page title.
            Spanned title = Html.fromHtml(this.product.getTitle());
            setToolbarTitle(title);
        } else {
            setTitle("");
        }

        this.optionList = this.product.getOptionList();
        if (this.optionList != null) {
            // Every slot starts as "", so each option counts as unchosen until syncSelectedOptions
            // fills it; a product with Size and Color options gets ["", ""].
            this.selectedOptionValues = new String[this.optionList.size()];
            Arrays.fill(selectedOptionValues, "");
        }

        // Setting this here makes the next renderOptionSelectors call keep the variant resolved
        // just below, instead of recomputing it from selections that may be incomplete.
        firstLoad = true;

        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
            // resolve picks the variant for selectedVariantId, and syncSelectedOptions then copies
            // that variant's values into the slots, so the selectors open with its values
            // highlighted.
            this.selectedVariant = variantResolver.resolve(product, selectedVariantId);
            syncSelectedOptions();
        }
    }

    /**
     * Draws the screen in a fixed order. setupImagePager must come before renderOptionSelectors,
     * because that method ends in changeImageOnVariantSelection, which moves the pager and needs
     * its adapter in place.
     */
    private void populateData() {
        LogUtil.log("PDPg-populateData");
        setupImagePager();
        updateSizeChartVisibility();
        setTitleText();
        bindButtons();
        renderOptionSelectors();
        requestDescription();
        bindProductCodes();
    }

    private void updateSizeChartVisibility() {

        try {
            // Any non-empty size-chart JSON shows the link and its divider line.
            // sizeChartClickListener parses the JSON only when tapped, so content is not checked
            // here.
            if (!TextUtils.isEmpty(this.product.getSize_chart_Json())) {
                sizeChartText.setVisibility(View.VISIBLE);
                sizeChartLine.setVisibility(View.VISIBLE);

            } else {
                sizeChartText.setVisibility(View.GONE);
                sizeChartLine.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    private void bindProductCodes() {
        String formattedValue;
        TextView barCode = (TextView) findViewById(R.id.txt_product_code);
        TextView soldBy = (TextView) findViewById(R.id.txt_product_sold_by);
        TextView suppliedBy = (TextView) findViewById(R.id.txt_supplied_by);
        TextView tax = (TextView) findViewById(R.id.txt_tax);
        TextView phone_Number = (TextView) findViewById(R.id.txt_phone_number);
        // Prefers the selected variant's barcode. When there is no variant or its barcode is
        // empty, the product id is shown under the same product-code label.
        if (this.selectedVariant != null && !TextUtils.isEmpty(this.selectedVariant.getBarcode())) {
            formattedValue = String.format("%s %s", getString(R.string.product_code), this.selectedVariant.getBarcode());
            barCode.setText(formattedValue);
        } else {
            formattedValue = String.format("%s %s", getString(R.string.product_code), this.product.getProduct_id());
            barCode.setText(formattedValue);
        }
        // An empty vendor hides the sold-by row instead of showing the label alone.
        if (!TextUtils.isEmpty(this.product.getVendor())) {
            formattedValue = String.format("%s %s", getString(R.string.product_sold_by), this.product.getVendor());
            soldBy.setText(formattedValue);
        } else {
            soldBy.setVisibility(View.GONE);
        }
        // The supplied-by and tax rows are hidden every time product codes are bound.
        suppliedBy.setVisibility(View.GONE);
        tax.setVisibility(View.GONE);

    }

    /**
     * Sends the whole product with type 50; handleDescriptionResult then chooses between a URL
     * page and an inline HTML body based on the reply.
     */
    private void requestDescription() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", this.product);
        sendRequest(50, bundle);
    }


    private void setTitleText() {
        TextView textView = (TextView) findViewById(R.id.txt_product_title);
        if (!TextUtils.isEmpty(this.product.getTitle())) {
            Spanned title = Html.fromHtml(this.product.getTitle());
            textView.setText(title);
        } else {
            textView.setText("");
        }
    }

    private void updatePriceViews() {

        // Re-resolves the variant so the prices match selectedVariantId. A product without
        // variants falls to the final else branch, which hides every price view.
        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
            this.selectedVariant = variantResolver.resolve(product, selectedVariantId);
        } else {
            this.selectedVariant = null;
        }
        if (this.selectedVariant != null) {
            String text;
            // getOriginal_price fills the struck-through mrpText, and getPrice fills the larger
            // selling-price text.
            float mrp = this.selectedVariant.getOriginal_price();
            float sellingPrice = this.selectedVariant.getPrice();

            this.discountedPriceText.setText(this.appHelper.formatPrice(String.valueOf(sellingPrice)));
            this.discountedPriceText.setVisibility(View.VISIBLE);

            // The discount percent is read from the variant, not worked out from the two prices.
            float percentage = this.selectedVariant.getTotal_discount();
            if (mrp > 0) {
                String actualPrice = this.appHelper.formatPrice(String.valueOf(mrp));

                this.mrpText.setText(actualPrice);
                this.mrpText.setVisibility(View.VISIBLE);
            } else {
                this.mrpText.setVisibility(View.GONE);
            }

            // A zero or negative discount hides both the percent and the struck price, even when
            // mrp is positive; for example, mrp 500, price 500 and discount 0 shows only 500.
            if (percentage > 0) {
                text = this.appHelper.formatDiscount(String.valueOf(percentage));
                this.discountPercentText.setVisibility(View.VISIBLE);
                this.discountPercentText.setText(String.format(this.getString(R.string.msg_percentage_off), text));
            } else {
                this.mrpText.setVisibility(View.GONE);
                this.discountPercentText.setVisibility(View.GONE);
            }
            // In the shipping row, a positive charge is formatted as a price, and a zero charge
            // shows the generic shipping-applicable string. The showShippingCharge check further
            // down can still hide the row.
            if (this.selectedVariant.isShippingRequires()) {
                this.shippingChargesLayout.setVisibility(View.VISIBLE);
                if (this.selectedVariant.getShippingCharges() > 0) {
                    text = this.appHelper.formatPrice(String.valueOf(this.selectedVariant.getShippingCharges()));
                    this.shippingChargesText.setText(text);
                } else {
                    text = getResources().getString(R.string.shipping_applicable);
                    this.shippingChargesText.setText(text);
                }
            } else {
                this.shippingChargesLayout.setVisibility(View.GONE);
            }
            // When the config turns the more section off, both divider lines and the more-info
            // block are hidden; nothing in this method shows them again.
            if (!this.showMoreSection) {
                View line1 = findViewById(R.id.line_description);
                View line2 = findViewById(R.id.line_more_description);
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);

                RelativeLayout layout_more_info = (RelativeLayout) findViewById(R.id.layout_more_info);
                layout_more_info.setVisibility(View.GONE);

            }
            // This runs after the shipping logic, so the config flag overrides the variant's
            // shipping requirement.
            if (!this.showShippingCharge) {
                this.shippingChargesLayout.setVisibility(View.GONE);
            }


        } else {
            this.shippingChargesLayout.setVisibility(View.GONE);
            this.discountedPriceText.setVisibility(View.GONE);
            this.mrpText.setVisibility(View.GONE);
            this.discountPercentText.setVisibility(View.GONE);
        }
    }

    private void syncSelectedOptions() {
        try {
            if (this.selectedVariant != null) {
                // Copies each of the selected variant's option values into the slot at the same
                // position. A variant's ProductOptions hold the chosen value in their name, which
                // is also how hideOutOfStockOptions and getDependentOptions compare them.
                ArrayList<ProductOptions> optionList = this.selectedVariant.getOptionList();
                for (int i = 0; i < optionList.size(); i++) {
                    ProductOptions option = optionList.get(i);
                    String name = option.getName();
                    // The length check skips any extra entries when a variant lists more options
                    // than the product has slots.
                    if (this.selectedOptionValues.length > i) {
                        this.selectedOptionValues[i] = name;
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();

        }
    }

    /**
     * Looks up the action-bar views, attaches their click listeners, then sets the add-to-cart
     * state and the wishlist icons. It runs from populateData and again from onResume, so repeated
     * calls rebind the same views.
     */
    private void bindButtons() {
        try {

            // The ids are crossed: buyNowLayout holds the bottom bar's view and bottomBuyNowLayout
            // the top one. Both get the same listener, and setOutOfStockState changes the two
            // together, so the swap has no visible effect.
            buyNowLayout = (RelativeLayout) findViewById(R.id.rl_bottom_buy_now);
            buyNowLayout.setOnClickListener(buyNowClickListener);
            bottomBuyNowLayout = (RelativeLayout) findViewById(R.id.rl_buy_now);
            bottomBuyNowLayout.setOnClickListener(buyNowClickListener);
            ImageView buyNowBottomIcon = (ImageView) findViewById(R.id.iv_bottom_buy_now_icon);
            buyNowBottomIcon.setColorFilter(ContextCompat.getColor(this, R.color.solid_style_text_color));
            wishlistIcon = (ImageView) findViewById(R.id.img_wishlist);
            // Every heart view (top icon, share-row icon and its container, bottom icon) shares
            // one WishListClickListener, so any of them sends the same wishlist request.
            wishlistIcon.setOnClickListener(this.wishlistClickListener);
            shareLikeIcon.setOnClickListener(this.wishlistClickListener);
            likeLayout.setOnClickListener(this.wishlistClickListener);
            bottomWishlistIcon = (ImageView) findViewById(R.id.img_bottom_wishlist);
            bottomWishlistIcon.setOnClickListener(this.wishlistClickListener);
            addToCartText = (TextView) findViewById(R.id.btn_add_to_cart);
            bottomAddToCartText = (TextView) findViewById(R.id.btn_bottom_add_to_cart);
            bottomAddToCartLayout = (RelativeLayout) findViewById(R.id.rl_bottom_add_to_cart);
            addToCartLayout = (RelativeLayout) findViewById(R.id.rl_add_to_cart);
            bottomAddToCartIcon = (ImageView) findViewById(R.id.iv_bottom_add_to_cart_icon);
            bottomAddToCartIcon.setColorFilter(ContextCompat.getColor(this, R.color.pdp_add_to_cart_text_color));
            addToCartIcon = (ImageView)findViewById(R.id.iv_add_to_cart_icon);
            arrowIcon = (ImageView) findViewById(R.id.iv_arrow);
            bottomArrowIcon = (ImageView) findViewById(R.id.iv_bottom_arrow);
            bottomArrowIcon.setColorFilter(ContextCompat.getColor(this, R.color.pdp_add_to_cart_text_color));

            bottomAddToCartLayout.setOnClickListener(this.addToCartClickListener);
            addToCartLayout.setOnClickListener(this.addToCartClickListener);
            addToCartLayout.setTag(this.getString(R.string.addToCart));


            // false means no flip animation: this is a plain redraw, not a reaction to an option
            // tap.
            updateAddToCartState(false);
            ImageView shareIcon = (ImageView) findViewById(R.id.img_share);
            shareIcon.setOnClickListener(shareClickListener);
            shareLayout.setOnClickListener(shareClickListener);
            ImageView shareBottomIcon = (ImageView) findViewById(R.id.img_bottom_share);
            shareBottomIcon.setOnClickListener(shareClickListener);

            updateWishlistIcons();

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }

    }

    /**
     * Resolves the selected variant and sets the cart buttons to add, go to cart or out of stock.
     * The argument is true only for an option tap, where syncCartButtons may flip the button when
     * its label changes. A product with no variants leaves the buttons untouched.
     */
    private void updateAddToCartState(boolean showOutOfStockProductsHintMsg) {

        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {

            this.selectedVariant = variantResolver.resolve(product, selectedVariantId);

            // Stock is checked only for variants that track quantity; an untracked variant, or a
            // null one, takes the enabled branch below.
            if (selectedVariant != null && selectedVariant.isQuantityCheck()) {
                if (selectedVariant.getQuantity() > 0) {
                    setOutOfStockState(false);
                    updateCartButtons(selectedVariant);
                } else {
                    // On one configured platform, a quantity of exactly -1 counts as in stock,
                    // while 0 and other negatives are out of stock. Every other platform treats
                    // any quantity of 0 or below as out of stock.
                    if (AppConfig.settings.getPlatform().equalsIgnoreCase("zepo")) {
                        if (selectedVariant.getQuantity() == -1) {
                            setOutOfStockState(false);
                        } else {
                            setOutOfStockState(true);
                        }
                    } else {
                        setOutOfStockState(true);
                    }
                }
            } else {
                // setOutOfStockState resets the label to Add to cart, so updateCartButtons must
                // run after it for an added variant to show go to cart again.
                setOutOfStockState(false);
                if (selectedVariant != null) {
                    if (showOutOfStockProductsHintMsg) {
                        syncCartButtons(selectedVariant);
                    }
                    updateCartButtons(selectedVariant);
                }
            }
        }
    }

    /**
     * Restyles both add-to-cart layouts, top and bottom, and both buy-now layouts for one stock
     * state. In stock, the label resets to Add to cart and the arrows are hidden, so callers that
     * need go to cart call updateCartButtons afterwards.
     */
    public void setOutOfStockState(boolean isOutOfStock) {
        LogUtil.log("PDPg-setButtonOutOFStock-isOutOFStock-" + isOutOfStock);
        if (!isOutOfStock) {
            bottomAddToCartLayout.setEnabled(true);
            bottomAddToCartText.setText(getString(R.string.addToCart));
            bottomAddToCartLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.pdp_add_to_cart_background_color));
            bottomAddToCartText.setTextColor(ContextCompat.getColor(this,R.color.pdp_add_to_cart_text_color));
            addToCartLayout.setEnabled(true);
            addToCartText.setText(getString(R.string.addToCart));
            addToCartLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.pdp_add_to_cart_background_color));
            addToCartText.setTextColor(ContextCompat.getColor(this,R.color.pdp_add_to_cart_text_color));
            addToCartIcon.setVisibility(View.VISIBLE);
            bottomAddToCartIcon.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(View.GONE);
            bottomArrowIcon.setVisibility(View.GONE);

            // With buy now enabled, add-to-cart and buy-now get weight 1 each and split the row
            // evenly. Without it, add-to-cart gets weight 2 and buy now is hidden. The zero width
            // lets the weights decide the widths.
            if(showBuyNow) {
                LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                addToCartLayout.setLayoutParams(layoutParams);
                bottomAddToCartLayout.setLayoutParams(layoutParams);
                //add buy now button
                bottomBuyNowLayout.setVisibility(View.VISIBLE);
                buyNowLayout.setVisibility(View.VISIBLE);
                bottomBuyNowLayout.setLayoutParams(layoutParams);
                buyNowLayout.setLayoutParams(layoutParams);
            }else{
                LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 2;
                addToCartLayout.setLayoutParams(layoutParams);
                bottomAddToCartLayout.setLayoutParams(layoutParams);
                // remove buy now button
                bottomBuyNowLayout.setVisibility(View.GONE);
                buyNowLayout.setVisibility(View.GONE);
            }
        } else {

            // Out of stock disables both layouts so taps do nothing, greys them, sets the
            // out-of-stock text, hides the cart icons and arrows, and removes buy now.
            addToCartLayout.setEnabled(false);
            bottomAddToCartText.setText(getString(R.string.outOfStock));
            bottomAddToCartText.setTextColor(ContextCompat.getColor(this, R.color.text_new_gray_color));
            addToCartLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.divider_gray_color));

            bottomAddToCartLayout.setEnabled(false);
            addToCartText.setText(getString(R.string.outOfStock));
            addToCartText.setTextColor(ContextCompat.getColor(this,R.color.text_new_gray_color));
            bottomAddToCartLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.divider_gray_color));
            addToCartIcon.setVisibility(View.GONE);
            bottomAddToCartIcon.setVisibility(View.GONE);
            arrowIcon.setVisibility(View.GONE);
            bottomArrowIcon.setVisibility(View.GONE);


            // Here add-to-cart takes MATCH_PARENT width, since buy now is hidden and nothing
            // shares the row.
            LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 2;
            addToCartLayout.setLayoutParams(layoutParams);
            bottomAddToCartLayout.setLayoutParams(layoutParams);
            //remove buy_now button
            bottomBuyNowLayout.setVisibility(View.GONE);
            buyNowLayout.setVisibility(View.GONE);
        }
    }

    private void updateWishlistIcons() {

        Bitmap imageBitmap;
        // -1 counts as not in the wish list, and any other index as in it; inWishlist records
        // which, for the click listener's message.
        int index = storeManager.getWishListPosition(product);

        if (index != -1) {
            this.inWishlist = true;
            imageBitmap = this.likeHoverBitmap;
            // When saved, the overlay heart shows the filled bitmap. When not saved, it is
            // cleared, while the three button hearts below switch to the outline bitmap.
            wishIconView.setImageBitmap(imageBitmap);


        } else {
            this.inWishlist = false;
            imageBitmap = this.likeBitmap;
            wishIconView.setImageBitmap(null);
        }

        shareLikeIcon.setImageBitmap(imageBitmap);
        wishlistIcon.setImageBitmap(imageBitmap);
        bottomWishlistIcon.setImageBitmap(imageBitmap);

    }

    /**
     * This overload always passes this activity's messenger, so the reply comes back to
     * ProductDetailsHandler.
     */
    @Override
    public void sendRequest(int requestType, Bundle bundle) {
        this.sendRequest(requestType, bundle, this.messenger);
    }

    /**
     * The handler maps each reply's what code, which is the request type that was sent, to one
     * handle method; unknown codes go to Handler's default handling.
     */
    @SuppressLint("HandlerLeak")
    private class ProductDetailsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    ProductDetailsActivity.this.handleProductResult(msg);
                    break;
                case 9:
                    ProductDetailsActivity.this.handleCartAddResult(msg);
                    break;
                case 10:
                    ProductDetailsActivity.this.handleWishlistResult(msg);
                    break;
                case 16:
                    ProductDetailsActivity.this.handleLoginResult(msg);
                    break;
                case 31:
                    ProductDetailsActivity.this.handleValidateResult(msg);
                    break;
                case 34:
                    ProductDetailsActivity.this.handleConfigResult(msg);
                    break;
                case 43:
                    ProductDetailsActivity.this.handleCheckoutResult(msg);
                    break;
                case 50:
                    ProductDetailsActivity.this.handleDescriptionResult(msg);
                    break;
                case 59:
                    ProductDetailsActivity.this.handleIntegrationsResult(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Fills one related-products row. The reply returns the IntegrationsModel that
     * refreshIntegrations sent, and its details object is the row view. On success the row shows a
     * horizontal ProductsAdapter list; on failure the row is removed from integrationsContainer.
     */
    private void handleIntegrationsResult(Message msg) {
        View view = null;
        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            String type = b.getString(this.appContext.getString(R.string.type));
            ArrayList<ProductModel> productList = null;
            // Types other than the four product-row kinds, such as the activity-log requests,
            // match no case and are ignored. Any exception is swallowed by the empty catch.
            switch (type) {
                case "Upsell":
                case "CrossSell":
                case "BoughtTogether":
                case "Related":
                    IntegrationsModel model;
                    RecyclerView horizontalRecyclerView;
                    LinearLayoutManager hlayout;
                    model = (IntegrationsModel) b.getSerializable(this.getString(R.string.integrations));
                    view = (View) model.getDetailsObject();
                    ((RelativeLayout) view.findViewById(R.id.horizontal_scroll_products_progressbar_relativelayout)).setVisibility(View.GONE);
                    if (status) {
                        productList = (ArrayList<ProductModel>) b.getSerializable(this.getString(R.string.list));
                        ((RelativeLayout) view.findViewById(R.id.horizontal_scroll_products_relativeLayout)).setVisibility(View.VISIBLE);
                        horizontalRecyclerView = (RecyclerView) view.findViewById(R.id.horizontal_scroll_products_recyclerView);
                        hlayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                        horizontalRecyclerView.setLayoutManager(hlayout);
                        // A fixed size lets RecyclerView skip re-measuring itself when its items
                        // change.
                        horizontalRecyclerView.setHasFixedSize(true);
                        ProductsAdapter horizontalProductsAdapter = new ProductsAdapter(this, productList);
                        horizontalRecyclerView.setAdapter(horizontalProductsAdapter);
                    } else {
                        integrationsContainer.removeView(view);
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads the description into the WebView from the type 50 reply. A reply flagged as a URL
     * loads that page behind a spinner; otherwise the text is loaded as HTML, with a sizing style
     * appended unless the reply says the text already carries CSS. An empty text, the string
     * "null", a failed status or any exception hides the description block.
     */
    private void handleDescriptionResult(Message msg) {

        String descriptionText;
        boolean isDescriptionUrl;

        RelativeLayout productDescriptionLayout = (RelativeLayout) findViewById(R.id.layout_description);
        WebView descriptionTextView = (WebView) findViewById(R.id.txt_description_value);
        // Kept in a field so that onPause can blank the page.
        this.descriptionWebView = descriptionTextView;
        String userAgent = descriptionTextView.getSettings().getUserAgentString();
        String appAgent = " " + this.getString(R.string.native_useragent);
        // The app's user-agent suffix is added only once. WebView settings persist, so without the
        // endsWith check every reply would append another copy.
        if (!userAgent.endsWith(appAgent)) {
            descriptionTextView.getSettings().setUserAgentString(userAgent + appAgent);
        }

        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            isDescriptionUrl = b.getBoolean(this.getString(R.string.is_desc_url), false);

            if (status) {
                // Falls back to the product's own description when the reply has no text under the
                // description key.
                descriptionText = b.getString(getString(R.string.bundle_pdp_desc), this.product.getDescription());
                descriptionTextView.getSettings().setJavaScriptEnabled(true);
                descriptionTextView.getSettings().setDomStorageEnabled(true);
                WebView.setWebContentsDebuggingEnabled(true);

                if (isDescriptionUrl) {
                    if (TextUtils.isEmpty(descriptionText) || descriptionText.equalsIgnoreCase("null")) {
                        productDescriptionLayout.setVisibility(View.GONE);
                    } else {
                        // The WebView stays hidden until DescriptionWebViewClient.onPageFinished
                        // shows it and hides the spinner.
                        descriptionTextView.setVisibility(View.GONE);
                        this.descriptionProgressBar.setVisibility(View.VISIBLE);
                        // The client records the description URL's host, so links on that host
                        // stay in the view and other links open outside it.
                        descriptionTextView.setWebViewClient(new DescriptionWebViewClient(descriptionText));
                        descriptionTextView.loadUrl(descriptionText);
                    }
                } else {
                    boolean isDescWithCSS = b.containsKey(this.getString(R.string.is_desc_with_css)) ?
                            b.getBoolean(this.getString(R.string.is_desc_with_css)) :
                            false;
                    if (!isDescWithCSS) {
                        if (TextUtils.isEmpty(descriptionText) || descriptionText.equalsIgnoreCase("null")) {
                            productDescriptionLayout.setVisibility(View.GONE);
                        } else {
                            // Removes the backslash in front of escaped quotes and deletes each
                            // literal backslash-n pair, so an escaped class attribute becomes a
                            // normal quoted one.
                            descriptionText = descriptionText.replace("\\\"", "\"").replace("\\n", "");
                            // The appended style forces common block and media elements to 95%
                            // width and automatic height, so wide tables, images and embeds fit
                            // the screen.
                            descriptionText += "<style>table, td , tr, img, iframe, video, body, form, label, div, th, canvas, article, section {width:95%!important; height:auto!important;}</style>";

                            // A null base URL and a null history URL load the string as a
                            // standalone document in UTF-8.
                            descriptionTextView.loadDataWithBaseURL(null, descriptionText, "text/html", "UTF-8", null);
                            productDescriptionLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (TextUtils.isEmpty(descriptionText) || descriptionText.equalsIgnoreCase("null")) {
                            productDescriptionLayout.setVisibility(View.GONE);
                        } else {
                            descriptionText = descriptionText.replace("\\\"", "\"").replace("\\n", "");
                            descriptionTextView.loadDataWithBaseURL(null, descriptionText, "text/html", "UTF-8", null);
                            productDescriptionLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {

                productDescriptionLayout.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            productDescriptionLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Handles the reply to the type 43 request sent from handleLoginResult. The overlay is hidden
     * first. Success opens the checkout feature in MainActivityContainer for a buy-now payment;
     * failure shows the server message if there is one.
     */
    private void handleCheckoutResult(Message msg) {

        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            progressOverlay.setVisibility(View.GONE);
            if (status) {


                try {

                    // The checkout screen receives a payment option named "Other" with id "other"
                    // under the payment-model extra.
                    PaymentOptionsModel paymentOptionsModel = new PaymentOptionsModel();
                    paymentOptionsModel.setName("Other");
                    paymentOptionsModel.setId("other");

                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", getString(R.string.title_checkout));
                    featureDetails.put("container_id", "1");
                    Intent paymentIntent = new Intent(this,
                            MainActivityContainer.class);
                    paymentIntent.putExtra("feature_details",
                            featureDetails.toString());
                    // payment_amount is the selected variant's price from getBuyNowAmount, and
                    // orderId is the constant "0".
                    paymentIntent.putExtra("payment_amount", getBuyNowAmount());
                    paymentIntent.putExtra("orderId", "0");

                    paymentIntent.putExtra(this.getString(R.string.tag_payment_model), paymentOptionsModel);
                    paymentIntent.putExtra(this.getString(R.string.tag_is_from_buy_now), true);
                    startActivity(paymentIntent);
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                    new ErrorReporter(
                            this,
                            e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            this.getClass().getSimpleName()).execute();
                }
            } else {

                if (b.containsKey(this.getString(R.string.message))) {
                    this.showCartValidationError(b.getString(this.getString(R.string.message)));
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }


    /**
     * Handles the reply to type 16, the login-type lookup. When the lookup reports true, TAG picks
     * the route: required or optional login goes to addresses if the user is logged in, or to
     * LoginActivity if not, and any other TAG goes to GuestLoginActivity. When the lookup reports
     * false, login is skipped and checkout is requested with type 43.
     */
    private void handleLoginResult(final Message msg) {

        try {

            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            this.progressOverlay.setVisibility(View.GONE);

            if (status) {
                // The reply must echo get_view_type under "ID"; a reply without an ID throws on
                // equalsIgnoreCase, and the catch reports it.
                if (b.getString("ID").equalsIgnoreCase(getString(R.string.get_view_type))) {
                    boolean isViewGEtStatus = b.getBoolean(getString(R.string.get_view_type));
                    String tag = "";

                    if (isViewGEtStatus) {
                        // If the reply has no TAG, nothing is started and the overlay stays
                        // hidden.
                        if (b.containsKey("TAG")) {
                            tag = b.getString("TAG");

                            if (tag.equalsIgnoreCase(this.getString(R.string.required)) ||
                                    tag.equalsIgnoreCase(this.getString(R.string.optional))) {

                                if (b.getBoolean(this.getString(R.string.is_user_loged_in))) {

                                    logPaymentAmount();
                                    float payAmount = getBuyNowAmount();

                                    Intent addressIntent = new Intent(
                                            this,
                                            MyAddressesActivity.class);

                                    addressIntent.putExtra(
                                            this.getString(R.string.tag_is_from_buy_now),
                                            true);
                                    addressIntent.putExtra("payment_amount", payAmount);
                                    // onActivityResult matches request codes 300, 201 and 203 to
                                    // decide whether to refetch the product or resend the lookup.
                                    startActivityForResult(addressIntent, 300);
                                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                } else {

                                    float payAmount = getBuyNowAmount();

                                    Intent loginIntent = new Intent(this,
                                            LoginActivity.class);
                                    loginIntent.putExtra("isFromPlaceOrder", true);
                                    loginIntent
                                            .putExtra(this.getString(R.string.tag_is_from_buy_now),
                                                    true);
                                    loginIntent.putExtra("payment_amount", payAmount);
                                    loginIntent
                                            .putExtra(
                                                    getString(R.string.tag_analytics_macro_source_screen),
                                                    getString(R.string.tag_source_screen_buy_now));
                                    // is_guest_login is set to true only for the optional TAG.
                                    if (tag.equalsIgnoreCase(this.getString(R.string.optional))) {
                                        loginIntent.putExtra("is_guest_login", true);
                                    } else {
                                        loginIntent.putExtra("is_guest_login", false);
                                    }
                                    startActivityForResult(loginIntent, 201);
                                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                }
                            } else {
                                // login is neither required nor optional: continue as guest
                                Intent guestIntent = new Intent(this, GuestLoginActivity.class);
                                guestIntent.putExtra(this.getString(R.string.tag_is_from_buy_now), true);
                                guestIntent.putExtra("isFromPlaceOrder", true);
                                guestIntent.putExtra("is_guest_login", true);
                                startActivityForResult(guestIntent, 203);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        }
                    } else {
                        try {

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("TAG",
                                    getResources().getString(R.string.webview));

                            sendRequest(43, bundle);

                        } catch (Exception e) {
                            new ErrorReporter(
                                    this,
                                    e,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    this.getClass().getSimpleName()).execute();
                        }

                    }
                }
            } else {
                // A failed lookup offers a retry only when the device is online; offline, only the
                // connection message is shown.
                if (networkChecker.isConnected()) {
                    this.showLoginRetryDialog();
                } else {
                    this.showMessage(getString(R.string.check_internet));
                }
            }

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds a non-cancellable dialog. Try again resends the type 16 lookup under a transparent
     * overlay, and Close only dismisses the dialog.
     */
    private void showLoginRetryDialog() {
        AlertDialog.Builder alertDialog = null;

        alertDialog = new AlertDialog.Builder(this);

        alertDialog
                .setMessage(
                        getResources()
                                .getString(
                                        R.string.customer_account_detail_fail))
                .setPositiveButton(R.string.tryagain,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {

                                    progressOverlay
                                            .setVisibility(View.VISIBLE);
                                    // Colour 0 is fully transparent ARGB, so the page stays
                                    // visible under the overlay that blocks taps.
                                    progressOverlay.setBackgroundColor(0);
                                    Bundle b = new Bundle();
                                    b.putString("ID",
                                            getString(R.string.get_view_type));
                                    sendRequest(
                                            16,
                                            b);
                                } catch (Exception e) {
                                    new ErrorReporter(
                                            ProductDetailsActivity.this,
                                            e,
                                            getString(R.string.app_id),
                                            getResources().getString(
                                                    R.string.api_key),
                                            this.getClass().getSimpleName())
                                            .execute();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.btn_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        });
        AlertDialog alert = alertDialog.create();
        alert.setCancelable(false);
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LogUtil.log("PDPg-onActivityResult-requestCode" + requestCode);
            // Results without a data Intent are ignored, whatever their request code.
            if (data != null) {
                if (requestCode == 201) {// returned from LoginActivity
                    // Only a login extra equal to 10 resends the type 16 lookup, which lets
                    // handleLoginResult continue the buy-now route; any other value falls through
                    // to the checkout-failure check below.
                    if (data.getIntExtra("login", 0) == 10) {

                        if (networkChecker.isConnected()) {

                            progressOverlay.setVisibility(View.VISIBLE);
                            progressOverlay
                                    .setBackgroundColor(0);
                            Bundle b = new Bundle();
                            b.putString("ID", getString(R.string.get_view_type));
                            sendRequest(16, b);
                        } else {
                            this.showMessage(getString(R.string.check_internet));
                        }
                    } else {
                        // After a checkout failure, a cartValid extra of "false" triggers a new
                        // type 6 product fetch, so prices and stock are redrawn.
                        if (data.hasExtra(getString(R.string.tag_checkout_failure))) {
                            if (data.hasExtra(getString(R.string.cartValid))) {
                                if (data.getStringExtra(getString(R.string.cartValid)).equalsIgnoreCase("false")) {

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(getString(R.string.list), this.product);
                                    sendRequest(6, bundle);
                                }
                            }
                        }
                    }
                } else if (requestCode == 300 || requestCode == 203) {
                    // Coming back from the address or guest screens, any checkout-failure extra
                    // triggers a product refetch, without checking cartValid.
                    if (data.hasExtra(getString(R.string.tag_checkout_failure))) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(getString(R.string.list), this.product);
                        sendRequest(6, bundle);
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(
                    R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }
    }

    private void logPaymentAmount() {
        float amount = this.getBuyNowAmount();
        String total = this.appHelper.formatPrice(amount + "");
    }

    /**
     * Returns the price of the variant at selectedVariantIndex, or its original price when the
     * price is 0 or less; for example, price 0 and original 499 gives 499. An index of -1 or a
     * null list throws, the error is reported, and 0 is returned.
     */
    private float getBuyNowAmount() {
        float amount = 0;
        try {

            amount = this.product.getVariantList().get(selectedVariantIndex).getPrice();
            amount = amount > 0 ? amount : this.product.getVariantList().get(selectedVariantIndex).getOriginal_price();
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(
                    R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }

        return amount;
    }

    /**
     * Handles the reply to the type 31 validation sent by buyNow. Buy now continues only when the
     * status is true and cartValid is "true": the overlay is shown again and the type 16 lookup
     * goes out, flagged as coming from buy now. Any other outcome shows the server message, if
     * there is one.
     */
    private void handleValidateResult(Message msg) {

        try {
            this.progressOverlay.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            // Replies with another TAG are ignored. A missing TAG throws and is reported.
            // Buy now sends 31 with the tag_buy_now TAG, which the reply echoes.
            if (bundle.getString("TAG").equalsIgnoreCase(this.getString(R.string.validate))
                    || bundle.getString("TAG").equalsIgnoreCase(this.getString(R.string.tag_buy_now))) {
                if (status) {
                    // If the reply has no cartValid value, this field becomes null, the comparison
                    // below throws, and the catch reports it.
                    this.cartValidStatus = bundle.getString(this.getString(R.string.cartValid));

                    if (this.cartValidStatus.equalsIgnoreCase("true")) {
                        // The overlay was hidden at the top for every reply, so it is shown again
                        // while the lookup runs; handleLoginResult hides it.
                        this.progressOverlay.setVisibility(View.VISIBLE);

                        bundle = new Bundle();
                        bundle.putString("ID", this.getString(R.string.get_view_type));
                        bundle.putBoolean(this.getString(R.string.tag_is_from_buy_now), true);
                        sendRequest(16, bundle);

                    } else {
                        if (bundle.containsKey(this.getString(R.string.message))) {
                            this.showCartValidationError(bundle.getString(this.getString(R.string.message)));
                        }
                    }
                } else {
                    if (bundle.containsKey(this.getString(R.string.message))) {
                        this.showCartValidationError(bundle.getString(this.getString(R.string.message)));
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();

        }
    }

    /**
     * Handles the reply to type 34. It reads three display flags from the JSON string under the
     * config key, builds related-product rows when integration rules are present, and then draws
     * the product. If any of the three flags is missing, getBoolean throws and nothing is drawn.
     */
    private void handleConfigResult(Message msg) {
        try {
            Bundle b = msg.getData();
            String tag = b.getString(this.getString(R.string.config));
            JSONObject extras = new JSONObject(tag);
            this.showShippingCharge = extras.getBoolean(this.getString(R.string.shipping_charge));
            this.showMoreSection = extras.getBoolean(this.getString(R.string.is_more_section));
            this.showBuyNow = extras.getBoolean(this.getString(R.string.show_buy_now));
            if (b.containsKey(this.getString(R.string.integrations))) {

                // An empty or null rule list hides the container; when the key is absent, the
                // container keeps whatever visibility the layout gave it.
                ArrayList<IntegrationsModel> ruleList = (ArrayList<IntegrationsModel>) b.getSerializable(this.getResources().getString(R.string.integrations));

                if (ruleList != null && ruleList.size() > 0) {
                    this.integrationsList = ruleList;
                    this.integrationsContainer.setVisibility(View.VISIBLE);
                    this.refreshIntegrations();
                } else {
                    this.integrationsContainer.setVisibility(View.GONE);
                }

            }
            // Both this reply and the product reply run initBasicInfo and populateData, so
            // whichever arrives later decides what is shown.
            initBasicInfo();
            populateData();

        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(
                    R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }
    }

    /**
     * Shows a non-cancellable alert with the given message and a single OK button that only
     * dismisses it.
     */
    private void showCartValidationError(String resultMessage) {
        try {
            LogUtil.log("PDPg-showValidationFailedPopup");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.dialog_update_cart_alert));
            builder.setCancelable(false);
            String msg = resultMessage;
            builder.setMessage(msg);
            builder.setPositiveButton(this.getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Only a successful type 10 reply redraws the hearts, and updateWishlistIcons reads membership
     * from the store again instead of just flipping inWishlist.
     */
    private void handleWishlistResult(Message msg) {
        try {
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            if (status) {
                updateWishlistIcons();
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(
                    R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }
    }

    /**
     * Handles the reply to type 9. It hides the overlay and restores its opaque white background,
     * shows the reply text, and on success marks the added variant, flipping the button to go to
     * cart if that variant is still selected. The cart badge is refreshed after any reply that
     * does not throw.
     */
    private void handleCartAddResult(Message msg) {

        try {
            Bundle b = msg.getData();
            progressOverlay.setVisibility(View.GONE);
            progressOverlay.setBackgroundColor(0xFFffffff);
            boolean status = b.getBoolean("REQUEST_STATUS");

            // Replies that are not tagged add, or that have no text under the add key, only
            // refresh the badge.
            if (b.containsKey("TAG") && b.getString("TAG").equalsIgnoreCase(this.getString(R.string.add))) {
                if (b.containsKey(this.getString(R.string.add))) {
                    String text = b.getString(this.getString(R.string.add));

                    this.showMessage(text);

                    if (text.contains(this.appContext.getString(R.string.no_quantity))) {

                    }
                    if (status) {
                        if (b.containsKey(this.getString(R.string.cart_item))) {
                            ShoppingCartItem item = (ShoppingCartItem) b.getSerializable(this.getString(R.string.cart_item));
                            // findIndex maps the cart item's variant id back to a list position;
                            // -1 and out-of-range positions are ignored.
                            int variantIndex = variantResolver.findIndex(product, item.getVariant_id());

                            if (-1 != variantIndex && this.product.getVariantList() != null && this.product.getVariantList().size() > variantIndex) {

                                Variant variant = this.product.getVariantList().get(variantIndex);
                                variant.setAddedToCart(true);

                                // Comparing ids keeps a reply for a variant the user has since
                                // switched away from from changing the buttons.
                                if (this.selectedVariant != null
                                        && this.selectedVariant.getVariants_Id().equalsIgnoreCase(variant.getVariants_Id())) {
                                    // syncCartButtons runs first so it still sees the old Add to
                                    // cart label and can start the flip before updateCartButtons
                                    // writes the new text.
                                    syncCartButtons(variant);
                                    this.updateCartButtons(variant);
                                }
                            }
                        }
                    }
                }
            }
            this.updateCartBadge();

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }

    }

    /**
     * Sets both labels and icons from the variant's added flag: added shows go to cart with an
     * arrow, and not added shows add to cart with the cart icon. Enabled state and colours are
     * left alone.
     */
    private void updateCartButtons(final Variant variant) {
        if (variant.isAddedToCart()) {
            addToCartText.setText(getString(R.string.go_to_cart));
            bottomAddToCartText.setText(getString(R.string.go_to_cart));
            addToCartIcon.setVisibility(View.GONE);
            bottomAddToCartIcon.setVisibility(View.GONE);
            bottomArrowIcon.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(View.VISIBLE);
        } else {
            addToCartText.setText(getString(R.string.addToCart));
            bottomAddToCartText.setText(getString(R.string.addToCart));
            addToCartIcon.setVisibility(View.VISIBLE);
            bottomAddToCartIcon.setVisibility(View.VISIBLE);
            bottomArrowIcon.setVisibility(View.GONE);
            arrowIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Flips whichever add-to-cart button is in use when its current label disagrees with the
     * variant's added flag. The bottom bar counts as in use unless it is GONE; for example, a top
     * label reading Add to cart with the variant now added flips the top layout.
     */
    private void syncCartButtons(final Variant variant) {
        if (bottomShareCartLayout.getVisibility() == View.GONE) {
            if (addToCartText.getText().toString().equalsIgnoreCase(getString(R.string.addToCart))) {
                if (variant.isAddedToCart()) {
                    animateCartButton(addToCartText, variant);
                }
            } else if (addToCartText.getText().toString().equalsIgnoreCase(getString(R.string.go_to_cart)) && !variant.isAddedToCart()) {
                animateCartButton(addToCartText, variant);
            }
        } else {
            if (bottomAddToCartText.getText().toString().equalsIgnoreCase(getString(R.string.addToCart))) {
                if (variant.isAddedToCart()) {
                    animateCartButton(bottomAddToCartText, variant);
                }
            } else if (bottomAddToCartText.getText().toString().equalsIgnoreCase(getString(R.string.go_to_cart)) && !variant.isAddedToCart()) {
                animateCartButton(bottomAddToCartText, variant);
            }
        }
    }

    /**
     * Handles the reply to type 6. It replaces the product with the fetched one, picks the variant
     * to show, and draws the screen, first pruning out-of-stock values when the reply asks for
     * that. dataLoaded is set after the try, so scroll refreshes are enabled even after a failed
     * fetch.
     */
    private void handleProductResult(Message msg) {

        try {
            Bundle b = msg.getData();
            progressOverlay.setVisibility(View.GONE);
            boolean status = b.getBoolean("REQUEST_STATUS");
            if (status) {
                // The default is true, so a reply without the flag keeps out-of-stock variants
                // visible.
                this.showOutOfStock = b.getBoolean(this.getString(R.string.json_key_show_out_of_stock_products), true);
                this.product = (ProductModel) b.getSerializable(this.getString(R.string.list));

                int variantIndex = 0;
                //choose first variant which is in stock
                ArrayList<Variant> variantList = this.product.getVariantList();
                if (variantList != null && variantList.size() > 0) {
                    // A preselected id is kept only if its variant does not track quantity. If it
                    // does track quantity, the id is cleared and the loop below picks the first
                    // sellable variant instead.
                    if (!this.showOutOfStock) {
                        boolean shouldChooseVariant = true;
                        if (!TextUtils.isEmpty(selectedVariantId)) {
                            for (int i = 0; i < variantList.size(); i++) {
                                Variant model = variantList.get(i);
                                if (this.selectedVariantId.equals(model.getVariants_Id())) {
                                    if (!model.isQuantityCheck()) {
                                        shouldChooseVariant = false;
                                    } else {
                                        this.selectedVariantId = "";
                                    }
                                    break;
                                }
                            }
                        }
                        if (shouldChooseVariant) {
                            for (int i = 0; i < variantList.size(); i++) {
                                Variant model = variantList.get(i);
                                // Sellable means untracked, or a quantity of at least 1; tracked
                                // quantities [0, 3] pick index 1. If no variant qualifies, index 0
                                // stays.
                                if (!model.isQuantityCheck() || model.getQuantity() >= 1) {
                                    variantIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                    // When out-of-stock items are shown, variantIndex stays 0, so an empty id
                    // becomes the first variant's id.
                    if (TextUtils.isEmpty(this.selectedVariantId)) {
                        this.selectedVariantId = variantList.get(variantIndex).getVariants_Id();
                    }
                }

                if (TextUtils.isEmpty(this.selectedVariantId) && variantList != null && variantList.size() > 0) {
                    this.selectedVariantId = variantList.get(0).getVariants_Id();
                }
                initBasicInfo();
                // Pruning runs after initBasicInfo and before populateData, so the selectors and
                // the pager are built from the pruned option values and images.
                if (!this.showOutOfStock) {
                    hideOutOfStockOptions();
                }
                populateData();
                trackProductView(this.product);
            } else {
                showFetchFailedDialog();
            }
            // A TAG in the reply is passed to showMessage whether or not the fetch succeeded.
            if (b.containsKey("TAG")) {
                String message = b.getString("TAG");
                showMessage(message);
            }

        } catch (Exception e) {
            new ErrorReporter(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();

        }

        this.dataLoaded = true;
    }

    /**
     * For the first option only, keeps the values that have at least one in-stock variant, and
     * removes product images that are used only by out-of-stock variants. Each variant is matched
     * by its first option value and its first image id.
     */
    private void hideOutOfStockOptions() {
        LogUtil.log("PDPg-hideOutOfStockProducts");
        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
            try {
                // Maps an image id to a state: 0 means seen, 1 means used by an in-stock variant,
                // and -1 means used only by out-of-stock variants so far.
                HashMap<String, Integer> imagePathsWithCount = new HashMap<>();
                ProductOptions optionObj = this.product.getOptionList().get(0);
                ArrayList<String> values = optionObj.getValues();
                ArrayList<String> newValues = new ArrayList<>();
                //iterate all option values to get all variants for every value
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    ArrayList<Variant> VarientList = this.product.getVariantList();
                    ArrayList<Variant> variants = new ArrayList<>();
                    //iterate variants from variantList
                    for (int j = 0; j < VarientList.size(); j++) {
                        Variant varient = VarientList.get(j);
                        ArrayList<ProductOptions> optionList = varient.getOptionList();
                        if (optionList.size() > 0 && value.equalsIgnoreCase(optionList.get(0).getName())) {
                            boolean isInStock = true;
                            if (varient.isQuantityCheck()) {
                                int quantity = varient.getQuantity();
                                if (quantity < 1) {
                                    isInStock = false;
                                }
                            }
                            String imagePAth = "";
                            if (varient.getImageInfoArrayList() != null && varient.getImageInfoArrayList().size() > 0) {
                                if (!TextUtils.isEmpty(varient.getImageInfoArrayList().get(0).getImageId())) {
                                    imagePAth = varient.getImageInfoArrayList().get(0).getImageId();
                                    // The first sighting records 0 without overwriting a 1 or -1
                                    // set by an earlier variant.
                                    if (!imagePathsWithCount.containsKey(imagePAth)) {
                                        imagePathsWithCount.put(imagePAth, 0);
                                    }
                                }
                            }
                            // An out-of-stock variant marks its image -1 only if that image is in
                            // the product list and no in-stock variant has set it to 1. Order
                            // matters: a later in-stock variant resets it to 1, so Red/S out of
                            // stock followed by Red/M in stock keeps the image.
                            if (!isInStock) {
                                //check whether an image is added for a out of stock product and same is added for in stock image too
                                ArrayList<ImageInfo> images = this.product.getImageInfoList();
                                for (int k = 0; k < images.size(); k++) {
                                    if (!TextUtils.isEmpty(imagePAth) && imagePAth.equalsIgnoreCase(images.get(k).getImageId())) {
                                        boolean containsInStockImage = false;
                                        if (imagePathsWithCount.containsKey(imagePAth)) {
                                            int countValue = imagePathsWithCount.get(imagePAth);
                                            if (countValue == 1) {
                                                containsInStockImage = true;
                                            }
                                        }
                                        if (!containsInStockImage) {
                                            imagePathsWithCount.put(imagePAth, -1);
                                        }

                                        break;
                                    }
                                }
                                // continue skips adding this variant, so a value whose variants
                                // are all out of stock ends with an empty list and is dropped
                                // below.
                                continue;
                            } else {
                                //add this option value
                                if (!TextUtils.isEmpty(imagePAth)) {
                                    imagePathsWithCount.put(imagePAth, 1);
                                }
                                variants.add(this.product.getVariantList().get(j));
                            }
                        }
                    }

                    if (variants.size() > 0) {
                        newValues.add(values.get(i));
                    }
                }
                // Removing from the image list inside this loop is allowed because the loop walks
                // the map's keys, not the list.
                for (String key : imagePathsWithCount.keySet()) {
                    if (imagePathsWithCount.get(key) == -1) {// image used only by out-of-stock variants
                        int imageIndex = -1;
                        ArrayList<ImageInfo> images = this.product.getImageInfoList();
                        for (int i = 0; i < images.size(); i++) {
                            if (key.equalsIgnoreCase(images.get(i).getImageId())) {
                                imageIndex = i;
                                break;
                            }
                        }
                        if (imageIndex != -1) {
                            this.product.getImageInfoList().remove(imageIndex);
                        }
                    }
                }

                // The first option's values are replaced on the product itself, so later renders
                // and getDependentOptions see the pruned list.
                optionObj.setValues(newValues);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every option row from scratch, highlighting the value in each slot of
     * selectedOptionValues, then settles the variant and redraws prices, product codes and the
     * image. A tap on a value clears its own slot and the later ones, stores the value, and calls
     * this method again.
     */
    private void renderOptionSelectors() {

        boolean shouldRenderOptionSelectors = true;
        String selectString = this.getString(R.string.select_varient) + " ";
        ArrayList<ProductOptions> specificOptionList;

        // With dependent options, each row after the first lists only values that exist for the
        // values chosen in earlier rows.
        if (AppConfig.settings.is_dependant_product_options()) {
            specificOptionList = this.getDependentOptions();
        } else {
            specificOptionList = optionList;
        }

        // A single option whose values include the default title value marks a product without
        // real choices, so no selector rows are drawn.
        if (specificOptionList != null && specificOptionList.size() == 1) {
            ProductOptions option = specificOptionList.get(0);
            if (option.getValues().contains(this.getString(R.string.default_title_value))) {
                shouldRenderOptionSelectors = false;
            }
        }
        if (shouldRenderOptionSelectors && specificOptionList != null && specificOptionList.size() > 0) {
            optionsContainer.removeAllViews();
            optionsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < specificOptionList.size(); i++) {
                final int optionIndex = i;
                ProductOptions option = specificOptionList.get(i);
                // An option with no values gets no row; pruning or dependent filtering can leave
                // an option empty.
                if (option.getValues().size() > 0) {
                    View optionView = layoutInflater.inflate(R.layout.product_options_container, null);
                    FlowLayout layout = (FlowLayout) optionView.findViewById(R.id.action_product_details_option_1_FlowLayout);
                    ArrayList<String> values = option.getValues();
                    TextView textView = (TextView) optionView.findViewById(R.id.action_product_details_option_1_TextView);
                    textView.setText(String.format("%s%s", selectString, option.getName()));
                    // Indexing by i relies on the displayed list having the same order and count
                    // as the slots, which getDependentOptions preserves.
                    String selectedVaue = this.selectedOptionValues[i];
                    for (int j = 0; j < values.size(); j++) {
                        final View containerView = layoutInflater.inflate(R.layout.product_options_layout, null);
                        TextView valueText = (TextView) containerView.findViewById(R.id.product_options_textView);
                        String constValue = values.get(j);
                        if (constValue.equals(selectedVaue)) {
                            containerView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                            valueText.setTextColor(selectedTextColor);
                        }
                        if (!TextUtils.isEmpty(constValue)) {
                            Spanned title = Html.fromHtml(constValue);
                            valueText.setText(title);
                        } else {
                            valueText.setText(" ");
                        }
                        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(FlowLayout.FlowLayoutParams.WRAP_CONTENT, FlowLayout.FlowLayoutParams.WRAP_CONTENT);
                        params.rightMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));
                        params.topMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));
                        containerView.setLayoutParams(params);
                        // The raw value is stored as the tag, so the click handler reads the
                        // original string rather than the HTML-rendered text.
                        containerView.setTag(constValue);
                        containerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // clear this option and every option after it
                                for (int k = optionIndex; k < selectedOptionValues.length; k++) {
                                    selectedOptionValues[k] = "";
                                }

                                // With slots [M, Red], tapping size L gives [L, ""], so the colour
                                // has to be chosen again.
                                selectedOptionValues[optionIndex] = (String) v.getTag();
                                renderOptionSelectors();
                                // true lets updateAddToCartState flip the button when the new
                                // variant's cart state differs from the current label.
                                updateAddToCartState(true);
                            }
                        });
                        layout.addView(containerView);
                    }
                    optionsContainer.addView(optionView);
                }
            }
            // The first pass keeps the variant resolved in initBasicInfo. Later passes recompute
            // it from the slots, which empties selectedVariantId while the selection is
            // incomplete.
            if (!firstLoad) {
                findSelectedVariantIndex();
            }
            firstLoad = false;
            updatePriceViews();
            bindProductCodes();
            changeImageOnVariantSelection();
        } else {
            // Products whose only option is the default title still get prices drawn, and after
            // the first pass their variant is recomputed from the slots.
            if (!shouldRenderOptionSelectors) {
                if (!firstLoad) {
                    findSelectedVariantIndex();
                    changeImageOnVariantSelection();
                }
                firstLoad = false;
                updatePriceViews();
            }
            optionsContainer.removeAllViews();
            optionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the pager to the product image whose id equals the selected variant's first image id.
     * No variant, no variant image, or no matching product image leaves the pager where it is.
     */
    private void changeImageOnVariantSelection() {
        LogUtil.log("PDPg-changeImageOnVarientSelection");
        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
            this.selectedVariant = variantResolver.resolve(product, selectedVariantId);
        } else {
            this.selectedVariant = null;
        }
        if (this.selectedVariant != null) {
            ArrayList<ImageInfo> variantImages = selectedVariant.getImageInfoArrayList();
            if (variantImages != null && variantImages.size() > 0) {
                ImageInfo variantImage = variantImages.get(0);
                String imageId = variantImage.getImageId();
                ArrayList<ImageInfo> originalImages = this.product.getImageInfoList();
                int imageIndex = -1;
                for (int i = 0; i < originalImages.size(); i++) {
                    if (imageId.equalsIgnoreCase(originalImages.get(i).getImageId())) {
                        imageIndex = i;
                        break;
                    }
                }

                if (imageIndex != -1) {
                    this.viewPager.setCurrentItem(imageIndex);
                }
            }
        }
    }

    /**
     * Shows a non-cancellable dialog. Try again resends the type 6 fetch with the current product
     * under a transparent overlay, and Close finishes the activity.
     */
    private void showFetchFailedDialog() {

        LogUtil.log("PDPg-productDetailsFetchFails");
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setMessage(getResources().getString(R.string.product_fetch_fail));
        alertDialog.setPositiveButton(this.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Bundle b = new Bundle();
                    b.putSerializable(ProductDetailsActivity.this.getString(R.string.list), ProductDetailsActivity.this.product);
                    sendRequest(6, b);
                    progressOverlay.setVisibility(View.VISIBLE);
                    progressOverlay.setBackgroundColor(0);
                } catch (Exception e) {
                    new ErrorReporter(ProductDetailsActivity.this, e, getResources()
                            .getString(R.string.app_id), getResources().getString(
                            R.string.api_key), this.getClass().getSimpleName())
                            .execute();
                }

            }
        });
        alertDialog.setNegativeButton(getString(R.string.btn_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProductDetailsActivity.this.finish();

                    }
                });
        android.support.v7.app.AlertDialog alert = alertDialog.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Builds the option list for dependent selectors. Until a first value is chosen, it returns
     * the full list. After that, option i lists the values of variants that share the first value
     * and, when slot i-1 is set, whose option i-1 equals it; out-of-stock variants are left out
     * when showOutOfStock is false. On error, the error is reported and the full list is returned.
     */
    private ArrayList<ProductOptions> getDependentOptions() {
        try {
            ArrayList<ProductOptions> newValues = new ArrayList<>();
            if (this.selectedOptionValues != null && this.selectedOptionValues.length > 0 && !TextUtils.isEmpty(selectedOptionValues[0])) {
                if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
                    String selectedValue = this.selectedOptionValues[0];//first option selected value
                    newValues.add(optionList.get(0));//add first option
                    //first filter out variants for the selected option[first]
                    ArrayList<Variant> VarientList = this.product.getVariantList();
                    ArrayList<Variant> variants = new ArrayList<>();
                    for (int i = 0; i < VarientList.size(); i++) {
                        Variant varient = VarientList.get(i);
                        ArrayList<ProductOptions> optionList = varient.getOptionList();
                        if (optionList.size() > 0 && selectedValue.equalsIgnoreCase(optionList.get(0).getName())) {
                            variants.add(VarientList.get(i));
                        }
                    }

                    String parentOptionSelectedValue = "";
                    // For example, variants S/Red, S/Blue and M/Red with slot 0 set to S give
                    // option 1 the values [Red, Blue]; with slot 1 set to Red, option 2 lists only
                    // values from variants whose second value is Red.
                    for (int index = 1; index < this.selectedOptionValues.length; index++) {
                        // A new ProductOptions copies the source option's fields, so the product's
                        // own option list keeps all its values.
                        ProductOptions option = new ProductOptions();
                        ProductOptions source = optionList.get(index);
                        ArrayList<String> newOptionValues = new ArrayList<>();
                        option.setName(source.getName());
                        option.setProduct_id(source.getProduct_id());
                        option.setPosition(source.getPosition());
                        option.setOptions_id(source.getOptions_id());
                        option.setVariant_id(source.getVariant_id());

                        for (int j = 0; j < variants.size(); j++) {
                            Variant variant = variants.get(j);
                            ArrayList<ProductOptions> variantOptions = variant.getOptionList();
                            if (variantOptions.size() > index) {

                                String opName = variantOptions.get(index).getName();

                                String name = variantOptions.get((index - 1)).getName();
                                if (TextUtils.isEmpty(parentOptionSelectedValue) ||
                                        parentOptionSelectedValue.equalsIgnoreCase(name)) {
                                    if (!newOptionValues.contains(opName)) {

                                        boolean shouldAddToList = true;
                                        if (variant.isQuantityCheck()) {
                                            if (!this.showOutOfStock) {
                                                int quantity = variant.getQuantity();
                                                if (quantity < 1) {
                                                    shouldAddToList = false;
                                                }
                                            }
                                        }
                                        if (shouldAddToList) {
                                            newOptionValues.add(opName);
                                        }
                                    }
                                }
                            }
                        }
                        option.setValues(newOptionValues);
                        newValues.add(option);
                        // An empty slot turns off the parent filter for the next option, because
                        // an empty string lets every parent value pass.
                        parentOptionSelectedValue = this.selectedOptionValues[index];
                    }
                }
            } else {
                return this.optionList;
            }
            return newValues;
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(
                    R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }
        return this.optionList;
    }

    /**
     * Recomputes selectedVariantIndex and selectedVariantId from the user's selections. It returns
     * -1 when the selection is complete or matches a variant. Otherwise it returns the position of
     * the first unselected option, which callers use to prompt the user. Both fields are cleared
     * first, so they stay at -1 and "" when nothing matches.
     */
    private int findSelectedVariantIndex() {
        this.selectedVariantIndex = -1;
        this.selectedVariantId = "";
            // optionName joins the chosen values in slot order with no separator. A variant
            // matches when its own values, joined the same way, are equal ignoring case; M and Red
            // give "MRed".
            String optionName = "";
            for (int i = 0; i < this.selectedOptionValues.length; i++) {
                // At the first empty slot, the prefix chosen so far may already name a variant
                // that has fewer options; the slot index is returned only if no variant matches
                // that prefix.
                if (TextUtils.isEmpty(this.selectedOptionValues[i])) {
                    ArrayList<Variant> variants = this.product.getVariantList();
                    for (int j = 0; j < variants.size(); j++) {
                        String combinedName = "";
                        Variant varient = variants.get(j);
                        ArrayList<ProductOptions> optionList = varient.getOptionList();
                        for (int k = 0; k < optionList.size(); k++) {
                            combinedName += optionList.get(k).getName();
                        }
                        if (optionName.equalsIgnoreCase(combinedName)) {
                            this.selectedVariantIndex = j;
                            this.selectedVariantId = varient.getVariants_Id();
                            return -1;
                        }
                    }

                    return i;
                }
                optionName += this.selectedOptionValues[i];
            }
            // With every slot set, the method scans for a full match; -1 is returned whether or
            // not one is found.
            ArrayList<Variant> variants = this.product.getVariantList();
            for (int j = 0; j < variants.size(); j++) {
                String combinedName = "";
                Variant varient = variants.get(j);
                ArrayList<ProductOptions> optionList = varient.getOptionList();
                for (int k = 0; k < optionList.size(); k++) {
                    combinedName += optionList.get(k).getName();
                }
                if (optionName.equalsIgnoreCase(combinedName)) {
                    this.selectedVariantIndex = j;
                    this.selectedVariantId = varient.getVariants_Id();
                    break;
                }
            }
        return -1;
    }

    /**
     * A new adapter is built on each call, so the pager reflects the product's current image list,
     * including any images that hideOutOfStockOptions removed. The indicator is attached only
     * after the adapter is set, since it reads the pager's adapter.
     */
    private void setupImagePager() {
        this.imagePagerAdapter = new ProductImagePagerAdapter(this);
        this.viewPager.setAdapter(this.imagePagerAdapter);
        this.pageIndicator.setViewPager(this.viewPager);
    }

    /**
     * Shared path for both action buttons. If the resolved variant is already in the cart and this
     * is not buy now, the cart opens instead. Otherwise a summary of the chosen option values is
     * built: a summary containing the default title value goes straight to the cart request or
     * buyNow, and any other summary asks the user to confirm first.
     */
    private void addToCart(final int quantity, final boolean isBuyNow) {

        String message = "";
        boolean validationPassed = true;
        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
            Variant variant = variantResolver.resolve(product, selectedVariantId);
            if (variant != null && variant.isAddedToCart() && !isBuyNow) {
                try {

                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name",
                            appHelper.getFeatureName(getString(R.string.config_shop_cart)));
                    featureDetails.put("container_id", "2");
                    Intent cartIntent = new Intent(this.getApplicationContext(),
                            MainActivityContainer.class);
                    cartIntent.putExtra("feature_details",
                            featureDetails.toString());
                    startActivity(cartIntent);
                    validationPassed = false;
                } catch (Exception e) {
                    new ErrorReporter(this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            } else {
                if (variant != null) {
                    ArrayList<ProductOptions> option_names = this.product.getOptionList();
                    ArrayList<ProductOptions> selected_options = variant.getOptionList();
                    for (int i = 0; i < selected_options.size(); i++) {
                        // Html.fromHtml renders any entities in the value, and prefixing "" turns
                        // the Spanned into a plain String. Each line is a newline followed by
                        // option name, colon and value, as in Size : M.
                        String selectedOption = "" + Html.fromHtml(selected_options.get(i).getName());
                        // Option names come from the product's option list at the same index as
                        // the variant's values, so the two lists must line up.
                        message = message + "\n" + option_names.get(i).getName() + " : " + selectedOption;
                    }
                } else {
                    // A null variant gets the default-title message and so skips the confirmation
                    // dialog.
                    message = this.getString(R.string.default_title_value);
                }
            }

        }

        if (validationPassed) {
            // The test uses contains, not equals, so a real variant whose value is itself the
            // default title also skips the dialog.
            if (message.contains(this.getResources().getString(R.string.default_title_value))) {
                if (!isBuyNow) {
                    progressOverlay.setVisibility(View.VISIBLE);
                    progressOverlay.setBackgroundColor(0);

                    ShoppingCartItem item = new ShoppingCartItem();
                    item.setProduct(this.product);
                    item.setQuantity(quantity);
                    // The cart item carries the whole product plus the variant index and id;
                    // handleCartAddResult uses the id, through findIndex, to mark the variant as
                    // added.
                    item.setVariantIndex(this.selectedVariantIndex);
                    item.setVariant_id(this.selectedVariant.getVariants_Id());
                    Bundle b = new Bundle();
                    b.putString("TAG", this.getString(R.string.add));
                    b.putSerializable(this.getString(R.string.cart_item), item);
                    sendRequest(9, b);
                } else {
                    buyNow();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getResources().getString(R.string.add_to_cart_alert_msg) + " " + message)
                        .setPositiveButton(this.getString(R.string.confirm_first_cap),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (!isBuyNow) {
                                            progressOverlay.setVisibility(View.VISIBLE);
                                            progressOverlay.setBackgroundColor(0);
                                            ShoppingCartItem item = new ShoppingCartItem();
                                            item.setProduct(ProductDetailsActivity.this.product);
                                            item.setQuantity(quantity);
                                            item.setVariantIndex(selectedVariantIndex);
                                            item.setVariant_id(selectedVariant.getVariants_Id());
                                            Bundle b = new Bundle();
                                            b.putString("TAG", ProductDetailsActivity.this.getString(R.string.add));
                                            b.putSerializable(ProductDetailsActivity.this.getString(R.string.cart_item), item);
                                            sendRequest(9, b);
                                        } else {
                                            buyNow();
                                        }

                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(this.getString(R.string.btn_change),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Sends a one-unit cart item for the selected variant as a type 31 validation tagged buy now,
     * with send_order_details set; handleValidateResult continues the flow. The transparent
     * overlay blocks taps until a reply hides it.
     */
    private void buyNow() {
        try {
            progressOverlay.setVisibility(View.VISIBLE);
            progressOverlay.setBackgroundColor(0);


            ShoppingCartItem item = new ShoppingCartItem();
            item.setProduct(ProductDetailsActivity.this.product);
            item.setQuantity(1);
            item.setVariantIndex(selectedVariantIndex);
            item.setVariant_id(selectedVariant.getVariants_Id());

            Bundle bundle = new Bundle();
            bundle.putString("TAG", this.getString(R.string.tag_buy_now));
            bundle.putSerializable(this.getString(R.string.tag_buy_now_model), item);
            bundle.putBoolean("send_order_details", true);
            sendRequest(31, bundle);

        } catch (Exception e) {
            new ErrorReporter(ProductDetailsActivity.this, e, getResources()
                    .getString(R.string.app_id), getResources().getString(
                    R.string.api_key), this.getClass().getSimpleName())
                    .execute();
        }
    }

    /**
     * Add and remove send the same request: type 10 with the add TAG and the product. inWishlist
     * only picks the message shown, and the hearts change only when handleWishlistResult gets a
     * successful reply.
     */
    private class WishListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!inWishlist) {
                showMessage(getResources().getString(R.string.adding_to_wishlist));
            } else {
                showMessage(getResources().getString(R.string.remove_from_wishlist));
            }

            LogUtil.log("PDPg-WishListClickListener-onClick");
            Bundle b = new Bundle();
            b.putString("TAG", ProductDetailsActivity.this.getString(R.string.add));
            b.putSerializable(ProductDetailsActivity.this.getString(R.string.wish_list), ProductDetailsActivity.this.product);
            sendRequest(10, b);
        }
    }

    /**
     * Flips the top layout when given the top label view, and the bottom layout for any other
     * view, using the shared AnimatorSet.
     */
    private void animateCartButton(View btn, final Variant variant) {
        if (btn.getId() == R.id.btn_add_to_cart) {
            flipAnimator.setTarget(addToCartLayout);
        } else {
            flipAnimator.setTarget(bottomAddToCartLayout);
        }
        flipAnimator.start();
        flipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * When findSelectedVariantIndex returns -1, one unit goes to addToCart. Any other value shows
     * the please_select text followed by that option's name just below the action bar, or the word
     * "Product" when the index is outside the option list.
     */
    class AddToCartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {


            try {
                int varientIndex = findSelectedVariantIndex();
                if (varientIndex == -1) {
                    addToCart(1, false);
                } else {
                    ArrayList<ProductOptions> option_names = ProductDetailsActivity.this.optionList;
                    String name = option_names.size() > varientIndex ? option_names.get(varientIndex).getName() : "Product";
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.please_select) + name, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) + 20);
                    toast.show();
                }
                LogUtil.log("PDPg-AddToCartClickListener-onClick-variant-id-" + selectedVariantId);
            } catch (Exception e) {
                new ErrorReporter(ProductDetailsActivity.this, e, getResources()
                        .getString(R.string.app_id), getResources().getString(
                        R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName())
                        .execute();
            }

        }
    }

    /**
     * Reports a product-view event with the product id, the title and the first variant's price,
     * not the selected variant's, then sends type 59 activity logs for each integration flag that
     * is on. An empty variant list throws on get(0), and the whole report is skipped.
     */
    private void trackProductView(ProductModel productModel) {
        try {
            Variant _variant = productModel.getVariantList().get(0);
            EventTracker tracker = EventTracker.getInstance(this);
            JSONObject featureAttr = new JSONObject();
            featureAttr.put(
                    getString(R.string.tag_analytics_feature_name),
                    getString(R.string.tag_analytics_pdp));
            featureAttr.put(getString(R.string.tag_analytics_action),
                    getString(R.string.action_product_view));

            HashMap<String, Object> macroProperties = new HashMap<String, Object>();
            macroProperties.put(
                    getString(R.string.tag_analytics_macro_product_id),
                    productModel.getProduct_id());
            macroProperties.put(
                    getString(R.string.tag_analytics_macro_product_title),
                    productModel.getTitle());
            macroProperties.put(
                    getString(R.string.tag_analytics_macro_product_price),
                    String.valueOf(_variant.getPrice()));

            tracker.trackEvent(macroProperties, featureAttr);

            if (com.facebook.FacebookSdk.isInitialized()) {
            }
            if (AppConfig.LimeSpot.enabled) {
                Bundle bundle = new Bundle();
                bundle.putString("TAG", "LIMESPOT");
                bundle.putString(getString(R.string.type), "ACTIVTY_LOG");
                // This view log uses the first variant's id, while onPause's time log uses
                // selectedVariantId.
                bundle.putString("ID", _variant.getVariants_Id());
                bundle.putString("SOURCE", getString(R.string.tag_analytics_pdp));
                bundle.putString("ACTIVTY_LOG", "ItemView");
                sendRequest(59, bundle);
            }
            if (AppConfig.Klaviyo.enabled) {
                Bundle bundle = new Bundle();
                bundle.putString("TAG", "klaviyo");
                bundle.putString(getString(R.string.type), "ACTIVTY_LOG");
                // This log carries the whole product object rather than an id.
                bundle.putSerializable("OBJECT", product);
                bundle.putString("SOURCE", getString(R.string.tag_analytics_pdp));
                bundle.putString("ACTIVTY_LOG", "Viewed Product");
                sendRequest(59, bundle);
            }


        } catch (Exception e) {
            new ErrorReporter(ProductDetailsActivity.this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shares the title and a link through the system chooser. The link is a deep link built from
     * the host, the product path and the product id when deep linking is on; otherwise, including
     * when settings are null, it is the product's web URL.
     */
    class ShareProductClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            Spanned title;
            if (!TextUtils.isEmpty(product.getTitle())) {
                title = Html.fromHtml(product.getTitle());
            } else {
                title = Html.fromHtml(" ");

            }
            String message = "";
            if (AppConfig.settings != null) {
                if (AppConfig.settings.is_deep_linking_enable()) {
                    // String.format calls toString on the Spanned title, so styling is dropped and
                    // plain text is shared.
                    message = String.format(
                            getString(R.string.product_share_message1),
                            getString(R.string.app_name),
                            title)
                            + getString(R.string.nextline)
                            + getString(R.string.nextline)

                            + getString(R.string.deep_link_host)
                            + getString(R.string.deep_link_product_suburl)
                            + product.getProduct_id();

                } else {
                    message = String.format(
                            getString(R.string.product_share_message1),
                            getString(R.string.app_name),
                            title)
                            + getString(R.string.nextline)
                            + getString(R.string.nextline)
                            + product.getProductURL();
                }
            } else {
                message = String.format(
                        getString(R.string.product_share_message1),
                        getString(R.string.app_name),
                        title)
                        + getString(R.string.nextline)
                        + getString(R.string.nextline)
                        + product.getProductURL();
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Sharing " + title + " via " + getString(R.string.app_name)));
            analytics.trackProductShare(ProductDetailsActivity.this, ProductDetailsActivity.this.product, getString(R.string.tag_analytics_pdp));
            LogUtil.log("PDPg-ShareProductClickListener-onClick-id-" + product.getProduct_id());
        }
    }

    /**
     * Pages over the product's image list. With no images it pages a single ImageInfo with an
     * empty src, which draws the no-image drawable. The list is the product's own, so images
     * removed earlier do not appear.
     */
    class ProductImagePagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<ImageInfo> images = null;
        private Picasso imageLoader;

        public ProductImagePagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = Picasso.with(this.context);
            ImageInfo image;
            if (ProductDetailsActivity.this.product.getImageInfoList() != null && ProductDetailsActivity.this.product.getImageInfoList().size() != 0) {
                images = ProductDetailsActivity.this.product.getImageInfoList();
            } else {
                image = new ImageInfo();
                image.setSrc("");
                images = new ArrayList<>();
                images.add(image);
            }
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page's key object is the root view that instantiateItem returns.
            return v == ((View) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View v = this.inflater.inflate(R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) v.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pager_item_progressBar);
            final ImageInfo imageInfo = this.images.get(position);
            if (imageInfo != null) {
                // Each page creation sets the indicator row: INVISIBLE, keeping its space, for a
                // single image, and visible for more.
                if (this.images.size() == 1) {
                    ProductDetailsActivity.this.indicatorLayout.setVisibility(View.INVISIBLE);
                } else {
                    ProductDetailsActivity.this.indicatorLayout.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(imageInfo.getSrc())) {
                    final String imageUrl = imageInfo.getSrc();

                    imageView.setImageResource(0);

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    final int screenWidth = dm.widthPixels;
                    final int screenHeight = (int) getResources()
                            .getDimension(R.dimen.pdp_img_height);

                    // The square's side is the geometric mean of screen width and image height;
                    // 1080 px by 600 px gives the square root of 648000, about 804.98, rounded up
                    // to 805.
                    double maxDimenSize = screenWidth * screenHeight;

                    int size = (int) Math.ceil(Math.sqrt(maxDimenSize));

                    // The first attempt resizes to that square, applies ScaleTransformation and
                    // centre-crops. On error it retries with the transformation only, and only a
                    // second failure shows the no-image drawable.
                    this.imageLoader
                            .load(imageUrl)
                            .resize(size, size)
                            .transform(new ru.truba.touchgallery.ScaleTransformation(this.context, screenWidth, screenHeight))
                            .centerCrop().into(imageView, new Callback() {

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                            imageLoader.load(imageUrl)
                                    .transform(new ru.truba.touchgallery.ScaleTransformation(context, screenWidth, screenHeight)).into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setImageResource(R.drawable.icon_product_no_image);
                                }
                            });
                        }

                    });
                } else {

                    progressBar.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                }
            }

            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<String> listURLs = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        String imageURL = images.get(i).getOriginalSrc();
                        if (!TextUtils.isEmpty(imageURL)) {
                            listURLs.add(imageURL);
                        } else {
                            imageURL = images.get(i).getSrc();
                            if (!TextUtils.isEmpty(imageURL)) {
                                listURLs.add(imageURL);
                            }
                        }
                    }
                    LogUtil.log("PDPg-ViewPagerAdapter-onClick-image-position-" + position);
                    // Nothing opens when no image has a URL, as with the placeholder page.
                    if (listURLs.size() > 0) {
                        Intent intent = new Intent(ProductDetailsActivity.this, ProductFullScreenActivity.class);
                        intent.putExtra("position", position);
                        intent.putStringArrayListExtra("imageUrls", listURLs);
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
                    }

                }
            });
            // The pager requires the page to be added to the container and returned as its key
            // object.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Keeps navigation on the description's own host inside the WebView, and sends any other link
     * to an outside app with ACTION_VIEW.
     */
    private class DescriptionWebViewClient extends WebViewClient {
        String descriptionHost;

        DescriptionWebViewClient(String url) {
            // getHost returns null for a URL without a host; every link then counts as foreign.
            this.descriptionHost = Uri.parse(url).getHost();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean callSuperMethod = false;
            Uri uri = Uri.parse(url);

            // Returning false lets the WebView load same-host links itself, and true tells it the
            // app has handled the URL.
            if (descriptionHost != null && descriptionHost.equals(uri.getHost())) {
                callSuperMethod = false;
            } else {
                callSuperMethod = true;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(myIntent);
            }
            return callSuperMethod;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Shows the view that handleDescriptionResult hid while the page was loading.
            view.setVisibility(View.VISIBLE);
            descriptionProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On an error the spinner is hidden; the view's visibility is left to onPageFinished.
            descriptionProgressBar.setVisibility(View.GONE);
            super.onReceivedError(view, request, error);

        }
    }


    /**
     * Rebuilds the rows. For each rule of one of the four product-row types, it inflates a titled
     * horizontal row, requests its products with type 59, stores the row in the model as its
     * details object, and adds it. handleIntegrationsResult later reads the row back from the
     * model in the reply. Other types add nothing.
     */
    public void refreshIntegrations() {
        this.integrationsContainer.removeAllViews();
        try {

            for (int i = 0; i < this.integrationsList.size(); i++) {
                View view = null;
                TextView headerTitle = null;
                Bundle bundleRequest;
                IntegrationsModel model = integrationsList.get(i);
                switch (model.getType()) {
                    case "CrossSell":
                    case "Related":
                    case "Upsell":
                    case "BoughtTogether":
                        view = this.layoutInflater.inflate(R.layout.horizontal_scroll_products_view, null);
                        headerTitle = (TextView) view
                                .findViewById(R.id.horizontal_scroll_products_textView);
                        headerTitle.setText(model.getLabel());
                        bundleRequest = new Bundle();
                        bundleRequest.putString("TAG", "LIMESPOT");
                        bundleRequest.putString(getString(R.string.type),
                                model.getType());
                        bundleRequest.putString("ID", product.getProduct_id());
                        bundleRequest.putString(appContext.getString(R.string.tag_analytics_macro_source_screen),
                                appContext.getString(R.string.tag_analytics_pdp));
                        bundleRequest.putSerializable(appContext.getResources()
                                .getString(R.string.integrations), model);
                        this.sendRequest(59, bundleRequest);
                        break;
                }
                if (view != null) {
                    // The row is stored in the model so the handler can find it from the model the
                    // reply returns.
                    model.setDetailsObject(view);
                    this.integrationsContainer.addView(view);

                }
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Opens the size chart only when the JSON's content_type is "html", using the url of the first
     * entry in its data array. Other content types do nothing, and parse errors are reported.
     */
    View.OnClickListener sizeChartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                LogUtil.log("PDPg-size_chart_click_listener");
                String json = product.getSize_chart_Json();
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    String content_type = jsonObject.optString("content_type");
                    if (content_type.equals("html")) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        String url = dataArray.getJSONObject(0).getString("url");
                        Intent intent = new Intent(ProductDetailsActivity.this, WebViewTitleActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", product.getTitle());
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            } catch (Exception e) {
                new ErrorReporter(ProductDetailsActivity.this, e, getResources()
                        .getString(R.string.app_id), getResources().getString(
                        R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName())
                        .execute();
            }
        }
    };


    /**
     * Runs the same selection check as AddToCartClickListener, but a complete selection calls
     * addToCart with the buy-now flag, which skips the go-to-cart shortcut and ends in buyNow.
     */
    View.OnClickListener buyNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                int varientIndex = findSelectedVariantIndex();
                if (varientIndex == -1) {
                    addToCart(1, true);
                } else {
                    ArrayList<ProductOptions> option_names = ProductDetailsActivity.this.optionList;
                    String name = option_names.size() > varientIndex ? option_names.get(varientIndex).getName() : "Product";
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.please_select) + name, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) + 20);
                    toast.show();
                }
                LogUtil.log("PDPg-buy_now_click_listener-onClick-variant-id-" + selectedVariantId);
            } catch (Exception e) {
                new ErrorReporter(ProductDetailsActivity.this, e, getResources()
                        .getString(R.string.app_id), getResources().getString(
                        R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName())
                        .execute();
            }

        }
    };

}
