/*
 * Searches the product catalogue as the user types and shows the results page by page in a
 * two-column grid. While the search box is empty, a category picker is shown instead. Each edit
 * clears the shared products list, resets the paging token nextTag and schedules requestSearchPage
 * after a 600 ms pause. Requests go out through sendRequest with responseMessenger, and
 * MessageHandler routes each reply by its what code to one of the handle…Response methods.
 * handleSearchResponse appends a page to products, records nextTag and productsEnd, and calls
 * showProducts; the scroll listener asks for the next page near the end of the list unless loading
 * or productsEnd blocks it. ProductListAdapter reads products and gridMode straight from the
 * activity, draws configurable wish-list, share and cart actions on each row, and opens
 * VariantChooserDialog when options must be picked before adding to the cart.
 */
package shop127.android.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.network.NetworkChecker;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.IntegrationsModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;

import shop127.android.app.R;
import shop127.android.app.cart.CategoriesFragment;
import shop127.android.app.cart.CategoriesLayout;
import shop127.android.app.config.LogUtil;
import shop127.android.app.vision.barcode.BarcodeCaptureActivity;

/**
 * This activity is using to show search result for product list.
 */


public class SearchProductActivity extends BaseActivity
{
    /**
     * Request code handed to requestPermissions by the "click here" banner and matched again in
     * onRequestPermissionsResult. Both places use this one constant, so a camera result with any
     * other code is passed to super instead of opening the scanner.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2 ;
    protected NetworkChecker networkMonitor;
    /**
     * Registered for the "category_broadcast" action in onResume and unregistered in onPause, so
     * it only receives broadcasts while this screen is in the foreground.
     */
    BaseActivity.CategoryReceiver categoryReceiver;
    /**
     * The single result list shared by the activity and the adapter. It is cleared on every
     * non-empty edit, appended to by each accepted search page, and sent along with each search
     * request. Adapter positions equal indexes into this list, with the footer placed at
     * products.size().
     */
    private ArrayList<ProductModel> products;
    /**
     * Null until showProducts first runs, and reset to null on every edit so the first page of a
     * new search attaches a fresh adapter. The span lookup, onResume and handleWishListResponse
     * check it for null before using it.
     */
    private SearchProductActivity.ProductListAdapter adapter;
    private GridLayoutManager layoutManager;
    private RecyclerView productList;
    private ProgressBar progressBar, footerProgressBar;
    private EditText searchEditText;
    private ImageView backArrowView, closeIconView, searchIconView;
    private TextView titleText, footerText;
    private ProductStore wishListManager;
    /**
     * Wraps a MessageHandler and is passed with every request from sendRequest, so replies are
     * dispatched on the main thread according to their what code.
     */
    private Messenger responseMessenger;
    /**
     * Together with searchRunnable this debounces typing: each edit removes the pending runnable
     * and posts it again, so only the last edit within 600 ms reaches requestSearchPage.
     */
    private Handler searchHandler = null;
    private Runnable searchRunnable = null;
    /**
     * Copied from every search reply, defaulting to true when the key is absent.
     * VariantChooserDialog reads it to decide whether options and variants without stock are
     * hidden or filtered.
     */
    private boolean showOutOfStock = true;
    /**
     * Row whose wish-list icon was tapped last. It stays -1 until the first tap, and
     * handleWishListResponse skips the row refresh while it is -1.
     */
    private int selectedWishListPosition = -1;
    protected SharedPreferences prefs;
    /**
     * Limits the offline toast to one per approach to the list end: it is set right after the
     * toast in the scroll listener and cleared once the user scrolls back away from the last rows.
     */
    boolean errorShown = false;
    /**
     * Set from "products_end" in each accepted search reply. Once true, the scroll listener stops
     * asking for pages until an edit starts a new query.
     */
    private boolean productsEnd = false;
    private ImageConfigModel imageConfig;
    /**
     * Width in pixels used for square and vertical grid images; it stays 240 unless the image
     * config gives a positive half width.
     */
    private int halfWidthPx;
    /**
     * True from sending a search request until a reply for the current text is accepted, success
     * or failure. It stops the scroll listener from sending a second request for the same page
     * while one is pending.
     */
    private boolean loading = false;
    /**
     * Paging token sent as "TAG" with each search request. It is empty for the first page of a new
     * query and replaced by the "TAG" value of every accepted reply.
     */
    private String nextTag = "";
    /**
     * Chooses between GridItemHolder and ListItemHolder in onCreateViewHolder. onBindViewHolder
     * only fills product rows while this is true.
     */
    private boolean gridMode = true;
    /**
     * A single footer view holding a spinner and an end or error text. Every FooterHolder wraps
     * it, so the scroll listener and handleSearchResponse change the footer directly without
     * looking up its holder.
     */
    private View footerView;
    private FrameLayout categoryFragmentContainer;
    private String logPrefix = "SrhPg-";
    /**
     * Non-cancelable wait dialog shown by the cart handlers and the variant dialog while a cart
     * request is pending. handleCartResponse dismisses it when the reply arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled by a successful reply to the request sent in onServiceConnected. While it is null,
     * search requests go out without the integrations entry.
     */
    private IntegrationsModel integrations;
    /**
     * Builds the screen: reads image sizing, creates the debounce runnable, the optional
     * camera-permission banner, the search box listeners and the paged grid. The text watcher uses
     * progressBar and productList, which are assigned further down. This works because the watcher
     * only fires after onCreate returns and the user types.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        LogUtil.log(logPrefix + "onCreate");
        categoryFragmentContainer = (FrameLayout) findViewById(R.id.load_category_fragment);
        networkMonitor = NetworkChecker.getInstance(this);
        categoryReceiver = new BaseActivity.CategoryReceiver() ;
        // Preferences file named after the package. It holds the barcode-scanner flag, the stored
        // camera-permission flag and the JSON list of product actions that the adapter reads.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        products = new ArrayList<>();
        halfWidthPx = 240;
        // The image config is optional. Without it imageConfig stays null and onCreateViewHolder
        // falls back to the plain grid layout with no image size override.
        if (AppConfig.settings.getImageConfigModel() != null)
        {
            imageConfig = AppConfig.settings.getImageConfigModel();
            if (imageConfig.getHalf_width_px() > 0)
            {
                halfWidthPx = imageConfig.getHalf_width_px();
            }
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titleText = (TextView) findViewById(R.id.search_top_title_TextView);
        wishListManager = ProductStore.getInstance(this);
        // Created before any request goes out, since sendRequest passes it along and every reply
        // is handled by its MessageHandler.
        responseMessenger = new Messenger(new SearchProductActivity.MessageHandler());
        backArrowView = (ImageView) findViewById(R.id.search_product_backarrow_imageview);
        backArrowView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.button_search_back), PorterDuff.Mode.SRC_ATOP));
        // Runs on the main thread through searchHandler, so requestSearchPage can touch views
        // directly.
        searchRunnable = new Runnable()
        {
            @Override
            public void run() {
                requestSearchPage();
            }
        };
        // The banner appears only when the scanner is enabled and the camera-permission flag has
        // been stored as false. An absent flag reads as true and keeps the banner hidden.
        if (prefs.getBoolean(getString(R.string.barcode_scanner), false)
                && !prefs.getBoolean(getString(R.string.has_camera_permission), true)) {
            RelativeLayout permissionLayout = (RelativeLayout) findViewById(R.id.search_enable_permission_relativeLayout);
            permissionLayout.setVisibility(View.VISIBLE);
            TextView clickHere = (TextView) findViewById(R.id.search_enable_permission_clickhere_TextView);
            clickHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] permissions = new String[]{Manifest.permission.CAMERA};
                    android.support.v4.app.ActivityCompat.requestPermissions(SearchProductActivity.this, permissions, RC_HANDLE_CAMERA_PERM);
                }
            });
        }
        // Leaves with the same slide-out animation that onBackPressed uses.
        backArrowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }
        });
        searchIconView = (ImageView) findViewById(R.id.search_product_searchicon_imageview);
        searchIconView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.button_search_back), PorterDuff.Mode.SRC_ATOP));
        closeIconView = (ImageView) findViewById(R.id.search_product_closeicon_imageview);
        closeIconView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.button_search_back), PorterDuff.Mode.SRC_ATOP));
        // Clearing the text fires onTextChanged with an empty string, which hides the results,
        // resets the title and shows the category fragment again.
        closeIconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                searchEditText.setText("");
                closeIconView.setVisibility(View.GONE);
                searchIconView.setVisibility(View.VISIBLE);

            }
        });
        progressDialog = new ProgressDialog(SearchProductActivity.this);
        progressDialog.setCancelable(false);
        searchEditText = (EditText) findViewById(R.id.search_product_search_edittext);
        searchHandler = new Handler();
        searchEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                searchEditText.setCursorVisible(true);
            }
        });
        // Each edit cancels the previous search. For non-empty text it schedules a new one; for
        // empty text it returns the screen to the category picker.
        searchEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Dropping the adapter means the next showProducts call creates and attaches a new
                // one instead of notifying the old one over a cleared list.
                adapter = null;
                categoryFragmentContainer.setVisibility(View.INVISIBLE);
                // Example: typing "shoe" quickly clears products on every key, removes the pending
                // runnable and posts it again. One request for "shoe" then goes out 600 ms after
                // the last key. nextTag is reset so that this request asks for the first page.
                if (count > 0 || s.length() > 0)
                {
                    products.clear();
                    closeIconView.setVisibility(View.VISIBLE);
                    searchIconView.setVisibility(View.GONE);
                    titleText.setText(getString(R.string.search_product_searching_product_message) + " \"" + searchEditText.getText().toString().trim() + "\"");
                    searchHandler.removeCallbacks(searchRunnable);
                    progressBar.setVisibility(View.VISIBLE);
                    nextTag = "";
                    searchHandler.postDelayed(searchRunnable, 600);
                    productList.setVisibility(View.GONE);
                    categoryFragmentContainer.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // No search is scheduled here. A runnable still pending from an earlier edit
                    // sends nothing, because requestSearchPage only sends when the text is
                    // non-empty.
                    if (progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                    closeIconView.setVisibility(View.GONE);
                    searchIconView.setVisibility(View.VISIBLE);
                    titleText.setText(getResources().getString(R.string.select_from_category));
                    productList.setVisibility(View.GONE);
                    categoryFragmentContainer.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // The search key does not start a new request. It redraws whatever products are already
        // loaded, hides the keyboard and consumes the action by returning true; other actions
        // return false so the default handling runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (products != null && products.size() > 0)
                    {
                        showProducts(products, gridMode);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        // Inflated once and wrapped by every FooterHolder. attachToRoot is false, so the view only
        // enters the list through the adapter.
        footerView = inflater.inflate(R.layout.home_page_footer, productList, false);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerText = (TextView) footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);

        productList = (RecyclerView) findViewById(R.id.search_product_productlist_listview);
        // Two columns; the span lookup below decides how many of them each position takes.
        layoutManager = new GridLayoutManager(this, 2);
        // Products take one of the two columns. The footer's span comes from getSpanCount(),
        // and only while an adapter exists.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return (adapter != null && adapter.isFooterPosition(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
        productList.setLayoutManager(layoutManager);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of the list itself when items change.
        productList.setHasFixedSize(true);
        progressBar = (ProgressBar) findViewById(R.id.search_product_progressbar);
        // Pagination: on every scroll, the listener checks how close the last visible row is to
        // the end of products and requests the next page when it is near.
        productList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is requested once the last visible position plus 3 reaches the
                // product count. For example, with 20 products this happens from position 17.
                if (layoutManager.findLastVisibleItemPosition() + 3 >= products.size()) {
                    try {
                        // No request is sent while one is already pending or after the last page.
                        // Both flags are reset when a new query begins.
                        if (!loading && !productsEnd) {
                            if (footerText.getVisibility() == View.VISIBLE)
                                footerText.setVisibility(View.GONE);
                            // Online, the footer spinner is shown and the page for the current
                            // nextTag is requested. Offline, the footer shows the error text, and
                            // the toast appears at most once until errorShown is cleared.
                            if (networkMonitor.isConnected()) {
                                footerProgressBar.setVisibility(View.VISIBLE);
                                if (footerText.getVisibility() == View.VISIBLE)
                                    footerText.setVisibility(View.GONE);

                                requestSearchPage();
                            } else {
                                if (footerText.getVisibility() == View.GONE) {
                                    footerText.setText(R.string.popular_product_end_error);
                                    footerText.setVisibility(View.VISIBLE);
                                }
                                if (!errorShown) {
                                    showMessage(getString(R.string.check_internet));
                                    footerProgressBar.setVisibility(View.GONE);
                                    errorShown = true;
                                }
                            }
                        }
                    }catch(Exception e){
                        new ErrorReporter(SearchProductActivity.this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                                getClass().getSimpleName()).execute();
                    }
                } else {
                    // The user scrolled away from the end, so the offline toast is allowed again
                    // and the footer spinner is hidden.
                    errorShown = false;
                    footerProgressBar.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Adds the category picker into load_category_fragment. The layout id starts as "28" and is
     * replaced by the "layout_id" of feature config "25" when that value is present; any error
     * while reading the config keeps the default. A match with layout_id_category_2 adds
     * CategoriesFragment, and anything else adds CategoriesLayout. Called from onServiceConnected.
     */
    private void showCategoryFragment() {
        String layout_id="28";
        try {
            JSONObject jsonObject= appHelper.getFeatureConfig("25");
            if (!jsonObject.isNull("layout_id")){
                layout_id=jsonObject.getString("layout_id");
            }
        }catch (Exception e){

        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (layout_id.equals(getString(R.string.layout_id_category_2))) {
            transaction.add(R.id.load_category_fragment, new CategoriesFragment(), "");
        } else {
            transaction.add(R.id.load_category_fragment, new CategoriesLayout(), "");
        }
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The home button finishes the activity; the item is still passed to super, and super's
        // result is returned.
        if (id == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Redraws the rows when the screen comes back, so wish-list and cart states are read again
     * from wishListManager. It then logs the screen view and registers the category receiver that
     * onPause unregisters.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        trackSearchScreen();
        registerReceiver(categoryReceiver, new IntentFilter("category_broadcast"));

    }

    /**
     * Sends a screen event naming the search feature, with the screens action and a platform
     * macro. Any JSON or tracking error goes to ErrorReporter with the app id from AppConfig and
     * an empty key.
     */
    private void trackSearchScreen() {
        try {
            EventTracker eventTracker = EventTracker.getInstance(this);
            JSONObject object = new JSONObject();
            String eventName = getString(R.string.tag_analytics_search);
            object.put(getString(R.string.tag_analytics_feature_name), eventName);
            object.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macros = new HashMap<String, Object>();
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            eventTracker.trackScreen(macros, object);
        }
        catch (Exception e)
        {
            new ErrorReporter(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; the two calls must stay in this pair of callbacks.
        unregisterReceiver(categoryReceiver);

    }

    /**
     * Attaches responseMessenger to every request made from this screen, including those sent by
     * the adapter and the variant dialog, so all replies reach MessageHandler.
     */
    @Override
    public void sendRequest(int command, Bundle data)
    {
        sendRequest(command, data, responseMessenger);
    }


    /**
     * This method handle the cart response for Add/ Update / Delete from cart
     */
    private void handleCartResponse(Message msg)
    {
        // Dismisses the wait dialog shown by the cart listener, the minus button or
        // VariantChooserDialog before the reply is read.
        try {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            // Replies without a "TAG" are ignored. For add, update and delete, a successful reply
            // redraws only the row at "product_position", so its quantity stepper reads the new
            // cart count.
            if (bundle.containsKey("TAG")) {
                String tag = bundle.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.add))) {

                    if (isSuccess)
                        adapter.notifyItemChanged(bundle.getInt("product_position"));
                    // A message text stored under the add key is shown whether or not the add
                    // succeeded.
                    if (bundle.containsKey(getString(R.string.add))) {
                        showMessage(bundle.getString(getString(R.string.add)));
                    }
                    if (bundle.containsKey("REQUEST_STATUS") && !bundle.getBoolean("REQUEST_STATUS")) {
                    }
                } else if (tag.equalsIgnoreCase(getString(R.string.tag_update))) {
                    if (isSuccess)
                        adapter.notifyItemChanged(bundle.getInt("product_position"));
                } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                    if (isSuccess)
                        adapter.notifyItemChanged(bundle.getInt("product_position"));
                }
            }
        }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the background retry response and sends the request again when it failed while online.
     */
    private void handleRetryResponse(Message msg)
    {
        // The spinner is hidden before the try block, so a failure on this first step is caught by
        // the surrounding try in MessageHandler.
        progressBar.setVisibility(View.GONE);
        try {
            boolean isSuccess = msg.getData().getBoolean("REQUEST_STATUS");
            // Command 39 is sent again only when wishListManager still reports its data as not
            // loaded and this reply failed. Offline, the title shows the no-internet text and
            // nothing is resent.
            if (!wishListManager.isDataLoaded() && !isSuccess)
            {
                if (networkMonitor.isConnected())
                {
                    progressBar.setVisibility(View.VISIBLE);
                    sendRequest(39, null);
                }
                else
                {
                    titleText.setText(getString(R.string.no_internet));
                }
            }
        }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }



    private void handleIntegrationsResponse(Message msg)
    {
        try {
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            // The integrations object is kept only from a successful reply that carries it;
            // otherwise the field keeps its earlier value.
            if (isSuccess && bundle.containsKey(getString(R.string.integrations))) {
                integrations = (IntegrationsModel) bundle.getSerializable(getString(R.string.integrations));
            }
        }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handle wish list response
     */
    private void handleWishListResponse(Message msg)
    {
        try {
            Bundle data = msg.getData();
            boolean isSuccess = data.getBoolean("REQUEST_STATUS");
            // Only the row tapped last is redrawn, so its heart icon picks up the new wish-list
            // state.
            if (isSuccess) {
                if (adapter != null && selectedWishListPosition != -1)
                    adapter.notifyItemChanged(selectedWishListPosition);
            }
        }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }


    /**
     * The boolean products_end will be true if user has receive all products list
     */
    private void handleSearchResponse(Message msg)
    {
        // Applies one search reply to the shared state: it updates the paging fields, appends the
        // page, picks the title and footer text, and can chain a further request when a page comes
        // back empty but more pages remain.
        try {
            Bundle data = msg.getData();
            boolean isSuccess = data.getBoolean("REQUEST_STATUS");
            // Updated on every reply, including stale and failed ones.
            showOutOfStock = data.getBoolean(getString(R.string.json_key_show_out_of_stock_products), true);

            String searchText = "";
            // The keywords echoed in the reply tell which query it answers; they stay empty when
            // the key is absent.
            if (data.containsKey(getString(R.string.keywords))) {
                searchText = data.getString(getString(R.string.keywords));
            }
            // The footer spinner is hidden for every reply, including those discarded below as
            // stale.
            footerProgressBar.setVisibility(View.GONE);
            if (isSuccess) {
                ArrayList<ProductModel> productsList = (ArrayList<ProductModel>) data.getSerializable(getResources().getString(R.string.product_list));
                // Replies for older text are dropped. Example: a late reply for "sho" arrives
                // after the box reads "shoe"; the comparison fails, and products, nextTag and the
                // flags stay as they are. The match ignores case but not surrounding spaces.
                if (searchText.equalsIgnoreCase(searchEditText.getText().toString()))
                {
                    // Paging state is taken from the reply before the list is touched, so any
                    // request made further down already carries the new token.
                    productsEnd = data.getBoolean("products_end");
                    nextTag = data.getString("TAG");
                    footerProgressBar.setVisibility(View.GONE);
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    if (productsList != null && productsList.size() > 0)
                    {
                        nextTag = data.getString("TAG");
                        try {
                            // The keyword is logged only for a non-empty page whose reply carries
                            // a non-empty next token. A logging failure is only printed, so the
                            // page is still shown.
                            if(!TextUtils.isEmpty(nextTag))
                                trackSearchKeyword(searchEditText.getText().toString());
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        titleText.setText(String.format("%s \"%s\"", getString(R.string.search_result), searchText.trim()));
                        // Appends the page. products was cleared by the edit that started this
                        // query, so the first page starts from an empty list.
                        products.addAll(productsList);

                        // On the last page the footer shows the end-of-list text, which stays
                        // visible under the final row.
                        if (productsEnd)
                        {
                            productList.setVisibility(View.VISIBLE);
                            footerText.setVisibility(View.VISIBLE);
                            footerText.setText(getString(R.string.product_list_end));
                        }
                        showProducts(products, gridMode);

                    }
                    else
                    {
                        // Empty page with nothing loaded yet. If the server reports the end, the
                        // title says there are no results; otherwise the next page is requested at
                        // once, since an empty page is not the end. The keyword is logged in both
                        // cases.
                        if (products.size() < 1)
                        {
                            if (productsEnd)
                            {
                                productList.setVisibility(View.GONE);
                                footerText.setVisibility(View.GONE);
                                titleText.setText(getString(R.string.no_search_result) + " \"" + searchText + "\"");
                                titleText.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                productList.setVisibility(View.VISIBLE);
                                footerText.setVisibility(View.GONE);
                                requestSearchPage();
                            }
                            trackSearchKeyword(searchEditText.getText().toString());
                        }
                        else
                        {
                            // Empty page after earlier pages: at the end, show the end text and
                            // redraw; otherwise keep the footer spinner visible and fetch the next
                            // page straight away.
                            if (productsEnd)
                            {
                                productList.setVisibility(View.VISIBLE);
                                footerText.setVisibility(View.VISIBLE);
                                footerText.setText(getString(R.string.product_list_end));
                                showProducts(products, gridMode);
                            }
                            else
                            {
                                footerProgressBar.setVisibility(View.VISIBLE);
                                requestSearchPage();
                            }
                        }
                    }
                }
            }
            else
            {
                        // A failed reply for the current text clears loading and puts the error
                        // text in the footer, so a later scroll can retry. The title switches to
                        // the category prompt if the picker is showing, or to "no results" if
                        // nothing has been loaded.
                        if (searchText.equalsIgnoreCase(searchEditText.getText().toString()))
                        {
                            if(progressBar.getVisibility()==View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                            footerProgressBar.setVisibility(View.GONE);
                            footerText.setVisibility(View.VISIBLE);
                            footerText.setText(getString(R.string.popular_product_end_error));
                            loading = false;
                            if (categoryFragmentContainer.getVisibility() == View.VISIBLE) {
                                titleText.setText(getString(R.string.select_from_category));
                            } else if (products.size() == 0) {
                                titleText.setText(String.format("%s \"%s\"", getString(R.string.no_search_result),
                                        searchEditText.getText().toString().trim()));
                            }

                        }
            }
        }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * This method close this activity.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Sets the slide-out animation for the finish started by super.onBackPressed.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Request to get product list for search result
     */
    private void requestSearchPage()
    {

        try{
        // Offline, nothing is sent. The paging flags and footer are reset so a later scroll can
        // try again, and the title explains why.
        if (networkMonitor.isConnected())
        {
            // Empty text sends nothing and leaves loading unchanged; this is what a pending
            // debounce runnable meets after the box has been cleared.
            if (searchEditText.getText().toString().length() != 0)
            {
                // The full-screen spinner is shown only for the first page; later pages rely on
                // the footer spinner.
                if (products != null && products.size() > 0)
                {
                progressBar.setVisibility(View.GONE);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                LogUtil.log(logPrefix + getResources().getString(R.string.keywords) + "-" + searchEditText.getText().toString());
                Bundle bundle = new Bundle();
                // The request carries the query text, the integrations when known, the paging
                // token and the current product list. Example: the third page of "shoe" sends
                // keywords "shoe", TAG set to the token from the second reply, and the products of
                // pages one and two.
                bundle.putSerializable(getResources().getString(R.string.keywords), searchEditText.getText().toString());
                if(integrations!=null)
                    bundle.putSerializable(getString(R.string.integrations), integrations);
                bundle.putString("TAG", nextTag);
                bundle.putSerializable(getString(R.string.list), products);
                sendRequest(7, bundle);
                // handleSearchResponse clears this flag when a reply for the current text arrives.
                loading = true;
            }
        }
        else
        {
            showMessage(getString(R.string.check_internet));
            loading = false;
            footerProgressBar.setVisibility(View.GONE);
            footerText.setVisibility(View.GONE);
            if (searchEditText.getText().toString().length() == 0)
            {
                titleText.setText(getString(R.string.select_from_category));
            }
            else
            {
                titleText.setText(getString(R.string.check_internet));
            }
            progressBar.setVisibility(View.GONE);
        }
    }catch (Exception e){
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
    }
    }

    /**
     * Once the service is connected, requests the integrations and shows the categories.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder iBinder)
    {
        // Sends the integrations request tagged with the search string, whose reply fills
        // integrations for later searches. It then adds the category picker that is shown while
        // the box is empty.
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.search));
        sendRequest(34, data);
        showCategoryFragment();
    }

    /**
     * this class is using to handle the response message received via Messenger.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Routes each reply by its what code: 7 to search results, 9 to cart changes, 4 to
            // retry handling, 10 to the wish list and 34 to integrations. Any other code goes to
            // the default Handler handling.
            switch (msg.what)
            {

                case 7:
                    handleSearchResponse(msg);
                    break;
                case 9:
                    handleCartResponse(msg);
                    break;
                case 4:

                    // handleRetryResponse hides the spinner before its own try block, so this
                    // outer catch is what reports a failure on that first step.
                    try {
                        handleRetryResponse(msg);
                    } catch (Exception e) {
                        new ErrorReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                                SearchProductActivity.this.getClass().getSimpleName()).execute();
                    }
                    break;
                case 10:
                    handleWishListResponse(msg);
                    break;
                case 34:
                    handleIntegrationsResponse(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }



    /**
     * this method using to load product image in imageview.
     */
    private void loadProductImage(final Picasso imageLoader, final ImageView imageView, final ProgressBar progressBar, final ImageInfo imageInfo)
    {
        // With image info, loads the source resized and center-cropped into the row's image view
        // and clears the row spinner. Without image info, it shows the no-image drawable at once
        // and hides the spinner.
        if (imageInfo != null)
        {
            final int h = (int) getResources().getDimension(R.dimen.home_page_item_height);
            final int w = (int) getResources().getDimension(R.dimen.home_page_item_height);
            // onSuccess() only hides the spinner. onError() retries the same source without the
            // resize, and that retry's own onError() shows the no-image drawable.
            imageLoader.load(imageInfo.getSrc()).resize(h, w).transform(new ru.truba.touchgallery.ScaleTransformation(this, h, w)).centerCrop().into(imageView, new Callback()
            {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError()
                {
                    imageLoader.load(imageInfo.getSrc()).transform(new ru.truba.touchgallery.ScaleTransformation(SearchProductActivity.this, h, w)).into(imageView, new Callback()
                    {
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
        }
        else
        {
            imageView.setImageResource(R.drawable.icon_product_no_image);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the search results, creating the adapter on first use.
     */
    private void showProducts(ArrayList<ProductModel> results, boolean grid)
    {
        // The first call builds the adapter around footerView and attaches it. Later calls only
        // notify, because the adapter reads products and gridMode itself. Either way, the list is
        // shown and the category container is hidden.
        if (adapter == null)
        {
            adapter = new ProductListAdapter(footerView, this);
            productList.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
        productList.setVisibility(View.VISIBLE);
        categoryFragmentContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends a search event whose macros carry the keyword, a send-nothing flag of "1", and the
     * platform and e-commerce platform values. Errors are reported rather than thrown, so the
     * callers in handleSearchResponse carry on.
     */
    private void trackSearchKeyword(String keyword)
    {
        try {
            EventTracker eventTracker = EventTracker.getInstance(this);
            HashMap<String, Object> macros = new HashMap<String, Object>();
            macros.put(getString(R.string.tag_analytics_macro_keyword), keyword);
            JSONObject object = new JSONObject();
            object.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_search));
            object.put(getString(R.string.tag_analytics_action), getString(R.string.action_search_product));
            macros.put(getString(R.string.tag_analytics_macro_send_nothing), String.valueOf(1));
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            macros.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));
            eventTracker.trackEvent(macros, object);
            com.facebook.FacebookSdk.isInitialized();
        }
        catch (Exception e)
        {
            new ErrorReporter(this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for any other request code are logged and passed to super.
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            Log.d(logPrefix, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Granted: stores the permission flag as true, which keeps the banner hidden on the
            // next visit. This screen is then replaced by BarcodeCaptureActivity, started with
            // autofocus on and flash off.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            savePreference(getString(R.string.has_camera_permission), true);
            finish();
            startActivity(intent);
        }
        else
        {
            // Denied, or an empty result from a cancelled request: the code is logged and a dialog
            // is shown. The flag is stored as false only when Ok is tapped, which keeps the banner
            // showing on later visits.
            Log.e(logPrefix, "Permission not granted: results len = " + grantResults.length
                    + " Result code = " + (grantResults.length > 0 ? (Object) grantResults[0] : "(empty)"));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    savePreference(getString(R.string.has_camera_permission), false);
                }
            };
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setMessage(R.string.no_camera_permission).setPositiveButton("Ok", listener).show();
        }
    }

    /**
     * ProductListAdapter
     */
    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final Context context;
        private final View footerView;
        private final int viewType = 1;
        /**
         * Heart bitmaps are decoded once per adapter and shared by all rows. If decoding returns
         * null, the fav drawable is used instead.
         */
        private Bitmap likeBitmap = null,likeHoverBitmap = null;
        private Picasso imageLoader;
        /**
         * One listener of each kind serves all rows. Each listener reads the row index from the
         * tag that onBindViewHolder puts on the clicked view.
         */
        private WishListClickListener wishListClickListener = null;
        private CartClickListener addToCartListener = null;
        private ShareClickListener shareClickListener = null;
        /**
         * The product actions JSON is read once, at construction. Because every new query builds a
         * new adapter, a changed setting shows up on the next search.
         */
        private String actionsJson ;

        public ProductListAdapter(View footerView, Context context)
        {
            this.context = context;
            this.footerView = footerView;
            this.imageLoader = Picasso.with(context);
            likeBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
            likeHoverBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon_hover);
            wishListClickListener = new WishListClickListener();
            addToCartListener = new CartClickListener(true);
            shareClickListener = new ShareClickListener();
            actionsJson = prefs.getString(getString(R.string.product_actions_search),"");
        }

        /**
         * The footer sits after the last product, or at 0 when there are none. Example: with 20
         * products, position 20 is the footer and positions 0 to 19 are products; with none,
         * position 0, the only item, is the footer.
         */
        public boolean isFooterPosition(int position)
        {
            boolean isFooterPosition;
            if (products != null && products.size() > 0)
            {
                isFooterPosition = position == products.size();
            }
            else
            {
                isFooterPosition = position == 0;
            }
            return isFooterPosition;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 2 marks the footer and type 1 a product; onCreateViewHolder and
            // onBindViewHolder switch on these same values.
            return isFooterPosition(position) ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            // Grid rows take their image size from the image config. "square" uses halfWidthPx as
            // the width and halfWidthPx minus 2.5 item margins as the height; "vertical" uses 1.5
            // times halfWidthPx minus the same margins. Example with 240 px and an 8 px margin:
            // square gives 240 by 220, vertical gives 240 by 340. Other types and a missing config
            // keep -1, so the layout's own size stands.
            switch (viewType)
            {
                case 1:
                    if (gridMode)
                    {
                        int width=-1,height=-1;
                            if(imageConfig!=null){
                                switch (imageConfig.getImage_view_type()){
                                    case "square":
                                        width= halfWidthPx;
                                        height = width - (int)(getResources().getDimension(R.dimen.item_margin)*2.5);
                                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item_1, null);
                                        break;
                                    case "vertical":
                                        width= halfWidthPx;
                                        height= (int)(halfWidthPx *1.5)-(int)(getResources().getDimension(R.dimen.item_margin)*2.5) ;
                                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item_1, null);
                                        break;
                                    default:
                                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
                                        break;
                                }
                            }else{
                                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
                            }

                        viewHolder = new GridItemHolder(view,width,height);
                    }
                    else
                    {
                        // List mode inflates the list row layout and uses ListItemHolder.
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, null);
                        viewHolder = new ListItemHolder(view);
                    }
                    break;

                case 2:
                    // Every footer holder wraps the same footerView.
                    viewHolder = new FooterHolder(footerView);
                    break;

                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Only product rows in grid mode are filled here. The footer needs no binding, because
            // its views are changed directly through footerView.
            switch (holder.getItemViewType())
            {
                case 1:

                    if (gridMode)
                    {
                            final GridItemHolder gridItemHolder = (GridItemHolder) holder;
                            final ProductModel productModel = products.get(position);

                            // Out-of-stock products get a half-transparent image and the label.
                            // The else branch restores both, because holders are recycled.
                            if (productModel.isOutOfStock()) {
                                gridItemHolder.imageView.setAlpha(0.5f);
                                gridItemHolder.outOfStockView.setVisibility(View.VISIBLE);
                            } else {
                                gridItemHolder.imageView.setAlpha(1f);
                                gridItemHolder.outOfStockView.setVisibility(View.GONE);
                            }
                            // Titles are rendered from HTML; an empty title clears any text left
                            // over from a recycled row.
                            if(!TextUtils.isEmpty(productModel.getTitle()))
                            gridItemHolder.titleView.setText(Html.fromHtml(productModel.getTitle()));
                            else gridItemHolder.titleView.setText("");
                            gridItemHolder.wishIcon.bringToFront();

                            loadProductImage(imageLoader, gridItemHolder.imageView, gridItemHolder.progressBar, productModel.getImageInfo());

                            try {
                                // Action views are rebuilt on every bind, so the previous row's
                                // buttons are removed first.
                                gridItemHolder.actionLayout.removeAllViews();
                                // Each action entry has a "type" and a "layout_id". Entries with
                                // layout_id "1" add an icon button for the favourite, share or
                                // add-to-cart type, and unknown types are skipped. Any other
                                // layout_id replaces the whole action row with a plus/minus cart
                                // stepper.
                                if(!TextUtils.isEmpty(actionsJson)) {
                                    JSONArray jsonArray = new JSONArray(actionsJson);
                                    LayoutInflater layoutInflater = getLayoutInflater();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String type = jsonObject.getString("type");
                                        boolean show = false;
                                        if(jsonObject.getString("layout_id").equals("1")) {
                                            View  view = layoutInflater.inflate(R.layout.product_action_item, null);
                                            ImageView img = (ImageView) view.findViewById(R.id.product_action_item_imgView);
                                            if (type.equals(getString(R.string.product_action_fav))) {
                                                int index = wishListManager.getWishListPosition(productModel);
                                                // The filled heart is used when the product is
                                                // already in the wish list.
                                                Bitmap bitmap = (index != -1 ? likeHoverBitmap : likeBitmap);
                                                if (bitmap != null) {
                                                    img.setImageBitmap(bitmap);
                                                } else {
                                                    img.setImageResource(R.drawable.fav);
                                                }
                                                view.setOnClickListener(wishListClickListener);
                                                show = true;
                                            } else if (type.equals(getString(R.string.product_action_share))) {
                                                img.setImageResource(R.drawable.share);
                                                view.setOnClickListener(shareClickListener);
                                                show = true;
                                            } else if (type.equals(getString(R.string.product_action_addtocart))) {
                                                img.setImageResource(R.drawable.add_to_cart_icon_listing);
                                                view.setOnClickListener(addToCartListener);
                                                show = true;
                                            }
                                            // The divider is hidden on the view built for the last
                                            // JSON entry.
                                            if(jsonArray.length()-1==i)
                                            {
                                                ((TextView)view.findViewById(R.id.product_action_item_divider)).setVisibility(View.GONE);
                                            }
                                            // The row index is stored in the tag and read back by
                                            // the shared listeners.
                                            view.setTag(position);
                                            if (show)
                                                gridItemHolder.actionLayout.addView(view);
                                        }else{
                                            // The stepper clears actions added by earlier entries
                                            // and shows the cart quantity that wishListManager
                                            // reports for this product.
                                            gridItemHolder.actionLayout.removeAllViews();
                                            int cartCount = wishListManager.getCartQuantity(productModel,0);
                                            View addToCartView = layoutInflater.inflate(R.layout.product_action_grid_addtocart_layout_2, null);
                                            ImageView addImg = (ImageView) addToCartView.findViewById(R.id.product_item_addtocart_plus);
                                            ImageView removeImg = (ImageView) addToCartView.findViewById(R.id.product_item_addtocart_minus);
                                            TextView quantityTxt = (TextView) addToCartView.findViewById(R.id.product_item_addtocart_total_quantity);
                                            addImg.setTag(position);
                                            removeImg.setTag(position);
                                            addImg.setColorFilter(android.support.v4.content.ContextCompat.getColor(SearchProductActivity.this, R.color.green));
                                            removeImg.setColorFilter(android.support.v4.content.ContextCompat.getColor(SearchProductActivity.this, R.color.green));
                                            quantityTxt.setText(String.valueOf(cartCount));
                                            // Plus skips the options check by using
                                            // CartClickListener with false, and adds one unit of
                                            // the first variant.
                                            addImg.setOnClickListener(new CartClickListener(false));
                                            gridItemHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }

                                            });
                                            removeImg.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        LogUtil.log(logPrefix + "product_action_LinearLayout-removeCartLayout" );
                                                            String countStr = quantityTxt.getText().toString();
                                                            // Minus does nothing at "0". Otherwise the new
                                                            // quantity is the shown count minus one, sent as an
                                                            // update while it is still positive and as a delete
                                                            // at zero. Example: 3 becomes an update to 2, and 1
                                                            // becomes a delete. The cart item always uses the
                                                            // first variant, and handleCartResponse redraws the
                                                            // row from "product_position".
                                                            if (!countStr.equals("0")) {
                                                                Integer index = (Integer) v.getTag();
                                                                if (index != null) {
                                                                    if (networkChecker.isConnected()) {
                                                                        int quantity = Integer.parseInt(quantityTxt.getText().toString()) - 1;
                                                                        if (products != null && products.size() > 0) {
                                                                            ProductModel productModel = products.get(index);
                                                                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                                                            progressDialog.show();

                                                                            ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                                                            shoppingCartItem.setProduct(productModel);
                                                                            shoppingCartItem.setQuantity(quantity);
                                                                            shoppingCartItem.setVariantIndex(0);
                                                                            shoppingCartItem.setVariant_id(productModel.getVariantList().get(0).getVariants_Id());
                                                                            Bundle bundle = new Bundle();

                                                                            if (quantity > 0) {
                                                                                bundle.putString("TAG", getString(R.string.tag_update));
                                                                                bundle.putInt("ID", quantity);
                                                                            } else {
                                                                                bundle.putString("TAG", getString(R.string.delete));
                                                                            }
                                                                            bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_search));
                                                                            bundle.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                                                            bundle.putInt("product_position", index);
                                                                            sendRequest(9, bundle);
                                                                        }
                                                                    } else {
                                                                        showMessage(getResources().getString(R.string.internet_unavailble));
                                                                    }
                                                                }
                                                            }
                                                    } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                                gridItemHolder.actionLayout.addView(addToCartView);
                                            }
                                        }
                                    }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Strike through the original price.
                            gridItemHolder.mrpView.setPaintFlags(gridItemHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            try
                            {
                                // Prices come from the first variant. A positive total discount
                                // shows the percent label and, when the original price is
                                // positive, the struck-through original. Otherwise the original
                                // price is removed and the discount label is made invisible, which
                                // keeps its space.
                                if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0)
                                {
                                    Variant variant = productModel.getVariantList().get(0);
                                    float price = variant.getPrice();
                                    gridItemHolder.priceView.setText(appHelper.formatPrice(String.valueOf(price)));
                                    final float discount = variant.getTotal_discount();
                                    if (discount > 0)
                                    {

                                        String discountStr = appHelper.formatDiscount(String.valueOf(discount));
                                        gridItemHolder.discountView.setVisibility(View.VISIBLE);
                                        gridItemHolder.discountView.setText(String.format(getString(R.string.msg_percentage_off), discountStr));
                                        float mrp = variant.getOriginal_price();
                                        if (mrp > 0)
                                        {
                                            gridItemHolder.mrpView.setVisibility(View.VISIBLE);
                                            gridItemHolder.mrpView.setText(appHelper.formatPrice(String.valueOf(mrp)));
                                        }
                                        else
                                        {
                                            gridItemHolder.mrpView.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        gridItemHolder.mrpView.setVisibility(View.GONE);
                                        gridItemHolder.discountView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }catch (Exception e){
                                new ErrorReporter(SearchProductActivity.this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }
                            // Tapping the row opens ProductDetailsActivity with the product under
                            // "TAG" and 0 under "ID", with a scale-up animation from the tapped
                            // view.
                            gridItemHolder.itemView.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View view)
                                {
                                    LogUtil.log(logPrefix + "gridItemHolder-setOnClickListener-id-" + productModel.getProduct_id());
                                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                                    intent.putExtra("TAG", productModel);
                                    intent.putExtra("ID", 0);
                                    Bundle bundle = ActivityOptions
                                            .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight())
                                            .toBundle();
                                    context.startActivity(intent,bundle);
                                }
                            });
                            // The holder stores its position and is placed in the item view's tag.
                            gridItemHolder.position = position;
                            gridItemHolder.itemView.setTag(gridItemHolder);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            // One more than the list size for the footer view.
            return (products != null && products.size() > 0) ? products.size() + 1 : 1;
        }

        /**
         * Shares the product through a chooser.
         */
        private class ShareClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v) {
                try {
                    // The row index comes from the tag set in onBindViewHolder.
                    int currentPosition = (Integer) v.getTag();
                    final ProductModel productModel = products.get(currentPosition);
                    LogUtil.log(logPrefix + "product_action_LinearLayout-ShareProductClickListener-id-" + productModel.getProduct_id());
                    String title = "";
                    // The title has its HTML stripped; an empty title becomes the text of a single
                    // space.
                    if (!TextUtils.isEmpty(productModel.getTitle()))
                        title = Html.fromHtml(productModel.getTitle()).toString();
                    else
                        title = Html.fromHtml(" ").toString();
                    String message = "";
                    // With deep linking on, the message ends with the deep-link host, the product
                    // sub-URL and the product id; otherwise it ends with the product URL. Four
                    // nextline strings separate the link from the share text.
                    if(AppConfig.settings!=null&&AppConfig.settings.is_deep_linking_enable())
                        message = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), title) + getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + productModel.getProduct_id();
                    else
                        message = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), title) + getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.nextline) + productModel.getProductURL();

