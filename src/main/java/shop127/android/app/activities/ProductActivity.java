/*
 * Shows a paged list of products for one category or search, as a two-column grid or a one-column
 * list, with sort, filter, cart, wishlist and share actions. For a normal launch,
 * onServiceConnected asks the bound service for sort options and filter availability, and the sort
 * reply starts the first page through loadProducts. Every request goes out through sendRequest
 * with this activity's messenger, and MessageHandler routes each reply by its what code to one of
 * the handle methods. Pages are appended to the shared products list, which ProductAdapter reads
 * directly. The scroll listener asks for the next page near the end using pageTag, guarded by
 * loadingMore and productsEnd, while sorting and filtering clear the list and reset pageTag before
 * loading again. Adapter rows open product details, change cart quantities, or open
 * VariantsChooserDialog to pick a variant before adding it to the cart.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.FilterModel;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.SortItems;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.R;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

/**
 * Product listing activity. It relies on members it inherits rather than declares, such as
 * networkChecker, appHelper, prefs, actionBar, analytics, clickAnimation, showMessage,
 * setToolbarTitle and the three-argument sendRequest.
 */
public class ProductActivity extends BaseActivity {
    private LinearLayout sortLayout = null;
    private LinearLayout filterLayout = null;
    TextView sortText = null;
    TextView filterText = null;
    SortClickListener sortListener = null;
    AlertDialog sortDialog = null;
    FilterClickListener filterListener = null;
    /**
     * Index into sortItems of the chosen sort option, or -1 when none is chosen. It is also the
     * checked row in the sort dialog and decides the colours in updateSortColors.
     */
    private int selectedSort = -1;
    /**
     * Products loaded so far, in display order. The adapter reads this field on every call instead
     * of keeping its own copy, so a replacement (search results, category reply) or an append
     * (page reply) shows after the next notify.
     */
    private ArrayList<ProductModel> products = null;
    private ArrayList<SortItems> sortItems = null;
    private RecyclerView productRecycler;
    private GridLayoutManager gridManager;
    private GridLayoutManager listManager;
    /**
     * True for the two-column grid, false for the one-column list. It is read when view holders
     * are created and bound, so changing it needs a new adapter.
     */
    private boolean gridMode = true;
    private ProductAdapter adapter = null;
    private ProgressBar progressBar, footerProgress;
    private TextView footerEndText, cartCountText;
    /**
     * Paging cursor taken from the reply's "TAG" value and sent back with the next loadProducts
     * request. An empty string asks for the first page.
     */
    private String pageTag = "";
    /**
     * Set while a page request is in flight, so the scroll listener does not send a second one. It
     * is cleared when the page reply arrives or when loadProducts finds no network.
     */
    private boolean loadingMore = false;
    /**
     * Set from the reply's "products_end" flag and forced to true for search results. Once it is
     * true, the scroll listener stops requesting pages.
     */
    private boolean productsEnd = false;
    private String categoryId = "", sortOrder = "", screenTitle;
    /**
     * Whether out-of-stock variants may be offered. Each page reply sets it, defaulting to true
     * when the reply has no value, and VariantsChooserDialog reads it to hide or skip out-of-stock
     * choices.
     */
    private boolean showOutOfStock = true;
    private boolean showSubtitle = false;
    private ProgressDialog loadingDialog = null;
    /**
     * List position of the most recent wishlist tap, held until the wishlist reply so that row can
     * be rebound.
     */
    private int pendingPosition = -1;
    private ImageView filterIcon, sortIcon;
    private View footerView;
    /**
     * Filter definitions with their selections. They go to and come back from the filter screen,
     * and are sent with page requests while filtersApplied is true.
     */
    private ArrayList<FilterModel> filters;
    private Messenger messenger;
    /**
     * True when at least one returned filter has a selected value. It switches page requests to
     * the filtered form and keeps the bottom bar visible.
     */
    private boolean filtersApplied = false;

    // error handling
    private RelativeLayout errorScreen;
    private TextView errorTitle, errorDescription;
    private Button retryButton;
    // second bottom action bar
    private LinearLayout bottomLayout;
    private RelativeLayout buttonsLayout;
    /**
     * Whether the service reports filters for this listing. handleFilterAvailability sets it and
     * updateButtonsVisibility reads it.
     */
    private boolean hasFilters;
    /**
     * Shared store read for cart items, cart quantities and wishlist membership.
     */
    private ProductStore wishListStore;
    private ImageConfigModel imageConfig;
    /**
     * Pixel size used for grid images. It is 240 unless the image configuration gives a positive
     * half width.
     */
    private int halfWidthPx;
    private CategoryModel category;
    private View buttonsDivider;
    private LayoutModel layoutModel;
    /**
     * Limits the no-internet message to one showing while the list stays scrolled near its end. It
     * is reset once the last visible row moves away from the end.
     */
    boolean errorShown = false;
    /**
     * Time of the last onResume in milliseconds, used by onPause to work out the seconds spent on
     * screen.
     */
    private long resumeTimeMillis = 0;
    /**
     * Launch tag taken from the intent's "TAG" extra. It decides which request onServiceConnected
     * and the retry button send.
     */
    private String launchSource = "";
    public AppController shopManager;

    /**
     * Builds the views, both layout managers and the paging scroll listener. No data is requested
     * here; that starts in onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        LogUtil.log("PLPg-onCreate");
        this.products = new ArrayList<ProductModel>();
        this.screenTitle = getTitle().toString();
        this.wishListStore = ProductStore.getInstance(this);
        // Default grid image size. Only a positive configured value replaces it, so a zero or
        // negative setting keeps 240.
        halfWidthPx = 240;
        if (AppConfig.settings.getImageConfigModel() != null) {
            this.imageConfig = AppConfig.settings.getImageConfigModel();
            if (imageConfig.getHalf_width_px() > 0) {
                halfWidthPx = imageConfig.getHalf_width_px();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.footerView = inflater.inflate(R.layout.home_page_footer, this.productRecycler, false);
        // The footer row holds a small progress bar, shown while a later page loads, and a text,
        // shown when the list ends or paging fails.
        this.footerProgress = (ProgressBar) this.footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        this.footerEndText = (TextView) this.footerView.findViewById(R.id
                .home_screen_collections_popular_product_ends_textview);

        this.productRecycler = (RecyclerView) findViewById(R.id.product_recyclerview);
        this.gridManager = new GridLayoutManager(this, 2);

        // The footer row takes both grid columns and each product takes one. With 5 products,
        // position 5 is the footer and gets span 2. The lookup runs only during layout, after an
        // adapter has been set.
        this.gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFooterPosition(position) ? gridManager.getSpanCount() : 1;
            }
        });
        // Blocking dialog shown while a cart request is pending and dismissed in
        // handleCartResponse. The user cannot cancel it.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setCancelable(false);
        // List mode uses a one-column grid manager, so switching modes only swaps the manager
        // attached to the recycler.
        this.listManager = new GridLayoutManager(this, 1);
        this.productRecycler.setLayoutManager(this.gridManager);
        this.productRecycler.setHasFixedSize(true);
        // Paging trigger: each scroll checks how close the last visible row is to the end of the
        // loaded products.
        this.productRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition;
                // Only the manager attached to the recycler reports real positions, so the current
                // mode picks which one to ask.
                if (gridMode)
                    lastVisiblePosition = gridManager.findLastVisibleItemPosition();
                else
                    lastVisiblePosition = listManager.findLastVisibleItemPosition();

                // Prefetch distance. With 20 products loaded, a last visible position of 17 gives
                // 17 + 3 = 20 ≥ 20 and starts the next page, while 16 waits. The footer sits at
                // position 20, so reaching it always qualifies.
                int addedEndLimit = 3;

                if (lastVisiblePosition + addedEndLimit >= products.size()) {
                    try {
                        // No request is sent while one is in flight or after the last page.
                        if (!loadingMore && !productsEnd) {

                            if (footerEndText.getVisibility() == View.VISIBLE) {
                                footerEndText.setVisibility(View.GONE);
                            }

                            if (networkChecker.isConnected()) {
                                // The footer spinner is only for later pages. For an empty list,
                                // loadProducts shows the central progress bar instead.
                                if (products.size() > 0) {
                                    footerProgress.setVisibility(View.VISIBLE);
                                }
                                if (footerEndText.getVisibility() == View.VISIBLE) {
                                    footerEndText.setVisibility(View.GONE);
                                }
                                loadProducts();
                            } else {
                                footerProgress.setVisibility(View.GONE);
                                footerEndText.setText(R.string.popular_product_end_error);
                                footerEndText.setVisibility(View.VISIBLE);
                                if (!errorShown) {
                                    showMessage(getString(R.string.check_internet));
                                    errorShown = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ErrorReporter(ProductActivity.this, e,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                } else {
                    errorShown = false;
                    footerProgress.setVisibility(View.GONE);
                }
            }
        });
        this.progressBar = (ProgressBar) findViewById(R.id.product_image_progressBar);

        // The messenger wraps MessageHandler and is passed with every request through sendRequest,
        // so replies come back to this activity.
        this.messenger = new Messenger(new MessageHandler());
        this.sortItems = new ArrayList<SortItems>();
        this.sortLayout = (LinearLayout) findViewById(R.id.linear_layout_sort);
        this.filterLayout = (LinearLayout) findViewById(R.id.linear_layout_filter);
        this.sortText = (TextView) findViewById(R.id.textView_sort);
        this.filterText = (TextView) findViewById(R.id.textView_filter);
        this.filterIcon = (ImageView) findViewById(R.id.imageview_filter_img);
        this.sortIcon = (ImageView) findViewById(R.id.imageview_sort_img);

        // listeners
        this.sortListener = new SortClickListener();
        this.sortLayout.setOnClickListener(this.sortListener);
        this.sortText.setOnClickListener(this.sortListener);

        this.filterListener = new FilterClickListener();
        this.filterLayout.setOnClickListener(this.filterListener);
        this.filterText.setOnClickListener(this.filterListener);

        // shopManager supplies the app details JSON sent with filtered page requests.
        this.shopManager = AppController.getInstance(this);

        this.errorScreen = (RelativeLayout) findViewById(R.id.error_screen_view);
        this.errorTitle = (TextView) findViewById(R.id.error_screen_title);
        this.errorDescription = (TextView) findViewById(R.id.error_screen_description);
        this.retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        this.bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        this.buttonsLayout = (RelativeLayout) findViewById(R.id.linear_layout_buttons);
        this.buttonsDivider = findViewById(R.id.linear_layout_buttons_divider);

        // Retry repeats the first request of this launch. For the tagged launch it rebuilds the
        // request from layoutModel, which onServiceConnected set. Otherwise it sends the
        // sort-options request, whose reply can start loadProducts.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.log("PLPg-error_screen_retry_btn");
                errorScreen.setVisibility(View.GONE);
                if (networkChecker.isConnected()) {
                    progressBar.setVisibility(View.VISIBLE);

                    if (launchSource.equals("LIMESPOT")) {
                        Bundle request = new Bundle();
                        request.putString("TAG", "LIMESPOT");
                        if (layoutModel.getGeneric_object() != null) {
                            request.putString(getString(R.string.type), String.valueOf(layoutModel.getGeneric_object()));
                        }
                        request.putString("ID", layoutModel.getId());
                        request.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.source_screen_plp));
                        sendRequest(59, request);
                    } else {
                        Bundle request = new Bundle();
                        sendRequest(12, request);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }
                view.startAnimation(clickAnimation);
            }
        });
    }

    /**
     * Runs each time invalidateOptionsMenu is called. The view-mode item shows the icon and title
     * of the mode it switches to, and the cart item's action view gets its count and click
     * handling.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem viewMenuItem = menu.findItem(R.id.action_product_grid_list_view);
        MenuItem cartMenuItem = menu.findItem(R.id.action_cart);

        // The title doubles as state. In grid mode it is "list_view", so a tap switches to the
        // list; the click listener below compares against "grid_view".
        if (this.gridMode) {
            viewMenuItem.setIcon(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.list_view));
            viewMenuItem.setTitle("list_view");

        } else {
            viewMenuItem.setIcon(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.grid_view));
            viewMenuItem.setTitle("grid_view");
        }

        cartMenuItem.setVisible(true);
        View actionView = cartMenuItem.getActionView();
        // cartCountText exists only from here on, so a call to updateCartCount before the menu is
        // prepared does nothing.
        this.cartCountText = (TextView) actionView.findViewById(R.id.cart_custom_menu_textView);

        updateCartCount();

        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LogUtil.log("PLPg-cart_custom_menu_textView-setOnClickListener");
                    // The cart screen is opened through MainActivityContainer with a JSON string
                    // extra holding the feature name and a container id.
                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", appHelper.getFeatureName(getString(R.string.config_shop_cart)));
                    featureDetails.put("container_id", "2");

                    Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                    new ErrorReporter(ProductActivity.this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        });

        // Tint the view mode icon with the configured color.
        Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(viewMenuItem.getIcon());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, appHelper.getThemeColor());
        viewMenuItem.setIcon(drawable);

        viewMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // A title of "grid_view" means the list is showing, so the tap switches to the
                // grid; any other title switches to the list. refreshProductList(true) builds a
                // new adapter because row layouts are picked from gridMode when holders are
                // created.
                if (menuItem.getTitle().toString().equalsIgnoreCase("grid_view")) {
                    // change to grid
                    productRecycler.setLayoutManager(gridManager);
                    gridMode = true;
                    refreshProductList(true);
                } else {
                    // change to list
                    productRecycler.setLayoutManager(listManager);
                    gridMode = false;
                    refreshProductList(true);
                }
                // Runs onPrepareOptionsMenu again, so the icon and title flip to the other mode.
                invalidateOptionsMenu();

                // Returning false leaves the tap unconsumed, so normal menu item handling still
                // runs after this listener.
                return false;
            }
        });

        return true;
    }

    /**
     * Writes the cart item count into the toolbar badge; with 3 cart items the format string gets
     * 3. Nothing is written before the badge is prepared or when the cart is null or empty, so an
     * earlier count stays as shown.
     */
    private void updateCartCount() {
        ArrayList<ShoppingCartItem> cartItems = wishListStore.getCartItems();
        if (cartCountText != null) {
            if (cartItems != null && cartItems.size() > 0) {
                cartCountText.setText(String.format(getString(R.string.product_activity_cart_count), cartItems.size()));
            }
        }
    }

