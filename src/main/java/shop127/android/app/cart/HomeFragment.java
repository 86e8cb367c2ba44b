/*
 * Builds the shop's home screen as one RecyclerView: a header with a swipeable pager of smart
 * banners, stacked custom banner images and a heading, then a two-column product grid and a footer
 * that shows paging state. Requests go out through the hosting BaseActivity with a Messenger, and
 * ResponseHandler routes each reply by its message code to a handler. Each handler compares the
 * newly received list, serialised to JSON, with the copy cached in preferences, and then either
 * applies it at once or raises a "new updates" prompt whose click applies every pending change.
 * The product and banner lists are static, and ProductStore's static flags (requestPending,
 * productsEnded and the four *Changed flags) are shared with the scroll listener, which requests
 * the next page near the end of the grid. Product cells carry configurable wishlist, share and
 * add-to-cart actions, and adding a product with real options opens the VariantsChooser dialog.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.parser.ProductParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;

import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SearchProductActivity;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AnalyticsTracker;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;
import shop127.android.app.vision.barcode.BarcodeCaptureActivity;

public class HomeFragment extends BaseFragment {

    /**
     * Static, so loaded pages outlive the fragment's view; onCreateView only creates it when null.
     * Both adapters read it directly, and a product at index i sits at adapter position i + 1
     * because the header takes position 0.
     */
    public static ArrayList<ProductModel> productList;
    /**
     * Custom banners drawn as stacked images in the header; bannerClickListener reads an entry by
     * the index stored in the clicked view's tag, so the list must keep its order between drawing
     * and clicking.
     */
    public static ArrayList<BannerModel> customBanners;
    /**
     * Banners shown in the pager; BannerPagerAdapter.getCount returns this list's size, so after
     * it changes the pager must be told again, which showBannerPager does by setting the adapter
     * anew.
     */
    public static ArrayList<BannerModel> smartBanners;
    /**
     * Paging cursor sent as "TAG" with product requests. displayProducts only overwrites it with a
     * non-empty tag, and an empty value makes requestProductList ask from offset 0.
     */
    public static String pageTag = "";
    /**
     * Set when the first non-empty page arrives from the network; together with jsonStored it
     * makes handleProductListResponse compare and cache only that first page.
     */
    public static boolean productsLoaded = false;
    /**
     * True once the first received page has been written to the cache; displayCachedResponse
     * resets it when it shows cached products, so the next network page is compared with them.
     */
    public static boolean jsonStored = false;
    private AppController productHelper;
    private ProductParser productParser;
    private ProductStore favoriteHelper;
    private TextView newUpdatesText;
    private AnalyticsTracker shareTracker;
    private RelativeLayout popularProductsView;
    private TextView messageText;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProductGridAdapter gridAdapter;
    private TextView footerText;
    private ProgressBar footerProgress;
    private RelativeLayout searchView;
    private Button retryButton;
    private View errorView;
    private TextView errorDescription;

    /**
     * Index in productList of the product whose wishlist action was last tapped;
     * handleWishListResponse refreshes adapter row selectedPosition + 1 because of the header row.
     */
    private int selectedPosition = -1;
    private View endDivider;
    /**
     * Keeps the offline message from repeating on every scroll event near the end of the list;
     * cleared once the user scrolls away from the end.
     */
    boolean internetErrorShown = false;

    /**
     * True while the grid shows products parsed from the cached JSON; requestProductList then
     * sends offset 0, so the first network page is fetched and compared with the cache instead of
     * being appended after it.
     */
    private boolean usingCache = false;
    /**
     * While true, sendRequest drops further requests with code 2; handleCustomCollectionResponse
     * clears it, and showErrorScreenIfRequired counts it as content still on its way.
     */
    private boolean productRequestPending = false;
    private ProgressDialog progressDialog = null;
    private ActionCallback cartListener;

    private Utility utility;
    /**
     * Read from Utility on the normal start path. When false, the variant chooser removes
     * first-option values whose variants are all out of stock and skips such variants when
     * preselecting.
     */
    private boolean showOutOfStock = true;

    private ImageConfigModel imageConfig;
    /**
     * Width used for "square" and "vertical" cell images; 240 px unless the image config gives a
     * positive half_width_px.
     */
    private int halfWidthPx;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private BannerPagerAdapter pagerAdapter;

    private LinearLayout customBannerLayout;
    private ProgressBar loadingProgress;

    /**
     * A click listener on the New updates available textview
     */
    View.OnClickListener newUpdatesClickListener = new View.OnClickListener() {
        // Applies every change that ProductStore flags as pending, each from the response cached
        // in preferences, which handlers save as soon as they detect a difference. Each flag is
        // cleared after its change is applied so the next tap does not repeat it, and the closing
        // call to showErrorScreenIfRequired shows the error view if the update left nothing to
        // display.
        public void onClick(View v) {
            LogUtil.log("HomPg-new_updates_available_click");
            newUpdatesText.setVisibility(View.GONE);

            //if the productList/featured collections is updated, apply the updates
            if (ProductStore.productsChanged || ProductStore.featuredChanged) {
                // The cache holds the newest first page saved by handleProductListResponse, so it
                // replaces the products on screen rather than being merged with them.
                String productJson = getPref(getString(R.string.home_product_cached_list_json), "");
                ArrayList<ProductModel> featuredAllProducts = null;
                if (!TextUtils.isEmpty(productJson)) {
                    featuredAllProducts = productParser.parseProducts(productJson, getString(R.string.source_screen_home));
                }
                // productsEnded is reset and the list emptied before displayProducts, because that
                // method appends with addAll; otherwise the new page would follow the old items.
                // Passing pageTag keeps the current cursor.
                ProductStore.productsEnded = false;
                productList.clear();
                displayProducts(true, featuredAllProducts, "", pageTag);
                // If the cache gave no products, the heading and footer text are hidden instead of
                // being left over an empty grid.
                if (productList.size() == 0) {
                    popularProductsView.setVisibility(View.GONE);
                    footerText.setVisibility(View.GONE);
                }
                ProductStore.productsChanged = false;
                ProductStore.featuredChanged = false;
            }
            //if the smartBanners is updated, apply the updates
            if (ProductStore.smartBannersChanged) {
                String smartBannerJson = getPref(getString(R.string.smart_banner_response), "");
                ArrayList<BannerModel> tempSmartBanners = null;
                // An empty cached response means the banners were removed; clearing the list makes
                // displaySmartBanners hide the pager.
                if (!TextUtils.isEmpty(smartBannerJson)) {
                    tempSmartBanners = productParser.parseBanners(smartBannerJson);
                    smartBanners.clear();
                    smartBanners.addAll(tempSmartBanners);
                } else {
                    smartBanners.clear();
                }
                displaySmartBanners(true);
                ProductStore.smartBannersChanged = false;
            }
            //if the customBanner is updated, apply the updates
            if (ProductStore.customBannersChanged) {
                String customBannerJson = getPref(getString(R.string.custom_banner_response), "");
                ArrayList<BannerModel> tempCustomBanners = null;
                // Same update step as for smart banners, applied to the stacked custom banner
                // images.
                if (!TextUtils.isEmpty(customBannerJson)) {
                    tempCustomBanners = productParser.parseBanners(customBannerJson);
                    customBanners.clear();
                    customBanners.addAll(tempCustomBanners);
                } else {
                    customBanners.clear();
                }
                displayCustomBanners(true);
                ProductStore.customBannersChanged = false;
            }
            showErrorScreenIfRequired();
        }
    };

    /**
     * Opens the screen that belongs to the clicked custom banner.
     */
    private final View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view tag is the Integer index set in populateCustomBanners, parsed back to find
            // the banner. The banner type is compared case-insensitively with string resources; a
            // type that matches none of the branches does nothing.
            LogUtil.log("HomPg-imageClickListener");
            int position = Integer.parseInt(view.getTag().toString());
            if (position != -1 && customBanners != null) {
                BannerModel model = customBanners.get(position);
                // Category and sub-category banners open the same product listing with the
                // banner's id, name and category model, and slide in with the right-in/left-out
                // animation.
                if (model.getType_of_banner().equalsIgnoreCase(getString(R.string.category))) {
                    Intent intent = new Intent(view.getContext(), ProductActivity.class);
                    intent.putExtra("ID", customBanners.get(position).getBanner_id());
                    intent.putExtra(getString(R.string.title), customBanners.get(position).getBanner_name());
                    intent.putExtra(getString(R.string.categorymodel), model.getCategoryModel());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } else if (model.getType_of_banner().equalsIgnoreCase(getString(R.string.sub_categories))) {
                    Intent intent = new Intent(view.getContext(), ProductActivity.class);
                    intent.putExtra("ID", customBanners.get(position).getBanner_id());
                    intent.putExtra(getString(R.string.title), customBanners.get(position).getBanner_name());
                    intent.putExtra(getString(R.string.categorymodel), model.getCategoryModel());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } else if (model.getType_of_banner().equalsIgnoreCase(getString(R.string.product))) {
                    try {
                        Intent intent = new Intent(activity, ProductDetailsActivity.class);
                        intent.putExtra("TAG", productHelper.bannerToProduct(model));
                        intent.putExtra("ID", 0);
                        startActivity(intent);
                    } catch (Exception e) {
                        new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                } else if (model.getType_of_banner().equalsIgnoreCase(getString(R.string.webview))) {
                    try {
                        // The web view opens only when the URL is non-empty and is not the text
                        // "null"; otherwise the tap does nothing.
                        if (!TextUtils.isEmpty(model.getBanner_url()) && !model.getBanner_url().equalsIgnoreCase("null")) {
                            // Builds the feature-details JSON that MainActivityContainer receives:
                            // feature_name (a single space when the banner has no name),
                            // container_id "4", app_details, and elements_json holding
                            // webview_url.
                            JSONObject featureDetails = new JSONObject();
                            if (!TextUtils.isEmpty(model.getBanner_name())) {
                                featureDetails.put("feature_name", model.getBanner_name());
                            } else {
                                featureDetails.put("feature_name", " ");
                            }
                            featureDetails.put("container_id", "4");
                            featureDetails.put("app_details", productHelper.getAppInfoJson());
                            JSONObject elements = new JSONObject();
                            elements.put("webview_url", model.getBanner_url());
                            featureDetails.put("elements_json", elements);
                            Intent intent = new Intent(activity, MainActivityContainer.class);
                            intent.putExtra("feature_details", featureDetails.toString());
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                } else if (model.getType_of_banner().equalsIgnoreCase(getString(R.string.all_products))) {
                    // All-products banners open the listing like category banners but without the
                    // transition animation.
                    Intent intent = new Intent(activity, ProductActivity.class);
                    intent.putExtra("ID", model.getBanner_id());
                    intent.putExtra(getString(R.string.title), model.getBanner_name());
                    intent.putExtra(getString(R.string.categorymodel), model.getCategoryModel());
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Serialises received product and banner lists so they can be stored in preferences and
     * compared as strings with the cached copies.
     */
    private Gson gson = new Gson();
    /**
     * Sent with every request so replies reach ResponseHandler; the Handler is built with the
     * default constructor, so it runs on the looper of the thread that creates the fragment.
     */
    private final Messenger messenger = new Messenger(new ResponseHandler());

    /**
     * Public entry point that only reports a home screen view to analytics.
     */
    public void refresh() {
        trackHomeScreen();
    }

    /**
     * Sends a screen event with the home feature name, the "screens" action and a platform macro;
     * any exception is reported with the app id from AppConfig and an empty key.
     */
    private void trackHomeScreen() {
        try {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            JSONObject macroAttributes = new JSONObject();
            String homeScreen = getString(R.string.tag_analytics_home);
            macroAttributes.put(getString(R.string.tag_analytics_feature_name), homeScreen);
            macroAttributes.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> platform = new HashMap<>();
            platform.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            tracker.trackScreen(platform, macroAttributes);
        }catch (Exception e){
            new ErrorReporter(getActivity(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires all views and listeners, then takes one of two start paths: with pending updates it
     * only shows the prompt and the lists it already has; otherwise it restores cached content,
     * reflects the current loading state and, when online, starts fetching banners and the first
     * product page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.log("HomPg-onCreateView");

        getArguments();

        View layout = inflater.inflate(R.layout.home_screen_page, null);
        //Initialize the product and banner lists
        if (productList == null) {
            productList = new ArrayList<>();
        }
        if (customBanners == null) {
            customBanners = new ArrayList<>();
        }
        if (smartBanners == null) {
            smartBanners = new ArrayList<>();
        }

        newUpdatesText = (TextView) layout.findViewById(R.id.home_new_updates_available);
        newUpdatesText.setOnClickListener(newUpdatesClickListener);
        shareTracker = AnalyticsTracker.getInstance(activity);

        // The footer view is handed to the adapter as its footer row; its progress bar shows a
        // page in flight and its text shows end-of-list or offline messages.
        View footer = inflater.inflate(R.layout.home_page_footer, recyclerView, false);
        footerProgress = (ProgressBar) footer.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerText = (TextView) footer.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        endDivider = footer.findViewById(R.id.no_more_product_divider);

        // Shown during cart requests and not cancellable, so the user cannot start another cart
        // change before handleCartResponse dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        // The hosting activity must implement ActionCallback, or this cast throws
        // ClassCastException; the listener is used to refresh the cart count.
        cartListener = (ActionCallback) activity;

        recyclerView = (RecyclerView) layout.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // Two columns; the span lookup set below lets the header and footer rows take both.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        productParser = new ProductParser(activity);
        halfWidthPx = 240;
        if (AppConfig.settings.getImageConfigModel() != null) {
            imageConfig = AppConfig.settings.getImageConfigModel();
            if (imageConfig.getHalf_width_px() > 0) {
                halfWidthPx = imageConfig.getHalf_width_px();
            }
        }

        //if there is a search bar, enable the search bar and set its click listener
        if (!TextUtils.isEmpty(AppConfig.settings.getMenu_type()) && AppConfig.settings.getMenu_type().equalsIgnoreCase(getString(R.string.menu_type_7))) {
            searchView = (RelativeLayout) layout.findViewById(R.id.home_screen_collections_popular_product_searchView_relativeLayout);
            searchView.setVisibility(View.VISIBLE);
            searchView.setBackgroundColor(appHelper.getThemeColor());
            searchView.bringToFront();
            ImageView searchImageView = (ImageView) layout.findViewById(R.id.home_screen_collections_popular_product_searchView_imageView);
            if (prefs.getBoolean(getString(R.string.barcode_scanner), false))
                searchImageView.setImageResource(R.drawable.barcode_search);
            searchImageView.setColorFilter(getResources().getColor(R.color.button_search_back));
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openSearch();
                }
            });
        }
        // Paging is driven from scrolling: near the end of the list the next page is requested,
        // elsewhere the footer is updated for offline or end-of-list states.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 20 products and the last visible adapter position at 17 (product
                // index 16, since the header is at 0), 17 + 3 >= 20, so the next page is requested
                // about three rows early.
                int scrollLimitColl = layoutManager.findLastVisibleItemPosition();
                if (!productList.isEmpty()) {

                    if (scrollLimitColl + 3 >= productList.size()) {
                        try {
                            // requestPending prevents a second request while one is in flight, and
                            // productsEnded stops requests past the last page.
                            if ((!ProductStore.requestPending) && (!ProductStore.productsEnded)) {
                                if (HomeFragment.this.networkChecker.isConnected()) {
                                    requestProductList();
                                } else {
                                    footerProgress.setVisibility(View.GONE);
                                    // The offline message is shown once per approach to the end;
                                    // internetErrorShown is cleared when the user scrolls back.
                                    if (!internetErrorShown) {
                                        showMessage(getString(R.string.check_internet));
                                        internetErrorShown = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            new ErrorReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    } else {
                        // Away from the end: reset the message flag and, if offline, show the
                        // offline footer text unless footer text is already visible; if all
                        // products are loaded, show the end text.
                        internetErrorShown = false;
                        if (!HomeFragment.this.networkChecker.isConnected()) {
                            footerProgress.setVisibility(View.GONE);
                            if (footerText.getVisibility() == View.GONE) {
                                showFooterText(R.string.popular_product_end_error);
                            }
                        } else if (ProductStore.productsEnded) {
                            showFooterText(R.string.product_list_end);
                        }
                    }
                } else {
                    // With no products at all, the footer sits right below the header, so the same
                    // offline or end text applies.
                    internetErrorShown = false;
                    if (!HomeFragment.this.networkChecker.isConnected()) {
                        footerProgress.setVisibility(View.GONE);
                        if (footerText.getVisibility() == View.GONE) {
                            showFooterText(R.string.popular_product_end_error);
                        }
                    } else if (ProductStore.productsEnded) {
                        showFooterText(R.string.product_list_end);
                    }
                }


            }
        });
        // The header is inflated against the RecyclerView without attaching it, so it gets
        // RecyclerView layout params; the adapter shows it as row 0.
        final View headerLayout = inflater.inflate(R.layout.home_page_header, recyclerView, false);
        gridAdapter = new ProductGridAdapter(headerLayout, footer, activity, true);
        recyclerView.setAdapter(gridAdapter);

        messageText = (TextView) headerLayout.findViewById(R.id.home_screen_collections_popular_product_textview);
        viewPager = (ViewPager) headerLayout.findViewById(R.id.pager);
        viewPager.setVisibility(View.GONE);
        customBannerLayout = (LinearLayout) headerLayout.findViewById(R.id.home_screen_collections_LinearLayout);
        customBannerLayout.setVisibility(View.GONE);
        popularProductsView = (RelativeLayout) headerLayout.findViewById(R.id.home_screen_popularproducts_view);
        pagerAdapter = new BannerPagerAdapter(getActivity());
        productHelper = AppController.getInstance(activity);
        favoriteHelper = ProductStore.getInstance(activity);
        pageIndicator = (CirclePageIndicator) headerLayout.findViewById(R.id.indicator);
        pageIndicator.setVisibility(View.GONE);
        //header and footer take the full row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Products take one of the 2 columns. The header and footer take
                // layoutManager.getSpanCount().
                return !gridAdapter.isHeader(position) && !gridAdapter.isFooter(position) ? 1 : layoutManager.getSpanCount();
            }
        });
        pageIndicator.setSnap(true);
        pageIndicator.setFillColor(appHelper.getThemeColor());
        pageIndicator.setRadius(getResources().getDimension(R.dimen.top_margin_4));
        loadingProgress = (ProgressBar) layout.findViewById(R.id.home_screen_progressBar);
        errorView = layout.findViewById(R.id.error_HomeScreen);
        retryButton = (Button) layout.findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) layout.findViewById(R.id.error_screen_description);
        // Codes 11 and 38 are not among ResponseHandler's cases, so any reply with those codes
        // goes to the default Handler.handleMessage.
        sendRequest(11, null);
        sendRequest(38, null);
        // Retry, when online, hides the error view, asks for code 2 and for the first product page
        // (empty TAG, SIZE 0) after marking ProductStore data as not loaded; offline it keeps the
        // error view with the check-internet text.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.log("HomPg-mBtnRetry-setOnClickListener");
                if (networkChecker.isConnected()) {
                    showLoading();
                    errorView.setVisibility(View.GONE);
                    sendRequest(2, null);
                    favoriteHelper.setDataLoaded(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("TAG", "");
                    bundle.putInt("SIZE", 0);
                    sendRequest(18, bundle);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorDescription.setText(getResources().getString(R.string.check_internet));
                }
                view.startAnimation(clickAnimation);
            }
        });
        // Products kept from an earlier view need the heading text again, since the header view is
        // new; the request carries whether the cached page was a featured list.
        if (productList != null && productList.size() > 0) {
            Bundle titleBundle = new Bundle();
            titleBundle.putBoolean(getString(R.string.get_featured_title),
                    getPref(getString(R.string.home_product_cached_list_is_featured), false));
            sendRequest(29, titleBundle);
        }
        // With pending updates nothing is fetched, so the newer data already cached is not
        // overwritten; the user applies it with the prompt. Utility and showOutOfStock are only
        // read in the other branch.
        if (isNewUpdatesAvailable()) {
            newUpdatesText.setVisibility(View.VISIBLE);
            displaySmartBanners(true);
            displayCustomBanners(true);
            gridAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // Order matters: cached products go in first so displayCurrentState sees a non-empty
            // list, and productRequestPending is set only after the code 2 request, because
            // sendRequest drops code 2 while that flag is true.
            displayCachedResponse();
            displayCurrentState();
            if (networkChecker.isConnected()) {
                sendRequest(2, null);
                productRequestPending = true;
                requestProductList();
            }
            utility = Utility.getInstance(activity);
            showOutOfStock = utility.showOutOfStockProducts(getString(R.string.show_out_of_stock_products_home));
        }

        return layout;
    }

    /**
     * True when any of the four ProductStore change flags is set.
     */
    private boolean isNewUpdatesAvailable() {
        LogUtil.log("HomPg-isNewUpdatesAvailable");
        return ProductStore.productsChanged || ProductStore.featuredChanged
                || ProductStore.smartBannersChanged || ProductStore.customBannersChanged;
    }

    /**
     * Shows the footer message and divider together, as every end or error message in the footer
     * does.
     */
    private void showFooterText(int textId) {
        footerText.setText(textId);
        footerText.setVisibility(View.VISIBLE);
        endDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Brings a recreated view up to date with shared state: error check when all pages are loaded,
     * spinner while a request is in flight, footer text only when no request is pending, then the
     * grid and both banner areas.
     */
    private void displayCurrentState() {
        DebugLog.log("HomPg-", "displayCurrentState");
        LogUtil.log("HomPg-displayTextOnFooter");
        if (ProductStore.productsEnded) {
            showErrorScreenIfRequired();
        } else if (ProductStore.requestPending) {
            showLoading();
        }
        DebugLog.log("HomPg-", "displayAppropriateTextOnFooter");
        // While a page is in flight the footer shows its progress bar instead, so text is only
        // chosen when nothing is pending.
        if (!ProductStore.requestPending) {
            displayAppropriateTextOnFooter();
        }
        if (productList != null && productList.size() > 0) {
            gridAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
        // Displaying with show=true and an empty list hides the banner area and also clears its
        // cached response in preferences.
        displayCustomBanners(true);
        displaySmartBanners(true);
    }

    /**
     * Fills each empty list from its cached response so the screen has content before the network
     * answers; lists that already hold items are left alone.
     */
    private void displayCachedResponse() {
        LogUtil.log("HomPg-displayCachedResponse");
        DebugLog.log("HomPg-", "displayCachedResponse");
        if (productList.size() == 0) {
            String productJson = getPref(getString(R.string.home_product_cached_list_json), "");
            if (!TextUtils.isEmpty(productJson)) {
                productList.clear();
                // jsonStored is reset so handleProductListResponse compares the first network page
                // with this cached copy instead of appending it blindly.
                HomeFragment.jsonStored = false;
                usingCache = true;
                ArrayList<ProductModel> cachedProducts = productParser.parseProducts(productJson, getString(R.string.source_screen_home));
                ProductStore.productsEnded = false;
                // An empty tag leaves pageTag unchanged, because displayProducts only stores
                // non-empty tags.
                displayProducts(true, cachedProducts, "", "");
            }
        }
        if (smartBanners.size() == 0) {
            String smartBannerJson = getPref(getString(R.string.smart_banner_response), "");
            if (!TextUtils.isEmpty(smartBannerJson)) {
                // The list field is replaced rather than refilled; BannerPagerAdapter reads
                // HomeFragment.smartBanners on each call, so it sees the new list.
                smartBanners = productParser.parseBanners(smartBannerJson);
            } else {
                // Without a cached response, the banners already held by ProductStore are used,
                // keeping only those with an image.
                smartBanners = filterBannersWithImage(ProductStore.getSmartBanners());
            }
            if (smartBanners.size() > 0) {
                displaySmartBanners(true);
            }
        }
        if (customBanners.size() == 0) {
            String customBannerJson = getPref(getString(R.string.custom_banner_response), "");
            if (!TextUtils.isEmpty(customBannerJson)) {
                // Custom banners are drawn here only when parsed from the cache; the ProductStore
                // fallback is drawn later by displayCurrentState.
                customBanners = productParser.parseBanners(customBannerJson);
                displayCustomBanners(true);
            } else {
                customBanners = filterBannersWithImage(ProductStore.getCustomBanners());
            }
        }
    }

    /**
     * Requests the next product page when online and nothing blocks it; requestPending is set
     * before sending so scroll events cannot start a duplicate, and handleProductListResponse
     * clears it when the reply arrives.
     */
    private void requestProductList() {
        try {
            LogUtil.log("HomPg-callProductList");
            if (networkChecker.isConnected()) {
                // No page is requested while a product or featured change is pending, since the
                // list is about to be replaced by the prompt; in that case the footer shows the
                // new-updates text instead.
                if (!ProductStore.requestPending && !ProductStore.featuredChanged
                        && !ProductStore.productsChanged && !ProductStore.productsEnded) {
                    ProductStore.requestPending = true;
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", pageTag);
                        // SIZE is the offset to fetch from. Example: 40 products shown, pageTag
                        // "p2" and not using the cache gives SIZE 40; the cache flag or an empty
                        // pageTag gives 0.
                        if (productList != null && productList.size() > 0) {
                            footerProgress.setVisibility(View.VISIBLE);
                            if (usingCache) {
                                bundle.putInt("SIZE", 0);
                            } else if (TextUtils.isEmpty(pageTag)) {
                                bundle.putInt("SIZE", 0);
                            } else {
                                bundle.putInt("SIZE", productList.size());
                            }
                        } else {
                            bundle.putInt("SIZE", 0);
                        }
                        // The current product list also travels in the request bundle under the
                        // list key.
                        if (productList != null && productList.size() > 0) {
                            bundle.putSerializable(getString(R.string.list), productList);
                        }
                        DebugLog.log("HomPg-", "Get Products : " + pageTag);
                        sendRequest(18, bundle);
                        // Footer text is hidden while the request runs; the spinner only shows
                        // when nothing at all is on screen.
                        hideTextInFooter();
                        showLoading();
                    } catch (Exception e) {
                        new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                } else if (ProductStore.productsChanged || ProductStore.featuredChanged) {
                    footerText.setText(getString(R.string.msg_new_updates_available));
                    footerProgress.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                }
            } else {
                // Offline: the error screen appears only if there is nothing else to show.
                showErrorScreenIfRequired();
            }
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Hides the footer message together with its divider.
     */
    private void hideTextInFooter() {
        LogUtil.log("HomPg-hideTextInFooter");
        footerText.setVisibility(View.GONE);
        endDivider.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Chooses the footer message from list contents, end-of-list state and connectivity; when
     * products are ended it shows whatever text the footer already holds.
     */
    private void displayAppropriateTextOnFooter() {
        LogUtil.log("HomPg-displayAppropriateTextOnFooter");
        if (productList != null && productList.size() > 0) {
            if (ProductStore.productsEnded) {
                footerText.setVisibility(View.VISIBLE);
                endDivider.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            } else if (networkChecker.isConnected()) {
                // Online with products and more to come: no message, because scrolling will fetch
                // the next page.
                footerText.setVisibility(View.GONE);
                endDivider.setVisibility(View.GONE);
            } else {
                footerText.setText(getString(R.string.popular_product_end_error));
                footerText.setVisibility(View.VISIBLE);
                endDivider.setVisibility(View.VISIBLE);
            }
        } else if (ProductStore.productsEnded) {
            footerText.setVisibility(View.VISIBLE);
            endDivider.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
        } else if (!networkChecker.isConnected()) {
            footerText.setText(getString(R.string.internet_unavailble));
            footerText.setVisibility(View.VISIBLE);
            endDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting the adapter again makes the pager re-read smartBanners' size, and the indicator is
     * re-bound to the pager.
     */
    private void showBannerPager() {
        recyclerView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setVisibility(View.VISIBLE);
        pageIndicator.setViewPager(viewPager);
    }

    /**
     * Rebuilds the stacked banner images from scratch each call. Only banners with image info and
     * a non-empty src get a view, and each view's tag is its index in the given list, which is
     * customBanners when called from displayCustomBanners.
     */
    private void populateCustomBanners(ArrayList<BannerModel> banners) {
        int[] colors = {getResources().getColor(R.color.home_green_color),
                getResources().getColor(R.color.home_blue_color),
                getResources().getColor(R.color.home_red_color),
                getResources().getColor(R.color.home_yellow_color)};
        if (banners != null && banners.size() > 0) {
            customBannerLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            customBannerLayout.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Two-step image load: first resized to the screen width and the item height. If
            // onError() runs, the image is loaded again with the scale transformation. If that load
            // also fails, the no-image icon is shown.
            final Picasso picasso = Picasso.with(getContext());
            for (int i = 0; i < banners.size(); i++) {
                ImageInfo imageInfo = banners.get(i).getImageInfo();
                if (imageInfo != null) {
                    final String src = imageInfo.getSrc();
                    int colorIndex = i % colors.length;
                    if (!TextUtils.isEmpty(src)) {
                        View view = layoutInflater.inflate(R.layout.home_page_collection_image_layout, null);
                        final ImageView bannerImage = (ImageView) view.findViewById(R.id.popular_offer_1);
                        ((RelativeLayout) view.findViewById(R.id.home_page_collection_image_layout))
                                .setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        (int) getResources().getDimension(R.dimen.home_page_item_height)));
                        // bannerClickListener parses this tag back into an index into
                        // customBanners.
                        view.setTag(Integer.valueOf(i));
                        picasso.load(src).resize(screenWidth, (int) getResources().getDimension(R.dimen.home_page_item_height))
                                .centerCrop().into(bannerImage, new Callback() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onError() {
                                // retry with a scaling transformation
                                if (isAdded()) {
                                    picasso.load(src).transform(new ru.truba.touchgallery.ScaleTransformation(activity, screenWidth,
                                            (int) getResources().getDimension(R.dimen.home_page_item_height)))
                                            .into(bannerImage, new Callback() {
                                        @Override
                                        public void onSuccess() {}

                                        @Override
                                        public void onError() {
                                            bannerImage.setImageResource(R.drawable.icon_product_no_image);
                                        }
                                    });
                                }
                            }
                        });
                        // All banner views share one listener, which tells them apart by their
                        // tag.
                        view.setOnClickListener(bannerClickListener);
                        customBannerLayout.addView(view);
                    }
                }
            }
        } else {
            // Null or empty input hides the custom banner area.
            customBannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a product image into a square sized by the item-height dimension, first resized and
     * center-cropped, then on failure with only the scale transformation, then falling back to the
     * no-image icon. The progress bar hides on final success or failure; null image info goes
     * straight to the icon.
     */
    private void loadProductImage(final Picasso picasso, final ImageView imageView, final ProgressBar progressBar, final ImageInfo imageInfo) {
        if (imageInfo != null) {
            final int size = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
            picasso.load(imageInfo.getSrc()).resize(size, size).transform(new ru.truba.touchgallery.ScaleTransformation(activity, size, size)).centerCrop()
                    .into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // No retry once the fragment is detached, because the retry uses the
                    // fragment's activity.
                    if (isAdded()) {
                        picasso.load(imageInfo.getSrc()).transform(new ru.truba.touchgallery.ScaleTransformation(activity, size, size))
                                .into(imageView, new Callback() {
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
                }
            });
        } else {
            imageView.setImageResource(R.drawable.icon_product_no_image);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * On success refreshes adapter row selectedPosition + 1, the header shifting every product one
     * row down, so the heart icon reflects the new wishlist state.
     */
    private void handleWishListResponse(Message message) {
        try {
            if (message.getData().getBoolean("REQUEST_STATUS") && gridAdapter != null) {
                if (gridAdapter.getItemViewType(0) == 0) {
                    gridAdapter.notifyItemChanged(selectedPosition + 1);
                } else {
                    gridAdapter.isHeader(selectedPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The reply's config string is JSON whose message field becomes the heading over the products;
     * an empty title hides the heading block. Replies arriving after the fragment is detached are
     * ignored.
     */
    private void handleFeaturedTitleResponse(Message message) {
        try {
            if (isAdded()) {
                Bundle data = message.getData();
                if (data.getBoolean("REQUEST_STATUS")) {
                    String config = data.getString(getString(R.string.config));
                    String title = new JSONObject(config).getString(getString(R.string.message));
                    if (TextUtils.isEmpty(title)) {
                        popularProductsView.setVisibility(View.GONE);
                    } else {
                        popularProductsView.setVisibility(View.VISIBLE);
                        messageText.setText(title);
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Restores the pager to the page the indicator last recorded, and rebinds all cells so they
     * re-read wishlist positions and cart quantities from ProductStore.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("HomPg-onResume");
        viewPager.setCurrentItem(pageIndicator.currentPage);
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles one page of products. The first non-empty page is compared with the cached one and
     * either skipped (same), turned into an update prompt (different) or stored (nothing cached);
     * later pages are appended by displayProducts. Exceptions here are only printed.
     */
    private void handleProductListResponse(Message message) {
        try {
            // Cleared before anything else so that a failed or odd reply never blocks the next
            // page request.
            ProductStore.requestPending = false;
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            DebugLog.log("HomPg-", "_handleProductListResponse Page/Product_ID : " + pageTag + "\n Status :" + status);
            if (status) {
                ArrayList<ProductModel> products = (ArrayList<ProductModel>) data.getSerializable(getString(R.string.product_list));
                if (products != null) {
                    DebugLog.log("HomPg-", "List Size : " + products.size());
                } else {
                    DebugLog.log("HomPg-", "List Not Received");
                }
                boolean isFeatured;
                // Replies without the key are treated as not featured.
                if (data.containsKey("is_featured_product")) {
                    isFeatured = data.getBoolean("is_featured_product");
                } else {
                    isFeatured = false;
                }
                DebugLog.log("HomPg-", "Is featured products : " + isFeatured);
                ProductStore.productsEnded = data.getBoolean("products_end");
                DebugLog.log("HomPg-", "is_products_ends : " + ProductStore.productsEnded);
                String tag = data.getString("TAG");
                // The first non-empty page marks products as loaded and ends cache mode, so later
                // requests use the real offset.
                if (!productsLoaded && products != null && products.size() > 0) {
                    usingCache = false;
                    productsLoaded = true;
                }
                // compare the first received page with the cached one
                if (productsLoaded && !HomeFragment.jsonStored) {
                    DebugLog.log("HomPg-", "Storing product json");
                    HomeFragment.jsonStored = true;
                    String cachedJson = getPref(getString(R.string.home_product_cached_list_json), "");
                    String newJson = gson.toJson(products);
                    savePref(getString(R.string.home_product_cached_list_json), newJson);
                    boolean wasFeatured = getPref(getString(R.string.home_product_cached_list_is_featured), false);
                    savePref(getString(R.string.home_product_cached_list_is_featured), isFeatured);
                    if (!TextUtils.isEmpty(cachedJson)) {
                        // pageTag advances even when the page is not displayed, so the next
                        // request continues after it.
                        pageTag = data.getString("TAG");
                        // The comparison is exact, so any difference counts as a change. The
                        // products of this page are not appended, because the cached copy of the
                        // same page is already on screen.
                        if (cachedJson.equals(newJson)) {
                            // Identical page: nothing changed, and requestPending is already
                            // false, so the next page can be requested straight away.
                            ProductStore.productsChanged = false;
                            requestProductList();
                            DebugLog.log("HomPg-", "Already added calling next page");
                            return;
                        }
                        // featuredChanged is set only when the featured flag differs from the
                        // cached one; the page is not shown until the user taps the prompt.
                        ProductStore.featuredChanged = wasFeatured != isFeatured;
                        ProductStore.productsChanged = true;
                        newUpdatesText.setVisibility(View.VISIBLE);
                        DebugLog.log("HomPg-", "Some thing is changed in json");
                        return;
                    }
                    DebugLog.log("HomPg-", "This is first time");
                }
                // The end was reached before any page was stored, meaning the store now returns no
                // products: a non-empty cache is emptied and turned into an update prompt,
                // otherwise the error screen is checked.
                if (!HomeFragment.jsonStored && ProductStore.productsEnded) {
                    if (!TextUtils.isEmpty(getPref(getString(R.string.home_product_cached_list_json), ""))) {
                        savePref(getString(R.string.home_product_cached_list_json), "");
                        ProductStore.productsChanged = true;
                        newUpdatesText.setVisibility(View.VISIBLE);
                        DebugLog.log("HomPg-", "Some thing is changed in json");
                        return;
                    }
                    showErrorScreenIfRequired();
                }
                // Pages after the first are appended; the reply's status text is passed on so a
                // "no_api_call" status can hide the footer message.
                displayProducts(status, products,
                        data.containsKey(getString(R.string.status)) ? data.getString(getString(R.string.status)) : "", tag);
            } else {
                showErrorScreenIfRequired();
            }
            // Only hides the spinner when some content exists; with nothing to show, the error
            // screen handles it.
            hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a page and sets header and footer to match. status false means the request failed;
     * an empty page either ends the list or triggers the next request; any exception is reported.
     */
    private void displayProducts(boolean status, ArrayList<ProductModel> products, String statusMessage, String tag) {
        try {
            DebugLog.log("HomPg-", "Displaying products");
            if (isAdded()) {
                if (status) {
                    if (!TextUtils.isEmpty(tag)) {
                        HomeFragment.pageTag = tag;
                    }
                    // A non-empty page hides errors, re-requests the heading text with the cached
                    // featured flag, appends the products and shows the grid.
                    if (products != null && products.size() > 0) {
                        footerProgress.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(getString(R.string.get_featured_title),
                                getPref(getString(R.string.home_product_cached_list_is_featured), false));
                        sendRequest(29, bundle);
                        productList.addAll(products);
                        gridAdapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        messageText.setVisibility(View.VISIBLE);
                    } else if (productList != null && productList.size() != 0) {
                        if (ProductStore.productsEnded) {
                            footerText.setVisibility(View.VISIBLE);
                            endDivider.setVisibility(View.VISIBLE);
                            footerText.setText(getString(R.string.product_list_end));
                            footerProgress.setVisibility(View.GONE);
                        } else {
                            requestProductList();
                        }
                    } else {
                        gridAdapter.notifyDataSetChanged();
                        if (ProductStore.productsEnded) {
                            footerText.setVisibility(View.GONE);
                            popularProductsView.setVisibility(View.GONE);
                            messageText.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            popularProductsView.setVisibility(View.VISIBLE);
                            messageText.setVisibility(View.VISIBLE);
                            requestProductList();
                        }
                    }
                } else if (productList != null && productList.size() != 0) {
                    footerProgress.setVisibility(View.GONE);
                    footerText.setText(getString(R.string.popular_product_end_error));
                    footerText.setVisibility(View.VISIBLE);
                } else {
                    popularProductsView.setVisibility(View.GONE);
                    messageText.setVisibility(View.GONE);
                    endDivider.setVisibility(View.VISIBLE);
                    footerProgress.setVisibility(View.GONE);
                    if (statusMessage.equalsIgnoreCase("no_api_call")) {
                        footerText.setVisibility(View.GONE);
                    } else {
                        footerText.setText(getString(R.string.popular_product_end_error));
                        footerText.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(activity, e, activity.getString(R.string.app_id),
                    activity.getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles a smart-banner reply by comparing the new banner list, as JSON, with the cached
     * response. A difference is not shown directly: the new JSON is saved, the flag set and the
     * prompt shown. SHOW defaults to true when the reply lacks it, and nothing happens when the
     * fragment is detached or offline.
     */
    void handleSmartCollectionResponse(Message message) {
        boolean show = true;
        hideLoading();
        DebugLog.log("HomPg-", "_handleSmartCollectionResponse");
        Bundle data = message.getData();
        boolean status = data.getBoolean("REQUEST_STATUS");
        if (data.containsKey("SHOW")) {
            show = data.getBoolean("SHOW");
        }
        try {
            if (isAdded() && networkChecker.isConnected()) {
                if (status) {
                    // Only banners with a usable image are kept, and the comparison uses that
                    // filtered list.
                    ArrayList<BannerModel> banners = filterBannersWithImage(ProductStore.getSmartBanners());
                    String cachedJson = getPref(getString(R.string.smart_banner_response), "");
                    if (banners.size() > 0) {
                        String newJson = gson.toJson(banners);
                        savePref(getString(R.string.smart_banner_response), newJson);
                        if (!TextUtils.isEmpty(cachedJson)) {
                            if (!cachedJson.equals(newJson)) {
                                ProductStore.smartBannersChanged = true;
                                newUpdatesText.setVisibility(View.VISIBLE);
                                DebugLog.log("HomPg-", "Smart collections new updates available");
                                return;
                            }
                            // Same banners as cached: the list is refreshed from the reply and
                            // shown right away.
                            ProductStore.smartBannersChanged = false;
                            smartBanners.clear();
                            smartBanners.addAll(banners);
                            DebugLog.log("HomPg-", "Smart collections received are same");
                        } else {
                            if (!getPref("is_first_launch", "is_first_launch").equals("is_first_launch")
                                    && !TextUtils.isEmpty(cachedJson)) {
                                ProductStore.smartBannersChanged = true;
                                newUpdatesText.setVisibility(View.VISIBLE);
                                DebugLog.log("HomPg-", "Smart collections new updates available");
                                return;
                            }
                            // No cached response: the banners are taken directly and shown.
                            DebugLog.log("HomPg-", "Smart collections received first time");
                            smartBanners.clear();
                            smartBanners.addAll(banners);
                        }
                    } else {
                        DebugLog.log("HomPg-", "Smart collections list size 0");
                        // The store now has no banners but some were cached: the cache is emptied
                        // and the removal becomes a pending update.
                        if (!TextUtils.isEmpty(cachedJson)) {
                            DebugLog.log("HomPg-", "Smart collections all hided");
                            savePref(getString(R.string.smart_banner_response), "");
                            ProductStore.smartBannersChanged = true;
                            newUpdatesText.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                } else if (smartBanners.size() > 0) {
                    DebugLog.log("HomPg-", "Smart collections all hided");
                    savePref(getString(R.string.smart_banner_response), "");
                    ProductStore.smartBannersChanged = true;
                    newUpdatesText.setVisibility(View.VISIBLE);
                    return;
                }
                displaySmartBanners(show);
                hideLoading();
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows the pager when asked and banners exist; otherwise hides it and clears the list,
     * ProductStore's copy and the cached response, so hidden banners stay gone after restart.
     */
    private void displaySmartBanners(boolean show) {
        if (show) {
            if (smartBanners.size() > 0) {
                showBannerPager();
            } else {
                show = false;
            }
        }
        if (!show) {
            pageIndicator.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            smartBanners.clear();
            ProductStore.setSmartBanners(smartBanners);
            savePref(getString(R.string.smart_banner_response), "");
        }
    }

    /**
     * Keeps banners whose image src is non-empty and not the text "null", in their original order.
     * Example: of three banners, one with null image info and one with src "null", only the third
     * is kept.
     */
    private ArrayList<BannerModel> filterBannersWithImage(ArrayList<BannerModel> banners) {
        ArrayList<BannerModel> filtered = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            BannerModel model = banners.get(i);
            ImageInfo imageInfo = model.getImageInfo();
            if (imageInfo != null) {
                String src = imageInfo.getSrc();
                if (!TextUtils.isEmpty(src) && !src.equalsIgnoreCase("null")) {
                    filtered.add(model);
                }
            }
        }
        return filtered;
    }

    /**
     * Closes the wait dialog, then by TAG (add, update or delete) refreshes the cart count and the
     * affected row after a successful request. product_position is already an adapter position,
     * since senders add 1 for the header. For adds, any message the reply carries is shown whether
     * or not it succeeded.
     */
    private void handleCartResponse(Message message) {
        try {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            if (data.containsKey("TAG")) {
                String tag = data.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.add))) {
                    if (status) {
                        cartListener.updateCartCount();
                        gridAdapter.notifyItemChanged(data.getInt("product_position"));
                    }
                    if (data.containsKey(getString(R.string.add))) {
                        showMessage(data.getString(getString(R.string.add)));
                    }
                    if (data.containsKey("REQUEST_STATUS") && !data.getBoolean("REQUEST_STATUS")) {}
                } else if (tag.equalsIgnoreCase(getString(R.string.tag_update))) {
                    if (status) {
                        cartListener.updateCartCount();
                        gridAdapter.notifyItemChanged(data.getInt("product_position"));
                    }
                } else if (tag.equalsIgnoreCase(getString(R.string.delete)) && status) {
                    cartListener.updateCartCount();
                    gridAdapter.notifyItemChanged(data.getInt("product_position"));
                }
            }
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Same flow as handleSmartCollectionResponse for custom banners, and it also clears
     * productRequestPending, so later code 2 requests are sent again.
     */
    private void handleCustomCollectionResponse(Message message) {
        boolean show = true;
        try {
            hideLoading();
            productRequestPending = false;
            DebugLog.log("HomPg-", "_handleCustomCollectionResponse");
            if (isAdded() && networkChecker.isConnected()) {
                Bundle data = message.getData();
                boolean status = data.getBoolean("REQUEST_STATUS");
                if (data.containsKey("SHOW")) {
                    show = data.getBoolean("SHOW");
                }
                if (status) {
                    ArrayList<BannerModel> banners = filterBannersWithImage(ProductStore.getCustomBanners());
                    String cachedJson = getPref(getString(R.string.custom_banner_response), "");
                    if (banners.size() > 0) {
                        String newJson = gson.toJson(banners);
                        savePref(getString(R.string.custom_banner_response), newJson);
                        if (!TextUtils.isEmpty(cachedJson)) {
                            if (!cachedJson.equals(newJson)) {
                                ProductStore.customBannersChanged = true;
                                newUpdatesText.setVisibility(View.VISIBLE);
                                DebugLog.log("HomPg-", "Custom collections new updates available");
                                return;
                            }
                            ProductStore.customBannersChanged = false;
                            customBanners.clear();
                            customBanners.addAll(banners);
                            DebugLog.log("HomPg-", "Custom collections received are same");
                        } else {
                            // Without a cached response, banners are taken directly only when the
                            // is_first_launch preference reads "is_first_launch", which is both
                            // its default and the value showErrorScreenIfRequired stores; any
                            // other stored value turns them into a pending update.
                            if (!getPref("is_first_launch", "is_first_launch").equals("is_first_launch")) {
                                ProductStore.customBannersChanged = true;
                                newUpdatesText.setVisibility(View.VISIBLE);
                                DebugLog.log("HomPg-", "Custom collections new updates available");
                                return;
                            }
                            DebugLog.log("HomPg-", "Custom collections received first time");
                            customBanners.clear();
                            customBanners.addAll(banners);
                        }
                    } else {
                        DebugLog.log("HomPg-", "Custom collections list size 0");
                        if (!TextUtils.isEmpty(cachedJson)) {
                            DebugLog.log("HomPg-", "Custom collections all hided");
                            savePref(getString(R.string.custom_banner_response), "");
                            ProductStore.customBannersChanged = true;
                            newUpdatesText.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                } else if (customBanners.size() > 0) {
                    DebugLog.log("HomPg-", "Custom collections all hided");
                    savePref(getString(R.string.custom_banner_response), "");
                    ProductStore.customBannersChanged = true;
                    newUpdatesText.setVisibility(View.VISIBLE);
                    return;
                }
                displayCustomBanners(show);
                hideLoading();
            }
        } catch (Exception e) {
            new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Draws the custom banners when asked and there are any; otherwise removes the views and
     * clears the list, ProductStore's copy and the cached response.
     */
    private void displayCustomBanners(boolean show) {
        if (show) {
            if (customBanners.size() > 0) {
                populateCustomBanners(customBanners);
            } else {
                show = false;
            }
        }
        if (!show) {
            customBannerLayout.setVisibility(View.GONE);
            customBannerLayout.removeAllViews();
            customBanners.clear();
            ProductStore.setCustomBanners(customBanners);
            savePref(getString(R.string.custom_banner_response), "");
        }
    }

    /**
     * The full-screen spinner only appears when all three lists are empty, so refreshes over
     * existing content do not cover it.
     */
    private void showLoading() {
        if ((smartBanners == null || smartBanners.size() == 0) && (customBanners == null || customBanners.size() == 0)
                && (productList == null || productList.size() == 0)) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the spinner only once something is on screen; when nothing loads,
     * showErrorScreenIfRequired hides it along with showing the error view.
     */
    private void hideLoading() {
        if (smartBanners != null && smartBanners.size() > 0 || customBanners != null && customBanners.size() > 0
                || productList != null && productList.size() > 0) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Drops code 2 while the initial requests are pending and any request once the fragment has no
     * activity; the host must be a BaseActivity, which sends the request with this fragment's
     * messenger.
     */
    public void sendRequest(int what, Bundle bundle) {
        if ((what != 2 || !productRequestPending) && getActivity() != null) {
            ((BaseActivity) getActivity()).sendRequest(what, bundle, messenger);
        }
    }

    /**
     * Because && binds tighter than ||, the list stays visible when any of three things holds:
     * smart banners exist, custom banners exist or a request is pending, or products exist.
     * Otherwise the error view replaces the list, with an offline message or a general error that
     * also stores the first-launch marker.
     */
    private void showErrorScreenIfRequired() {
        LogUtil.log("HomPg-showErrorScreenIfRequired");
        if (smartBanners != null && smartBanners.size() != 0
                || customBanners != null && (customBanners.size() != 0 || productRequestPending)
                || productList != null && productList.size() != 0) {
            errorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if (!networkChecker.isConnected()) {
                errorDescription.setText(getString(R.string.check_internet));
            } else {
                errorDescription.setText(getString(R.string.error_msg));
                savePref("is_first_launch", "is_first_launch");
            }
            errorView.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the barcode scanner when the scanner preference is on and the stored camera flag
     * allows it, otherwise the text search. The stored flag is only synced with the real
     * permission if it already exists; a missing flag reads true, so the first tap opens the
     * scanner.
     */
    private void openSearch() {
        if (prefs.getBoolean(getString(R.string.barcode_scanner), false)) {
            int cameraPermission = android.support.v4.content.PermissionChecker.checkSelfPermission(activity, "android.permission.CAMERA");
            // keep the stored camera permission flag in sync with the actual permission
            if (prefs.contains(getString(R.string.has_camera_permission))) {
                // Example: stored false but permission now granted stores true; stored true but
                // permission denied stores false; other combinations leave the flag unchanged.
                if (!prefs.getBoolean(getString(R.string.has_camera_permission), true)
                        && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                    savePref(getString(R.string.has_camera_permission), true);
                } else if (prefs.getBoolean(getString(R.string.has_camera_permission), true)
                        && cameraPermission == PackageManager.PERMISSION_DENIED) {
                    savePref(getString(R.string.has_camera_permission), false);
                }
            }
            if (prefs.getBoolean(getString(R.string.has_camera_permission), true)) {
                Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                startActivity(intent);
            } else {
                startActivity(new Intent(activity, SearchProductActivity.class));
                activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        } else {
            startActivity(new Intent(activity, SearchProductActivity.class));
            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        }
    }

    /**
     * Pager adapter over the static smartBanners list: each page is one banner image loaded in two
     * steps, and tapping it opens the screen for the banner's type, like bannerClickListener does
     * for custom banners but without transition animations.
     */
    public class BannerPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        private Picasso picasso;

        public BannerPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            picasso = Picasso.with(context);
        }

        /**
         * Reads the static list each time, so the count follows whatever list the field holds.
         */
        @Override
        public int getCount() {
            return HomeFragment.smartBanners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys: instantiateItem returns the inflated view, so identity
            // comparison is enough.
            return view == (View) object;
        }

        /**
         * position indexes smartBanners directly. Images load only while the fragment is added; an
         * empty src shows the no-image icon at once, and a detached fragment gets a page without
         * an image.
         */
        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            View view = this.inflater.inflate(R.layout.home_pager_item, group, false);
            final ImageView imageView = (ImageView) view.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pager_item_progressBar);
            final ImageInfo imageInfo = HomeFragment.smartBanners.get(position).getImageInfo();
            if (imageInfo != null && HomeFragment.this.isAdded()) {
                if (!TextUtils.isEmpty(imageInfo.getSrc())) {
                    final int screenWidth = HomeFragment.this.getResources().getDisplayMetrics().widthPixels;
                    picasso.load(imageInfo.getSrc())
                            .resize(screenWidth, (int) HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height))
                            .centerCrop().into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            // The retry reads fragment resources, so it is skipped after the
                            // fragment detaches.
                            if (HomeFragment.this.isAdded()) {
                                BannerPagerAdapter.this.picasso.load(imageInfo.getSrc())
                                        .transform(new ru.truba.touchgallery.ScaleTransformation(BannerPagerAdapter.this.context, screenWidth,
                                                (int) HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height)))
                                        .into(imageView, new Callback() {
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
                        }
                    });
                } else {
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                }
            }
            // The click handler parses this tag back to find the banner.
            imageView.setTag(Integer.valueOf(position));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int bannerPosition = Integer.parseInt(view.getTag().toString());
                    if (bannerPosition != -1 && HomeFragment.smartBanners != null) {
                        BannerModel model = HomeFragment.smartBanners.get(bannerPosition);
                        LogUtil.log("HomPg-ViewPagerAdapter-imageView-setOnClickListener-id-" + model.getBanner_id());
                        model.getType_of_banner();
                        if (model.getType_of_banner().equalsIgnoreCase(HomeFragment.this.getString(R.string.category))) {
                            Intent intent = new Intent(view.getContext(), ProductActivity.class);
                            intent.putExtra("ID", model.getBanner_id());
                            intent.putExtra(HomeFragment.this.getString(R.string.title), model.getBanner_name());
                            intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), model.getCategoryModel());
                            HomeFragment.this.startActivity(intent);
                        } else if (model.getType_of_banner().equalsIgnoreCase(HomeFragment.this.getString(R.string.sub_categories))) {
                            Intent intent = new Intent(view.getContext(), ProductActivity.class);
                            intent.putExtra("ID", model.getBanner_id());
                            intent.putExtra(HomeFragment.this.getString(R.string.title), model.getBanner_name());
                            intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), model.getCategoryModel());
                            HomeFragment.this.startActivity(intent);
                        } else if (model.getType_of_banner().equalsIgnoreCase(HomeFragment.this.getString(R.string.product))) {
                            try {
                                Intent intent = new Intent(HomeFragment.this.activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", HomeFragment.this.productHelper.bannerToProduct(model));
                                intent.putExtra("ID", 0);
                                HomeFragment.this.startActivity(intent);
                            } catch (Exception e) {
                                new ErrorReporter(HomeFragment.this.activity, e,
                                        HomeFragment.this.getResources().getString(R.string.app_id),
                                        HomeFragment.this.getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }
                        } else if (model.getType_of_banner().equalsIgnoreCase(HomeFragment.this.getString(R.string.webview))) {
                            try {
                                if (!TextUtils.isEmpty(model.getBanner_url())
                                        && !model.getBanner_url().equalsIgnoreCase("null")) {
                                    JSONObject featureDetails = new JSONObject();
                                    if (!TextUtils.isEmpty(model.getBanner_name())) {
                                        featureDetails.put("feature_name", model.getBanner_name());
                                    } else {
                                        featureDetails.put("feature_name", " ");
                                    }
                                    featureDetails.put("container_id", "4");
                                    featureDetails.put("app_details", HomeFragment.this.productHelper.getAppInfoJson());
                                    JSONObject elements = new JSONObject();
                                    elements.put("webview_url", model.getBanner_url());
                                    featureDetails.put("elements_json", elements);
                                    Intent intent = new Intent(HomeFragment.this.activity, MainActivityContainer.class);
                                    intent.putExtra("feature_details", featureDetails.toString());
                                    HomeFragment.this.startActivity(intent);
                                }
                            } catch (Exception e) {
                                new ErrorReporter(HomeFragment.this.getActivity(), e,
                                        HomeFragment.this.getResources().getString(R.string.app_id),
                                        HomeFragment.this.getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }
                        } else if (model.getType_of_banner().equalsIgnoreCase(HomeFragment.this.getString(R.string.all_products))) {
                            Intent intent = new Intent(view.getContext(), ProductActivity.class);
                            intent.putExtra("ID", model.getBanner_id());
                            intent.putExtra(HomeFragment.this.getString(R.string.title), model.getBanner_name());
                            intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), model.getCategoryModel());
                            HomeFragment.this.startActivity(intent);
                        }
                    }
                }
            });
            // The pager requires the page to be added to the container here; destroyItem removes
            // the same view.
            group.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup group, int position, Object object) {
            group.removeView((View) object);
        }
    }

    /**
     * Routes replies by message code: 2 smart banners, 3 custom banners, 9 cart, 10 wishlist, 18
     * product page, 29 heading text; any other code goes to the default Handler.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    HomeFragment.this.handleSmartCollectionResponse(message);
                    break;
                case 3:
                    HomeFragment.this.handleCustomCollectionResponse(message);
                    break;
                case 9:
                    HomeFragment.this.handleCartResponse(message);
                    break;
                case 10:
                    HomeFragment.this.handleWishListResponse(message);
                    break;
                case 18:
                    HomeFragment.this.handleProductListResponse(message);
                    break;
                case 29:
                    HomeFragment.this.handleFeaturedTitleResponse(message);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Grid adapter whose rows are the header at 0, products at 1 to n and the footer at n + 1;
     * with no products it has just the header and the footer at position 1. Product i of the
     * static productList is shown at position i + 1.
     */
    public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int headerCount;
        private final int footerCount;
        private Bitmap likeIcon;
        private Bitmap likeIconHover;
        private AddToCartClickListener addToCartListener;
        private WishListClickListener wishListListener;
        private ShareProductClickListener shareListener;
        private boolean withDetails;
        private final Context context;
        private final View header;
        private final View footer;
        private Picasso picasso;
        /**
         * JSON array of action descriptions read once from preferences; an empty value gives cells
         * with no actions.
         */
        private String productActions;

        /**
         * Throws IllegalArgumentException for a null header; the footer is not checked. The like
         * icons are decoded once here and shared by all cells.
         */
        public ProductGridAdapter(View header, View footer, Context context, boolean withDetails) {
            headerCount = 1;
            footerCount = 1;
            likeIcon = null;
            likeIconHover = null;
            addToCartListener = null;
            wishListListener = null;
            shareListener = null;
            this.withDetails = true;
            this.context = context;
            if (header == null) {
                throw new IllegalArgumentException("header may not be null");
            }
            this.header = header;
            this.footer = footer;
            this.withDetails = withDetails;
            picasso = Picasso.with(context);
            likeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
            likeIconHover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon_hover);
            wishListListener = new WishListClickListener();
            addToCartListener = new AddToCartClickListener(true);
            shareListener = new ShareProductClickListener();
            productActions = HomeFragment.this.prefs.getString(HomeFragment.this.getString(R.string.product_actions_home), "");
        }

        /**
         * Position 0 is always the header.
         */
        public boolean isHeader(int position) {
            return position == 0;
        }

        // the footer follows the header and all products
        public boolean isFooter(int position) {
            // Example: with 10 products the footer is position 11; with none it is position 1.
            boolean footerPosition = true;
            if (HomeFragment.productList != null && HomeFragment.productList.size() > 0) {
                if (position != HomeFragment.productList.size() + 1) {
                    footerPosition = false;
                }
            } else if (position != 1) {
                footerPosition = false;
            }
            return footerPosition;
        }

        @Override
        public int getItemViewType(int position) {
            // View types: 0 header, 2 footer, 1 product.
            return isHeader(position) ? 0 : isFooter(position) ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            int height = -1;
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:
                    holder = new HeaderHolder(header);
                    break;
                case 1:
                    {
                        View view;
                        int width;
                        if (HomeFragment.this.imageConfig != null) {
                            switch (HomeFragment.this.imageConfig.getImage_view_type()) {
                                case "square":
                                    width = HomeFragment.this.halfWidthPx;
                                    height = width - (int) (HomeFragment.this.getResources().getDimension(R.dimen.item_margin) * 2.5);
                                    view = LayoutInflater.from(group.getContext()).inflate(R.layout.product_grid_item_1, null);
                                    break;
                                case "vertical":
                                    width = HomeFragment.this.halfWidthPx;
                                    height = (int) (HomeFragment.this.halfWidthPx * 1.5)
                                            - (int) (HomeFragment.this.getResources().getDimension(R.dimen.item_margin) * 2.5);
                                    view = LayoutInflater.from(group.getContext()).inflate(R.layout.product_grid_item_1, null);
                                    break;
                                // Other image types, or no config, use the plain cell layout;
                                // width -1 tells GridItemHolder to leave the image size alone.
                                default:
                                    view = LayoutInflater.from(group.getContext()).inflate(R.layout.product_grid_item, null);
                                    width = -1;
                                    break;
                            }
                        } else {
                            view = LayoutInflater.from(group.getContext()).inflate(R.layout.product_grid_item, null);
                            width = -1;
                        }
                        holder = new GridItemHolder(view, width, height);
                        break;
                    }
                case 2:
                    holder = new FooterHolder(footer);
                    break;
                default:
                    // getItemViewType only returns 0, 1 or 2, so this case is never reached by it.
                    holder = null;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    {
                        // Subtracting one for the header gives the index into productList.
                        final int productPosition = position - 1;
                        GridItemHolder holder = (GridItemHolder) viewHolder;
                        final ProductModel model = HomeFragment.productList.get(productPosition);
                        // Out-of-stock products are shown at half opacity with their label; both
                        // states are set explicitly because holders are recycled.
                        if (model.isOutOfStock()) {
                            holder.productImage.setAlpha(0.5F);
                            holder.outOfStockText.setVisibility(View.VISIBLE);
                        } else {
                            holder.productImage.setAlpha(1.0F);
                            holder.outOfStockText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(model.getTitle())) {
                            holder.titleText.setText(Html.fromHtml(model.getTitle()));
                        } else {
                            holder.titleText.setText("");
                        }
                        holder.wishIcon.bringToFront();
                        HomeFragment.this.loadProductImage(picasso, holder.productImage, holder.progressBar, model.getImageInfo());
                        try {
                            // The action area is rebuilt on every bind, since a recycled holder
                            // still holds the previous product's actions.
                            holder.actionLayout.removeAllViews();
                            // Each action object has a type and a layout_id. layout_id "1" adds an
                            // icon action (favourite, share or add to cart; other types are
                            // dropped); any other layout_id replaces everything in the area with a
                            // quantity stepper.
                            if (!TextUtils.isEmpty(productActions)) {
                                JSONArray actions = new JSONArray(productActions);
                                LayoutInflater layoutInflater = HomeFragment.this.getLayoutInflater();
                                for (int i = 0; i < actions.length(); i++) {
                                    JSONObject action = actions.getJSONObject(i);
                                    String type = action.getString("type");
                                    if (action.getString("layout_id").equals("1")) {
                                        View view = layoutInflater.inflate(R.layout.product_action_item, null);
                                        ImageView actionImage = (ImageView) view.findViewById(R.id.product_action_item_imgView);
                                        boolean actionAdded = true;
                                        if (type.equals(HomeFragment.this.getString(R.string.product_action_fav))) {
                                            // A filled heart shows when the product is in the
                                            // wishlist; the fav drawable is the fallback if a
                                            // bitmap failed to decode.
                                            int wishlistIndex = HomeFragment.this.favoriteHelper.getWishListPosition(model);
                                            Bitmap icon;
                                            if (wishlistIndex != -1) {
                                                icon = this.likeIconHover;
                                            } else {
                                                icon = likeIcon;
                                            }
                                            if (icon != null) {
                                                actionImage.setImageBitmap(icon);
                                            } else {
                                                actionImage.setImageResource(R.drawable.fav);
                                            }
                                            view.setOnClickListener(wishListListener);
                                        } else if (type.equals(HomeFragment.this.getString(R.string.product_action_share))) {
                                            actionImage.setImageResource(R.drawable.share);
                                            view.setOnClickListener(this.shareListener);
                                        } else if (type.equals(HomeFragment.this.getString(R.string.product_action_addtocart))) {
                                            actionImage.setImageResource(R.drawable.add_to_cart_icon_listing);
                                            view.setOnClickListener(addToCartListener);
                                        } else {
                                            actionAdded = false;
                                        }
                                        // The divider after the last entry in the JSON array is
                                        // hidden, based on the array position, not on how many
                                        // actions were added.
                                        if (actions.length() - 1 == i) {
                                            ((TextView) view.findViewById(R.id.product_action_item_divider)).setVisibility(View.GONE);
                                        }
                                        // Tags hold the productList index; listeners add 1
                                        // themselves when they need the adapter position.
                                        view.setTag(Integer.valueOf(productPosition));
                                        if (actionAdded) {
                                            holder.actionLayout.addView(view);
                                        }
                                    } else {
                                        holder.actionLayout.removeAllViews();
                                        // The stepper shows the quantity ProductStore reports for
                                        // this product in the cart.
                                        int cartQuantity = HomeFragment.this.favoriteHelper.getCartQuantity(model, 0);
                                        View view = layoutInflater.inflate(R.layout.product_action_grid_addtocart_layout_2, null);
                                        ImageView plusImage = (ImageView) view.findViewById(R.id.product_item_addtocart_plus);
                                        ImageView minusImage = (ImageView) view.findViewById(R.id.product_item_addtocart_minus);
                                        final TextView quantityText = (TextView) view.findViewById(R.id.product_item_addtocart_total_quantity);
                                        plusImage.setTag(Integer.valueOf(productPosition));
                                        minusImage.setTag(Integer.valueOf(productPosition));
                                        plusImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(HomeFragment.this.activity, R.color.green));
                                        minusImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(HomeFragment.this.activity, R.color.green));
                                        quantityText.setText(String.valueOf(cartQuantity));
                                        // Plus skips the options check (checkOptions false), so it
                                        // always adds one unit of the first variant.
                                        plusImage.setOnClickListener(new AddToCartClickListener(false));
                                        // An empty listener makes the action area consume taps on
                                        // its own, so taps between the stepper buttons do not open
                                        // the product details.
                                        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {}
                                        });
                                        minusImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View clickedView) {
                                                LogUtil.log("HomPg-product_action_LinearLayout-removeCartLayout");
                                                try {
                                                    if (!quantityText.getText().toString().equals("0")) {
                                                        Integer tag = (Integer) clickedView.getTag();
                                                        if (tag != null) {
                                                            if (HomeFragment.this.networkChecker.isConnected()) {
                                                                int quantity = Integer.parseInt(quantityText.getText().toString()) - 1;
                                                                if (HomeFragment.productList != null && HomeFragment.productList.size() > 0) {
                                                                    ProductModel cartProduct = HomeFragment.productList.get(tag);
                                                                    HomeFragment.this.progressDialog.setMessage(
                                                                            HomeFragment.this.getResources().getString(R.string.please_wait));
                                                                    HomeFragment.this.progressDialog.show();
                                                                    ShoppingCartItem item = new ShoppingCartItem();
                                                                    item.setProduct(cartProduct);
                                                                    item.setQuantity(quantity);
                                                                    item.setVariantIndex(0);
                                                                    item.setVariant_id(cartProduct.getVariantList().get(0).getVariants_Id());
                                                                    Bundle bundle = new Bundle();
                                                                    if (quantity > 0) {
                                                                        bundle.putString("TAG", HomeFragment.this.getString(R.string.tag_update));
                                                                        bundle.putInt("ID", quantity);
                                                                    } else {
                                                                        bundle.putString("TAG", HomeFragment.this.getString(R.string.delete));
                                                                    }
                                                                    bundle.putString(HomeFragment.this.getString(R.string.tag_analytics_feature_name),
                                                                            HomeFragment.this.getString(R.string.tag_analytics_home));
                                                                    bundle.putSerializable(HomeFragment.this.getString(R.string.cart_item), item);
                                                                    // Adapter position of the row, so handleCartResponse
                                                                    // can refresh exactly this cell.
                                                                    bundle.putInt("product_position", tag.intValue() + 1);
                                                                    HomeFragment.this.sendRequest(9, bundle);
                                                                }
                                                            } else {
                                                                HomeFragment.this.showMessage(HomeFragment.this.getResources()
                                                                        .getString(R.string.internet_unavailble));
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        });
                                        holder.actionLayout.addView(view);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The original price is shown struck through next to the current price.
                        holder.mrpText.setPaintFlags(holder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        try {
                            // Prices come from the first variant only; products without variants
                            // keep whatever the recycled holder last showed.
                            if (model.getVariantList() != null && model.getVariantList().size() > 0) {
                                Variant variant = model.getVariantList().get(0);
                                float originalPrice = variant.getOriginal_price();
                                float price = variant.getPrice();
                                if (originalPrice > 0.0F) {
                                    holder.mrpText.setVisibility(View.VISIBLE);
                                    holder.mrpText.setText(HomeFragment.this.appHelper.formatPrice(String.valueOf(originalPrice)));
                                } else {
                                    holder.mrpText.setVisibility(View.GONE);
                                }
                                holder.priceText.setText(HomeFragment.this.appHelper.formatPrice(String.valueOf(price)));
                                float totalDiscount = variant.getTotal_discount();
                                // With no discount both the original price and the discount label
                                // are hidden; INVISIBLE keeps the label's space so cells stay
                                // aligned.
                                if (totalDiscount > 0.0F) {
                                    String discount = HomeFragment.this.appHelper.formatDiscount(String.valueOf(totalDiscount));
                                    holder.discountText.setVisibility(View.VISIBLE);
                                    holder.discountText.setText(String.format(HomeFragment.this.getString(R.string.msg_percentage_off),
                                            discount));
                                } else {
                                    holder.mrpText.setVisibility(View.GONE);
                                    holder.discountText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            new ErrorReporter(HomeFragment.this.activity, e,
                                    HomeFragment.this.getResources().getString(R.string.app_id),
                                    HomeFragment.this.getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }
                        // Opens product details with a scale-up animation that starts from the
                        // tapped cell.
                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                LogUtil.log("HomPg-gridItemHolder-setOnClickListener-id-" + model.getProduct_id());
                                Intent intent = new Intent(ProductGridAdapter.this.context, ProductDetailsActivity.class);
                                intent.putExtra("TAG", model);
                                intent.putExtra("ID", 0);
                                Bundle bundle = ActivityOptions.makeScaleUpAnimation(clickedView, 0, 0, clickedView.getWidth(),
                                        clickedView.getHeight()).toBundle();
                                ProductGridAdapter.this.context.startActivity(intent, bundle);
                            }
                        });
                        holder.itemPosition = productPosition;
                        holder.rootView.setTag(holder);
                        break;
                    }
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Products plus header and footer, or 2 when there are no products. Example: 10
            // products give 12 rows.
            return HomeFragment.productList != null && HomeFragment.productList.size() > 0
                    ? HomeFragment.productList.size() + 1 + 1 : 2;
        }

        /**
         * Adds one unit of a product's first variant, either directly or through VariantsChooser
         * when checkOptions is true and the product has real options.
         */
        private class AddToCartClickListener implements View.OnClickListener {
            boolean checkOptions;

            public AddToCartClickListener(boolean checkOptions) {
                this.checkOptions = checkOptions;
            }

            @Override
            public void onClick(View view) {
                Integer tag = (Integer) view.getTag();
                if (tag != null) {
                    if (HomeFragment.this.networkChecker.isConnected()) {
                        if (HomeFragment.productList != null && HomeFragment.productList.size() > 0) {
                            ProductModel model = HomeFragment.productList.get(tag);
                            LogUtil.log("HomPg-product_action_LinearLayout-AddToCartClickListener-id-" + model.getProduct_id());
                            // Builds one "name : value" line per option of the first variant,
                            // pairing product options and variant options by index. Example:
                            // options Size and Color with variant values M and Red give "\nSize :
                            // M\nColor : Red".
                            String optionsText = "";
                            if (model.getVariantList() != null && model.getVariantList().size() > 0) {
                                Variant variant = model.getVariantList().get(0);
                                ArrayList<ProductOptions> productOptions = model.getOptionList();
                                ArrayList<ProductOptions> variantOptions = variant.getOptionList();
                                if (variantOptions != null && productOptions != null && variantOptions.size() > 0
                                        && productOptions.size() > 0) {
                                    optionsText = "";
                                    for (int i = 0; i < variantOptions.size(); i++) {
                                        optionsText = optionsText + "\n" + productOptions.get(i).getName() + " : "
                                                + variantOptions.get(i).getName();
                                    }
                                }
                            }
                            // products with only the default option are added directly
                            if ((!checkOptions ? HomeFragment.this.getResources().getString(R.string.default_title_value)
                                    : optionsText)
                                    .contains(HomeFragment.this.getResources().getString(R.string.default_title_value))) {
                                // Reached when checkOptions is false, since the default title
                                // value contains itself, or when the options text contains that
                                // value; either way one unit of the first variant is added at
                                // once.
                                HomeFragment.this.progressDialog.setMessage(HomeFragment.this.getResources()
                                        .getString(R.string.please_wait));
                                HomeFragment.this.progressDialog.show();
                                ShoppingCartItem item = new ShoppingCartItem();
                                item.setProduct(model);
                                item.setQuantity(1);
                                item.setVariantIndex(0);
                                item.setVariant_id(model.getVariantList().get(0).getVariants_Id());
                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", HomeFragment.this.getString(R.string.add));
                                bundle.putString(HomeFragment.this.getString(R.string.tag_analytics_feature_name),
                                        HomeFragment.this.getString(R.string.tag_analytics_home));
                                bundle.putSerializable(HomeFragment.this.getString(R.string.cart_item), item);
                                // Adapter position of this product's row, for the refresh after
                                // the reply.
                                bundle.putInt("product_position", tag.intValue() + 1);
                                HomeFragment.this.sendRequest(9, bundle);
                            } else {
                                if (HomeFragment.this.progressDialog.isShowing()) {
                                    HomeFragment.this.progressDialog.dismiss();
                                }
                                if (model.getOptionList() != null && model.getOptionList().size() > 0) {
                                    // Products with options get the chooser; products with no
                                    // options and no default title add nothing.
                                    new VariantsChooser(model, tag, tag.intValue() + 1).show();
                                }
                            }
                        }
                    } else {
                        HomeFragment.this.showMessage(HomeFragment.this.getResources().getString(R.string.internet_unavailble));
                    }
                }
            }
        }

        /**
         * Dialog for choosing option values before adding to the cart. selectedValues holds one
         * entry per product option, "" meaning not chosen; variantIndex is the index of the
         * matching variant or -1; firstLoad keeps the initial draw from searching for a variant
         * before defaults are set.
         */
        private class VariantsChooser extends Dialog {
            private ArrayList<ProductOptions> productOptions;
            private String[] selectedValues;
            private boolean firstLoad;
            private LinearLayout optionsLayout;
            private int selectedTextColor;
            private TextView addButton;
            private TextView cancelButton;
            int position = 0;
            Variant defaultVariant = null;
            int variantIndex = 0;
            private Variant selectedVariant = null;
            private ProductModel product = null;
            private int quantity = 1;
            private int adapterPosition;

            /**
             * position is the productList index and adapterPosition the grid row to refresh after
             * the cart reply.
             */
            public VariantsChooser(ProductModel product, int position, int adapterPosition) {
                super(HomeFragment.this.activity);
                this.position = position;
                this.product = product;
                this.adapterPosition = adapterPosition;
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.variants_chooser);
                addButton = (TextView) findViewById(R.id.btn_add_edited_item);
                cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int missingOption = VariantsChooser.this.findSelectedVariant();
                            if (missingOption == -1) {
                                ShoppingCartItem item = new ShoppingCartItem();
                                item.setProduct(VariantsChooser.this.product);
                                item.setQuantity(VariantsChooser.this.quantity);
                                item.setVariantIndex(VariantsChooser.this.variantIndex);
                                item.setVariant_id(VariantsChooser.this.selectedVariant.getVariants_Id());
                                LogUtil.log("HomPg-VariantsChooser-add-setOnClickListener-id-"
                                        + VariantsChooser.this.product.getProduct_id());
                                HomeFragment.this.progressDialog.setMessage(HomeFragment.this.getResources()
                                        .getString(R.string.please_wait));
                                HomeFragment.this.progressDialog.show();
                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", HomeFragment.this.getString(R.string.add));
                                bundle.putString(HomeFragment.this.getString(R.string.tag_analytics_feature_name),
                                        HomeFragment.this.getString(R.string.tag_analytics_home));
                                bundle.putSerializable(HomeFragment.this.getString(R.string.cart_item), item);
                                bundle.putInt("product_position", VariantsChooser.this.adapterPosition);
                                HomeFragment.this.sendRequest(9, bundle);
                                // The dialog closes as soon as the request is sent; the wait
                                // dialog stays until handleCartResponse dismisses it.
                                VariantsChooser.this.cancel();
                            } else {
                                String optionName = VariantsChooser.this.productOptions.size() > missingOption
                                        ? VariantsChooser.this.productOptions.get(missingOption).getName()
                                        : "Product";
                                HomeFragment.this.showMessage(HomeFragment.this.getString(R.string.please_select) + optionName);
                                HomeFragment.this.progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            new ErrorReporter(HomeFragment.this.activity, e,
                                    HomeFragment.this.getResources().getString(R.string.app_id),
                                    HomeFragment.this.getResources().getString(R.string.api_key),
                                    VariantsChooser.this.getContext().getClass().getSimpleName()).execute();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VariantsChooser.this.cancel();
                    }
                });
                optionsLayout = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
                selectedTextColor = HomeFragment.this.getResources().getColor(R.color.border_style_text_color);
                initBasicInfo();
                if (!HomeFragment.this.showOutOfStock) {
                    hideOutOfStockOptions();
                }
                populateProductInfo();
            }

            /**
             * Keeps a first-option value only if some variant with that first value is in stock,
             * meaning quantity is not checked or is at least 1. Example: values S and M where
             * every M variant is quantity-checked at 0 leaves only S.
             */
            private void hideOutOfStockOptions() {
                LogUtil.log("HomPg-hideOutOfStockProducts");
                if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
                    ProductOptions options = this.product.getOptionList().get(0);
                    ArrayList<String> values = options.getValues();
                    ArrayList<String> availableValues = new ArrayList<>();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i);
                        ArrayList variantList = this.product.getVariantList();
                        ArrayList inStockVariants = new ArrayList<>();
                        for (int j = 0; j < variantList.size(); j++) {
                            Variant variant = (Variant) variantList.get(j);
                            ArrayList<ProductOptions> optionList = variant.getOptionList();
                            if (optionList.size() > 0 && value.equalsIgnoreCase(optionList.get(0).getName())
                                    && !(variant.isQuantityCheck() && variant.getQuantity() < 1)) {
                                inStockVariants.add(variantList.get(j));
                            }
                        }
                        if (inStockVariants.size() > 0) {
                            availableValues.add(values.get(i));
                        }
                    }
                    options.setValues(availableValues);
                }
            }

            /**
             * Sizes selectedValues to the option count filled with "", picks a default variant and
             * copies its option values into the selection.
             */
            private void initBasicInfo() {
                LogUtil.log("HomPg-initBasicInfo");
                productOptions = this.product.getOptionList();
                if (productOptions != null) {
                    selectedValues = new String[productOptions.size()];
                    Arrays.fill(selectedValues, "");
                }
                firstLoad = true;
                if (variantIndex != -1 && this.product.getVariantList() != null
                        && this.product.getVariantList().size() > variantIndex) {
                    // Starts at the first variant; when out-of-stock items are hidden, it moves to
                    // the first variant that is not quantity-checked with quantity below 1.
                    // Example: variants at 0, 0 and 5 units, all quantity-checked, give index 2;
                    // if all are out of stock the index stays 0.
                    variantIndex = 0;
                    // preselect the first variant in stock
                    if (!HomeFragment.this.showOutOfStock) {
                        int i = 0;
                        while (i < this.product.getVariantList().size()) {
                            Variant variant = this.product.getVariantList().get(i);
                            if (variant.isQuantityCheck()) {
                                if (variant.getQuantity() < 1) {
                                    i++;
                                    continue;
                                }
                                variantIndex = i;
                                break;
                            }
                            variantIndex = i;
                            break;
                        }
                    }
                    selectedVariant = this.product.getVariantList().get(variantIndex);
                    preselectVariantOptions();
                }
            }

            /**
             * Draws one row of value chips per option and highlights the selected ones. Tapping a
             * chip changes the selection and redraws, and the matching variant is recomputed after
             * each draw.
             */
            private void populateProductInfo() {
                LogUtil.log("HomPg-populateProductInfo");
                String prefix = HomeFragment.this.getString(R.string.select_varient) + " ";
                ArrayList<ProductOptions> options;
                // With dependent options, later options list only values that exist together with
                // the chosen first value.
                if (AppConfig.settings.is_dependant_product_options()) {
                    options = getDependentOptions();
                } else {
                    options = productOptions;
                }
                boolean showOptions;
                // A single option whose values include the default title value means the product
                // has no real choices, so no chips are drawn.
                if (options != null && options.size() == 1 && options.get(0).getValues()
                        .contains(HomeFragment.this.getString(R.string.default_title_value))) {
                    showOptions = false;
                } else {
                    showOptions = true;
                }
                if (showOptions && options != null && options.size() > 0) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    for (int i = 0; i < options.size(); i++) {
                        ProductOptions option = options.get(i);
                        if (option.getValues().size() > 0) {
                            View view = layoutInflater.inflate(R.layout.product_options_container, null);
                            FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.action_product_details_option_1_FlowLayout);
                            ArrayList<String> values = option.getValues();
                            ((TextView) view.findViewById(R.id.action_product_details_option_1_TextView))
                                    .setText(String.format("%s%s", prefix, option.getName()));
                            // selectedValues and the option list have the same length here, so
                            // index i lines up with the option drawn.
                            String selectedValue = selectedValues[i];
                            for (int j = 0; j < values.size(); j++) {
                                View valueView = layoutInflater.inflate(R.layout.product_options_layout, null);
                                TextView valueText = (TextView) valueView.findViewById(R.id.product_options_textView);
                                String value = values.get(j);
                                if (value.equals(selectedValue)) {
                                    valueView.setBackground(HomeFragment.this.getResources()
                                            .getDrawable(R.drawable.selected_rectangle_border));
                                    valueText.setTextColor(selectedTextColor);
                                }
                                if (!TextUtils.isEmpty(value)) {
                                    valueText.setText(Html.fromHtml(value));
                                } else {
                                    valueText.setText(" ");
                                }
                                FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.rightMargin = (int) HomeFragment.this.getResources().getDimension(R.dimen.top_margin_10);
                                params.topMargin = (int) HomeFragment.this.getResources().getDimension(R.dimen.top_margin_10);
                                valueView.setLayoutParams(params);
                                valueView.setTag(value);
                                final int optionIndex = i;
                                valueView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View clickedView) {
                                        // selecting a value clears the selections of all following options
                                        VariantsChooser.this.optionsLayout.removeAllViews();
                                        // Example: with three options, tapping a value of option 0
                                        // clears options 0 to 2 and then sets option 0, so
                                        // dependent choices cannot go stale.
                                        for (int k = optionIndex; k < VariantsChooser.this.selectedValues.length; k++) {
                                            VariantsChooser.this.selectedValues[k] = "";
                                        }
                                        VariantsChooser.this.selectedValues[optionIndex] = (String) clickedView.getTag();
                                        // optionsLayout was emptied at the start of this handler,
                                        // so redrawing appends fresh rows instead of duplicating
                                        // them.
                                        VariantsChooser.this.populateProductInfo();
                                    }
                                });
                                flowLayout.addView(valueView);
                            }
                            optionsLayout.addView(view);
                        }
                    }
                    // Except on the first draw, variantIndex is recomputed from the current
                    // selection; updateSelectedVariant then sets selectedVariant from it, which
                    // the add button uses for the variant id.
                    if (!firstLoad) {
                        findSelectedVariant();
                    }
                    firstLoad = false;
                    updateSelectedVariant();
                } else if (!showOptions) {
                    if (!firstLoad) {
                        findSelectedVariant();
                    }
                    firstLoad = false;
                    updateSelectedVariant();
                }
                // Runs once more after every draw so variantIndex matches the selection even when
                // no chips were drawn.
                findSelectedVariant();
            }

            /**
             * selectedVariant is null when variantIndex is -1 or out of range.
             */
            private void updateSelectedVariant() {
                if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex) {
                    selectedVariant = product.getVariantList().get(variantIndex);
                } else {
                    selectedVariant = null;
                }
                if (selectedVariant != null) {
                    selectedVariant.getOriginal_price();
                    selectedVariant.getPrice();
                }
            }

            /**
             * Finds the variant matching the selected option values.
             *
             * @return the index of the first option without a value, -1 when a variant
             * matches, or the option count when a complete selection matches none
             */
            private int findSelectedVariant() {
                variantIndex = -1;
                    // Joins the selected values in order and compares the result, ignoring case,
                    // with each variant's option names joined the same way. Example: selections M
                    // and Red give "MRed", which matches a variant with options M and Red.
                    int i = 0;
                    String selection = "";
                    for (; i < selectedValues.length; i++) {
                        // At the first unselected option, the values before it are compared with
                        // whole variants, so a variant with fewer options can still match;
                        // otherwise this option's index is returned as missing.
                        if (TextUtils.isEmpty(selectedValues[i])) {
                            ArrayList<Variant> variantList = this.product.getVariantList();
                            for (int j = 0; j < variantList.size(); j++) {
                                ArrayList optionList = variantList.get(j).getOptionList();
                                String variantSelection = "";
                                for (int k = 0; k < optionList.size(); k++) {
                                    variantSelection = variantSelection + ((ProductOptions) optionList.get(k)).getName();
                                }
                                if (selection.equalsIgnoreCase(variantSelection)) {
                                    variantIndex = j;
                                    return -1;
                                }
                            }
                            return i;
                        }
                        selection = selection + selectedValues[i];
                    }
                    ArrayList<Variant> variantList = this.product.getVariantList();
                    for (int j = 0; j < variantList.size(); j++) {
                        ArrayList optionList = variantList.get(j).getOptionList();
                        String variantSelection = "";
                        for (int k = 0; k < optionList.size(); k++) {
                            variantSelection = variantSelection + ((ProductOptions) optionList.get(k)).getName();
                        }
                        if (selection.equalsIgnoreCase(variantSelection)) {
                            variantIndex = j;
                            return -1;
                        }
                    }
                // Reached when every option has a value but no variant matches; with no options at
                // all, the empty selection can only match a variant with no options.
                return selectedValues.length;
            }

            // options whose values depend on the first selected option
            private ArrayList<ProductOptions> getDependentOptions() {
                // Rebuilds every option after the first from the variants whose first option
                // equals the chosen first value; each later option also requires the variant's
                // previous option to equal the previous selection. Duplicates are dropped, and
                // out-of-stock variants too when they are hidden. Example: variants (Red, S),
                // (Red, M) and (Blue, L) with Red chosen give S and M for the second option.
                ArrayList<ProductOptions> options;
                try {
                    options = new ArrayList<>();
                    if (selectedValues != null && selectedValues.length > 0 && !TextUtils.isEmpty(selectedValues[0])) {
                        if (this.product.getVariantList() != null && this.product.getVariantList().size() > 0) {
                            String firstValue = selectedValues[0];
                            options.add(productOptions.get(0));
                            ArrayList variantList = this.product.getVariantList();
                            ArrayList matchingVariants = new ArrayList<>();
                            for (int i = 0; i < variantList.size(); i++) {
                                ArrayList<ProductOptions> optionList = ((Variant) variantList.get(i)).getOptionList();
                                if (optionList.size() > 0 && firstValue.equalsIgnoreCase(optionList.get(0).getName())) {
                                    matchingVariants.add(variantList.get(i));
                                }
                            }
                            // Option 1 has no earlier selection to match, so it lists every value
                            // from variants with the chosen first value.
                            String previousValue = "";
                            for (int i = 1; i < selectedValues.length; i++) {
                                ProductOptions option = new ProductOptions();
                                ProductOptions sourceOption = productOptions.get(i);
                                ArrayList<String> values = new ArrayList<>();
                                option.setName(sourceOption.getName());
                                option.setProduct_id(sourceOption.getProduct_id());
                                option.setPosition(sourceOption.getPosition());
                                option.setOptions_id(sourceOption.getOptions_id());
                                option.setVariant_id(sourceOption.getVariant_id());
                                for (int j = 0; j < matchingVariants.size(); j++) {
                                    Variant variant = (Variant) matchingVariants.get(j);
                                    ArrayList<ProductOptions> optionList = variant.getOptionList();
                                    if (optionList.size() > i) {
                                        String name = optionList.get(i).getName();
                                        String previousName = optionList.get(i - 1).getName();
                                        if ((TextUtils.isEmpty(previousValue) || previousValue.equalsIgnoreCase(previousName))
                                                && !values.contains(name)
                                                && !(variant.isQuantityCheck() && !HomeFragment.this.showOutOfStock
                                                && variant.getQuantity() < 1)) {
                                            values.add(name);
                                        }
                                    }
                                }
                                option.setValues(values);
                                options.add(option);
                                previousValue = selectedValues[i];
                            }
                        }
                    } else {
                        // Without a first selection, the product's own options are used unchanged;
                        // the same happens after an exception.
                        options = productOptions;
                    }
                } catch (Exception e) {
                    new ErrorReporter(HomeFragment.this.activity, e,
                            HomeFragment.this.getResources().getString(R.string.app_id),
                            HomeFragment.this.getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                    options = productOptions;
                }
                return options;
            }

            /**
             * Copies the variant's option names into selectedValues by index, ignoring names
             * beyond the number of product options.
             */
            private void preselectVariantOptions() {
                try {
                    if (selectedVariant != null) {
                        ArrayList<ProductOptions> optionList = selectedVariant.getOptionList();
                        for (int i = 0; i < optionList.size(); i++) {
                            String name = optionList.get(i).getName();
                            if (selectedValues.length > i) {
                                selectedValues[i] = name;
                            }
                        }
                    }
                } catch (Exception e) {
                    new ErrorReporter(HomeFragment.this.activity, e,
                            HomeFragment.this.getResources().getString(R.string.app_id),
                            HomeFragment.this.getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Shares the product title with either a deep link built from the product id, when deep
         * linking is enabled, or the product URL, then reports the share to analytics; failures
         * are reported.
         */
        private class ShareProductClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                try {
                    int position = (Integer) view.getTag();
                    ProductModel model = HomeFragment.productList.get(position);
                    LogUtil.log("HomPg-product_action_LinearLayout-ShareProductClickListener-id-" + model.getProduct_id());
                    Spanned title;
                    if (!TextUtils.isEmpty(model.getTitle())) {
                        title = Html.fromHtml(model.getTitle());
                    } else {
                        title = Html.fromHtml(" ");
                    }
                    // Both forms share the same first line and two line breaks; only the link that
                    // follows differs.
                    String shareText = AppConfig.settings != null && AppConfig.settings.is_deep_linking_enable()
                            ? String.format(HomeFragment.this.getString(R.string.product_share_message1),
                            HomeFragment.this.getString(R.string.app_name), title)
                            + HomeFragment.this.getString(R.string.nextline)
                            + HomeFragment.this.getString(R.string.nextline)
                            + HomeFragment.this.getString(R.string.deep_link_host)
                            + HomeFragment.this.getString(R.string.deep_link_product_suburl)
                            + model.getProduct_id()
                            : String.format(HomeFragment.this.getString(R.string.product_share_message1),
                            HomeFragment.this.getString(R.string.app_name), title)
                            + HomeFragment.this.getString(R.string.nextline)
                            + HomeFragment.this.getString(R.string.nextline) + model.getProductURL();
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    HomeFragment.this.startActivity(Intent.createChooser(intent,
                            "Sharing " + title + " via " + HomeFragment.this.getString(R.string.app_name)));
                    HomeFragment.this.shareTracker.trackProductShare(HomeFragment.this.activity, model,
                            HomeFragment.this.getString(R.string.tag_analytics_home));
                } catch (Exception e) {
                    new ErrorReporter(HomeFragment.this.activity, e,
                            HomeFragment.this.getResources().getString(R.string.app_id),
                            HomeFragment.this.getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Records the tapped product's index for handleWishListResponse and sends the product with
         * code 10. The toast depends on whether it is already in the wishlist, while the request
         * always carries the add tag.
         */
        class WishListClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                HomeFragment.this.selectedPosition = (Integer) view.getTag();
                ProductModel model = HomeFragment.productList.get(HomeFragment.this.selectedPosition);
                LogUtil.log("HomPg-product_action_LinearLayout-WishListClickListener-id-" + model.getProduct_id());
                int wishlistIndex = HomeFragment.this.favoriteHelper.getWishListPosition(model);
                if (wishlistIndex != -1) {
                    HomeFragment.this.showMessage(HomeFragment.this.getResources().getString(R.string.remove_from_wishlist));
                } else {
                    HomeFragment.this.showMessage(HomeFragment.this.getResources().getString(R.string.adding_to_wishlist));
                }
                Bundle bundle = new Bundle();
                bundle.putString("TAG", HomeFragment.this.getString(R.string.add));
                bundle.putSerializable(HomeFragment.this.getString(R.string.wish_list), model);
                bundle.putString(HomeFragment.this.getString(R.string.tag_analytics_feature_name),
                        HomeFragment.this.getString(R.string.tag_analytics_home));
                HomeFragment.this.sendRequest(10, bundle);
            }
        }

        /**
         * Holds the views of one product cell; they are only looked up when the adapter was built
         * with details, and the image is resized only when a width other than -1 is passed.
         */
        public class GridItemHolder extends RecyclerView.ViewHolder {
            int itemPosition;
            View rootView;
            ProgressBar progressBar;
            TextView titleText;
            ImageView productImage;
            ImageView wishIcon;
            TextView outOfStockText;
            LinearLayout actionLayout;
            ImageView shareIcon;
            TextView priceText;
            TextView mrpText;
            TextView discountText;

            public GridItemHolder(View rootView, int width, int height) {
                super(rootView);
                this.rootView = rootView;
                if (ProductGridAdapter.this.withDetails) {
                    progressBar = (ProgressBar) rootView.findViewById(R.id.product_grid_item_image_progressBar);
                    titleText = (TextView) rootView.findViewById(R.id.txt_product_title);
                    productImage = (ImageView) rootView.findViewById(R.id.imageview_product);
                    wishIcon = (ImageView) rootView.findViewById(R.id.imageview_wish_icon);
                    outOfStockText = (TextView) rootView.findViewById(R.id.out_of_stock);
                    actionLayout = (LinearLayout) rootView.findViewById(R.id.product_action_linearLayout);
                    shareIcon = (ImageView) rootView.findViewById(R.id.imageview_share_icon);
                    priceText = (TextView) rootView.findViewById(R.id.txt_price_discounted);
                    mrpText = (TextView) rootView.findViewById(R.id.txt_price_mrp);
                    discountText = (TextView) rootView.findViewById(R.id.txt_discount_percent);
                    if (width != -1) {
                        productImage.getLayoutParams().width = width;
                        productImage.getLayoutParams().height = height;
                    }
                }
            }
        }

        /**
         * Wraps the single footer view that the fragment updates directly.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View view) {
                super(view);
            }
        }

        /**
         * Wraps the single header view holding the pager, custom banners and heading.
         */
        public class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View view) {
                super(view);
            }
        }
    }

}