                    Intent contactsShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    contactsShareIntent.setType("text/plain");
                    contactsShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    // A chooser lets the user pick the target app, and the share is then logged
                    // under the search feature name.
                    startActivity(Intent.createChooser(contactsShareIntent, "Sharing " + title + " via " + getString(R.string.app_name)));
                    analytics.trackProductShare(SearchProductActivity.this, productModel, getString(R.string.tag_analytics_search));
                } catch (Exception e) {
                    new ErrorReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * This method add / remove tha product from wish list
         */
        class WishListClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Stores the tapped row so handleWishListResponse can redraw it. The toast
                    // reflects the current membership, but the request carries the add tag in both
                    // cases.
                    selectedWishListPosition = (Integer) v.getTag();
                    final ProductModel productModel = products.get(selectedWishListPosition);
                    LogUtil.log(logPrefix + "product_action_LinearLayout-WishListClickListener-id-" + productModel.getProduct_id());
                    int index = wishListManager.getWishListPosition(productModel);
                        if (index != -1) {
                            showMessage(getResources().getString(R.string.remove_from_wishlist));
                        } else {
                            showMessage(getResources().getString(R.string.adding_to_wishlist));
                        }
                    Bundle data = new Bundle();
                    data.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_search));
                    data.putString("TAG", getString(R.string.add));
                    data.putSerializable(getString(R.string.wish_list), productModel);
                    sendRequest(10, data);
                }catch (Exception e){
                    new ErrorReporter(SearchProductActivity.this,e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * This class handle the add to cart option of product.
         */
        private class CartClickListener implements View.OnClickListener
        {
            /**
             * False for the stepper's plus button, which adds directly; true for the icon button,
             * which first checks whether options must be chosen.
             */
            boolean useSelectedOptions;
            public CartClickListener(boolean useSelected) {
                useSelectedOptions = useSelected;
            }
            @Override
            public void onClick(View v)
            {
                // Rows without a tag are ignored; offline taps only show a message.
                Integer index = (Integer) v.getTag();
                if (index != null)
                {
                        if (networkChecker.isConnected()) {
                            if (products != null && products.size() > 0)
                            {
                                final ProductModel productModel = products.get(index);
                                LogUtil.log(logPrefix + "product_action_LinearLayout-AddToCartClickListener-id-" + productModel.getProduct_id());
                                String optionsText = "";
                                // Example of the options text: product options Size and Color with
                                // a first variant of M and Red give "\nSize : M\nColor : Red". A
                                // product whose only option value is the default title value gives
                                // text that contains that value.
                                if(productModel.getVariantList()!=null&&productModel.getVariantList().size()>0) {
                                    Variant variant = productModel.getVariantList().get(0);
                                    ArrayList<ProductOptions> productOptions = productModel.getOptionList();
                                    ArrayList<ProductOptions> variantOptions = variant.getOptionList();

                                    if (variantOptions != null && productOptions != null && variantOptions.size()>0 && productOptions.size() > 0)
                                        for (int s = 0; s < variantOptions.size(); s++)
                                            optionsText += "\n" + productOptions.get(s).getName() + " : " + variantOptions.get(s).getName();
                                }
                                // Forcing the default title value sends the tap down the
                                // direct-add branch.
                                if(!useSelectedOptions)
                                    optionsText = getResources().getString(R.string.default_title_value);
                                // Direct add: quantity 1 of the first variant, tagged add, with
                                // the row index so the reply redraws that row.
                                if (optionsText.contains(getResources().getString(R.string.default_title_value)))
                                {
                                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                    progressDialog.show();
                                    ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                    shoppingCartItem.setProduct(productModel);
                                    shoppingCartItem.setQuantity(1);
                                    shoppingCartItem.setVariantIndex(0);
                                    shoppingCartItem.setVariant_id(productModel.getVariantList().get(0).getVariants_Id());

                                    Bundle bundle = new Bundle();
                                    bundle.putString("TAG", getString(R.string.add));
                                    bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_search));
                                    bundle.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                    bundle.putInt("product_position", index);
                                    sendRequest(9, bundle);
                                }
                                else
                                {
                                    // Otherwise the user must pick options. The dialog opens when
                                    // the product has any options, with the row index given as
                                    // both its position and its list position.
                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }
                                    if (productModel.getOptionList() != null && productModel.getOptionList().size() > 0)
                                    {
                                        new VariantChooserDialog(productModel,index,index).show();
                                    }
                                }
                            }
                        }
                        else
                        {
                            showMessage(getResources().getString(R.string.internet_unavailble));
                        }
                }
            }
        }

        /**
         * Lets the user pick one value per product option and adds the matching variant to the
         * cart. onCreate preselects the first variant (the first available one when out-of-stock
         * items are hidden), prunes first-option values without stock when needed, and renders the
         * chips. Each chip tap clears the choices from that option onward and renders again.
         * findMatchingVariantIndex turns selectedValues into variantIndex, and
         * updateSelectedVariant takes selectedVariant from it.
         */
        private class VariantChooserDialog extends Dialog {
            /**
             * True until the first renderOptions pass ends, so that pass takes selectedVariant
             * from the variantIndex set in initBasicInfo.
             */
            private boolean firstRender;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.variants_chooser);
                addButton = (TextView) findViewById(R.id.btn_add_edited_item);
                cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // -1 means every needed option is chosen and a variant matched. The
                            // cart item then takes quantity, variantIndex and selectedVariant, and
                            // the dialog closes after sending.
                            int index = findMatchingVariantIndex();
                            if (index == -1) {

                                ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                shoppingCartItem.setProduct(product);
                                shoppingCartItem.setQuantity(quantity);
                                shoppingCartItem.setVariantIndex(variantIndex);
                                shoppingCartItem.setVariant_id(selectedVariant.getVariants_Id());
                                LogUtil.log(logPrefix + "VariantsChooser-add-setOnClickListener-id-" + product.getProduct_id());
                                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                progressDialog.show();
                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", getString(R.string.add));
                                bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_search));
                                bundle.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                bundle.putInt("product_position", listPosition);
                                sendRequest(9, bundle);
                                cancel();
                            } else {
                                // Otherwise the index names the first unchosen option. Example:
                                // with Size chosen and Color empty, index 1 gives "Color". When
                                // the full selection matches no variant, the index equals the
                                // option count and "Product" is used.
                                String optionName = "Product";
                                if (options.size() > index) {
                                    optionName = options.get(index).getName();
                                }
                                showMessage(getString(R.string.please_select) + optionName);
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            new ErrorReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                                    getContext().getClass().getSimpleName()).execute();
                        }
                    }
                });
                // Cancel closes the dialog without sending anything.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
                optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
                selectedTextColor = getResources().getColor(R.color.border_style_text_color);
                // initBasicInfo fills selectedValues and the preselected variant before the
                // out-of-stock pruning and the first render read them.
                initBasicInfo();
                if (!showOutOfStock) {
                    hideOutOfStockOptions();
                }
                renderOptions();
            }

             int position = 0;
            private LinearLayout optionsContainer;
             Variant defaultVariant = null;
             int variantIndex = 0;
            private Variant selectedVariant = null;
            private ProductModel product = null;
            /**
             * Always 1, so each add from the dialog puts one unit in the cart.
             */
            private int quantity = 1;
            private int selectedTextColor;
            /**
             * One entry per option, with "" meaning not chosen; the entries are joined in order to
             * find a variant.
             */
            private String[] selectedValues;
            private TextView addButton, cancelButton;
            private ArrayList<ProductOptions> options;
            /**
             * Adapter row sent as "product_position", so the cart reply redraws that row.
             */
            private int listPosition;

            public VariantChooserDialog(ProductModel selectedModel, int position,int listPosition) {
                super(SearchProductActivity.this);
                this.position = position;
                this.product = selectedModel;
                this.listPosition = listPosition;

            }

            /**
             * Keeps, in the first option, only the values that at least one available variant has
             * as its first option value. A variant counts as available when it is not
             * quantity-checked or has a quantity of 1 or more. Example: values S, M and L, where
             * every M variant is checked and at 0, leave S and L.
             */
            private void hideOutOfStockOptions() {
                LogUtil.log(logPrefix + "hideOutOfStockProducts");
                if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                    ProductOptions productOption = product.getOptionList().get(0);
                    ArrayList<String> productValues = productOption.getValues();
                    ArrayList<String> newValues = new ArrayList<>();
                    for (int i = 0; i < productValues.size(); i++) {
                        String pValue = productValues.get(i);
                        ArrayList<Variant> variants = product.getVariantList();
                        ArrayList<Variant> matchingVariants = new ArrayList<>();
                        for (int j = 0; j < variants.size(); j++) {
                            Variant variant = variants.get(j);
                            ArrayList<ProductOptions> variantOptions = variant.getOptionList();

                            if (variantOptions.size() > 0) {
                                String name = variantOptions.get(0).getName();
                                if (pValue.equalsIgnoreCase(name)) {
                                    boolean available = variant.isQuantityCheck() ? variant.getQuantity() >= 1 : true;
                                    if (available) {
                                        matchingVariants.add(variants.get(j));
                                    }
                                }
                            }
                        }
                        if (matchingVariants.size() > 0) {
                            newValues.add(productValues.get(i));
                        }
                    }
                    productOption.setValues(newValues);
                }
            }

            private void initBasicInfo() {
                LogUtil.log(logPrefix + "initBasicInfo");
                options = product.getOptionList();
                if (options != null) {
                    // Every option starts unchosen; with no options, selectedValues stays null.
                    selectedValues = new String[options.size()];
                    Arrays.fill(selectedValues, "");
                }
                firstRender = true;
                // variantIndex starts at 0, so this runs whenever there is at least one variant.
                // When out-of-stock items are hidden, the first variant that is unchecked or has
                // stock is chosen, and if none qualifies the index stays 0. applySelectedVariant
                // then preselects that variant's values.
                if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex) {
                    variantIndex = 0;
                    if (!showOutOfStock) {
                        for (int i = 0; i < product.getVariantList().size(); i++) {
                            Variant matchingVariant = product.getVariantList().get(i);
                            boolean available = true;
                            if (matchingVariant.isQuantityCheck()) {
                                available = matchingVariant.getQuantity() >= 1;
                                if (available) {
                                    variantIndex = i;
                                    break;
                                }
                            } else {
                                variantIndex = i;
                                break;
                            }
                        }
                    }
                    selectedVariant = product.getVariantList().get(variantIndex);
                    applySelectedVariant();
                }
            }

            private void renderOptions() {
                String variantString = getString(R.string.select_varient) + " ";
                ArrayList<ProductOptions> displayOptions = options;
                boolean showOptions = true;
                // With dependent options on, later options only list values reachable from the
                // earlier choices.
                if (AppConfig.settings.is_dependant_product_options()) {
                    displayOptions = buildDependentOptions();
                }
                // A product whose single option contains the default title value shows no chips.
                if (displayOptions != null && displayOptions.size() == 1 && displayOptions.get(0).getValues().contains(getString(R.string.default_title_value))) {
                    showOptions = false;
                }
                if (showOptions && displayOptions != null && displayOptions.size() > 0) {

                    LayoutInflater layoutInflater = getLayoutInflater();
                    for (int i = 0; i < displayOptions.size(); i++) {

                        ProductOptions options = displayOptions.get(i);

                        if (options.getValues().size() > 0) {

                            View variantItemView = layoutInflater.inflate(R.layout.product_options_container, null);

                            FlowLayout flowLayout = (FlowLayout) variantItemView.findViewById(R.id.action_product_details_option_1_FlowLayout);

                            ArrayList<String> values = options.getValues();

                            TextView optionText = (TextView) variantItemView.findViewById(R.id.action_product_details_option_1_TextView);

                            optionText.setText(String.format("%s%s", variantString, options.getName()));

                            // The chip matching this option's current choice gets the selected
                            // border and text color.
                            String selectedValue = selectedValues[i];
                            for (int j = 0; j < values.size(); j++) {
                                View view = layoutInflater.inflate(R.layout.product_options_layout, null);
                                TextView textView = (TextView) view.findViewById(R.id.product_options_textView);
                                String optionValue = values.get(j);

                                if (optionValue.equals(selectedValue)) {
                                    view.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                    textView.setTextColor(selectedTextColor);
                                }

                                if (!TextUtils.isEmpty(optionValue))
                                    textView.setText(Html.fromHtml(optionValue));
                                else
                                    textView.setText(" ");
                                FlowLayout.FlowLayoutParams layoutParams = new FlowLayout.FlowLayoutParams(FlowLayout.FlowLayoutParams.WRAP_CONTENT, FlowLayout.FlowLayoutParams.WRAP_CONTENT);
                                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                view.setLayoutParams(layoutParams);

                                // The chip's value is stored in its tag for the click handler.
                                view.setTag(optionValue);
                                final int optionIndex = i;
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap clears this option and every later one, sets the
                                        // new value and rebuilds all views. Example with three
                                        // options: tapping option 0 clears options 1 and 2, so a
                                        // choice that no longer fits cannot remain.
                                        optionsContainer.removeAllViews();
                                        for (int i = optionIndex; i < selectedValues.length; i++) {
                                            selectedValues[i] = "";
                                        }
                                        selectedValues[optionIndex] = (String) v.getTag();
                                        renderOptions();
                                    }
                                });
                                flowLayout.addView(view);
                            }
                            optionsContainer.addView(variantItemView);
                        }
                    }
                    // After the first render, the choices are matched again before selectedVariant
                    // is taken.
                    if (!firstRender) {
                        findMatchingVariantIndex();
                    }
                    firstRender = false;
                    updateSelectedVariant();
                }
                    else {
                    if (!showOptions) {
                        if (!firstRender) {
                            findMatchingVariantIndex();
                        }
                        firstRender = false;
                        updateSelectedVariant();
                    }
                }
                // Every render ends with a match, so variantIndex follows the current choices.
                findMatchingVariantIndex();
            }


            private void updateSelectedVariant() {

                // A -1 or out-of-range index clears selectedVariant.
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
             * Selects the variant matching the chosen option values and returns the index of the
             * first option that still has to be chosen, or -1.
             */
            private int findMatchingVariantIndex() {
                // variantIndex is reset first, so a failed match leaves no variant selected.
                variantIndex = -1;
                    // Example: with options Size and Color, selectedValues ["M", ""] builds "M",
                    // finds no variant whose names join to just "M", such as "MRed", and returns
                    // 1. ["M", "Red"] builds "MRed", matches the variant whose names join to that
                    // text ignoring case, sets variantIndex and returns -1. Names are joined
                    // without a separator.
                    String matchedText = "";

                    for (int i = 0; i < selectedValues.length; i++) {
                        if (TextUtils.isEmpty(selectedValues[i])) {
                            // The values chosen so far may already describe a whole variant
                            ArrayList<Variant> variants = product.getVariantList();
                            for (int j = 0; j < variants.size(); j++) {
                                ArrayList<ProductOptions> variantOptions = variants.get(j).getOptionList();
                                String optionString = "";
                                for (int k = 0; k < variantOptions.size(); k++) {
                                    optionString = optionString + variantOptions.get(k).getName();
                                }
                                if (matchedText.equalsIgnoreCase(optionString)) {
                                    variantIndex = j;
                                    return -1;
                                }
                            }
                            return i;
                        }
                        matchedText = matchedText + selectedValues[i];
                    }
                    // Every slot is filled, so the full joined string picks the variant. If no
                    // variant matches, the slot count is returned and variantIndex stays -1.
                    ArrayList<Variant> variants = product.getVariantList();
                    for (int j = 0; j < variants.size(); j++) {
                        ArrayList<ProductOptions> variantOptions = variants.get(j).getOptionList();
                        String optionString = "";
                        for (int k = 0; k < variantOptions.size(); k++) {
                            optionString = optionString + variantOptions.get(k).getName();
                        }
                        if (matchedText.equalsIgnoreCase(optionString)) {
                            variantIndex = j;
                            return -1;
                        }
                    }
                return selectedValues.length;
            }

            private ArrayList<ProductOptions> buildDependentOptions() {
                ArrayList<ProductOptions> newOptions;
                try {
                    newOptions = new ArrayList<>();
                    // Until the first option is chosen, the original options are returned. After
                    // that, option 0 is kept and each later option lists only the values of
                    // variants whose first value matches the choice.
                    if (selectedValues != null && selectedValues.length > 0 && !TextUtils.isEmpty(selectedValues[0])) {

                            if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                                String value = selectedValues[0];
                                newOptions.add(options.get(0));
                                ArrayList<Variant> variants = product.getVariantList();
                                ArrayList<Variant> matchingVariants = new ArrayList<>();
                                for (int j = 0; j < variants.size(); j++) {

                                    ArrayList<ProductOptions> variantOptions = variants.get(j).getOptionList();

                                    if (variantOptions.size() > 0) {
                                        String name = variantOptions.get(0).getName();
                                        if (value.equalsIgnoreCase(name)) {
                                            matchingVariants.add(variants.get(j));
                                        }
                                    }
                                }
                                String matchOption = "";
                                // From the third option on, a value also needs the variant's
                                // previous option to equal the previous choice. matchOption is ""
                                // for the second option and after any unchosen slot, which lets
                                // all matching variants through. Example: a first choice of M with
                                // variants M/Red, M/Blue and L/Green gives Color values Red and
                                // Blue.
                                for (int j = 1; j < selectedValues.length; j++) {
                                    ProductOptions productOption = new ProductOptions();
                                    ProductOptions refOption = options.get(j);
                                    ArrayList<String> values = new ArrayList<>();
                                    productOption.setName(refOption.getName());
                                    productOption.setProduct_id(refOption.getProduct_id());
                                    productOption.setPosition(refOption.getPosition());
                                    productOption.setOptions_id(refOption.getOptions_id());
                                    productOption.setVariant_id(refOption.getVariant_id());

                                    for (int k = 0; k < matchingVariants.size(); k++) {
                                        Variant variant = matchingVariants.get(k);
                                        ArrayList<ProductOptions> vOptions = variant.getOptionList();
                                        if (vOptions.size() > j) {
                                            String name = vOptions.get(j).getName();
                                            String prevName = vOptions.get(j - 1).getName();
                                            if (TextUtils.isEmpty(matchOption) || matchOption.equalsIgnoreCase(prevName)) {
                                                if (!values.contains(name)) {
                                                    boolean available = true;
                                                    // The stock filter applies only when out-of-stock
                                                    // items are hidden.
                                                    if (variant.isQuantityCheck() && !showOutOfStock) {
                                                        available = variant.getQuantity() >= 1;
                                                    }
                                                    if (available) {
                                                        values.add(name);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    productOption.setValues(values);
                                    newOptions.add(productOption);
                                    matchOption = selectedValues[j];
                                }
                            }
                    } else {
                        newOptions = options;
                    }
                } catch (Exception e) {
                    new ErrorReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                    // On any error the unfiltered options are used.
                    newOptions = options;
                }
                return newOptions;
            }

            /**
             * Copies the variant's option values into selectedValues in order, ignoring values
             * beyond the number of slots.
             */
            private void applySelectedVariant() {
                try {
                    if (selectedVariant != null) {
                        ArrayList<ProductOptions> options = selectedVariant.getOptionList();
                        for (int i = 0; i < options.size(); i++) {
                            ProductOptions option = options.get(i);
                            String name = option.getName();
                            if (selectedValues.length > i) {
                                selectedValues[i] = name;
                            }
                        }
                    }
                } catch (Exception e) {
                    new ErrorReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Holds the views of a list-mode row; the add-to-cart button is hidden as soon as the
         * holder is built.
         */
        public class ListItemHolder extends RecyclerView.ViewHolder
        {

            TextView titleView, discountedPriceView, mrpView, discountPercentView;
            ImageView imageView;
            ImageView removeView, shareIcon;
            LinearLayout outOfStockLayout;
            ProgressBar progressBar;
            View itemView;

            public ListItemHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                progressBar = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                imageView = ((ImageView) itemView.findViewById(R.id.imgView_product_image));
                titleView = ((TextView) itemView.findViewById(R.id.txtView_product_name));
                discountedPriceView = ((TextView) itemView.findViewById(R.id.txt_price_discounted));
                mrpView = ((TextView) itemView.findViewById(R.id.txt_price_mrp));
                discountPercentView = ((TextView) itemView.findViewById(R.id.txt_discount_percent));
                removeView = ((ImageView) itemView.findViewById(R.id.imgView_remove_product));
                shareIcon = ((ImageView) itemView.findViewById(R.id.imageview_share_icon));
                Button cartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                cartButton.setVisibility(View.GONE);
                outOfStockLayout = ((LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock));
            }
        }

        /**
         * Holds the views of a grid row. A width of -1 from onCreateViewHolder keeps the layout's
         * own image size; any other value sets both the width and the height.
         */
        public class GridItemHolder extends RecyclerView.ViewHolder
        {

            TextView titleView, priceView, mrpView, discountView;
            ImageView imageView;
            ImageView wishIcon;
            TextView outOfStockView;
            LinearLayout actionLayout;
            ImageView shareIcon;
            ProgressBar progressBar;
            View itemView;
            /**
             * Position at the last bind, set together with the item view's tag.
             */
            int position;

            public GridItemHolder(View itemView,int width,int height)
            {
                super(itemView);
                this.itemView = itemView;
                progressBar = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                titleView =  ((TextView) itemView.findViewById(R.id.txt_product_title));
                imageView = ((ImageView) itemView.findViewById(R.id.imageview_product));
                wishIcon = ((ImageView) itemView.findViewById(R.id.imageview_wish_icon));
                outOfStockView = ((TextView) itemView.findViewById(R.id.out_of_stock));
                actionLayout = ((LinearLayout) itemView.findViewById(R.id.product_action_linearLayout));
                shareIcon = ((ImageView) itemView.findViewById(R.id.imageview_share_icon));
                priceView =  ((TextView) itemView.findViewById(R.id.txt_price_discounted));
                mrpView =  ((TextView) itemView.findViewById(R.id.txt_price_mrp));
                discountView =  ((TextView) itemView.findViewById(R.id.txt_discount_percent));
                if(width!=-1) {
                    imageView.getLayoutParams().width = width;
                    imageView.getLayoutParams().height = height;
                }
            }
        }

        /**
         * FooterHolder
         */
        public class FooterHolder extends RecyclerView.ViewHolder
        {
            /**
             * Wraps the shared footer view; nothing is bound to it.
             */
            public FooterHolder(View itemView)
            {
                super(itemView);
            }
        }
    }

}