    /**
     * Handles the filter screen's result for request code 101, which FilterClickListener sends. A
     * returned filter list restarts loading from the first page. Without one, highlighting is
     * cleared only when no filters are stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log("PLPg-onActivityResult-requestCode-" + requestCode);

        if (requestCode == 101) {
            if (data != null) {
                if (data.hasExtra(getString(R.string.list))) {
                    // Old pages are dropped, so the filtered first page is not appended to them.
                    this.products.clear();
                    filters = (ArrayList<FilterModel>) data.getSerializableExtra(getString(R.string.list));
                    // filtersApplied becomes true when any filter has a selected value. Filters
                    // with counts 0 and 2 give true; all zero, or an empty or null list, give
                    // false.
                    if (filters != null && filters.size() > 0) {
                        boolean hasSelectedFilters = false;
                        for (int i = 0; i < filters.size(); i++) {
                            FilterModel filter = filters.get(i);
                            if (filter.getValues_selected_count() > 0) {
                                hasSelectedFilters = true;
                                break;
                            }
                        }
                        filtersApplied = hasSelectedFilters;
                    } else {
                        filtersApplied = false;
                    }
                    // refresh data according to filter
                    pageTag = "";

                    // pageTag was reset just before this call. With products empty, the request
                    // asks for the first page and shows the central progress bar.
                    loadProducts();
                    // Footer and error states left from the previous listing are hidden.
                    footerProgress.setVisibility(View.GONE);
                    errorScreen.setVisibility(View.GONE);
                    footerEndText.setVisibility(View.GONE);
                    updateFilterColors();
                } else {
                    if (filters == null || filters.size() == 0) {
                        filtersApplied = false;
                        updateFilterColors();
                    }
                }
            }
        }
    }

    /**
     * Highlights the sort text and icon when a sort option is selected.
     */
    private void updateSortColors() {
        try {
            // selectedSort stays -1 until an option is picked in the dialog or matched from the
            // category's sort order in handleSortResponse.
            if (this.selectedSort != -1) {
                this.sortText.setTextColor(getResources().getColor(R.color.blackish_green));
                this.sortIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
            } else {
                this.sortText.setTextColor(getResources().getColor(R.color.gray_icon));
                this.sortIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Highlights the filter text and icon when filters are applied.
     */
    private void updateFilterColors() {
        try {
            // handleProductListResponse can also set these colours directly from the reply's
            // filter flag, and that overrides this state until the next call here.
            if (this.filtersApplied) {
                this.filterText.setTextColor(getResources().getColor(R.color.blackish_green));
                this.filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
            } else {
                this.filterText.setTextColor(getResources().getColor(R.color.gray_icon));
                this.filterIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Rebinds every row so cart quantities and wishlist icons changed on other screens show up.
     * When the AppConfig flag checked here is on, it starts timing, then sends the screen-view
     * event.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
        LogUtil.log("PLPg-onResume");
        if (AppConfig.LimeSpot.enabled) {
            resumeTimeMillis = System.currentTimeMillis();
        }
        trackScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Time on screen is logged only when the flag is on and more than five seconds have
        // passed. Integer division truncates: a resume at 10,000 ms and a pause at 17,500 ms give
        // 7 and send a log, while 5,999 ms spent gives 5 and sends nothing.
        if (AppConfig.LimeSpot.enabled) {
            long onPauseTimeMillis = System.currentTimeMillis();
            long timeSpendIn = (onPauseTimeMillis - resumeTimeMillis) / 1000;

            if (timeSpendIn > 5) {

                Bundle requestBundle = new Bundle();
                requestBundle.putString("TAG", "LIMESPOT");
                requestBundle.putString(getString(R.string.type), "ACTIVTY_LOG");
                requestBundle.putString("ID", categoryId);
                requestBundle.putString("CollectionTimeSpend", String.valueOf(timeSpendIn));
                requestBundle.putString("SOURCE", getString(R.string.tag_analytics_category));
                requestBundle.putString("ACTIVTY_LOG", "CollectionTimeSpend");

                sendRequest(59, requestBundle);

            }
        }
    }

    /**
     * Sends one screen-view event for the product listing, with the platform macro. Failures go to
     * ErrorReporter and are otherwise ignored.
     */
    private void trackScreen() {
        try {
            EventTracker eventTrack = EventTracker.getInstance(this);

            JSONObject screenName = new JSONObject();
            String screen = getString(R.string.tag_analytics_productlisting);

            screenName.put(getString(R.string.tag_analytics_feature_name), screen);
            screenName.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> screenEventData = new HashMap<>();

            screenEventData.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));

            eventTrack.trackScreen(screenEventData, screenName);
        } catch (Exception e) {
            new ErrorReporter(this, e,
                    AppConfig.settings.getApp_id(),
                    "", this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows the sort options in a single-choice dialog. Names are added in sortItems order, so the
     * tapped index which is also the index into sortItems.
     */
    private void showSortDialog() {

        List<CharSequence> stringItems = new ArrayList<CharSequence>();
        for (int pos = 0; pos < this.sortItems.size(); pos++) {
            SortItems item = this.sortItems.get(pos);
            stringItems.add(item.getName());
        }
        final CharSequence[] items = stringItems.toArray(new CharSequence[stringItems.size()]);

        AlertDialog.Builder builder;
        // The Material alert theme is used only on API 21 and later, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ProductActivity.this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ProductActivity.this);
        }

        builder.setTitle(ProductActivity.this.getString(R.string.sort));
        // Passing selectedSort checks the current option; -1 checks none.
        builder.setSingleChoiceItems(items, this.selectedSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.log("PLPg-createSortOptionDialog-setSingleChoiceItems-itemPosition-" + which);
                // The connection is checked before any state changes, so an offline tap keeps the
                // previous sort.
                if (networkChecker.isConnected()) {
                    if (selectedSort != -1) {
                        SortItems unSelectedItem = sortItems.get(selectedSort);
                        String unSelectedSortBy = unSelectedItem.getId().toString();
                        selectedSort = which;
                    } else {
                        selectedSort = which;
                    }
                    // The chosen item supplies sortOrder for the following requests. The list is
                    // cleared and pageTag reset, so loadProducts starts again from the first page
                    // in the new order, with the recycler hidden behind the central progress bar
                    // until the reply arrives.
                    SortItems selectedItem = sortItems.get(selectedSort);
                    sortOrder = selectedItem.getSort_by();
                    progressBar.setVisibility(View.VISIBLE);
                    productRecycler.setVisibility(View.GONE);
                    footerProgress.setVisibility(View.GONE);
                    products.clear();
                    pageTag = "";
                    loadProducts();

                    trackSortOption(items[which].toString());
                } else {
                    showMessage(getString(R.string.internet_unavailble));
                }
                // The dialog is dismissed and the colours refreshed on both paths.
                sortDialog.dismiss();
                updateSortColors();
            }
        });
        this.sortDialog = builder.create();
        // The window animation is set after create and before show, so the dialog uses it when it
        // appears.
        this.sortDialog.getWindow().getAttributes().windowAnimations = R.style.sortDialogAnimation;
        this.sortDialog.show();
    }

    /**
     * Sends a sort event for the product listing with the chosen option's display name and the
     * platform and ecommerce-platform macros.
     */
    private void trackSortOption(String sortOption) {
        try {
            EventTracker eventTrackerObj = EventTracker.getInstance(this);

            JSONObject analyticsData = new JSONObject();

            String screenName = getString(R.string.tag_analytics_productlisting);

            analyticsData.put(getString(R.string.tag_analytics_feature_name), screenName);
            analyticsData.put(getString(R.string.tag_analytics_action), getString(R.string.action_product_sort));

            HashMap<String, Object> macroData = new HashMap<>();
            macroData.put(getString(R.string.tag_analytics_macro_send_nothing), String.valueOf(1));
            // Platform.
            macroData.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            // Ecommerce platform.
            macroData.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));
            // Sorting option.
            macroData.put(getString(R.string.tag_analytics_macro_sorting_option), sortOption);

            eventTrackerObj.trackEvent(macroData, analyticsData);

        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * A search intent delivered to this running activity replaces the listing with its results;
     * other intents are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.log("PLPg-onNewIntent");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleSearchIntent(intent);
        }
    }

    /**
     * Shows search results carried in the intent. A title extra, when present, replaces
     * screenTitle. An empty or absent product list closes the screen with the back animation.
     */
    private void handleSearchIntent(Intent searchIntent) {
        try {
            if (searchIntent.hasExtra(getString(R.string.title))) {
                this.screenTitle = searchIntent.getStringExtra(getString(R.string.title));
            }
            setToolbarTitle(this.screenTitle);

            // Search results arrive complete in the intent extras, so no request is sent, and no page follows.
            this.products = (ArrayList<ProductModel>) searchIntent.getExtras().getSerializable(getResources().getString(R.string.product_list));
            this.productsEnd = true;

            if (this.products != null && this.products.size() > 0) {
                // refreshProductList(false) creates the adapter on first use and otherwise only
                // notifies the existing one.
                refreshProductList(false);
                // The bar follows the list's own rule: a complete search list has no sort items or filters.
                updateButtonsVisibility();

                if (this.products.size() > 0) {

                    if (this.showSubtitle) {
                        actionBar.setSubtitle(this.products.size() + " items");
                    }
                    this.adapter.notifyDataSetChanged();
                    this.progressBar.setVisibility(View.GONE);
                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                finish();
                this.overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * The exit animation mirrors the right-in, left-out animation used when this screen opens
     * others.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);

    }

    /**
     * Overrides BaseActivity's service-connected hook and starts loading. Search intents show
     * their results directly. Otherwise the intent's ID, category, title and launch tag are read
     * and the first requests are sent.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder binder) {
        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleSearchIntent(intent);
        } else {
            // The category id goes with each page request and with the time-on-screen and view
            // logs.
            this.categoryId = intent.getStringExtra("ID");
            if (intent.hasExtra(getString(R.string.categorymodel))) {
                this.category = (CategoryModel) intent.getSerializableExtra(getString(R.string.categorymodel));
            }
            if (intent.hasExtra(getString(R.string.title))) {
                this.screenTitle = intent.getStringExtra(getString(R.string.title));
            }
            // Titles may hold HTML markup, so they are rendered through Html.fromHtml; an empty
            // title clears the title.
            if (!TextUtils.isEmpty(this.screenTitle)) {
                setToolbarTitle(Html.fromHtml(this.screenTitle));

            } else {
                setTitle("");
            }
            // check for the launch source

            if (intent.hasExtra("TAG")) {
                this.launchSource = intent.getStringExtra("TAG");
            }

            this.progressBar.setVisibility(View.VISIBLE);

            // The tagged launch needs a LayoutModel extra under the same key. Its reply uses what
            // code 59 and is handled like a product page.
            if (this.launchSource.equals("LIMESPOT")) {
                this.layoutModel = (LayoutModel) intent.getSerializableExtra("LIMESPOT");
                Bundle request = new Bundle();
                request.putString("TAG", "LIMESPOT");
                if (layoutModel.getGeneric_object() != null) {
                    request.putString(getString(R.string.type), String.valueOf(layoutModel.getGeneric_object()));
                }
                request.putString("ID", layoutModel.getId());
                request.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.source_screen_plp));
                sendRequest(59, request);
            } else {
                // Normal launch: the sort-options request goes first, and its reply starts the
                // first page. The filter-availability request sets hasFilters for the bottom bar.
                Bundle request = new Bundle();
                sendRequest(12, request);
                request = new Bundle();
                request.putString("TAG", getString(R.string.product));
                sendRequest(34, request);
            }

            // When the AppConfig flag is on, a collection-view activity log is sent for this
            // category id.
            if (AppConfig.LimeSpot.enabled) {

                Bundle requestBundle = new Bundle();
                requestBundle.putString("TAG", "LIMESPOT");
                requestBundle.putString(getString(R.string.type), "ACTIVTY_LOG");
                requestBundle.putString("ID", categoryId);
                requestBundle.putString("SOURCE", getString(R.string.tag_analytics_category));
                requestBundle.putString("ACTIVTY_LOG", "CollectionView");

                sendRequest(59, requestBundle);
            }
        }
    }

    /**
     * Requests the next page of products. loadingMore is set before sending so the scroll listener
     * waits. The reply, what code 5, goes to handleProductListResponse, which clears the flag.
     */
    private void loadProducts() {
        try {
            if (networkChecker.isConnected()) {
                LogUtil.log("PLPg-callProductList-popular_products_page_number-" + this.pageTag);
                this.loadingMore = true;

                Bundle request = new Bundle();
                request.putString("ID", String.valueOf(this.categoryId));
                request.putString("TAG", this.pageTag);
                request.putString("SORT_ORDER", this.sortOrder);
                if (this.category != null) {
                    request.putSerializable(getString(R.string.categorymodel), this.category);
                }

                // A non-empty list sends its last product with the request. An empty list means a
                // first page, so the central progress bar is shown instead.
                if (this.products != null && this.products.size() > 0) {
                    request.putSerializable(getString(R.string.product_list),
                            this.products.get(this.products.size() - 1));
                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                // With filters applied, the request also carries the filters and the app details
                // JSON from AppController. Both branches send request id 5.
                if (this.filtersApplied) {
                    request.putString("app_details", this.shopManager.getAppInfoJson().toString());
                    request.putSerializable(getString(R.string.filter), this.filters);
                    sendRequest(5, request);
                } else {
                    sendRequest(5, request);
                }
            } else {
                showMessage(getString(R.string.check_internet));
                this.loadingMore = false;
                this.footerProgress.setVisibility(View.GONE);
                this.footerEndText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Every request from this screen, including those from the adapter and the variant dialog,
     * passes through here with this activity's messenger.
     */
    @Override
    public void sendRequest(int requestId, Bundle requestBundle) {
        sendRequest(requestId, requestBundle, this.messenger);
    }

    /**
     * Handles replies to cart requests, what code 9, sent by the cart icon, the quantity stepper
     * and the variant dialog. The reply's TAG names the action. On success the badge count is
     * refreshed and the row at product_position is rebound, so its stepper shows the new quantity.
     */
    private void handleCartResponse(Message message) {
        try {
            if (this.loadingDialog != null || this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            if (data.containsKey("TAG")) {
                String requestType = data.getString("TAG");
                // The tags compared here are the add, update and delete tags set by the add paths
                // and by the stepper's minus icon.
                if (requestType.equalsIgnoreCase(getString(R.string.add))) {
                    if (status) {
                        updateCartCount();
                        adapter.notifyItemChanged(data.getInt("product_position"));
                    }
                    // Only an add reply can carry a message to show, stored under the add key.
                    if (data.containsKey(getString(R.string.add))) {
                        showMessage(data.getString(getString(R.string.add)));
                    }
                    if (data.containsKey("REQUEST_STATUS") && !data.getBoolean("REQUEST_STATUS")) {

                    }
                } else if (requestType.equalsIgnoreCase(getString(R.string.tag_update))) {
                    if (status) {
                        updateCartCount();
                        adapter.notifyItemChanged(data.getInt("product_position"));
                    }
                } else if (requestType.equalsIgnoreCase(getString(R.string.delete))) {
                    if (status) {
                        updateCartCount();
                        adapter.notifyItemChanged(data.getInt("product_position"));
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * On success, the most recently tapped row is rebound so its wishlist icon is redrawn from the
     * store. pendingPosition holds only the latest tap.
     */
    private void handleWishListResponse(Message message) {
        try {
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            if (status) {
                this.adapter.notifyItemChanged(this.pendingPosition);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the sort-options reply, which also starts the first page. When there is a category,
     * its sort order is turned into a sort_by value and the first option with that value is
     * selected. For example, "price-desc" maps to the price_desc string, and an option at index 2
     * with that sort_by gives selectedSort 2.
     */
    private void handleSortResponse(Message message) {
        try {
            Bundle data = message.getData();
            if (data.getBoolean("REQUEST_STATUS")) {
                // The options list is replaced whole and keeps the reply's order, which is also
                // the dialog's order.
                this.sortItems = (ArrayList<SortItems>) data.getSerializable(getResources().getString(R.string.avail_soting_type_list));
                if (this.category != null) {
                    this.sortOrder = this.getSortOrderLabel(this.category.getSortOrder());
                }

                if (!TextUtils.isEmpty(this.sortOrder)) {
                    // Only the first option whose sort_by equals sortOrder is selected. Without a
                    // category, sortOrder keeps its current value, so at startup the loop is
                    // skipped and no option is preselected.
                    for (int i = 0; i < this.sortItems.size(); i++) {
                        SortItems item = this.sortItems.get(i);
                        if (!TextUtils.isEmpty(item.getSort_by())) {
                            if (this.sortOrder.equals(item.getSort_by())) {
                                this.selectedSort = i;
                                break;
                            }
                        }
                    }
                }

                // The first page is requested only when none is in flight and the device is
                // online; otherwise the error screen is shown with the internet message.
                if (!this.loadingMore && networkChecker.isConnected()) {
                    loadProducts();
                    this.loadingMore = true;
                } else {
                    this.progressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }
                updateSortColors();
            } else {
                this.sortLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Maps the collection's sort order to the matching sort option value.
     */
    private String getSortOrderLabel(String sortOrderStr) {
        LogUtil.log("PLPg-getSortOrder-sortOrder-" + sortOrderStr);

        // Patterns are tested as substrings in this order, so "created-desc" maps to created_desc
        // before the looser "created" test, which then catches "created-asc". "alpha-asc" or
        // "title-ascending" give title_asc. With no match, the category's raw sort order is
        // returned, so callers need a category; handleSortResponse calls this only when one is
        // set.
        if (!TextUtils.isEmpty(sortOrderStr)) {
            if (sortOrderStr.contains("price-desc")) {
                return getString(R.string.price_desc);
            } else if (sortOrderStr.contains("price-asc")) {
                return getString(R.string.price_asc);
            } else if (sortOrderStr.contains("alpha-desc") || sortOrderStr.contains("title-descending")) {
                return getString(R.string.title_desc);
            } else if (sortOrderStr.contains("alpha-asc") || sortOrderStr.contains("title-ascending")) {
                return getString(R.string.title_asc);
            } else if (sortOrderStr.contains("created-desc")) {
                return getString(R.string.created_desc);
            } else if (sortOrderStr.contains("created")) {
                return getString(R.string.created_asc);
            } else if (sortOrderStr.contains("manual")) {
                return getString(R.string.manual_asc);
            } else if (sortOrderStr.contains("best-selling")) {
                return getString(R.string.best_selling_desc);
            }
        }

        return this.category.getSortOrder();
    }

    /**
     * Shows the sort/filter bar only when there are products and at least one button is usable
     * online. A short finished list gets no bar: 4 products with productsEnd set and no filters
     * hide it, while the same 4 products with more pages to come are checked button by button. The
     * sort button needs options loaded and a connection.
     */
    private void updateButtonsVisibility() {
        boolean show = false;
        if (this.products != null && this.products.size() > 0) {
            if (this.productsEnd && this.products.size() < 6 && !this.filtersApplied) {
                show = false;
            } else {
                // sort button.
                if (this.sortItems.size() > 0 && networkChecker.isConnected()) {
                    show = true;
                    sortLayout.setVisibility(View.VISIBLE);
                } else {
                    sortLayout.setVisibility(View.GONE);
                }
                // filter button.
                if (hasFilters) {
                    // The filter button and its divider show whenever filters exist, but they
                    // count toward showing the bar only when online.
                    buttonsDivider.setVisibility(View.VISIBLE);
                    filterLayout.setVisibility(View.VISIBLE);
                    if (networkChecker.isConnected()) {
                        show = true;
                    }
                } else {
                    buttonsDivider.setVisibility(View.GONE);
                    filterLayout.setVisibility(View.GONE);
                }
            }
            if (show) {
                buttonsLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }
        } else {
            buttonsLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
        // Applied filters force the bar visible after all the checks above, even when the list is
        // empty.
        if (this.filtersApplied) {
            buttonsLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the filter-list reply, what code 33. Only a reply tagged with the list key is used,
     * and it is ignored while filters are applied so the user's selections are kept. An empty list
     * hides the filter button.
     */
    private void handleFilterResponse(Message message) {
        try {
            LogUtil.log("PLPg-_handleFilterResponse");
            Bundle data = message.getData();
            if (data.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                if (!this.filtersApplied) {
                    this.filters = (ArrayList<FilterModel>) data.getSerializable(getString(R.string.list));
                    if (this.filters != null && this.filters.size() == 0) {
                        this.filterLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Check true/false for filter availability.
     */
    private void handleFilterAvailability(Message message) {
        try {
            Bundle data = message.getData();
            // This is the reply to request 34 sent in onServiceConnected. A failed reply leaves
            // hasFilters unchanged, which is false by default.
            if (data.getBoolean("REQUEST_STATUS")) {
                this.hasFilters = data.getBoolean(getString(R.string.filter));
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles a category-products reply, what code 13. Unlike a page reply, it replaces the list
     * instead of appending. The adapter is notified or created, the paging state is taken from the
     * reply, and the view returns to the top.
     */
    private void handleCategoryProducts(Message message) {
        try {
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            this.progressBar.setVisibility(View.GONE);
            this.productRecycler.setVisibility(View.VISIBLE);
            if (status) {
                // notifyDataSetChanged is enough when an adapter exists, because the adapter reads
                // the replaced field directly.
                this.products = (ArrayList<ProductModel>) data.getSerializable(getResources()
                        .getString(R.string.product_list));
                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                } else {
                    refreshProductList(false);
                }
                // Paging continues from this reply's cursor and end flag, as it does after a page
                // reply.
                this.productsEnd = data.getBoolean("products_end");
                this.pageTag = data.getString("TAG");

                this.productRecycler.scrollToPosition(0);
            }
            // Runs after a failure too, so the bar matches the current list.
            updateButtonsVisibility();
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles every page reply, both what code 5 and the tagged launch's 59. Spinners and
     * loadingMore are cleared first. A successful page is appended; an empty page either marks the
     * end or asks again; a failure shows a footer or full-screen error, depending on whether
     * products are already shown.
     */
    private void handleProductListResponse(Message message) {
        this.progressBar.setVisibility(View.GONE);
        this.productRecycler.setVisibility(View.VISIBLE);
        try {
            Bundle data = message.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            // An absent value defaults to true, so out-of-stock choices stay available.
            this.showOutOfStock = data.getBoolean(getString(R.string.json_key_show_out_of_stock_products), true);
            this.loadingMore = false;
            this.footerProgress.setVisibility(View.GONE);

            if (status) {
                ArrayList<ProductModel> fetchedProducts = (ArrayList<ProductModel>) data.getSerializable(getResources()
                        .getString(R.string.product_list));
                // This reply's cursor and end flag drive the next scroll-triggered request.
                this.productsEnd = data.getBoolean("products_end");
                this.pageTag = data.getString("TAG");

                // A reply title, when present and non-empty, replaces the toolbar title.
                if (data.containsKey(getString(R.string.title))) {
                    this.screenTitle = data.getString(getString(R.string.title));
                    if (!TextUtils.isEmpty(this.screenTitle)) {
                        setToolbarTitle(Html.fromHtml(this.screenTitle));
                    }
                }
                // Pages are appended in the order their replies arrive, and the end text appears
                // with the last page.
                if (fetchedProducts != null && fetchedProducts.size() > 0) {
                    errorScreen.setVisibility(View.GONE);
                    this.products.addAll(fetchedProducts);
                    refreshProductList(false);

                    if (this.productsEnd) {
                        footerEndText.setVisibility(View.VISIBLE);
                        footerEndText.setText(getString(R.string.product_list_end));
                    }
                } else {
                    // An empty page while products are shown: at the end the end text is shown;
                    // otherwise the next page is requested at once. loadingMore was cleared above,
                    // so loadProducts may send it.
                    if (this.products != null && this.products.size() >= 1) {
                        if (this.productsEnd) {
                            footerEndText.setVisibility(View.VISIBLE);
                            footerEndText.setText(getString(R.string.product_list_end));
                        } else {
                            loadProducts();
                            footerProgress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No products at all and no more pages: the empty-state message depends on
                        // filtersApplied, and retry and the bar are hidden.
                        if (this.productsEnd) {
                            // set the text for no data.
                            if (this.filtersApplied) {
                                showEmptyState(getString(R.string.no_prod_for_filter));
                            } else {
                                showEmptyState(getString(R.string.no_prod_for_category));
                            }
                            retryButton.setVisibility(View.GONE);

                            buttonsLayout.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);

                        } else {
                            loadProducts();
                            footerProgress.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Beyond hiding the spinners, a failure changes the screen only when it carries a
                // message. With products shown, the footer gets the error text. With none,
                // filtered listings get the empty state and others the error state, with retry
                // hidden in both.
                if (data.containsKey(getString(R.string.message))) {
                    String errorMessage = data.getString(getString(R.string.message));
                    if (this.products != null && this.products.size() >= 1) {
                        footerProgress.setVisibility(View.GONE);
                        footerEndText.setVisibility(View.VISIBLE);
                        footerEndText.setText(R.string.popular_product_end_error);
                    } else {
                        if (this.filtersApplied) {
                            showEmptyState(errorMessage);
                        } else {
                            showErrorState(errorMessage);
                        }
                        retryButton.setVisibility(View.GONE);
                    }
                }
            }

            // The reply's filter flag, when present, sets the filter colours directly.
            if (data.containsKey(getString(R.string.filter))) {
                if (data.getBoolean(getString(R.string.filter))) {
                    this.filterText.setTextColor(getResources().getColor(R.color.blackish_green));
                    this.filterIcon.setColorFilter(getResources().getColor(R.color.blackish_green));
                } else {
                    this.filterText.setTextColor(getResources().getColor(R.color.gray_icon));
                    this.filterIcon.setColorFilter(getResources().getColor(R.color.gray_icon));
                }
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
        // This call sits outside the try, so the bar is updated even when handling throws.
        updateButtonsVisibility();
    }

    /**
     * Builds a new adapter when none exists or the view mode changed, since holders are inflated
     * for one mode; otherwise it only notifies. An empty list hides the recycler without creating
     * an adapter.
     */
    private void refreshProductList(boolean screenModeChanged) {
        LogUtil.log("PLPg-invalidateProductList");
        if (this.products != null && this.products.size() > 0) {
            if (this.adapter == null || screenModeChanged) {
                adapter = new ProductAdapter(footerView, this);
                this.productRecycler.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            this.productRecycler.setVisibility(View.VISIBLE);
            if (this.showSubtitle) {
                actionBar.setSubtitle(this.products.size() + " items");
            }
        } else {
            this.productRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the error screen with only its description. A null or empty message leaves the
     * previous description text. Unlike showErrorState, the sort/filter bar is not hidden.
     */
    private void showEmptyState(String errorMessage) {
        this.errorScreen.setVisibility(View.VISIBLE);
        this.errorTitle.setVisibility(View.GONE);
        this.errorDescription.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(errorMessage)) {
            this.errorDescription.setText(errorMessage);
        }
    }

    /**
     * Works like showEmptyState but also hides the sort/filter bar.
     */
    private void showErrorState(String errorMessage) {
        this.errorScreen.setVisibility(View.VISIBLE);
        this.errorTitle.setVisibility(View.GONE);
        this.errorDescription.setVisibility(View.VISIBLE);
        this.buttonsLayout.setVisibility(View.GONE);
        this.bottomLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(errorMessage)) {
            this.errorDescription.setText(errorMessage);
        }
    }

    /**
     * Loads a product image in up to two tries. The first is resized to halfWidthPx on both sides,
     * for example 240 × 240, and center-cropped. If that fails, it retries without the resize. A
     * second failure shows the no-image icon, with a gray background in list mode. A null
     * imageInfo goes straight to the placeholder. The progress bar is hidden on every outcome.
     */
    private void loadImage(Picasso picasso, final ImageView productImage, final ProgressBar imageProgress,
                           final ImageInfo imageInfo, final boolean isGrid) {
        if (imageInfo != null) {
            final int width = halfWidthPx;
            final int height = halfWidthPx;

            // Picasso loads asynchronously, and the callback tells when to hide the progress bar
            // or fall back.
            picasso.load(imageInfo.getSrc()).resize(width, height)
                    .transform(new ru.truba.touchgallery.ScaleTransformation(ProductActivity.this, width, height)).centerCrop()
                    .into(productImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            // Retry without resizing before falling back to the placeholder.
                            picasso.load(imageInfo.getSrc()).transform(new ru.truba.touchgallery.ScaleTransformation(ProductActivity.this, width, height))
                                    .into(productImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            if (!isGrid)
                                                productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
                                            imageProgress.setVisibility(View.GONE);
                                            productImage.setImageResource(R.drawable.icon_product_no_image);
                                        }
                                    });
                        }
                    });

        } else {
            if (!isGrid) productImage.setBackgroundColor(getResources().getColor(R.color.image_background_gray));

            productImage.setImageResource(R.drawable.icon_product_no_image);
            imageProgress.setVisibility(View.GONE);
        }
    }


    /**
     * It gets triggered on clicking of sort layout and sort text.
     */
    private class SortClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            LogUtil.log("PLPg-SortOnClickListener-onClick");
            // The sort dialog opens only after options have arrived and some products are shown.
            if (sortItems.size() > 0 && products != null && products.size() > 0) {
                showSortDialog();
            }
        }
    }

    /**
     * Routes service replies by what code, which matches the request id that was sent. The handler
     * is created in onCreate on the main thread, so the handle methods run there and can change
     * views. Codes 5 and 59 both carry product pages; unknown codes go to Handler's default
     * handling.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 5:
                    handleProductListResponse(message);
                    break;
                case 9:
                    handleCartResponse(message);
                    break;
                case 10:
                    handleWishListResponse(message);
                    break;
                case 12:
                    handleSortResponse(message);
                    break;
                case 13:
                    handleCategoryProducts(message);
                    break;
                case 33:
                    handleFilterResponse(message);
                    break;
                case 34:
                    handleFilterAvailability(message);
                    break;
                case 59:
                    handleProductListResponse(message);
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    /**
     * Adapter over the activity's products list plus one footer row. Product rows are built for
     * the mode in gridMode when created. Row actions come from the configured actions JSON and are
     * tagged with the row position, so the listeners can find the product.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final View footerView;
        private final int columnCount = 1;
        private final Context context;
        private Picasso imageLoader;
        private String productActionsJson;
        private Bitmap likeBitmap = null, likeHoverBitmap = null;
        private AddToCartListener addToCartListener = null;
        private WishListListener wishListListener = null;
        private ShareListener shareListener = null;

        /**
         * The like bitmaps are decoded once and shared by this adapter's rows. The actions JSON is
         * read once from preferences; an empty value gives rows no action views.
         */
        public ProductAdapter(View footerView, Context context) {
            this.context = context;
            this.footerView = footerView;
            this.imageLoader = Picasso.with(this.context);
            this.likeBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
            this.likeHoverBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.like_icon_hover);
            this.wishListListener = new WishListListener();
            this.addToCartListener = new AddToCartListener(true);
            this.shareListener = new ShareListener();
            this.productActionsJson = prefs.getString(getString(R.string.product_actions_plp), "");
        }

        /**
         * The footer follows the last product: with 10 products it is position 10, and with none
         * it is position 0.
         */
        public boolean isFooterPosition(int position) {
            if (products != null && products.size() > 0) {
                return position == products.size();
            } else {
                return position == 0;
            }
        }

        /**
         * 2 marks the footer and 1 a product; onCreateViewHolder and onBindViewHolder switch on
         * the same values.
         */
        @Override
        public int getItemViewType(int position) {
            if (this.isFooterPosition(position)) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder aViewHolder = null;
            switch (viewType) {
                case 1:
                    // Grid images: "square" uses halfWidthPx for both sides, less 2.5 item margins
                    // in height, so 240 px with an 8 px margin gives 240 × 220. "vertical" first
                    // makes the height 1.5 times the width, giving 360 − 20 = 340. Other types
                    // keep the layout's own sizes (−1).
                    if (gridMode) {

                        View itemView;
                        int imageWidth = -1, imageHeight = -1;
                        if (imageConfig != null) {
                            switch (imageConfig.getImage_view_type()) {
                                case "square":
                                    imageWidth = halfWidthPx;
                                    imageHeight = halfWidthPx;
                                    imageHeight -= (int) (getResources().getDimension(R.dimen.item_margin) * 2.5);

                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_grid_item_1, null);
                                    break;
                                case "vertical":
                                    imageWidth = halfWidthPx;
                                    imageHeight = (int) (halfWidthPx * 1.5);
                                    imageHeight -= (int) (getResources().getDimension(R.dimen.item_margin) * 2.5);

                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_grid_item_1, null);
                                    break;
                                default:
                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_grid_item, null);
                                    break;
                            }
                        } else {
                            itemView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.product_grid_item, null);
                        }

                        aViewHolder = new ProductViewHolder(itemView, imageWidth, imageHeight);

                    } else {

                        View itemView;
                        int imageWidth = -1, imageHeight = -1;
                        // List images: "square" uses the product_listitem_width dimension for both
                        // sides, and "vertical" uses 1.5 times it for the height, so 100 px wide
                        // gives 150 high. The margin correction is applied only in the grid.
                        if (imageConfig != null) {
                            switch (imageConfig.getImage_view_type()) {
                                case "square":
                                    imageWidth = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    imageHeight = imageWidth;

                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_list_item_1, null);
                                    break;
                                case "vertical":
                                    imageWidth = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    imageHeight = (int) (imageWidth * 1.5);

                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_list_item_1, null);
                                    break;
                                default:
                                    itemView = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.product_list_item, null);
                                    break;
                            }
                        } else {
                            itemView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.product_list_item, null);
                        }

                        aViewHolder = new ProductViewHolder(itemView, imageWidth, imageHeight);
                    }
                    break;
                case 2:
                    // Each footer holder wraps the single footerView, and there is only one footer
                    // position.
                    aViewHolder = new FooterHolder(this.footerView);
                    break;
            }
            return aViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Only product rows need binding; the activity updates the footer view directly.
            switch (holder.getItemViewType()) {
                case 1:
                    if (holder instanceof ProductViewHolder) {
                        ProductViewHolder gridHolder = (ProductViewHolder) holder;

                        // position is below products.size() here, because only the last position
                        // is the footer.
                        final ProductModel item = products.get(position);
                        DebugLog.log("Product list size..", String.valueOf(products.size()));


                        // The list layout's add-to-cart button is hidden; cart actions come from
                        // the actions strip.
                        if (gridHolder.addToCartButton != null)
                            gridHolder.addToCartButton.setVisibility(View.GONE);

                        // Out-of-stock items are dimmed to half opacity with the label shown.
                        // Otherwise the label is INVISIBLE in the grid, keeping its space, and
                        // GONE in the list.
                        if (item.isOutOfStock()) {
                            gridHolder.productImage.setAlpha(0.5f);
                            gridHolder.outOfStockText.setVisibility(View.VISIBLE);
                        } else {
                            gridHolder.productImage.setAlpha(1.0f);
                            if (gridMode)
                                gridHolder.outOfStockText.setVisibility(View.INVISIBLE);
                            else
                                gridHolder.outOfStockText.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(item.getTitle())) {
                            gridHolder.titleText.setText(Html.fromHtml(item.getTitle()));
                        } else {
                            gridHolder.titleText.setText("");
                        }

                        // Keeps the wish icon drawn above the product image.
                        gridHolder.wishIcon.bringToFront();

                        loadImage(this.imageLoader, gridHolder.productImage, gridHolder.imageProgress, item.getImageInfo(), gridMode);

                        try {
                            // Holders are recycled, so action views left from the previous product
                            // are removed before rebuilding.
                            gridHolder.actionsLayout.removeAllViews();

                            if (!TextUtils.isEmpty(this.productActionsJson)) {
                                // The JSON is parsed on every bind. A parse error is caught below
                                // and leaves the strip as built so far.
                                JSONArray actionsArray = new JSONArray(this.productActionsJson);
                                LayoutInflater ltInflater = getLayoutInflater();
                                for (int i = 0; i < actionsArray.length(); i++) {
                                    JSONObject jsonObject = actionsArray.getJSONObject(i);
                                    String type = jsonObject.getString("type");
                                    // Entries with layout_id "1" add an icon action: favourite,
                                    // share or add to cart. Any other entry replaces the whole
                                    // strip with a quantity stepper, so a stepper removes the
                                    // icons added before it.
                                    if (jsonObject.getString("layout_id").equals("1")) {

                                        View layout = ltInflater.inflate(R.layout.product_action_item, null);
                                        ImageView icon = (ImageView) layout.findViewById(R.id
                                                .product_action_item_imgView);
                                        // Entries of an unknown type are inflated but not added.
                                        boolean add = true;
                                        if (type.equals(getString(R.string.product_action_fav))) {
                                            // The favourite icon shows the hover bitmap when the
                                            // product is already in the wishlist, and falls back
                                            // to the drawable when the decoded bitmap is null.
                                            boolean isWishListItem = wishListStore.getWishListPosition(item) != -1;
                                            Bitmap likeIcon = isWishListItem ? likeHoverBitmap : likeBitmap;
                                            if (likeIcon != null) {
                                                icon.setImageBitmap(likeIcon);
                                            } else {
                                                icon.setImageResource(R.drawable.fav);
                                            }
                                            layout.setOnClickListener(this.wishListListener);
                                        } else if (type.equals(getString(R.string.product_action_share))) {
                                            icon.setImageResource(R.drawable.share);
                                            layout.setOnClickListener(this.shareListener);
                                        } else if (type.equals(getString(R.string.product_action_addtocart))) {
                                            icon.setImageResource(R.drawable.add_to_cart_icon_listing);
                                            layout.setOnClickListener(this.addToCartListener);
                                        } else {
                                            add = false;
                                        }

                                        // The divider is hidden on the view made for the last
                                        // entry of the array.
                                        if (actionsArray.length() - 1 == i) {
                                            TextView textView = (TextView) layout.findViewById(
                                                    R.id.product_action_item_divider);
                                            textView.setVisibility(View.GONE);
                                        }
                                        // The row position is stored as the tag, and the listeners
                                        // read it to look up the product.
                                        layout.setTag(position);
                                        if (add)
                                            gridHolder.actionsLayout.addView(layout);
                                    } else {
                                        gridHolder.actionsLayout.removeAllViews();

                                        // Current cart quantity of this product, 0 when it is not
                                        // in the cart, shown between the minus and plus icons.
                                        final int productCartQuantity = wishListStore.getCartQuantity(item, 0);
                                        View addToCartLayout = ltInflater.inflate(R.layout
                                                .product_action_grid_addtocart_layout_2, null);
                                        // In list mode, the list version of the stepper layout
                                        // replaces the grid version.
                                        if (!gridMode) {
                                            addToCartLayout = ltInflater.inflate(R.layout
                                                    .product_action_addtocart_layout_2, null);
                                        }
                                        ImageView addIcon = (ImageView) addToCartLayout.findViewById(R.id
                                                .product_item_addtocart_plus);
                                        ImageView removeIcon = (ImageView) addToCartLayout.findViewById(R.id
                                                .product_item_addtocart_minus);
                                        final TextView textView = (TextView) addToCartLayout.findViewById(R.id
                                                .product_item_addtocart_total_quantity);
                                        // Both icons carry the row position, so their listeners
                                        // can find the product.
                                        addIcon.setTag(position);
                                        removeIcon.setTag(position);

                                        addIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(ProductActivity.this, R.color.green));
                                        removeIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(ProductActivity.this, R.color.green));

                                        textView.setText(String.valueOf(productCartQuantity));
                                        // The plus icon uses a listener without options, so when
                                        // online it always adds one unit of the first variant with
                                        // an add request.
                                        addIcon.setOnClickListener(new AddToCartListener(false));
                                        // An empty listener makes the strip clickable, so taps on
                                        // it are consumed there and do not open the product
                                        // details.
                                        gridHolder.actionsLayout.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        });
                                        removeIcon.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                LogUtil.log("PLPg-product_action_LinearLayout-removeCartLayout");
                                                try {
                                                    // Minus does nothing while the shown quantity is
                                                    // "0". The new quantity is the shown one minus one:
                                                    // 3 becomes an update to 2, and 1 becomes a delete.
                                                    // The first variant is always used.
                                                    // handleCartResponse dismisses the dialog when the
                                                    // reply arrives.
                                                    if (!textView.getText().toString().equals("0")) {
                                                        Integer tag = (Integer) view.getTag();
                                                        if (tag != null) {
                                                            if (networkChecker.isConnected()) {
                                                                int quantity = Integer.parseInt(textView.getText()
                                                                        .toString()) - 1;
                                                                if (products != null && products.size() > 0) {
                                                                    ProductModel productModel = products.get(tag);
                                                                    loadingDialog.setMessage(getResources().getString(R.string
                                                                            .please_wait));
                                                                    loadingDialog.show();
                                                                    ShoppingCartItem cartItem = new ShoppingCartItem();
                                                                    cartItem.setProduct(productModel);
                                                                    cartItem.setQuantity(quantity);
                                                                    cartItem.setVariantIndex(0);
                                                                    cartItem.setVariant_id(productModel.getVariantList()
                                                                            .get(0).getVariants_Id());

                                                                    Bundle parameters = new Bundle();
                                                                    if (quantity > 0) {
                                                                        parameters.putString("TAG", getString(R.string.tag_update));
                                                                        parameters.putInt("ID", quantity);
                                                                    } else {
                                                                        parameters.putString("TAG", getString(R.string.delete));
                                                                    }
                                                                    parameters.putString(getString(R.string.tag_analytics_feature_name),
                                                                            getString(R.string.tag_analytics_productlisting));
                                                                    parameters.putSerializable(getString(R.string.cart_item), cartItem);
                                                                    parameters.putInt("product_position", tag);
                                                                    // handleCartResponse reads product_position from the
                                                                    // reply to pick the row to rebind.
                                                                    sendRequest(9, parameters);
                                                                }
                                                            } else {
                                                                showMessage(getResources().getString(R.string.internet_unavailble));
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A failure after the dialog was shown would leave
                                                    // it up, so it is dismissed here.
                                                    if (loadingDialog.isShowing()) {
                                                        loadingDialog.dismiss();
                                                    }
                                                    new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                                                            getResources().getString(R.string.api_key), ProductActivity.this.getClass().getSimpleName()).execute();
                                                }
                                            }
                                        });
                                        gridHolder.actionsLayout.addView(addToCartLayout);

                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The regular price is struck through. It is made visible only when the
                        // first variant has a discount and a positive original price.
                        gridHolder.mrpText.setPaintFlags(gridHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        try {
                            if (item.getVariantList() != null && item.getVariantList().size() > 0) {

                                Variant variant = item.getVariantList().get(0);

                                // Format the variant price for display.
                                float price = variant.getPrice();
                                gridHolder.discountedPriceText.setText(appHelper.formatPrice((String.valueOf(price))));

                                // With a total_discount of 25, a price of 15 and an original price
                                // of 20, the row shows the formatted 15, the percent-off text
                                // built from 25, and 20 struck through. A zero discount hides the
                                // regular price and keeps the percent text's space with INVISIBLE.
                                float perf = variant.getTotal_discount();
                                if (perf > 0) {
                                    String discountPercentage = appHelper.formatDiscount((String.valueOf(perf)));
                                    gridHolder.discountPercentText.setVisibility(View.VISIBLE);
                                    gridHolder.discountPercentText.setText(String.format
                                            (getString(R.string.msg_percentage_off), discountPercentage));

                                    final float discount;
                                    float fp = variant.getOriginal_price();

                                    if (fp > 0) {
                                        discount = fp;
                                    } else {
                                        discount = 0;
                                    }
                                    // Show the regular price only when one is set.
                                    if (discount > 0) {
                                        gridHolder.mrpText.setVisibility(View.VISIBLE);
                                        gridHolder.mrpText.setText(appHelper.formatPrice(String.valueOf(discount)));
                                    } else {
                                        gridHolder.mrpText.setVisibility(View.GONE);
                                    }
                                } else {
                                    gridHolder.mrpText.setVisibility(View.GONE);
                                    gridHolder.discountPercentText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }

                        // Tapping the row opens ProductDetailsActivity with the product and its
                        // first variant id, scaling up from the tapped row.
                        gridHolder.rootView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LogUtil.log("PLPg-gridItemHolder-setOnClickListener-id-" +
                                        item.getProduct_id());

                                Intent detailsIntent = new Intent(context, ProductDetailsActivity.class);
                                detailsIntent.putExtra("TAG", item);
                                detailsIntent.putExtra("ID", getVariantId(item));

                                Bundle options;
                                options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(),
                                        view.getHeight()).toBundle();

                                context.startActivity(detailsIntent, options);
                            }
                        });

                        // The holder records the bound position and is set as its root view's tag.
                        gridHolder.boundPosition = position;
                        gridHolder.rootView.setTag(gridHolder);
                    }
                    break;

                case 2:

                    break;
            }

        }

        /**
         * Returns the first variant's id, or "0" when the product has no variants.
         */
        private String getVariantId(ProductModel item) {
            String variantId = "0";
            if (item.getVariantList() != null && item.getVariantList().size() > 0) {
                variantId = item.getVariantList().get(0).getVariants_Id();
            }
            return variantId;
        }

        /**
         * There is always at least one row, the footer: 10 products give 11 rows, and none gives
         * 1.
         */
        @Override
        public int getItemCount() {
            if (products != null && products.size() > 0) {
                return products.size() + 1;
            } else {
                return 1;
            }
        }

        /**
         * Looks up the row's views once. The ids for title, image and wish icon differ between
         * grid and list layouts and are chosen from gridMode at construction. A width of -1 leaves
         * the image size from the layout.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {
            int boundPosition;
            View rootView;
            TextView titleText, outOfStockText, mrpText, discountedPriceText, discountPercentText;
            ImageView productImage, wishIcon, shareIcon;
            LinearLayout actionsLayout;
            ProgressBar imageProgress;
            Button addToCartButton;

            public ProductViewHolder(View itemView, int width, int height) {
                super(itemView);
                rootView = itemView;

                if (gridMode) {
                    this.titleText = (TextView) itemView.findViewById(R.id.txt_product_title);
                    this.productImage = (ImageView) itemView.findViewById(R.id.imageview_product);
                    this.wishIcon = (ImageView) itemView.findViewById(R.id.imageview_wish_icon);
                } else {
                    this.titleText = (TextView) itemView.findViewById(R.id.txtView_product_name);
                    this.productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                    this.wishIcon = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                    this.addToCartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                }
                if (width != -1) {
                    productImage.getLayoutParams().width = width;
                    productImage.getLayoutParams().height = height;
                }
                this.imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                this.outOfStockText = (TextView) itemView.findViewById(R.id.out_of_stock);

                this.actionsLayout = (LinearLayout) itemView.findViewById(R.id.product_action_linearLayout);
                this.shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                this.discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                this.mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                this.discountPercentText = (TextView) itemView.findViewById(R.id.txt_discount_percent);
            }


        }

        public class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View footerView) {
                super(footerView);
            }
        }

        /**
         * A wishlist tap records the position for handleWishListResponse and shows a message that
         * depends on whether the product is already in the wishlist. It then sends request 10 with
         * the add tag in both cases.
         */
        class WishListListener implements OnClickListener {
            @Override
            public void onClick(View view) {
                Integer tag = (Integer) view.getTag();
                pendingPosition = tag;
                ProductModel pendingProduct = products.get(tag.intValue());
                LogUtil.log("PLPg-product_action_LinearLayout-WishListClickListener-id-" + pendingProduct.getProduct_id());
                if (wishListStore.getWishListPosition(pendingProduct) != -1) {
                    showMessage(getResources().getString(R.string.remove_from_wishlist));
                } else {
                    showMessage(getResources().getString(R.string.adding_to_wishlist));
                }
                Bundle wishListParams = new Bundle();
                wishListParams.putString("TAG", getString(R.string.add));
                wishListParams.putSerializable(getString(R.string.wish_list), pendingProduct);
                wishListParams.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_productlisting));
                sendRequest(10, wishListParams);
            }
        }

        /**
         * Builds the share text from the share message (app name and product title), two line
         * breaks, and either the deep link (host, product path and product id) when deep linking
         * is enabled, or the product's own URL. An empty title becomes a single space.
         */
        private class ShareListener implements OnClickListener {
            @Override
            public void onClick(View view) {
                try {
                    int pos = (Integer) view.getTag();
                    ProductModel product = products.get(pos);
                    LogUtil.log("PLPg-product_action_LinearLayout-ShareProductClickListener-id-" +
                            product.getProduct_id());
                    Spanned productName = !TextUtils.isEmpty(product.getTitle()) ? Html.fromHtml(product.getTitle()) : Html.fromHtml(" ");
                    String productLink;
                    if (AppConfig.settings != null && AppConfig.settings.is_deep_linking_enable()) {
                        productLink = String.format(getString(R.string.product_share_message1), getString(R
                                        .string.app_name),
                                productName) + getString(R.string.nextline) + getString(R.string
                                .nextline) + getString(R.string.deep_link_host) + getString(R.string
                                .deep_link_product_suburl) + product.getProduct_id();
                    } else {
                        productLink = String.format(getString(R.string.product_share_message1), getString(R
                                        .string.app_name),
                                productName) + getString(R.string.nextline) + getString(R.string
                                .nextline) + product.getProductURL();
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, productLink);
                    startActivity(Intent.createChooser(sendIntent, "Sharing " +
                                    productName + " via " + getString(R.string.app_name)));
                    // After the chooser starts, the share is recorded through analytics with the
                    // product listing as its source.
                    analytics.trackProductShare(ProductActivity.this, product, getString(R.string.tag_analytics_productlisting));
                } catch (Exception e) {
                    new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                            .execute();
                }
            }
        }

        /**
         * Adds a product to the cart from a row. withOptions is true for the cart icon and false
         * for the stepper's plus icon.
         */
        private class AddToCartListener implements OnClickListener {
            boolean withOptions;

            public AddToCartListener(boolean options) {
                this.withOptions = options;
            }

            @Override
            public void onClick(View view) {
                Integer tag = (Integer) view.getTag();
                // A view without an Integer tag is ignored, and a tap while offline only shows a
                // message.
                if (tag != null) {
                    if (networkChecker.isConnected()) {
                        if (products != null && products.size() > 0) {
                            final ProductModel product = products.get(tag.intValue());
                            LogUtil.log("PLPg-product_action_LinearLayout-AddToCartClickListener-id-" + product.getProduct_id());
                            String productOptionsText = "";
                            // Builds one "\nName : value" line per option of the first variant,
                            // pairing product options and variant options by index. Size and Color
                            // with a variant of M and Red give "\nSize : M\nColor : Red".
                            if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                                Variant selectedVariant = product.getVariantList().get(0);
                                ArrayList<ProductOptions> productOptions = product.getOptionList();
                                ArrayList<ProductOptions> selectedVariantOptions = selectedVariant.getOptionList();
                                if (selectedVariantOptions != null && productOptions != null && selectedVariantOptions.size() > 0 && productOptions.size() > 0) {
                                    for (int i = 0; i < selectedVariantOptions.size(); i++) {
                                        ProductOptions option = productOptions.get(i);
                                        ProductOptions selectedVariantOption = selectedVariantOptions.get(i);
                                        productOptionsText += "\n" + option.getName() + " : " + selectedVariantOption.getName();
                                    }
                                }
                            }
                            // Without options, the text is forced to the default title value, so
                            // the direct add below always runs for the plus icon.
                            productOptionsText = !withOptions ? getResources().getString(R.string.default_title_value) : productOptionsText;
                            // A text containing the default title value means there is nothing to
                            // choose, so one unit of the first variant is added directly.
                            // Otherwise, products with options open VariantsChooserDialog, and
                            // products without options get no action.
                            if (productOptionsText.contains(getResources().getString(R.string.default_title_value))) {
                                loadingDialog.setMessage(getResources().getString(R.string.please_wait));
                                loadingDialog.show();
                                ShoppingCartItem cartItem = new ShoppingCartItem();
                                cartItem.setProduct(product);
                                cartItem.setQuantity(1);
                                cartItem.setVariantIndex(0);
                                cartItem.setVariant_id(product.getVariantList().get(0).getVariants_Id());

                                Bundle params = new Bundle();
                                params.putString("TAG", getString(R.string.add));
                                params.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_productlisting));
                                params.putSerializable(getString(R.string.cart_item), cartItem);
                                params.putInt("product_position", tag);
                                sendRequest(9, params);

                            } else {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (product.getOptionList() != null && product.getOptionList().size() > 0)
                                    new VariantsChooserDialog(product, tag, tag).show();
                            }
                        }
                    } else {
                        showMessage(getResources().getString(R.string.internet_unavailble));
                    }
                }
            }
        }

        /**
         * Dialog to choose variants.
         */
        private class VariantsChooserDialog extends Dialog {
            /**
             * The dialog picks one value per option before adding to the cart. selectedValues
             * holds the choice for each option index. Picking a value clears it and every later
             * choice and rebuilds the rows; findVariantIndex turns the choices into variantIndex,
             * and the add button sends the add request for currentVariant.
             */
            private ArrayList<ProductOptions> optionList;
            /**
             * True from initBasicInfo until populateOptions first reaches its selection update, so
             * the first build keeps the variant chosen there instead of searching again.
             */
            private boolean initialized;
            private LinearLayout optionsContainer;
            private TextView addButton;
            private TextView cancelButton;
            private int selectedColor;
            /**
             * productPosition and position are both set from the tapped row, and position is sent
             * as product_position.
             */
            int productPosition = 0;
            private String[] selectedValues;
            Variant selectedVariant = null;
            int variantIndex = 0;
            private Variant currentVariant = null;
            private ProductModel product = null;
            private int quantity = 1;
            private int position;

            public VariantsChooserDialog(ProductModel product, int productPosition, int listPosition) {
                super(ProductActivity.this);
                this.productPosition = productPosition;
                this.product = product;
                this.position = listPosition;
            }

            /**
             * Builds the dialog in order: the initial selection first, then out-of-stock
             * first-option values are hidden when needed, then the option rows, which read both.
             */
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Android needs window features requested before setContentView, so the title bar
                // is removed first.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.variants_chooser);

                this.addButton = (TextView) findViewById(R.id.btn_add_edited_item);
                this.cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);

                this.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int optionPosition = findVariantIndex();
                            // -1 means the choices match a variant and currentVariant is set, so
                            // one add request is sent with its id and index, and the dialog
                            // closes. Otherwise the returned index names the first option without
                            // a choice: with 2 options and only the first chosen, the message
                            // names the second option, while a full set with no matching variant
                            // returns 2 and falls back to "Product".
                            if (optionPosition == -1) {
                                ShoppingCartItem cartItem = new ShoppingCartItem();
                                cartItem.setProduct(product);
                                cartItem.setQuantity(quantity);
                                cartItem.setVariantIndex(variantIndex);
                                cartItem.setVariant_id(currentVariant.getVariants_Id());
                                LogUtil.log("PLPg-VariantsChooser-add-setOnClickListener-id-" + "" + product.getProduct_id());

                                loadingDialog.setMessage(getResources().getString(R.string.please_wait));
                                loadingDialog.show();

                                Bundle params = new Bundle();
                                params.putString("TAG", getString(R.string.add));
                                params.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_productlisting));
                                params.putSerializable(getString(R.string.cart_item), cartItem);
                                params.putInt("product_position", position);
                                sendRequest(9, params);

                                // The dialog closes right after sending, and the blocking progress
                                // dialog stays up until the cart reply.
                                VariantsChooserDialog.this.cancel();
                            } else {
                                String optionName = "Product";
                                if (optionList.size() > optionPosition) {
                                    optionName = optionList.get(optionPosition).getName();
                                }
                                showMessage(getString(R.string.please_select) + optionName);
                                // When the choice is incomplete, no request is sent.
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), VariantsChooserDialog.this.getContext().getClass().getSimpleName())
                                    .execute();
                        }
                    }
                });
                this.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VariantsChooserDialog.this.cancel();
                    }
                });
                this.optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);

                this.selectedColor = getResources().getColor(R.color.border_style_text_color);

                initBasicInfo();
                // When out-of-stock choices may not be shown, values of the first option with no
                // in-stock variant are removed before the rows are built.
                if (!showOutOfStock) {
                    hideOutOfStockOptions();
                }
                populateOptions();
            }

            /**
             * Hide options of out of stock products.
             */
            private void hideOutOfStockOptions() {
                // A first-option value is kept when at least one variant has it as its first
                // option and either does not track quantity or has a quantity of 1 or more. With
                // sizes S, M and L, where every S variant is tracked at 0, the list becomes M and
                // L.
                LogUtil.log("PLPg-hideOutOfStockProducts");
                if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                    // get product options details.
                    ProductOptions option = product.getOptionList().get(0);
                    ArrayList<String> optionValues = option.getValues();
                    ArrayList<String> afterRemovalOfOutOfStockProducts = new ArrayList<String>();
                    for (int i = 0; i < optionValues.size(); i++) {
                        String productOption = optionValues.get(i);
                        ArrayList<Variant> listVariants = product.getVariantList();
                        ArrayList<Variant> availableVariants = new ArrayList<Variant>();
                        for (int j = 0; j < listVariants.size(); j++) {
                            Variant listVariant = listVariants.get(j);
                            ArrayList<ProductOptions> variantOptions = listVariant.getOptionList();

                            // Variants without options are skipped.
                            if (variantOptions.size() > 0) {
                                if (productOption.equalsIgnoreCase(variantOptions.get(0).getName())) {
                                    boolean qtyCheck = false;
                                    if (listVariant.isQuantityCheck() && listVariant.getQuantity() < 1) {
                                        qtyCheck = false;
                                    } else {
                                        qtyCheck = true;
                                    }
                                    if (qtyCheck) {
                                        availableVariants.add(listVariants.get(j));
                                    }
                                }
                            }
                        }
                        if (availableVariants.size() > 0) {
                            afterRemovalOfOutOfStockProducts.add(optionValues.get(i));
                        }
                    }
                    option.setValues(afterRemovalOfOutOfStockProducts);
                }
            }

            /**
             * Sizes selectedValues to the option count, each filled with "", then picks the
             * starting variant: the first one, or, with out-of-stock hidden, the first in stock.
             * Its option values become the initial choices. If no variant is in stock, index 0 is
             * kept.
             */
            private void initBasicInfo() {
                LogUtil.log("PLPg-initBasicInfo");
                this.optionList = this.product.getOptionList();
                if (optionList != null) {
                    this.selectedValues = new String[this.optionList.size()];
                    Arrays.fill(this.selectedValues, "");
                }

                initialized = true;

                if (variantIndex != -1) {
                    // Runs only when the product has at least variantIndex + 1 variants, which at
                    // this point means at least one, since variantIndex starts at 0.
                    if (this.product.getVariantList() != null && this.product.getVariantList().size() > variantIndex) {
                        variantIndex = 0;
                        if (!showOutOfStock) {
                            ArrayList<Variant> variants = this.product.getVariantList();
                            for (int i = 0; i < variants.size(); i++) {
                                Variant variant = variants.get(i);
                                boolean qtyCheck = true;
                                if (variant.isQuantityCheck()) {
                                    if (variant.getQuantity() < 1) {
                                        qtyCheck = false;
                                    } else {
                                        qtyCheck = true;
                                    }
                                }
                                if (qtyCheck) {
                                    variantIndex = i;
                                    break;
                                }
                            }
                        }
                        currentVariant = this.product.getVariantList().get(variantIndex);
                        selectVariantValues();
                    }
                }
            }

            /**
             * Populate options.
             */
            private void populateOptions() {
                // Rebuilds every option row from selectedValues. A single option whose values
                // include the default title value gets no rows, since there is nothing to choose.
                LogUtil.log("PLPg-populateProductInfo");
                String variantTitle = getString(R.string.select_varient) + " ";
                ArrayList<ProductOptions> optionList;
                // When the AppConfig setting is on, later options list only the values still
                // possible after the earlier choices.
                if (AppConfig.settings.is_dependant_product_options()) {
                    optionList = getDependentOptions();
                } else {
                    optionList = this.optionList;
                }
                boolean add = true;
                if (optionList != null && optionList.size() == 1) {
                    if (optionList.get(0).getValues().contains(getString(R.string.default_title_value))) {
                        add = false;
                    }
                }
                if (add && optionList != null && optionList.size() > 0) {
                    final LayoutInflater layoutInflater = getLayoutInflater();

                    for (int i = 0; i < optionList.size(); i++) {
                        final ProductOptions productOption = optionList.get(i);
                        // An option left with no values, for instance after hideOutOfStockOptions,
                        // gets no row.
                        if (productOption.getValues().size() > 0) {
                            final View optionsLayout = layoutInflater.inflate(R.layout.product_options_container, null);
                            final FlowLayout optionValuesFlowLayout = (FlowLayout) optionsLayout.findViewById(R.id
                                    .action_product_details_option_1_FlowLayout);
                            final ArrayList<String> optionValues = productOption.getValues();
                            final TextView optionHeadingText = (TextView) optionsLayout.findViewById(R.id
                                    .action_product_details_option_1_TextView);
                            optionHeadingText.setText(String.format("%s%s", variantTitle, productOption.getName()));
                            // The option list used here, dependent or not, keeps the original
                            // positions, so index i matches selectedValues.
                            final String selectedValue = this.selectedValues[i];

                            for (int option = 0; option < optionValues.size(); option++) {
                                View productOptionVariantLayout = layoutInflater.inflate(R.layout
                                        .product_options_layout, null);
                                final TextView valueTextView = (TextView) productOptionVariantLayout.findViewById(R.id
                                        .product_options_textView);
                                String productOptionValue = optionValues.get(option);
                                // The chip for the current choice gets the selected border and
                                // colour.
                                if (productOptionValue.equals(selectedValue)) {
                                    productOptionVariantLayout.setBackground(getResources().getDrawable(R.drawable
                                            .selected_rectangle_border));
                                    valueTextView.setTextColor(this.selectedColor);
                                }

                                if (!TextUtils.isEmpty(productOptionValue))
                                    valueTextView.setText(Html.fromHtml(productOptionValue));
                                else
                                    valueTextView.setText(" ");

                                FlowLayout.FlowLayoutParams params = new FlowLayout
                                        .FlowLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout
                                        .LayoutParams.WRAP_CONTENT);
                                params.rightMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));
                                params.topMargin = (int) (getResources().getDimension(R.dimen.top_margin_10));
                                productOptionVariantLayout.setLayoutParams(params);
                                productOptionVariantLayout.setTag(productOptionValue);
                                final int capturedIndex = i;
                                // Choosing a value clears this option and every later one before
                                // setting it, then rebuilds. With 3 options, a choice in option 1
                                // empties options 1 and 2, so option 2 must be picked again
                                // against the new value.
                                productOptionVariantLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The container is emptied first because populateOptions
                                        // appends new rows.
                                        optionsContainer.removeAllViews();
                                        for (int i1 = capturedIndex; i1 < selectedValues.length; i1++) {
                                            selectedValues[i1] = "";
                                        }
                                        // The chip's tag holds its value text.
                                        selectedValues[capturedIndex] = (String) view.getTag();
                                        populateOptions();
                                    }
                                });
                                optionValuesFlowLayout.addView(productOptionVariantLayout);
                            }
                            this.optionsContainer.addView(optionsLayout);
                        }
                    }
                    // On the first build, initBasicInfo has already set variantIndex, so the
                    // search is skipped. Later builds search from the new choices before
                    // currentVariant is updated.
                    if (!initialized) {
                        findVariantIndex();
                    }
                    initialized = false;
                    updateSelectedVariant();
                } else {
                    if (!add) {
                        if (!initialized) {
                            findVariantIndex();
                        }
                        initialized = false;
                        updateSelectedVariant();
                    }
                }
                // A final search from the current choices runs on every build and leaves
                // variantIndex at the matching variant, or at -1.
                findVariantIndex();
            }

            /**
             * Sets currentVariant from variantIndex, or to null when the index is -1 or out of
             * range.
             */
            private void updateSelectedVariant() {
                if (variantIndex != -1) {
                    if (product.getVariantList() != null && product.getVariantList().size() > variantIndex) {
                        currentVariant = product.getVariantList().get(variantIndex);
                    } else {
                        currentVariant = null;
                    }
                } else {
                    currentVariant = null;
                }
                if (currentVariant != null) {
                    float oldPrice = currentVariant.getOriginal_price();
                    float newPrice = currentVariant.getPrice();
                }
            }

            /**
             * Returns the index of the first option without a selection, or -1 when the
             * selection is complete or matches a variant.
             */
            private int findVariantIndex() {
                // variantIndex is reset before every search, so a caller reading it afterwards
                // sees -1 unless a variant matched.
                variantIndex = -1;
                    // Choices are joined in option order and compared, ignoring case, with each
                    // variant's option values joined the same way, so choices M and Red give
                    // "MRed", which matches a variant with options M and Red. At the first empty
                    // choice, the choices so far are compared before that index is returned.
                    String selectedOptions = "";
                    for (int i = 0; i < selectedValues.length; i++) {
                        if (!TextUtils.isEmpty(selectedValues[i])) {
                            selectedOptions += selectedValues[i];
                        } else {
                            ArrayList<Variant> listVariants = product.getVariantList();
                            for (int j = 0; j < listVariants.size(); j++) {
                                ArrayList<ProductOptions> variantOptions = listVariants.get(j).getOptionList();
                                String variantOptionNamesStr = "";
                                for (int k = 0; k < variantOptions.size(); k++) {
                                    String name = variantOptions.get(k).getName();
                                    variantOptionNamesStr += name;
                                }
                                if (selectedOptions.equalsIgnoreCase(variantOptionNamesStr)) {
                                    variantIndex = j;
                                    return -1;
                                }
                            }
                            return i;
                        }
                    }
                    // Every option has a value here. A matching variant is recorded and -1
                    // returned; with none, the option count is returned and nothing is added.
                    ArrayList<Variant> listVariants = product.getVariantList();
                    for (int j = 0; j < listVariants.size(); j++) {
                        ArrayList<ProductOptions> variantOptions = listVariants.get(j).getOptionList();
                        String variantOptionNamesStr = "";
                        for (int k = 0; k < variantOptions.size(); k++) {
                            String name = variantOptions.get(k).getName();
                            variantOptionNamesStr += name;
                        }
                        if (selectedOptions.equalsIgnoreCase(variantOptionNamesStr)) {
                            variantIndex = j;
                            return -1;
                        }
                    }
                return selectedValues.length;
            }

            /**
             * Limits the later options to the values offered by variants that match the
             * earlier selections.
             */
            private ArrayList<ProductOptions> getDependentOptions() {
                // With variants (S, Red), (S, Blue) and (M, Red) and S chosen first, the second
                // option lists Red and Blue. From the third option on, once the previous option
                // has a choice, only variants whose previous option equals that choice count.
                // Without a first choice, or on an error, the full option list is returned.
                ArrayList<ProductOptions> dependentOptions;
                try {
                    dependentOptions = new ArrayList<ProductOptions>();
                    if (selectedValues != null && selectedValues.length > 0) {
                        if (!TextUtils.isEmpty(selectedValues[0])) {
                            if (product.getVariantList() != null && product.getVariantList().size() > 0) {

                                String value = selectedValues[0];
                                // The first option is kept as it is, so the first choice can still
                                // be changed.
                                dependentOptions.add(optionList.get(0));

                                ArrayList<Variant> listVariants = product.getVariantList();

                                ArrayList<Variant> variants = new ArrayList<Variant>();

                                for (int j = 0; j < listVariants.size(); j++) {
                                    ArrayList<ProductOptions> variantOptions = listVariants.get(j).getOptionList();
                                    // Variants with no options cannot match the first choice and
                                    // are skipped.
                                    if (variantOptions.size() > 0) {
                                        String name = variantOptions.get(0).getName();
                                        if (value.equalsIgnoreCase(name)) {
                                            variants.add(listVariants.get(j));
                                        }
                                    }
                                }
                                String prevValue = "";
                                for (int i = 1; i < selectedValues.length; i++) {
                                    ProductOptions dependentOption = new ProductOptions();
                                    ProductOptions originalOption = optionList.get(i);
                                    ArrayList<String> values = new ArrayList<String>();
                                    dependentOption.setName(originalOption.getName());
                                    dependentOption.setProduct_id(originalOption.getProduct_id());
                                    dependentOption.setPosition(originalOption.getPosition());
                                    dependentOption.setOptions_id(originalOption.getOptions_id());
                                    dependentOption.setVariant_id(originalOption.getVariant_id());
                                    for (int j = 0; j < variants.size(); j++) {
                                        Variant variant = variants.get(j);
                                        ArrayList<ProductOptions> option = variant.getOptionList();
                                        if (option.size() > i) {
                                            String name = option.get(i).getName();
                                            String prevOptionValue = option.get(i - 1).getName();
                                            if (TextUtils.isEmpty(prevValue) || prevValue.equalsIgnoreCase(prevOptionValue)) {
                                                if (!values.contains(name)) {
                                                    boolean qtyCheck = true;
                                                    // Out-of-stock values are left out only when
                                                    // showOutOfStock is false and the variant tracks
                                                    // quantity.
                                                    if (variant.isQuantityCheck() && !showOutOfStock) {
                                                        if (variant.getQuantity() < 1) {
                                                            qtyCheck = false;
                                                        } else {
                                                            qtyCheck = true;
                                                        }
                                                    }
                                                    if (qtyCheck) {
                                                        values.add(name);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    dependentOption.setValues(values);
                                    dependentOptions.add(dependentOption);
                                    // prevValue becomes the choice at this option and narrows the
                                    // next one.
                                    prevValue = selectedValues[i];
                                }
                            }
                        } else {
                            dependentOptions = optionList;
                        }
                    } else {
                        dependentOptions = optionList;
                    }
                } catch (Exception e) {
                    new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    dependentOptions = optionList;
                }
                return dependentOptions;
            }

            /**
             * Copies the option values of currentVariant into selectedValues, stopping at the
             * array's length.
             */
            private void selectVariantValues() {
                try {
                    if (currentVariant != null) {
                        ArrayList<ProductOptions> options = currentVariant.getOptionList();
                        for (int i = 0; i < options.size(); i++) {
                            ProductOptions variationOption = options.get(i);
                            String value = variationOption.getName();
                            if (selectedValues.length > i)
                                selectedValues[i] = value;
                        }
                    }
                } catch (Exception e) {
                    new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            }
        }
    }

    /**
     * Opens FilterActivity2 with the current filters and the category, using request code 101;
     * onActivityResult handles the result.
     */
    private class FilterClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            LogUtil.log("PLPg-FilterOnClickListener-onClick");
            try {
                // A null list becomes an empty one, so the filter screen always receives a list.
                if (filters == null) {
                    filters = new ArrayList<FilterModel>();
                }
                try {
                    Intent intent = new Intent(view.getContext(), FilterActivity2.class);
                    intent.putExtra(getString(R.string.list), filters);
                    intent.putExtra(getString(R.string.categorymodel), category);
                    startActivityForResult(intent, 101);
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                    new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            } catch (Exception e) {
                new ErrorReporter(ProductActivity.this, e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }
        }
    }
}
