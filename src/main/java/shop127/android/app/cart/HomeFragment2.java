/*
 * Builds a scrolling home screen from a list of LayoutModel sections, picking a row layout per
 * section type for banners, promo images, countdown announcements, staggered image grids and
 * product carousels. Requests go out through sendToActivity as a numeric code and a Bundle with a
 * reply Messenger, and HomeHandler routes the replies to handle methods that update models,
 * refresh the matching ProductGridAdapter and call checkAndCache. The static layoutModels,
 * newLayouts and hasNewUpdates outlive one fragment instance, so a new view reuses the last list.
 * collectionHolders maps a section position to its holder, so each model's getPosition() must
 * equal its adapter position.
 */
package shop127.android.app.cart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.kcode.autoscrollviewpager.view.AutoScrollViewPager;

import ecommerce.plobalapps.shopify.common.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.FooterView;
import plobalapps.android.baselib.customView.HeaderView;
import plobalapps.android.baselib.customView.scroll.HidingScrollListener;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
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

public class HomeFragment2 extends BaseFragment {

    private static boolean isPaused = false;
    private static boolean isRefreshing = false;
    /**
     * Static, so the list survives the fragment being recreated. onCreateView checks it to decide
     * whether the list must be asked for again. LayoutAdapter reads it directly for counting and
     * binding, so any replacement has to be followed by a notify call, as populateRecyclerView
     * does.
     */
    public static ArrayList<LayoutModel> layoutModels;
    /**
     * Holds a replacement list that arrived with a reply flagging new updates. It is swapped in
     * only when the user taps newUpdatesText, and is then cleared.
     */
    private static ArrayList<LayoutModel> newLayouts;
    private Picasso imageLoader;
    /**
     * Half of the full display width in pixels, from getHalfScreenWidth. It is the base for
     * banner, promo and announcement heights and for grid card widths. It is set once per view
     * creation, so a width change is seen only when the view is recreated.
     */
    private int halfScreenWidth;
    /**
     * Stays null unless the app settings supply one. ProductGridAdapter then falls back to the
     * default list and grid item layouts and keeps the image size from the inflated layout.
     */
    private ImageConfigModel imageConfig;
    /**
     * Product index inside a section for the last wishlist tap. WishListListener writes it before
     * sending its request.
     */
    private int lastWishPosition = -1;
    boolean isPending = false;

    private Gson gson = new Gson();
    private AnalyticsTracker analyticsHelper;
    private ProductStore wishListHelper;
    private AppController detailsHelper;

    private ActionCallback cartCallback;
    private RecyclerView mainRecyclerView;
    private LayoutAdapter layoutAdapter;
    private Button retryButton;
    private View errorView;
    private TextView errorDescription, newUpdatesText;
    private RelativeLayout searchLayout;
    public static boolean hasNewUpdates = false;
    /**
     * Keyed by the section's adapter position as a string. onBindViewHolder writes entries for
     * product sections, and reply handlers read them with String.valueOf(model.getPosition()), so
     * a reply for a section that was never bound finds no holder. Binding the same position again
     * overwrites its entry.
     */
    private LinkedHashMap<String, LayoutAdapter.CollectionViewHolder> collectionHolders;
    /**
     * Prefix for the LogUtil and DebugLog messages written from this class.
     */
    private String logTag = "HomPgNew-";
    private boolean isStarted = false;
    /**
     * When true, sendToActivity drops requests with code 2. No other code is affected.
     */
    private boolean blockNavigation = false;
    private Utility utility;
    private HeaderView headerView;
    private FooterView footerView;
    /**
     * Index of the first section that has content. Each empty section bound at this index pushes
     * it forward, and the section whose adapter position equals it gets the top margin. It is
     * reset to 0 before a new list is shown.
     */
    private int loadedCount = 0;

    /**
     * Defaults to true and is replaced in onCreateView by Utility's setting. When false,
     * VariantsChooserDialog leaves out tracked variants whose quantity is below 1.
     */
    private boolean showOutOfStock = true;
    /**
     * Created non-cancelable in onCreateView and shared by every cart request. It is shown before
     * code 9 is sent, and it is dismissed by handleCartResponse or just before a variant chooser
     * opens.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Every running countdown across all announcement rows, kept so onDestroyView can cancel them
     * even for rows whose holders are gone. Each row also keeps its own list in its layout tag,
     * which is used to clean up when that row is bound again.
     */
    private final ArrayList<CountDownTimer> announcementTimers = new ArrayList<>();

    /**
     * Swaps in the pending list only if updates were flagged. loadedCount is reset first so that
     * margin and empty-section tracking restart from position 0. checkAndCache(false) then shows
     * the error view if no section of the new list has anything to show. The banner is hidden even
     * when nothing was pending.
     */
    private View.OnClickListener newUpdatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtil.log(logTag + "new_updates_available_click-setOnClickListener");
            if (hasNewUpdates) {
                loadedCount = 0;
                populateRecyclerView(newLayouts);
                checkAndCache(false);
                newLayouts = null;
                hasNewUpdates = false;
            }
            newUpdatesText.setVisibility(View.GONE);
        }
    };
    /**
     * Reply address passed with every request. The Handler is built without a Looper argument, so
     * it binds to the looper of the thread that constructs the fragment, and replies are handled
     * there.
     */
    private final Messenger messenger = new Messenger(new HomeHandler());

    /**
     * Listens for the local init_update_broadcast action and asks for the home list again with
     * send_list true. This is the same code-34 request onCreateView sends when no list is cached.
     * The receiver is registered in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver initUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = new Bundle();
            bundle.putString("TAG", getString(R.string.home_tab));
            bundle.putBoolean("send_list", true);
            sendToActivity(34, bundle);
        }
    };

    /**
     * Shared by every banner pager. It forwards the page position and the banner model to
     * onBannerClick, using the banner tag type for analytics.
     */
    private com.kcode.autoscrollviewpager.view.BannerAdapter.OnItemClickListener bannerListener = new com.kcode.autoscrollviewpager.view.BannerAdapter.OnItemClickListener
            () {
        @Override
        public void onItemClick(int position, BannerModel imageModel) {
            onBannerClick(getString(R.string.tag_type_banner), imageModel, position);
        }
    };

    /**
     * Sets up helpers, views and the adapter first, and only then sends the initial requests and
     * registers the receiver. AppConfig.settings must already be loaded here, because getMenu_type
     * is called on it without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from a container are not applied to the
        // root.
        View v = inflater.inflate(R.layout.home_screen_new, null);
        LogUtil.log(logTag + "onCreateView");

        // Computed before any holder is bound, because promo, announcement and product card sizes
        // all read it.
        halfScreenWidth = getHalfScreenWidth();

        DebugLog.log(logTag, "Half Screen Width : " + halfScreenWidth);

        layoutAdapter = new LayoutAdapter();

        // Singletons fetched once per view creation. Click handlers and the product adapter use
        // them later.
        analyticsHelper = AnalyticsTracker.getInstance(activity);
        imageLoader = Picasso.with(activity);
        wishListHelper = ProductStore.getInstance(activity);
        detailsHelper = AppController.getInstance(activity);

        errorView = v.findViewById(R.id.error_HomeScreen);
        retryButton = (Button) v.findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) v.findViewById(R.id.error_screen_description);
        newUpdatesText = (TextView) v.findViewById(R.id.home_new_updates_available);
        newUpdatesText.setOnClickListener(newUpdatesClickListener);

        // The hosting activity must implement ActionCallback, or this cast throws while the view
        // is being created. It is used to refresh the cart count after a successful cart reply.
        cartCallback = (ActionCallback) activity;
        mainRecyclerView = (RecyclerView) v.findViewById(R.id.home_screen_collections_popular_product_gridview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mainRecyclerView.setLayoutManager(mLayoutManager);

        headerView = new HeaderView(activity);
        footerView = new FooterView(activity);

        // The floating search bar exists only for the menu type matched here. For other menu types
        // searchLayout stays null and no scroll listener is attached.
        if (!TextUtils.isEmpty(AppConfig.settings.getMenu_type()) && AppConfig.settings.getMenu_type().equalsIgnoreCase(getString(R.string.menu_type_7))) {
            searchLayout = (RelativeLayout) v.findViewById(R.id.home_screen_collections_popular_product_searchView_relativeLayout);
            searchLayout.setVisibility(View.VISIBLE);
            searchLayout.setBackgroundColor(appHelper.getThemeColor());
            searchLayout.bringToFront();
            ImageView searchIcon = (ImageView) v.findViewById(R.id.home_screen_collections_popular_product_searchView_imageView);
            // With the barcode preference on, the icon switches to the barcode image, and
            // openSearch may start the scanner instead of text search.
            if (prefs.getBoolean(getString(R.string.barcode_scanner), false)) {
                searchIcon.setImageResource(R.drawable.barcode_search);
            }
            searchIcon.setColorFilter(getResources().getColor(R.color.button_search_back));
            searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSearch();
                }
            });

            // Hides and shows the search bar as the main list scrolls.
            mainRecyclerView.addOnScrollListener(new HidingScrollListener(searchLayout));
        }

        // A fresh map for each view, so holders from an earlier view are not reached by later
        // replies.
        collectionHolders = new LinkedHashMap<>();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);

        // Code 34 asks for the home list. send_list is false when the static list already has
        // entries, and that list is drawn as soon as the adapter is attached. It is true for a
        // first load or an empty list. A pending-updates flag left over from before makes the
        // banner visible again.
        Bundle data_message = new Bundle();
        data_message.putString("TAG", getString(R.string.home_tab));
        if (layoutModels != null && layoutModels.size() > 0) {
            data_message.putBoolean("send_list", false);
            if (hasNewUpdates) {
                newUpdatesText.setVisibility(View.VISIBLE);
            }
        } else {
            data_message.putBoolean("send_list", true);
        }
        // The adapter is attached before the requests go out, so a reply can notify it straight
        // away.
        mainRecyclerView.setAdapter(layoutAdapter);

        // Sent in this order each time the view is created.
        sendToActivity(34, data_message);
        sendToActivity(11, null);

        sendToActivity(38, null);

        // Without a connection only the error text changes. With one, the error view is hidden,
        // the list is redrawn, and checkAndCache(false) shows the error again if every section is
        // still empty. Exceptions are dropped, and the click animation plays in every case.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    LogUtil.log(logTag + "mBtnRetry-setOnClickListener");
                    if (networkChecker.isConnected()) {
                        errorView.setVisibility(View.GONE);
                        mainRecyclerView.setVisibility(View.VISIBLE);
                        layoutAdapter.notifyDataSetChanged();
                        checkAndCache(false);
                    } else {
                        showError(getString(R.string.check_internet));
                    }
                } catch (Exception ex) {
                }

                v.startAnimation(clickAnimation);
            }
        });

        // Paired with the unregister call in onDestroy, not in onDestroyView.
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).
                registerReceiver(initUpdateReceiver, new IntentFilter("init_update_broadcast"));

        utility = Utility.getInstance(activity);
        showOutOfStock = utility.showOutOfStockProducts(getString(R.string.show_out_of_stock_products_home));

        // Replaced only when the settings provide a model, so otherwise imageConfig remains null.
        if (AppConfig.settings.getImageConfigModel() != null) {
            imageConfig = AppConfig.settings.getImageConfigModel();
        }

        return v;
    }

    /**
     * Reads the system display metrics, not this fragment's window. Integer division rounds down:
     * a display 1080 px wide gives 540, and one 1081 px wide also gives 540.
     */
    private int getHalfScreenWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        return width / 2;
    }

    /**
     * Only reveals the error view and sets its text. Callers hide mainRecyclerView themselves, as
     * populateRecyclerView does.
     */
    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        errorDescription.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the destination from getType_of_banner, compared case-insensitively with string
     * resources. A type that matches no branch opens nothing, but the click is still tracked,
     * because trackBannerClick runs after the whole chain. Any exception, including one from a
     * null banner type, goes to ErrorReporter and tracking is skipped.
     */
    private void onBannerClick(String type, BannerModel bannerModel, int position) {
        try {
            if (bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.webview))) {

                // A URL that is empty, or that is the literal text null in any letter case, opens
                // nothing.
                if (!TextUtils.isEmpty(bannerModel.getWeb_url()) && !bannerModel.getWeb_url().equalsIgnoreCase("null")) {

                    // Builds the feature_details JSON that the container screen reads.
                    // feature_name falls back to a single space, container_id is fixed,
                    // app_details comes from AppController, and elements_json carries the web URL.
                    // The whole object is passed as one string extra.
                    JSONObject obj = new JSONObject();

                    if (!TextUtils.isEmpty(bannerModel.getBanner_name()))
                        obj.put("feature_name", bannerModel.getBanner_name());
                    else
                        obj.put("feature_name", " ");

                    obj.put("container_id", "4");
                    obj.put("app_details", detailsHelper.getAppInfoJson());
                    JSONObject elementsObject = new JSONObject();
                    elementsObject.put("webview_url", bannerModel.getWeb_url());
                    obj.put("elements_json", elementsObject);

                    Intent intent = new Intent(activity, MainActivityContainer.class);
                    intent.putExtra("feature_details", obj.toString());
                    startActivity(intent);
                }
            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.external_webview))) {

                if (!TextUtils.isEmpty(bannerModel.getWeb_url()) && !bannerModel.getWeb_url().equalsIgnoreCase("null")) {

                    // Opens the URL in a Custom Tab tinted with the theme color. The tab shows the
                    // page title, a back-arrow close icon and the default share item, and the
                    // slide transition is applied afterwards.
                    Uri uri = Uri.parse(bannerModel.getWeb_url());
                    android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                    builder.setToolbarColor(appHelper.getThemeColor());
                    builder.setShowTitle(true);
                    Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow);
                    builder.setCloseButtonIcon(back);
                    builder.addDefaultShareMenuItem();
                    builder.build().launchUrl(getActivity(), uri);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                }
            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.product))) {
                // AppController turns the banner into a product model for the details screen, and
                // ID 0 is sent with it.
                Intent i = new Intent(activity, ProductDetailsActivity.class);
                i.putExtra("TAG", detailsHelper.bannerToProduct(bannerModel));
                i.putExtra("ID", 0);
                startActivity(i);
            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.category))) {
                // Sends the same extras as the sub-category branch below. Only that branch also
                // applies the slide transition.
                Intent intent = new Intent(activity, ProductActivity.class);
                intent.putExtra("ID", bannerModel.getBanner_id());
                intent.putExtra(getString(R.string.title), bannerModel.getBanner_name());
                intent.putExtra(getString(R.string.categorymodel), bannerModel.getCategoryModel());
                startActivity(intent);
            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.sub_categories)) || bannerModel.getType_of_banner().equalsIgnoreCase(getString(R.string.all_products))) {
                Intent intent = new Intent(activity, ProductActivity.class);
                intent.putExtra("ID", bannerModel.getBanner_id());
                intent.putExtra(getString(R.string.title), bannerModel.getBanner_name());
                intent.putExtra(getString(R.string.categorymodel), bannerModel.getCategoryModel());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
            analyticsHelper.trackBannerClick(activity, type, bannerModel, position);
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Rebuilds the row from scratch on each bind: old children are removed and one image view is
     * added per entry, up to getLimit(). The list must hold at least getLimit() entries, because
     * every index below the limit is read. Entries with an empty URL are skipped but still use up
     * their index, and the view tag keeps that index so click positions match the list. A null or
     * empty list hides the row.
     */
    private void bindPromoLayout(LinearLayout linearLayout, final LayoutModel model) {
        final ArrayList<BannerModel> models = model.getList();
        if (models != null && models.size() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final Picasso picassoInstance = Picasso.with(getContext());
            // Each child gets weight 1/limit, for example 0.333 for a limit of 3, so a horizontal
            // row splits evenly. A limit of 0 gives 0, but then the loop adds nothing.
            float linearLayoutWeightSum = model.getLimit() > 0 ? (float) 1 / model.getLimit() : 0;
            for (int i = 0; i < model.getLimit(); i++) {
                final BannerModel bannerModel = models.get(i);
                final String imageURL = bannerModel.getBanner_url();
                if (!TextUtils.isEmpty(imageURL)) {
                    View normalView;
                    // Layout id 2 uses the circular item layout and shows the banner name under
                    // the image. Other ids keep the name hidden.
                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        normalView = inflater.inflate(R.layout.home_page_new_collection_image_layout_for_circle, null);
                    } else {
                        normalView = inflater.inflate(R.layout.home_page_new_collection_image_layout, null);
                    }

                    TextView bannerName = (TextView) normalView.findViewById(R.id.home_page_collection_image_layout_textView);

                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        bannerName.setText(bannerModel.getBanner_name());
                        bannerName.setVisibility(View.VISIBLE);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = linearLayoutWeightSum;
                    normalView.setLayoutParams(layoutParams);
                    final ImageView bannerImage = (ImageView) normalView.findViewById(R.id.popular_offer_1);


                    normalView.setTag(i);
                    // Default height is half the width minus one margin: with a 1080 px display
                    // and a 16 px margin, 540 - 16 = 524 px. Layout 1 applies it. square replaces
                    // it with the full width minus two margins, 1080 - 32 = 1048 px. Any other id
                    // keeps the image height from the layout, but this value still sets the loaded
                    // image size.
                    int bannerHeight = halfScreenWidth - (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);

                    if (model.getLayout_id().equalsIgnoreCase("1")) {
                        bannerImage.getLayoutParams().height = bannerHeight;

                    } else if (model.getLayout_id().equalsIgnoreCase("square")) {
                        bannerHeight = (screenWidth - ((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom)) - ((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom)));
                        bannerImage.getLayoutParams().height = bannerHeight;
                    }

                    // Only image_type "gif" goes through Glide. Everything else goes through the
                    // image loader, sized by height with width 0. When onError() is called, a
                    // second load is made with the scale transformation, and only if that one also
                    // fails does the no-image drawable appear.
                    if (!TextUtils.isEmpty(bannerModel.getImage_type()) && bannerModel.getImage_type().equals("gif")) {
                        Glide.with(this).load(imageURL)
                                .asGif()
                                .error(R.drawable.icon_product_no_image)
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(bannerImage);
                    } else {
                        // d1 copies bannerHeight so the error callback can capture it.
                        // bannerHeight itself is reassigned in the square branch, so it cannot be
                        // captured.
                        final int d1 = bannerHeight;
                        // Passing 0 as the width lets Picasso scale the image to the target height
                        // while keeping its aspect ratio.
                        picassoInstance.load(imageURL).resize(0, bannerHeight).into(bannerImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // The retry is skipped once the fragment is detached, because the
                                // transformation needs activity.
                                if (HomeFragment2.this.isAdded()) {
                                    picassoInstance.load(imageURL).transform(new ru.truba.touchgallery.ScaleTransformation(activity, screenWidth, d1))
                                            .into(bannerImage, new Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    bannerImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                }
                            }
                        });

                    }
                    // The tag is the list index set above. If parsing fails, the reported position
                    // falls back to 0.
                    normalView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = 0;
                            try {
                                position = Integer.parseInt(view.getTag().toString());
                            } catch (Exception e) {

                            }
                            onBannerClick(getString(R.string.tag_type_promo), bannerModel, position);
                        }
                    });
                    linearLayout.addView(normalView);
                }
            }
        } else
            linearLayout.setVisibility(View.GONE);
    }

    /**
     * Works like bindPromoLayout, except that each entry can carry a countdown. Timers from an
     * earlier bind of this row are cancelled first. A new per-row list is put in the row's tag
     * before any timer starts, so cancelAnnouncementTimers can find those timers on the next bind
     * or when the section becomes empty. The row is rebuilt from scratch, and a null or empty list
     * hides it.
     */
    private void bindAnnouncementLayout(LinearLayout linearLayout, final LayoutModel model) {

        cancelAnnouncementTimers(linearLayout);
        final ArrayList<CountDownTimer> rowTimers = new ArrayList<>();
        linearLayout.setTag(rowTimers);
        final ArrayList<BannerModel> models = model.getList();
        if (models != null && models.size() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int screenWidth = metrics.widthPixels;
            // Half of halfScreenWidth, for example 270 px on a 1080 px display.
            int quarterScreenWidth = halfScreenWidth / 2;
            final Picasso picassoInstance = Picasso.with(getContext());
            float linearLayoutWeightSum = model.getLimit() > 0 ? (float) 1 / model.getLimit() : 0;

            for (int i = 0; i < model.getLimit(); i++) {
                final BannerModel bannerModel = models.get(i);
                final String imageURL = bannerModel.getBanner_url();
                if (!TextUtils.isEmpty(imageURL)) {
                    View offerView;
                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        offerView = inflater.inflate(R.layout.home_page_announcement_2_layout, null);
                    } else {
                        offerView = inflater.inflate(R.layout.home_page_announcement_1_layout, null);
                    }

                    final ImageView bannerImage = (ImageView) offerView.findViewById(R.id.popular_offer_1);
                    final TextView day1 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_day_1_textView);
                    final TextView day2 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_day_2_textView);
                    final TextView hour1 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_hr_1_textView);
                    final TextView hour2 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_hr_2_textView);
                    final TextView minute1 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_min_1_textView);
                    final TextView minute2 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_min_2_textView);
                    final TextView sec1 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_sec_1_textView);
                    final TextView sec2 = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_sec_2_textView);
                    final TextView saleEndsIn = (TextView) offerView.findViewById(R.id.home_page_announcement_inner_title_textView);

                    // At density 2.0 or lower the inner margins are tightened to top_margin_5.
                    // Layout 2 needs LinearLayout parameters and the other layout needs
                    // RelativeLayout parameters, because the inner layout has a different parent
                    // in each file, so each cast must match its inflated layout.
                    if (metrics.density <= 2.0) {
                        RelativeLayout relativeLayout = (RelativeLayout) offerView.findViewById(R.id.home_page_announcement_inner_layout_RelativeLayout);
                        if (model.getLayout_id().equalsIgnoreCase("2")) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
                            params.setMargins((int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5));
                            relativeLayout.setLayoutParams(params);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saleEndsIn.getLayoutParams();
                            layoutParams.setMargins(0, 0, 0, (int) (getResources().getDimension(R.dimen.top_margin_5)));
                            saleEndsIn.setLayoutParams(layoutParams);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                            params.setMargins((int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5), (int) getResources().getDimension(R.dimen.top_margin_5));
                            relativeLayout.setLayoutParams(params);
                        }
                    }

                    offerView.setTag(i);
                    // On a 1080 px display with a 4 px top_margin_2 and a 16 px margin,
                    // bannerHeight is 270 - 4 = 266 and bannerWidth is 540 - 16 = 524. Layout 2
                    // subtracts top_margin_2 once more for both the image and its container,
                    // giving 262 px. Other layouts use 266 for the image and 524 for the container
                    // height.
                    int bannerHeight = quarterScreenWidth - (int) activity.getResources().getDimension(R.dimen.top_margin_2);
                    int bannerWidth = halfScreenWidth - (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = linearLayoutWeightSum;

                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        LinearLayout layout_announcement = (LinearLayout) offerView.findViewById(R.id.home_page_announcement_layout);
                        layout_announcement.getLayoutParams().height = (bannerHeight - (int) activity.getResources().getDimension(R.dimen.top_margin_2));
                        bannerImage.getLayoutParams().height = (bannerHeight - (int) activity.getResources().getDimension(R.dimen.top_margin_2));
                    } else {
                        bannerImage.getLayoutParams().height = bannerHeight;
                        RelativeLayout layout_announcement = (RelativeLayout) offerView.findViewById(R.id.home_page_announcement_layout);
                        layout_announcement.getLayoutParams().height = bannerWidth;
                    }

                    offerView.setLayoutParams(layoutParams);
                    final int d1 = bannerWidth;
                    // The image is loaded at height d1, which holds the computed width value, not
                    // bannerHeight.
                    picassoInstance.load(imageURL).resize(0, d1).into(bannerImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            if (HomeFragment2.this.isAdded()) {
                                picassoInstance.load(imageURL).transform(new ru.truba.touchgallery.ScaleTransformation(activity, screenWidth, d1))
                                        .into(bannerImage, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError() {
                                                bannerImage.setImageResource(R.drawable.icon_product_no_image);
                                            }
                                        });
                            }
                        }
                    });

                    // Both times are needed for a countdown; if either is empty the banner shows
                    // as a plain clickable image. The times are epoch milliseconds stored as text,
                    // so a non-numeric value throws, the timer is skipped, and the view is still
                    // added below.
                    if (!TextUtils.isEmpty(bannerModel.getStart_time()) && !TextUtils.isEmpty(bannerModel.getEnd_time())) {
                        try {
                            String utcStartTime = bannerModel.getStart_time();
                            String utcEndTime = bannerModel.getEnd_time();
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            TimeZone timeZone = TimeZone.getTimeZone("GMT");
                            sdf.setTimeZone(timeZone);
                            // Formatting to whole seconds and parsing back drops the milliseconds,
                            // so 1,000,000,500 becomes 1,000,000,000. The same GMT zone is used
                            // for both steps, so the round trip does not shift the instant.
                            Date date1 = sdf.parse(sdf.format(Long.parseLong(utcStartTime)));
                            Date date2 = sdf.parse(sdf.format(Long.parseLong(utcEndTime)));
                            // getTime returns the current instant; the zone given to Calendar does
                            // not change it.
                            Calendar cal = Calendar.getInstance(timeZone);
                            Date expectedTime = cal.getTime();
                            // An ended sale skips the rest of this iteration, so its view gets no
                            // click handler and is not added.
                            if (expectedTime.after(date2)) {
                                continue;
                            }

                            if (date1.after(expectedTime)) {
                                // sale not started yet: count down to the start
                                long diff = date1.getTime() - expectedTime.getTime();
                                // Ticks once per second. onFinish rebinds the whole row, which
                                // cancels this row's timers and rebuilds it, so the banner moves
                                // to the running state with a countdown to the end time.
                                CountDownTimer countDownTimer = new CountDownTimer(diff, 1000) {

                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                        // The remaining time is split into days, hours, minutes
                                        // and seconds. For 93,784,000 ms: 1 day, leaving
                                        // 7,384,000; 2 hours, leaving 184,000; then 3 minutes and
                                        // 4 seconds.
                                        long minute = 60L * 1000L;
                                        long hour = 60L * minute;
                                        long day = 24L * hour;
                                        long days = millisUntilFinished / day;
                                        long dayRemainder = millisUntilFinished % day;
                                        long hours = dayRemainder / hour;
                                        long hourRemainder = dayRemainder % hour;
                                        long minutes = hourRemainder / minute;
                                        long seconds = hourRemainder % minute / 1000L;

                                        // Each unit fills two digit views. A one-digit value is
                                        // shown as 0 followed by the digit, so 2 hours reads 0 2.
                                        // A two-digit value fills both views, so 15 reads 1 5. A
                                        // zero value sets only the second view to 0 and leaves the
                                        // first as it was.
                                        if (days != 0) {
                                            String num = String.valueOf(days);
                                            if (num.length() > 1) {
                                                day1.setText(String.valueOf(num.charAt(0)));
                                                day2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                day1.setText("0");
                                                day2.setText(num);
                                            }
                                        } else
                                            day2.setText("0");

                                        if (hours != 0) {
                                            String num = String.valueOf(hours);
                                            if (num.length() > 1) {
                                                hour1.setText(String.valueOf(num.charAt(0)));
                                                hour2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                hour1.setText("0");
                                                hour2.setText(num);
                                            }
                                        } else
                                            hour2.setText("0");

                                        if (minutes != 0) {
                                            String num = String.valueOf(minutes);
                                            if (num.length() > 1) {
                                                minute1.setText(String.valueOf(num.charAt(0)));
                                                minute2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                minute1.setText("0");
                                                minute2.setText(num);
                                            }
                                        } else
                                            minute2.setText("0");

                                        if (seconds != 0) {
                                            String num = String.valueOf(seconds);
                                            if (num.length() > 1) {
                                                sec1.setText(String.valueOf(num.charAt(0)));
                                                sec2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                sec1.setText("0");
                                                sec2.setText(num);
                                            }
                                        } else
                                            sec2.setText("0");

                                    }

                                    @Override
                                    public void onFinish() {
                                        bindAnnouncementLayout(linearLayout, model);
                                    }
                                };
                                countDownTimer.start();
                                // Tracked in both lists: the row list for cleanup when the row is
                                // bound again, and the fragment list for onDestroyView.
                                rowTimers.add(countDownTimer);
                                announcementTimers.add(countDownTimer);
                            } else if (date2.after(expectedTime)) {
                                // sale running: count down to the end
                                saleEndsIn.setText(getString(R.string.sale_ends_in));
                                // For a running sale the label switches to the ends-in text and
                                // the timer counts down to the end time. When it finishes, the
                                // view is removed from the row instead of the row being rebound.
                                final View saleView = offerView;
                                long diff = date2.getTime() - expectedTime.getTime();
                                CountDownTimer countDownTimer = new CountDownTimer(diff, 1000) {

                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                        long minute = 60L * 1000L;
                                        long hour = 60L * minute;
                                        long day = 24L * hour;
                                        long days = millisUntilFinished / day;
                                        long dayRemainder = millisUntilFinished % day;
                                        long hours = dayRemainder / hour;
                                        long hourRemainder = dayRemainder % hour;
                                        long minutes = hourRemainder / minute;
                                        long seconds = hourRemainder % minute / 1000L;

                                        if (days != 0) {
                                            String num = String.valueOf(days);
                                            if (num.length() > 1) {
                                                day1.setText(String.valueOf(num.charAt(0)));
                                                day2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                day1.setText("0");
                                                day2.setText(num);
                                            }
                                        } else
                                            day2.setText("0");

                                        if (hours != 0) {
                                            String num = String.valueOf(hours);
                                            if (num.length() > 1) {
                                                hour1.setText(String.valueOf(num.charAt(0)));
                                                hour2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                hour1.setText("0");
                                                hour2.setText(num);
                                            }
                                        } else
                                            hour2.setText("0");

                                        if (minutes != 0) {
                                            String num = String.valueOf(minutes);
                                            if (num.length() > 1) {
                                                minute1.setText(String.valueOf(num.charAt(0)));
                                                minute2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                minute1.setText("0");
                                                minute2.setText(num);
                                            }
                                        } else
                                            minute2.setText("0");

                                        if (seconds != 0) {
                                            String num = String.valueOf(seconds);
                                            if (num.length() > 1) {
                                                sec1.setText(String.valueOf(num.charAt(0)));
                                                sec2.setText(String.valueOf(num.charAt(1)));
                                            } else {
                                                sec1.setText("0");
                                                sec2.setText(num);
                                            }
                                        } else
                                            sec2.setText("0");
                                    }

                                    @Override
                                    public void onFinish() {
                                        linearLayout.removeView(saleView);
                                    }
                                };
                                countDownTimer.start();
                                rowTimers.add(countDownTimer);
                                announcementTimers.add(countDownTimer);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                    // The tag is the list index set above. If parsing fails, position falls back
                    // to 0.
                    offerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = 0;
                            try {
                                position = Integer.parseInt(view.getTag().toString());
                            } catch (Exception e) {
                            }
                            onBannerClick(getString(R.string.tag_type_announcement), bannerModel, position);
                        }
                    });
                    linearLayout.addView(offerView);
                }
            }
        } else
            linearLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels only the timers stored in this row's tag, removes them from the fragment-wide list,
     * and then clears the tag. A tag that is not an ArrayList, such as null on a fresh row,
     * cancels nothing.
     */
    private void cancelAnnouncementTimers(LinearLayout linearLayout) {
        if (linearLayout.getTag() instanceof ArrayList) {
            for (Object timer : (ArrayList<?>) linearLayout.getTag()) {
                ((CountDownTimer) timer).cancel();
                announcementTimers.remove(timer);
            }
        }
        linearLayout.setTag(null);
    }

    /**
     * First tries a load resized to height d1, with the width kept to the aspect ratio. On
     * failure, and only while attached, it retries with ScaleTransformation sized by screenWidth
     * and d1; if that also fails, the no-image drawable is set. The progress bar is hidden on
     * every outcome, so p must not be null. The staggered layouts pass the image width as
     * screenWidth.
     */
    public void loadImage(final String url, final ImageView imageView, final ProgressBar p, final int screenWidth, final int d1) {
        imageLoader.load(url).resize(0, d1).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                p.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {
                if (isAdded()) {
                    imageLoader.load(url).transform(new ru.truba.touchgallery.ScaleTransformation(activity, screenWidth, d1))
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    p.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError() {
                                    p.setVisibility(View.INVISIBLE);
                                    imageView.setImageResource(R.drawable.icon_product_no_image);
                                }
                            });
                }
            }
        });
    }


    /**
     * Notifies every product adapter bound so far, then runs checkAndCache(true), which counts
     * product sections with a null or empty list as empty. Exceptions go to ErrorReporter.
     */
    public void refreshAdapters() {
        try {
            for (Map.Entry<String, LayoutAdapter.CollectionViewHolder> entry : collectionHolders.entrySet()) {
                entry.getValue().productAdapter.notifyDataSetChanged();
            }
            checkAndCache(true);
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Rebuilds all dots on each call instead of recoloring them. The dot at defaultPosition takes
     * the theme color and the others a fixed color, so with sliderLength 4 and defaultPosition 2
     * the third dot is highlighted. The 12 px left margin is in raw pixels, while the dot size
     * comes from a dimension resource.
     */
    public void drawIndicators(LinearLayout mIndicatorLayout, int sliderLength, int defaultPosition) {
        mIndicatorLayout.removeAllViews();
        for (int i = 0; i < sliderLength; i++) {
            ImageView itemView = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (activity.getResources().getDimension(R.dimen.banner_circular_indicator)),
                    (int) (activity.getResources().getDimension(R.dimen.banner_circular_indicator)));
            params.leftMargin = 12;
            itemView.setLayoutParams(params);
            if (i == defaultPosition) {
                int color = appHelper.getThemeColor();
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                drawable.setShape(GradientDrawable.OVAL);
                itemView.setBackground(drawable);
            } else {
                int c = Color.parseColor("#FFBBBBBB");
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(c);
                drawable.setShape(GradientDrawable.OVAL);
                itemView.setBackground(drawable);
            }
            mIndicatorLayout.addView(itemView);
        }
    }

    public class LayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Added to the section count in getItemCount; it starts at 0.
         */
        private int extraItems = 0;

        public LayoutAdapter() {
        }

        // View types: 0 promo, 1 circular promo, 2 banner, 3 collection, 4 products,
        // 5 staggered, 6 announcement promo, 7 animated promo, 8 limespot, 9 search bar placeholder
        @Override
        public int getItemViewType(int position) {

            // Unknown section types fall through with viewType 0 and are drawn as promo rows. A
            // promo whose layout id is neither 1 nor square gets 1.
            LayoutModel model = layoutModels.get(position);
            int viewType = 0;

            switch (model.getType()) {
                case "banner":
                    viewType = 2;
                    break;

                case "promo":
                    if (model.getLayout_id().equalsIgnoreCase("1"))
                        viewType = 0;
                    else if (model.getLayout_id().equalsIgnoreCase("square"))
                        viewType = 0;
                    else
                        viewType = 1;
                    break;

                case "productcollection":
                    viewType = 3;
                    break;

                case "products":
                    viewType = 4;
                    break;

                case "staggered":
                    viewType = 5;
                    break;

                case "announcement_promo":
                    viewType = 6;
                    break;

                case "animated_promo":
                    viewType = 7;
                    break;

                case "limespot":
                    viewType = 8;
                    break;
                case "HOME_DUMMY_SEARCH_BAR":
                    viewType = 9;
                    break;
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {

            // Types 0 and 7 share the plain promo layout, and 6 uses it as well. Types 3, 4 and 8
            // share the collection layout. Every value getItemViewType returns has a case here, so
            // that method never leads to the default null.
            switch (viewType) {

                case 0:
                case 7: {

                    View promoView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_viewtype_promobanner, null);
                    PromoViewHolder promoViewHolder = new PromoViewHolder(promoView);
                    return promoViewHolder;
                }

                case 1: {

                    View promoView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_viewtype_promobanner_circle, null);
                    PromoViewHolder promoViewHolder = new PromoViewHolder(promoView);
                    return promoViewHolder;
                }

                case 6: {
                    View promoView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_viewtype_promobanner, null);
                    PromoViewHolder promoViewHolder = new PromoViewHolder(promoView);
                    return promoViewHolder;
                }

                case 4:
                case 3:
                case 8: {

                    View collectionProducts = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_viewtype_collectionproducts, null);
                    CollectionViewHolder collectionViewHolder = new CollectionViewHolder(collectionProducts);
                    return collectionViewHolder;
                }

                case 2: {

                    View bannerView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_viewtype_banner, null);
                    BannerViewHolder bannerViewHolder = new BannerViewHolder(bannerView);
                    return bannerViewHolder;
                }

                case 9: {
                    View homeDummySearchLayout = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_dummy_search_layout, null);
                    DummySearchViewHolder dummySearchViewHolder = new DummySearchViewHolder(homeDummySearchLayout);
                    return dummySearchViewHolder;
                }

                case 5: {

                    View promoView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.home_staggred_view_horizontal_main, null);
                    StaggeredViewHolder promoViewHolder = new StaggeredViewHolder(promoView);
                    return promoViewHolder;
                }

                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

            // Sections are read from the static list by adapter position.
            final LayoutModel model = layoutModels.get(position);

            switch (viewHolder.getItemViewType()) {

                case 0:
                case 7: {

                    PromoViewHolder promoViewHolder = (PromoViewHolder) viewHolder;
                    // Every case follows this empty-check and loadedCount pattern. Example:
                    // positions 0 and 1 have limit 0 and position 2 is a promo. Binding 0 raises
                    // loadedCount to 1 and binding 1 raises it to 2, so the promo at 2 matches and
                    // gets the top margin. The increment compares model.getPosition() while the
                    // margin check compares the adapter position, so the two must agree.
                    if (model.getLimit() == 0) {
                        promoViewHolder.promoLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {
                        // Only the first section with content gets a margin here: all four sides
                        // for layout 2, the top only for other layouts.
                        if (position == loadedCount) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) promoViewHolder.promoLayout.getLayoutParams();
                            if (model.getLayout_id().equalsIgnoreCase("2")) {
                                layoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom));
                            } else {
                                layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), 0, 0);
                            }
                            promoViewHolder.promoLayout.setLayoutParams(layoutParams);
                        }
                        // Layout 2 places the images side by side; other layouts stack them.
                        if (model.getLayout_id().equalsIgnoreCase("2"))
                            promoViewHolder.promoLayout.setOrientation(LinearLayout.HORIZONTAL);
                        else
                            promoViewHolder.promoLayout.setOrientation(LinearLayout.VERTICAL);

                        bindPromoLayout(promoViewHolder.promoLayout, model);
                    }

                    break;

                }

                // Same steps as case 0; only the inflated layout differs.
                case 1: {

                    PromoViewHolder promoViewHolder = (PromoViewHolder) viewHolder;
                    if (model.getLimit() == 0) {
                        promoViewHolder.promoLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {
                        if (position == loadedCount) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) promoViewHolder.promoLayout.getLayoutParams();
                            if (model.getLayout_id().equalsIgnoreCase("2")) {
                                layoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom));
                            } else {
                                layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), 0, 0);
                            }
                            promoViewHolder.promoLayout.setLayoutParams(layoutParams);
                        }
                        if (model.getLayout_id().equalsIgnoreCase("2"))
                            promoViewHolder.promoLayout.setOrientation(LinearLayout.HORIZONTAL);
                        else
                            promoViewHolder.promoLayout.setOrientation(LinearLayout.VERTICAL);

                        bindPromoLayout(promoViewHolder.promoLayout, model);
                    }

                    break;

                }

                case 6: {

                    PromoViewHolder promoViewHolder = (PromoViewHolder) viewHolder;
                    // An emptied announcement section also cancels its timers, because the row
                    // stays hidden but its countdowns would otherwise keep writing to its views.
                    if (model.getLimit() == 0) {
                        cancelAnnouncementTimers(promoViewHolder.promoLayout);
                        promoViewHolder.promoLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {


                        if (position == loadedCount) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) promoViewHolder.promoLayout.getLayoutParams();
                            if (model.getLayout_id().equalsIgnoreCase("2")) {
                                layoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom));
                            } else {
                                layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), 0, 0);
                            }
                            promoViewHolder.promoLayout.setLayoutParams(layoutParams);
                        }
                        bindAnnouncementLayout(promoViewHolder.promoLayout, model);
                    }

                    break;

                }

                case 4: {

                    final CollectionViewHolder collectionViewHolder = (CollectionViewHolder) viewHolder;
                    // Product-id section: shown with no view-more link, and its products are
                    // requested with code 56.
                    if (model.getLimit() == 0) {
                        collectionViewHolder.contentLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {

                        if (position == loadedCount) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) collectionViewHolder.contentLayout.getLayoutParams();
                            int m = (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                            layoutParams.setMargins(m, m, m, m);
                            collectionViewHolder.contentLayout.setLayoutParams(layoutParams);
                        }
                        collectionViewHolder.titleText.setText(model.getName());
                        collectionViewHolder.viewMoreLayout.setVisibility(View.GONE);

                        // A new ProductGridAdapter is made on every bind and stored both in the
                        // holder and in collectionHolders, so replies reach the adapter that is on
                        // screen. Layout 1 uses a two-column grid; other layouts use one column.
                        final ProductGridAdapter productAdapter = new ProductGridAdapter((model));
                        GridLayoutManager gridLayoutManager = model.getLayout_id().equalsIgnoreCase("1") ? new GridLayoutManager(getActivity(), 2) : new GridLayoutManager(getActivity(), 1);
                        model.setIs_item_decorated(true);
                        collectionViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
                        collectionViewHolder.recyclerView.setHasFixedSize(true);
                        collectionViewHolder.recyclerView.setAdapter(productAdapter);
                        collectionViewHolder.productAdapter = productAdapter;
                        collectionHolders.put(String.valueOf(position), collectionViewHolder);
                        // A non-null empty list means products are still pending, so the spinner
                        // shows. A null list changes neither view.
                        if (model.getProductModel() != null) {
                            if (model.getProductModel().size() == 0)
                                collectionViewHolder.progressBar.setVisibility(View.VISIBLE);
                            else {
                                collectionViewHolder.progressBar.setVisibility(View.GONE);
                                collectionViewHolder.contentLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Sent at most once per model while its sent flag stays set.
                        sendProductIdsRequest(model);

                    }

                    break;

                }

                case 5: {

                    LayoutAdapter.StaggeredViewHolder staggeredViewHolder = (LayoutAdapter.StaggeredViewHolder) viewHolder;
                    // A staggered section with limit 0 only advances loadedCount; unlike other
                    // types it is still bound and shown. Layout id horizantal_large uses the
                    // uniform grid, and any other id uses the mixed layout.
                    if (model.getLimit() == 0) {
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    }

                    if (model.getLayout_id().equals("horizantal_large"))
                        bindStaggeredGrid(staggeredViewHolder, model);
                    else
                        bindStaggeredLayout(staggeredViewHolder, model);
                    break;
                }

                case 3:
                case 8: {

                    final CollectionViewHolder collectionViewHolder = (CollectionViewHolder) viewHolder;
                    // Follows the same pattern as case 4, except that the view-more link is active
                    // and the request sent depends on the type.
                    if (model.getLimit() == 0) {
                        collectionViewHolder.contentLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {

                        collectionViewHolder.titleText.setText(model.getName());
                        if (position == loadedCount) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) collectionViewHolder.contentLayout.getLayoutParams();
                            int m = (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                            layoutParams.setMargins(m, m, m, m);
                            collectionViewHolder.contentLayout.setLayoutParams(layoutParams);
                        }

                        // Opens the full product list for this section. Type 8 also passes a fixed
                        // TAG and the whole model, so the list screen can load from the same
                        // source.
                        collectionViewHolder.viewMoreLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, ProductActivity.class);
                                intent.putExtra(getString(R.string.categorymodel), model.getCategoryModel());
                                intent.putExtra(getString(R.string.title), model.getName());
                                intent.putExtra("ID", model.getId());
                                if (viewHolder.getItemViewType() == 8) {
                                    intent.putExtra("TAG", "LIMESPOT");
                                    intent.putExtra("LIMESPOT", model);
                                }
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        });

                        final ProductGridAdapter productAdapter = new ProductGridAdapter((model));
                        GridLayoutManager gridLayoutManager = model.getLayout_id().equalsIgnoreCase("1") ? new GridLayoutManager(getActivity(), 2) : new GridLayoutManager(getActivity(), 1);
                        collectionViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
                        collectionViewHolder.recyclerView.setHasFixedSize(true);
                        collectionViewHolder.recyclerView.setAdapter(productAdapter);
                        collectionViewHolder.productAdapter = productAdapter;

                        collectionHolders.put(String.valueOf(position), collectionViewHolder);
                        if (model.getProductModel() != null) {
                            if (model.getProductModel().size() == 0)
                                collectionViewHolder.progressBar.setVisibility(View.VISIBLE);
                            else {
                                collectionViewHolder.progressBar.setVisibility(View.GONE);
                                collectionViewHolder.contentLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // Type 8 sends code 59 with the model on every bind, because no sent flag
                        // is checked here; the reply goes to handlePopularResponse. Type 3 goes
                        // through sendCollectionRequest, which sends code 55 only once per model.
                        if (viewHolder.getItemViewType() == 8) {
                            Bundle data = new Bundle();
                            data.putString("TAG", "LIMESPOT");
                            if (model.getGeneric_object() != null) {
                                data.putString(getString(R.string.type), String.valueOf(model.getGeneric_object()));
                            }
                            data.putString("ID", model.getId());
                            data.putSerializable("layout_model", model);
                            data.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.source_screen_home));
                            sendToActivity(59, data);
                        } else
                            sendCollectionRequest(model);
                    }

                    break;

                }

                case 2: {

                    final BannerViewHolder bannerViewHolder = (BannerViewHolder) viewHolder;
                    // The banner holder is marked not recyclable, so the holder with its
                    // auto-scrolling pager is not reused for another position.
                    bannerViewHolder.setIsRecyclable(false);
                    if (model.getLimit() == 0) {
                        bannerViewHolder.bannerPager.setVisibility(View.GONE);
                        bannerViewHolder.indicatorLayout.setVisibility(View.GONE);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                    } else {
                        // square makes the pager as tall as the display is wide. Other layouts use
                        // half the width, for example 540 px on a 1080 px display.
                        if (model.getLayout_id().equalsIgnoreCase("square")) {
                            int pageWidth = getResources().getDisplayMetrics().widthPixels;
                            int pageHeight = pageWidth;
                            bannerViewHolder.bannerPager.getLayoutParams().height = pageHeight;
                        } else {
                            bannerViewHolder.bannerPager.getLayoutParams().height = halfScreenWidth;
                        }

                        // The timer text is in seconds, so 5 becomes 5000 ms when passed to
                        // setAdapter. Empty or non-numeric text leaves 0.
                        int sliderTime = 0;

                        if (!TextUtils.isEmpty(model.getTimer())) {
                            try {
                                sliderTime = Integer.parseInt(model.getTimer());
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                        }

                        com.kcode.autoscrollviewpager.view.BannerAdapter bannerAdapter = new com.kcode.autoscrollviewpager.view.BannerAdapter(activity, bannerListener) {
                            @Override
                            public void loadImage(ImageView imageView, int position, BannerModel bannerModel) {


                            }
                        };

                        bannerViewHolder.bannerPager.setAdapter(bannerAdapter, sliderTime * 1000);
                        bannerAdapter.showBanners(model);

                        // The dots start with the first one highlighted. The page listener then
                        // highlights position % limit, so page 7 of a 3-banner pager lights dot 1.
                        if (model.getLimit() > 0) {
                            drawIndicators(bannerViewHolder.indicatorLayout, model.getLimit(), 0);
                        }

                        bannerAdapter.pager.addOnPageChangeListener(new com.viewpagerindicator.PageChangeIndicator() {

                            @Override
                            public void setViewPager(ViewPager view) {

                            }

                            @Override
                            public void onScrolled(int arg0, float arg1, int arg2) {

                            }

                            @Override
                            public void onSelected(int position) {
                                drawIndicators(bannerViewHolder.indicatorLayout, model.getLimit(), position % model.getLimit());
                            }

                            @Override
                            public void onScrollStateChanged(int arg0) {

                            }
                        });
                    }

                    bannerViewHolder.bannerView.setTag(bannerViewHolder);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list yields only extraItems.
            if (layoutModels != null && layoutModels.size() > 0) {
                return layoutModels.size() + extraItems;
            }
            return extraItems;
        }

        public class StaggeredViewHolder extends RecyclerView.ViewHolder {

            LinearLayout rowsLayout;

            public StaggeredViewHolder(View view) {
                super(view);
                rowsLayout = (LinearLayout) view.findViewById(R.id.home_staggered_view_horizontal_LinearLayout);
            }
        }

        public class PromoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout promoLayout;

            public PromoViewHolder(View view) {
                super(view);
                promoLayout = (LinearLayout) view.findViewById(R.id.home_screen_collections_LinearLayout);
            }
        }

        /**
         * Holder for the search-bar placeholder row; nothing is bound to it.
         */
        public class DummySearchViewHolder extends RecyclerView.ViewHolder {

            public DummySearchViewHolder(View view) {
                super(view);
            }
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {
            View bannerView;
            AutoScrollViewPager bannerPager;
            LinearLayout indicatorLayout;

            public BannerViewHolder(View view) {
                super(view);
                bannerView = view;
                bannerPager = (AutoScrollViewPager) view.findViewById(R.id.pager);
                indicatorLayout = (LinearLayout) view.findViewById(R.id.indicator);
            }
        }

        /**
         * The arrow beside the title is tinted once, when the holder is created. productAdapter is
         * filled in during bind and read by the reply handlers through collectionHolders.
         */
        public class CollectionViewHolder extends RecyclerView.ViewHolder {

            RecyclerView recyclerView;
            TextView titleText;
            RelativeLayout viewMoreLayout;
            ProgressBar progressBar;
            RelativeLayout contentLayout;
            ProductGridAdapter productAdapter;
            ImageView arrowIcon;

            public CollectionViewHolder(View view) {
                super(view);
                recyclerView = (RecyclerView) view.findViewById(R.id.home_viewtype_collectionproduct_recylerview);
                titleText = (TextView) view.findViewById(R.id.home_viewtype_collectionproduct_title_text);
                viewMoreLayout = (RelativeLayout) view.findViewById(R.id.thome_viewtype_collectionproduct_viewmore_RelativeLayout);
                progressBar = (ProgressBar) view.findViewById(R.id.home_viewtype_collectionproduct_pb);
                contentLayout = (RelativeLayout) view.findViewById(R.id.home_viewtype_collectionproduct_relativelayout);
                arrowIcon = (ImageView) view.findViewById(R.id.home_viewtype_collectionproduct_arrow_imageView);
                arrowIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.register_button_color));
            }
        }
    }

    /**
     * generic_object must hold an ArrayList of LayoutModel. A wrong type fails the cast, which is
     * caught and reported. Each entry becomes one column half the screen wide, and weightSum 2
     * with weight 1 per column puts two columns side by side. rowsLayout is cleared first, so
     * rebinding does not duplicate columns.
     */
    private void bindStaggeredLayout(LayoutAdapter.StaggeredViewHolder staggeredViewHolder, final LayoutModel model) {

        try {
            staggeredViewHolder.rowsLayout.removeAllViews();
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int pageWidth = displayMetrics.widthPixels;

            ArrayList<LayoutModel> staggeredItems = (ArrayList<LayoutModel>) model.getGeneric_object();
            staggeredViewHolder.rowsLayout.setWeightSum(2.0F);

            for (int i = 0; i < staggeredItems.size(); i++) {

                final ArrayList<BannerModel> models = staggeredItems.get(i).getList();
                LinearLayout linearLayout_vertical = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_vertical, null);
                // Each column is half the display wide and half the width plus
                // home_staggered_adjust_full tall, for example 540 by 540 plus the adjustment on a
                // 1080 px display.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(pageWidth / 2, (int) (pageWidth / 2 + getContext().getResources().getDimension(R.dimen.home_staggered_adjust_full)));
                linearLayoutParams.weight = (float) 1;
                linearLayout_vertical.setLayoutParams(linearLayoutParams);

                for (int j = 0; j < models.size(); j++) {

                    final BannerModel bannerModel = models.get(j);
                    String view_type = bannerModel.getView_type();
                    // The item's view_type sets its size on a 1080 px display: full fills the
                    // column, horizantal_large is 540 by 270, normal is 270 by 270, and
                    // vertical_large is 270 by 540. Unknown types add nothing. A null view_type
                    // throws and is reported.
                    if (view_type.equalsIgnoreCase("full")) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        int imageWidth, imageHeight;
                        imageWidth = pageWidth / 2;
                        imageHeight = (int) (pageWidth / 2 + getContext().getResources().getDimension(R.dimen.home_staggered_adjust_full));
                        params.width = imageWidth;
                        params.height = imageHeight;

                        final View staggredNormalView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        final ProgressBar progressBar = (ProgressBar) staggredNormalView.findViewById(R.id.home_staggered_normal_ProgressBar);
                        final ImageView staggredImage = (ImageView) staggredNormalView.findViewById(R.id.home_staggered_normal_ImageView);
                        staggredImage.setLayoutParams(params);
                        setStaggeredClick(staggredImage, bannerModel, j);
                        loadImage(bannerModel.getBanner_url(), staggredImage, progressBar, imageWidth, imageHeight);

                        linearLayout_vertical.addView(staggredNormalView);

                    } else if (view_type.equalsIgnoreCase("horizantal_large")) {

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        int imageWidth, imageHeight;
                        imageWidth = pageWidth / 2;
                        imageHeight = pageWidth / 4;
                        params.width = imageWidth;
                        params.height = imageHeight;

                        final View staggredNormalView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        final ProgressBar progressBar = (ProgressBar) staggredNormalView.findViewById(R.id.home_staggered_normal_ProgressBar);
                        final ImageView staggredImage = (ImageView) staggredNormalView.findViewById(R.id.home_staggered_normal_ImageView);
                        staggredImage.setLayoutParams(params);
                        setStaggeredClick(staggredImage, bannerModel, j);
                        loadImage(bannerModel.getBanner_url(), staggredImage, progressBar, imageWidth, imageHeight);

                        linearLayout_vertical.addView(staggredNormalView);

                    } else if (view_type.equalsIgnoreCase("normal")) {

                        // A normal item opens a horizontal row. If the next item is also normal,
                        // it joins the same row and j moves past it, so two normal items sit side
                        // by side. A following item of another type is handled on the next pass of
                        // the loop.
                        LinearLayout linearLayout_horizontal = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_horizontal, null);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        int imageWidth, imageHeight;
                        imageWidth = pageWidth / 4;
                        imageHeight = pageWidth / 4;
                        params.width = imageWidth;
                        params.height = imageHeight;


                        final View staggredNormalView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        final ProgressBar progressBar = (ProgressBar) staggredNormalView.findViewById(R.id.home_staggered_normal_ProgressBar);
                        final ImageView staggredImage = (ImageView) staggredNormalView.findViewById(R.id.home_staggered_normal_ImageView);
                        staggredImage.setLayoutParams(params);
                        setStaggeredClick(staggredImage, bannerModel, j);
                        loadImage(bannerModel.getBanner_url(), staggredImage, progressBar, imageWidth, imageHeight);

                        linearLayout_horizontal.addView(staggredNormalView);

                        if ((j + 1) < models.size()) {

                            final BannerModel bannerModel2 = models.get(j + 1);
                            if (bannerModel2.getView_type().equalsIgnoreCase("normal")) {

                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                imageWidth = pageWidth / 4;
                                imageHeight = pageWidth / 4;
                                params.width = imageWidth;
                                params.height = imageHeight;

                                final View staggredNormalView2 = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                                final ProgressBar progressBar2 = (ProgressBar) staggredNormalView2.findViewById(R.id.home_staggered_normal_ProgressBar);
                                final ImageView staggredImage2 = (ImageView) staggredNormalView2.findViewById(R.id.home_staggered_normal_ImageView);
                                staggredImage2.setLayoutParams(params);
                                setStaggeredClick(staggredImage2, bannerModel2, j);
                                loadImage(bannerModel2.getBanner_url(), staggredImage2, progressBar2, imageWidth, imageHeight);

                                linearLayout_horizontal.addView(staggredNormalView2);

                                j++;
                            }
                        }
                        linearLayout_vertical.addView(linearLayout_horizontal);
                    } else if (view_type.equalsIgnoreCase("vertical_large")) {

                        // Same pairing as for normal items, but with tall quarter-width images:
                        // two consecutive vertical_large items share one row.
                        LinearLayout linearLayout_horizontal = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_horizontal, null);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        int imageWidth, imageHeight;
                        imageWidth = pageWidth / 4;
                        imageHeight = pageWidth / 2;
                        params.width = imageWidth;
                        params.height = imageHeight;

                        final View staggredNormalView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        final ProgressBar progressBar = (ProgressBar) staggredNormalView.findViewById(R.id.home_staggered_normal_ProgressBar);
                        final ImageView staggredImage = (ImageView) staggredNormalView.findViewById(R.id.home_staggered_normal_ImageView);
                        staggredImage.setLayoutParams(params);
                        setStaggeredClick(staggredImage, bannerModel, j);
                        loadImage(bannerModel.getBanner_url(), staggredImage, progressBar, imageWidth, imageHeight);

                        linearLayout_horizontal.addView(staggredNormalView);

                        if ((j + 1) < models.size()) {

                            final BannerModel bannerModel2 = models.get(j + 1);
                            if (bannerModel2.getView_type().equalsIgnoreCase("vertical_large")) {

                                params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                imageWidth = pageWidth / 4;
                                imageHeight = pageWidth / 2;
                                params.width = imageWidth;
                                params.height = imageHeight;

                                final View staggredNormalView2 = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                                final ProgressBar progressBar2 = (ProgressBar) staggredNormalView2.findViewById(R.id.home_staggered_normal_ProgressBar);
                                final ImageView staggredImage2 = (ImageView) staggredNormalView2.findViewById(R.id.home_staggered_normal_ImageView);
                                staggredImage2.setLayoutParams(params);
                                setStaggeredClick(staggredImage2, bannerModel2, j);
                                loadImage(bannerModel2.getBanner_url(), staggredImage2, progressBar2, imageWidth, imageHeight);

                                linearLayout_horizontal.addView(staggredNormalView2);

                                j++;
                            }
                        }
                        linearLayout_vertical.addView(linearLayout_horizontal);
                    }
                }
                staggeredViewHolder.rowsLayout.addView(linearLayout_vertical);
            }

        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Every item in a column gets the same half-width by quarter-width size, whatever its
     * view_type. The column height is therefore a quarter width per item plus the adjustment:
     * three items on a 1080 px display give 810 px plus home_staggered_adjust_full. generic_object
     * must hold an ArrayList of LayoutModel, as in bindStaggeredLayout.
     */
    private void bindStaggeredGrid(LayoutAdapter.StaggeredViewHolder staggeredViewHolder, LayoutModel model) {

        try {
            staggeredViewHolder.rowsLayout.removeAllViews();
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int pageWidth = displayMetrics.widthPixels;

            ArrayList<LayoutModel> staggeredItems = (ArrayList<LayoutModel>) model.getGeneric_object();
            staggeredViewHolder.rowsLayout.setWeightSum(2.0F);

            for (int i = 0; i < staggeredItems.size(); i++) {

                final ArrayList<BannerModel> models = staggeredItems.get(i).getList();
                LinearLayout linearLayout_vertical = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_vertical, null);
                float height = (float) (pageWidth / 4) * models.size();
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(pageWidth / 2, (int) (height + getContext().getResources().getDimension(R.dimen.home_staggered_adjust_full)));
                linearLayoutParams.weight = (float) 1;
                linearLayout_vertical.setLayoutParams(linearLayoutParams);

                for (int j = 0; j < models.size(); j++) {

                    final BannerModel bannerModel = models.get(j);
                    String view_type = bannerModel.getView_type();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    int imageWidth, imageHeight;
                    imageWidth = pageWidth / 2;
                    imageHeight = pageWidth / 4;
                    params.width = imageWidth;
                    params.height = imageHeight;

                    final View staggredNormalView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                    final ProgressBar progressBar = (ProgressBar) staggredNormalView.findViewById(R.id.home_staggered_normal_ProgressBar);
                    final ImageView staggredImage = (ImageView) staggredNormalView.findViewById(R.id.home_staggered_normal_ImageView);
                    staggredImage.setLayoutParams(params);
                    setStaggeredClick(staggredImage, bannerModel, j);
                    loadImage(bannerModel.getBanner_url(), staggredImage, progressBar, imageWidth, imageHeight);

                    linearLayout_vertical.addView(staggredNormalView);

                }
                staggeredViewHolder.rowsLayout.addView(linearLayout_vertical);
            }
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * p is the item's index within its own column list, not a position across the whole section.
     * It is reported through onBannerClick.
     */
    private void setStaggeredClick(ImageView staggredImage, final BannerModel bannerModel, final int p) {
        staggredImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBannerClick(getString(R.string.tag_type_staggered), bannerModel, p);
            }
        });
    }

    /**
     * The sent flag is set before the request goes out, so binding the section again while the
     * reply is pending does not resend it. handleProductResponse clears the flag on failure, which
     * lets the next bind retry.
     */
    private void sendProductIdsRequest(LayoutModel model) {

        if (!model.isIs_request_sent()) {

            Bundle data = new Bundle();
            data.putSerializable("layout_model", model);
            model.setIs_request_sent(true);
            sendToActivity(56, data);
            DebugLog.log(logTag, "sendProductsIdsRequest : " + model.getId());
        }
    }

    /**
     * Uses the same guard as sendProductIdsRequest, but sends code 55 with a TAG of 0. Replies to
     * both 55 and 56 go to handleProductResponse.
     */
    private void sendCollectionRequest(LayoutModel model) {
        if (!model.isIs_request_sent()) {
            Bundle collectionData = new Bundle();
            collectionData.putString("TAG", "0");
            collectionData.putSerializable("layout_model", model);
            model.setIs_request_sent(true);
            sendToActivity(55, collectionData);
            DebugLog.log(logTag, "sendCollectionProductsRequest : " + model.getId());
        }
    }

    /**
     * Loads a square image that is home_page_item_height on each side, resized, scaled and
     * center-cropped. On failure, and only while attached, it retries with the scale
     * transformation but no resize. A second failure, or a null ImageInfo, shows the no-image
     * drawable, and layouts other than 1 also get a gray background behind it. The spinner is
     * hidden in every case except a first failure while detached.
     */
    private void loadProductImage(final Picasso picasso, final ImageView grid_image, final ProgressBar p, final ImageInfo images, final String layoutId) {

        if (images != null) {
            final int d = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
            picasso.load(images.getSrc()).resize(d, d).transform(new ru.truba.touchgallery.ScaleTransformation(activity, d, d)).centerCrop().into(grid_image, new Callback() {
                @Override
                public void onSuccess() {
                    p.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                    if (isAdded()) {
                        picasso.load(images.getSrc())
                                .transform(new ru.truba.touchgallery.ScaleTransformation(activity, d, d))
                                .into(grid_image, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        p.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        if (!layoutId.equals("1"))
                                            grid_image.setBackgroundColor(grid_image.getResources().getColor(R.color.image_background_gray));
                                        p.setVisibility(View.GONE);
                                        grid_image.setImageResource(R.drawable.icon_product_no_image);
                                    }
                                });
                    }
                }
            });
        } else {
            if (!layoutId.equals("1"))
                grid_image.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
            grid_image.setImageResource(R.drawable.icon_product_no_image);
            p.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels every running countdown before the views go away, so no tick or finish callback
     * writes to detached views or rebinds a row that no longer exists. The list is cleared for any
     * later view.
     */
    @Override
    public void onDestroyView() {
        for (CountDownTimer timer : announcementTimers) {
            timer.cancel();
        }
        announcementTimers.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreateView. An exception, such as one raised when it
        // was never registered, is ignored.
        try {
            LogUtil.log(logTag + "onDestroy");
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(initUpdateReceiver);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }


    //bind product row in Home Page
    public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The section's product list as taken from the model. updateProducts replaces it when a
         * reply arrives.
         */
        private ArrayList<ProductModel> products;

        /**
         * Wishlist icons decoded once per adapter. onBindViewHolder makes a new adapter on every
         * section bind, so they are decoded again on each bind.
         */
        private Bitmap likeBitmap = null;
        private Bitmap likeBitmapHover = null;
        /**
         * One listener instance per action type serves all cards. Each action view carries its
         * product position in its tag, and the listener reads that tag.
         */
        private ProductGridAdapter.WishListListener wishListener = null;
        private ProductGridAdapter.AddToCartListener addToCartListener = null;
        private ProductGridAdapter.ShareProductListener shareListener = null;
        private LayoutModel layoutModel;
        private String actionsJson;

        public ProductGridAdapter(LayoutModel collection) {


            this.products = collection.getProductModel();
            this.layoutModel = collection;

            likeBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.like_icon);
            likeBitmapHover = BitmapFactory.decodeResource(activity.getResources(), R.drawable.like_icon_hover);
            wishListener = new ProductGridAdapter.WishListListener(collection.getPosition());
            addToCartListener = new ProductGridAdapter.AddToCartListener(collection.getPosition(), true);
            shareListener = new ProductGridAdapter.ShareProductListener();
            // Product action configuration read from preferences. An empty string means no action
            // views are built.
            actionsJson = prefs.getString(getString(R.string.product_actions_home), "");

        }


        @Override
        public int getItemViewType(int position) {
            // All cards share one view type, so onCreateViewHolder always takes case 1.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            // -1 means the size from the inflated layout is kept; ProductViewHolder resizes the
            // image only when width is set.
            int width = -1;
            int height = -1;
            switch (viewType) {

                case 1:
                    if (layoutModel.getLayout_id().equalsIgnoreCase("1")) {
                        if (imageConfig != null) {
                            switch (imageConfig.getImage_view_type()) {

                                // product card width and height
                                case "square":
                                    // Square grid card: the width is half the display minus one
                                    // margin, and the height is that width minus 2.5 item margins.
                                    // With 540 px, a 16 px margin and an 8 px item margin, the
                                    // width is 524 and the height 524 - 20 = 504.
                                    width = halfScreenWidth - (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                                    height = width - (int) (getResources().getDimension(R.dimen.item_margin) * 2.5);
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_grid_item_1, null);
                                    break;

                                case "vertical":
                                    // Vertical grid card: the height is 1.5 times the width before
                                    // the same deduction, so (int)(524 x 1.5) = 786, minus 20,
                                    // gives 766.
                                    int sideMargin = (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                                    width = (halfScreenWidth - sideMargin);
                                    height = (int) ((halfScreenWidth - sideMargin) * 1.5) - (int) (getResources().getDimension(R.dimen.item_margin) * 2.5);
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_grid_item_1, null);
                                    break;

                                default:
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_grid_item, null);
                                    break;
                            }
                        } else {
                            view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.product_grid_item, null);
                        }
                    } else {
                        if (imageConfig != null) {
                            switch (imageConfig.getImage_view_type()) {

                                case "square":
                                    // List cards use a fixed width dimension, with a height equal
                                    // to it for square or 1.5 times it for vertical.
                                    width = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    height = width;
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_list_item_1, null);
                                    break;

                                case "vertical":
                                    width = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    height = (int) (width * 1.5);
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_list_item_1, null);
                                    break;

                                default:
                                    view = LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.product_list_item, null);
                                    break;
                            }
                        } else {
                            view = LayoutInflater.from(viewGroup.getContext())
                                    .inflate(R.layout.product_list_item, null);
                        }
                    }
                    viewHolder = new ProductViewHolder(view, width, height);
                    break;

                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binds one product card. The outer try drops any exception, so a failure leaves the
            // card partly bound.
            try {
                switch (viewHolder.getItemViewType()) {
                    case 1:


                        final ProductViewHolder gridItemHolder = (ProductViewHolder) viewHolder;
                        final ProductModel prodModel = products.get(position);

                        // The separate add-to-cart button is always hidden; cart actions come from
                        // the configured actions instead.
                        if (gridItemHolder.addToCartButton != null)
                            gridItemHolder.addToCartButton.setVisibility(View.GONE);

                        // Out-of-stock products are dimmed to half opacity and show the label.
                        // Both states are set explicitly because holders are reused.
                        if (prodModel.isOutOfStock()) {
                            gridItemHolder.productImage.setAlpha((float) 0.5);
                            gridItemHolder.outOfStockText.setVisibility(View.VISIBLE);
                        } else {
                            gridItemHolder.productImage.setAlpha((float) 1);
                            gridItemHolder.outOfStockText.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(prodModel.getTitle())) {
                            gridItemHolder.titleText.setText(Html.fromHtml(prodModel.getTitle()));
                        } else {
                            gridItemHolder.titleText.setText("");
                        }

                        gridItemHolder.wishIcon.bringToFront();

                        loadProductImage(imageLoader, gridItemHolder.productImage, gridItemHolder.progressBar, prodModel.getImageInfo(), layoutModel.getLayout_id());

                        // Each entry in the actions JSON needs a type and a layout_id. layout_id 1
                        // adds an icon button for favourite, share or add to cart, and unknown
                        // types are dropped. Any other layout_id clears the row and adds a
                        // quantity stepper, which removes icons added by earlier entries. A parse
                        // error stops the loop and keeps whatever was added before it.
                        if (!TextUtils.isEmpty(actionsJson)) {
                            try {
                                gridItemHolder.actionsLayout.removeAllViews();
                                if (!TextUtils.isEmpty(actionsJson)) {
                                    JSONArray product_actions_jsonArray = new JSONArray(actionsJson);
                                    LayoutInflater inflater = activity.getLayoutInflater();
                                    for (int i = 0; i < product_actions_jsonArray.length(); i++) {
                                        JSONObject actionObject = product_actions_jsonArray.getJSONObject(i);
                                        String type = actionObject.getString("type");
                                        String layoutId = actionObject.getString("layout_id");
                                        if (layoutId.equals("1")) {

                                            View actionItem = inflater.inflate(R.layout.product_action_item, null);
                                            ImageView actionItemImageView = (ImageView) actionItem.findViewById(R.id.product_action_item_imgView);

                                            boolean isValid = true;
                                            if (type.equals(getString(R.string.product_action_fav))) {
                                                // The filled icon shows when the product is already
                                                // in the wishlist. If the bitmaps failed to decode,
                                                // the fav drawable is used.
                                                int pos = wishListHelper.getWishListPosition(prodModel);

                                                Bitmap wishListIcon = (pos != -1) ? likeBitmapHover : likeBitmap;
                                                if (wishListIcon != null) {
                                                    actionItemImageView.setImageBitmap(wishListIcon);
                                                } else {
                                                    actionItemImageView.setImageResource(R.drawable.fav);
                                                }

                                                actionItem.setOnClickListener(wishListener);
                                            } else if (type.equals(getString(R.string.product_action_share))) {
                                                actionItemImageView.setImageResource(R.drawable.share);
                                                actionItem.setOnClickListener(shareListener);
                                            } else if (type.equals(getString(R.string.product_action_addtocart))) {
                                                actionItemImageView.setImageResource(R.drawable.add_to_cart_icon_listing);
                                                actionItem.setOnClickListener(addToCartListener);
                                            } else {
                                                isValid = false;
                                            }

                                            // The divider is hidden for the last array entry,
                                            // judged by array index rather than by the last view
                                            // added.
                                            if ((product_actions_jsonArray.length() - 1) == i)
                                                ((TextView) actionItem.findViewById(R.id.product_action_item_divider)).setVisibility(View.GONE);

                                            actionItem.setTag(position);
                                            if (isValid)
                                                gridItemHolder.actionsLayout.addView(actionItem);
                                        } else {
                                            gridItemHolder.actionsLayout.removeAllViews();

                                            // Shows the product's current cart quantity. Plus uses
                                            // an AddToCartListener without the variant check, so
                                            // it always adds one of the first variant. Taps on the
                                            // row itself are taken by an empty listener, so they
                                            // do not reach the card's click handler.
                                            int cartQuantity = wishListHelper.getCartQuantity(prodModel, 0);
                                            View cartLayout = inflater.inflate(R.layout.product_action_grid_addtocart_layout_2, null);
                                            if (layoutModel.getLayout_id().equalsIgnoreCase("2"))
                                                cartLayout = inflater.inflate(R.layout.product_action_addtocart_layout_2, null);

                                            ImageView plus = (ImageView) cartLayout.findViewById(R.id.product_item_addtocart_plus);
                                            ImageView minus = (ImageView) cartLayout.findViewById(R.id.product_item_addtocart_minus);
                                            final TextView quantityView = (TextView) cartLayout.findViewById(R.id.product_item_addtocart_total_quantity);
                                            plus.setTag(position);
                                            minus.setTag(position);

                                            plus.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.green));
                                            minus.setColorFilter(android.support.v4.content.ContextCompat.getColor(activity, R.color.green));

                                            quantityView.setText(String.valueOf(cartQuantity));

                                            plus.setOnClickListener(new ProductGridAdapter.AddToCartListener(layoutModel.getPosition(), false));
                                            gridItemHolder.actionsLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                            minus.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        LogUtil.log(logTag + "product_action_LinearLayout-removeCartLayout");
                                                        // A shown quantity of 0 does nothing. Otherwise the
                                                        // shown number minus one is sent with code 9: from 3
                                                        // it becomes an update to 2, and from 1 it becomes a
                                                        // delete. The first variant is always used, so a
                                                        // product with no variants throws here and the tap
                                                        // is dropped.
                                                        if (!quantityView.getText().toString().equals("0")) {
                                                            Integer pos = (Integer) v.getTag();
                                                            if (pos != null) {

                                                                if (networkChecker.isConnected()) {
                                                                    int currentCount = Integer.parseInt(quantityView.getText().toString()) - 1;

                                                                    if (products != null && products.size() > 0) {
                                                                        ProductModel productModel = products.get(pos);
                                                                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                                                        progressDialog.show();
                                                                        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                                                        shoppingCartItem.setProduct(productModel);
                                                                        shoppingCartItem.setQuantity(currentCount);
                                                                        shoppingCartItem.setVariantIndex(0);
                                                                        shoppingCartItem.setVariant_id(productModel.getVariantList().get(0).getVariants_Id());
                                                                        Bundle data_message = new Bundle();
                                                                        if (currentCount > 0) {
                                                                            data_message.putString("TAG", getString(R.string.tag_update));
                                                                            data_message.putInt("ID", currentCount);
                                                                        } else {
                                                                            data_message.putString("TAG", getString(R.string.delete));
                                                                        }

                                                                        data_message.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
                                                                        data_message.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                                                        data_message.putInt("adapter_position", layoutModel.getPosition());
                                                                        data_message.putInt("product_position", pos);

                                                                        sendToActivity(9, data_message);
                                                                    }
                                                                } else {
                                                                    showMessage(getResources().getString(R.string.internet_unavailble));
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            });
                                            gridItemHolder.actionsLayout.addView(cartLayout);
                                        }

                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The strike-through flag is ORed in on every bind, so applying it again
                        // changes nothing.
                        gridItemHolder.originalPriceText.setPaintFlags(gridItemHolder.originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        try {
                            if (prodModel.getVariantList() != null && prodModel.getVariantList().size() > 0) {
                                Variant variant = prodModel.getVariantList().get(0);
                                final float compareAtPrice = variant.getOriginal_price();
                                final float price = variant.getPrice();
                                // The compare-at price shows only when it is above 0. When the
                                // discount is not above 0, the compare-at price is hidden again
                                // and the discount label is made invisible, keeping its space.
                                // Example: compare-at 50, price 40 and discount 20 show both
                                // prices and a percentage label built from 20.
                                if (compareAtPrice > 0) {
                                    gridItemHolder.originalPriceText.setVisibility(View.VISIBLE);
                                    gridItemHolder.originalPriceText.setText(appHelper.formatPrice(String.valueOf(compareAtPrice)));
                                } else {
                                    gridItemHolder.originalPriceText.setVisibility(View.GONE);
                                }
                                gridItemHolder.priceText.setText(appHelper.formatPrice(String.valueOf(price)));

                                float discount = variant.getTotal_discount();

                                if (discount > 0) {

                                    String percentage = appHelper.formatDiscount(String.valueOf(discount));

                                    gridItemHolder.discountText.setVisibility(View.VISIBLE);
                                    gridItemHolder.discountText.setText(
                                            String.format(getString(R.string.msg_percentage_off), percentage));
                                } else {
                                    gridItemHolder.originalPriceText.setVisibility(View.GONE);
                                    gridItemHolder.discountText.setVisibility(View.INVISIBLE);
                                }

                            }
                        } catch (Exception ex) {
                            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                        // Opens product details with a scale-up animation that starts from the
                        // tapped card's bounds.
                        gridItemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                LogUtil.log(logTag + "gridItemHolder-setOnClickListener-id-" + prodModel.getProduct_id());
                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", prodModel);
                                intent.putExtra("ID", 0);

                                Bundle options = ActivityOptions.makeScaleUpAnimation(view,
                                        0, 0,
                                        view.getWidth(), view.getHeight()).toBundle();
                                activity.startActivity(intent, options);
                            }
                        });
                        gridItemHolder.boundPosition = position;
                        gridItemHolder.rootView.setTag(gridItemHolder);

                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public int getItemCount() {

            // A null or empty list shows no rows. Otherwise the section's limit, capped at the
            // list size, decides how many rows are bound.
            if (products == null || products.size() == 0) {
                return 0;
            } else {
                // A limit of 4 with 10 products gives 4 rows; a limit of 6 with 3 products gives
                // 3.
                return Math.min(layoutModel.getLimit(), products.size());
            }
        }


        /**
         * Only swaps the list reference. Callers must call notifyDataSetChanged afterwards, as
         * both reply handlers do.
         */
        public void updateProducts(LayoutModel model) {
            this.products = model.getProductModel();
        }


        public class ProductViewHolder extends RecyclerView.ViewHolder {

            int boundPosition;

            View rootView;
            ProgressBar progressBar;
            TextView titleText;
            ImageView productImage;
            ImageView wishIcon;
            TextView outOfStockText;
            LinearLayout actionsLayout;
            ImageView shareIcon;
            TextView priceText;
            TextView originalPriceText;
            TextView discountText;
            Button addToCartButton;

            public ProductViewHolder(View view, int width, int height) {
                super(view);

                rootView = view;
                progressBar = (ProgressBar) view.findViewById(R.id.product_grid_item_image_progressBar);
                // Grid layout 1 and the list layouts use different view ids for the title, the
                // image and the wishlist icon.
                if (layoutModel.getLayout_id().equalsIgnoreCase("1")) {
                    titleText = (TextView) view.findViewById(R.id.txt_product_title);
                    productImage = (ImageView) view.findViewById(R.id.imageview_product);
                    wishIcon = (ImageView) view.findViewById(R.id.imageview_wish_icon);
                } else {
                    titleText = (TextView) view.findViewById(R.id.txtView_product_name);
                    productImage = (ImageView) view.findViewById(R.id.imgView_product_image);
                    wishIcon = (ImageView) view.findViewById(R.id.imgView_remove_product);
                }

                outOfStockText = (TextView) view.findViewById(R.id.out_of_stock);
                actionsLayout = (LinearLayout) view.findViewById(R.id.product_action_linearLayout);
                shareIcon = (ImageView) view.findViewById(R.id.imageview_share_icon);

                priceText = (TextView) view.findViewById(R.id.txt_price_discounted);
                originalPriceText = (TextView) view.findViewById(R.id.txt_price_mrp);
                discountText = (TextView) view.findViewById(R.id.txt_discount_percent);
                addToCartButton = (Button) view.findViewById(R.id.btn_add_to_cart);
                // Resizes the image only when a size was chosen from imageConfig.
                if (width != -1) {
                    productImage.getLayoutParams().width = width;
                    productImage.getLayoutParams().height = height;
                }
            }
        }

        private class WishListListener implements View.OnClickListener {
            int adapterPosition;

            public WishListListener(int position) {
                adapterPosition = position;
            }

            @Override
            public void onClick(View view) {


                // The tag holds the product position. It is stored in lastWishPosition and sent
                // along with the section's position, so handleWishResponse can refresh just this
                // card. The toast is chosen from the wishlist state before the request, while the
                // TAG sent is always the add string.
                lastWishPosition = (Integer) view.getTag();
                ProductModel product = products.get(lastWishPosition);

                LogUtil.log(logTag + "product_action_LinearLayout-WishListClickListener-id-" + product.getProduct_id());
                int pos = wishListHelper.getWishListPosition(product);
                if (pos != -1) {
                    showMessage(getResources().getString(R.string.remove_from_wishlist));
                } else {
                    showMessage(getResources().getString(R.string.adding_to_wishlist));
                }

                Bundle data_message = new Bundle();
                data_message.putString("TAG", getString(R.string.add));

                data_message.putInt("adapter_position", adapterPosition);
                data_message.putInt("product_position", lastWishPosition);
                data_message.putSerializable(getString(R.string.wish_list), product);
                data_message.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
                sendToActivity(10, data_message);

            }
        }

        private class ShareProductListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {

                try {
                    // The message is the formatted share text, two line breaks, and then either a
                    // deep link built from the product id, when deep linking is enabled, or the
                    // product URL. Any failure is reported and nothing is shared.
                    int position = (Integer) view.getTag();
                    CharSequence message;
                    ProductModel p = products.get(position);
                    LogUtil.log(logTag + "product_action_LinearLayout-ShareProductClickListener-id-" + p.getProduct_id());
                    Spanned title_html = !TextUtils.isEmpty(p.getTitle()) ? Html.fromHtml(p.getTitle()) : Html.fromHtml(" ");
                    message = null;
                    if (AppConfig.settings != null && AppConfig.settings.is_deep_linking_enable()) {
                        message = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), title_html) +
                                getString(R.string.nextline) + getString(R.string.nextline) + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + p.getProduct_id();
                    } else
                        message = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), title_html) +
                                getString(R.string.nextline) + getString(R.string.nextline) + p.getProductURL();

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(i, "Sharing " + title_html + " via " + getString(R.string.app_name)));
                    analyticsHelper.trackProductShare(activity, p, getString(R.string.tag_analytics_home));
                } catch (Exception ex) {
                    new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * checkVariants decides whether the first variant's options are inspected. With it on,
         * each option adds a line such as a newline followed by Size : M, and the product is added
         * directly only if that text contains the default title value; otherwise the chooser opens
         * if the product has options. With it off, the title is forced to the default value, so
         * one unit of the first variant is always added.
         */
        private class AddToCartListener implements View.OnClickListener {
            int adapterPosition;
            boolean checkVariants;

            public AddToCartListener(int adapterPosition, boolean checkVariants) {
                this.adapterPosition = adapterPosition;
                this.checkVariants = checkVariants;
            }

            @Override
            public void onClick(View v) {

                // The tag is the product position; a tap on a view with no tag is ignored.
                final Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    if (networkChecker.isConnected()) {
                        if (products != null && products.size() > 0) {
                            ProductModel productModel = products.get(pos);
                            LogUtil.log(logTag + "product_action_LinearLayout-AddToCartClickListener-id-" + productModel.getProduct_id());
                            String title = "";
                            if (productModel.getVariantList() != null && productModel.getVariantList().size() > 0) {
                                Variant v2 = productModel.getVariantList().get(0);
                                ArrayList<ProductOptions> productOptions = productModel.getOptionList();
                                ArrayList<ProductOptions> mOrderedOptions = v2.getOptionList();

                                // Option names come from the product and values from the variant
                                // at the same index, so the product must have at least as many
                                // options as the variant.
                                if (mOrderedOptions != null && productOptions != null && mOrderedOptions.size() > 0 && productOptions.size() > 0) {
                                    for (int i = 0; i < mOrderedOptions.size(); i++) {
                                        title += "\n" + productOptions.get(i).getName()
                                                + " : " + mOrderedOptions.get(i).getName();
                                    }
                                }
                            }
                            title = checkVariants ? title : getResources().getString(R.string.default_title_value);
                            if (title.contains(getResources().getString(R.string.default_title_value))) {

                                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                progressDialog.show();

                                ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                shoppingCartItem.setProduct(productModel);
                                shoppingCartItem.setQuantity(1);
                                shoppingCartItem.setVariantIndex(0);
                                shoppingCartItem.setVariant_id(productModel.getVariantList().get(0).getVariants_Id());

                                Bundle data_message = new Bundle();
                                data_message.putString("TAG", getString(R.string.add));
                                data_message.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));

                                data_message.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                data_message.putInt("adapter_position", adapterPosition);
                                data_message.putInt("product_position", pos);
                                sendToActivity(9, data_message);
                            } else {

                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                if (productModel.getOptionList() != null && productModel.getOptionList().size() > 0) {
                                    // The product position is passed both as tagPosition and as
                                    // productPosition.
                                    VariantsChooserDialog dialog = new VariantsChooserDialog(productModel, pos, adapterPosition, pos);
                                    dialog.show();
                                }
                            }
                        }
                    } else {
                        showMessage(getResources().getString(R.string.internet_unavailble));
                    }
                }
            }

            private class VariantsChooserDialog extends Dialog {

                private TextView addButton, cancelButton;
                private LinearLayout optionsContainer;

                private ArrayList<ProductOptions> productOptions;
                int tagPosition = 0;
                /**
                 * True until the first renderOptions call, so the variant picked in initBasicInfo
                 * is shown without first being recomputed from the selection.
                 */
                private boolean isInitialSetup;

                /**
                 * One chosen value per product option, with an empty string meaning not yet
                 * chosen. initBasicInfo builds it, and each choice clears it from the tapped
                 * option onward.
                 */
                private String[] selectedValues;
                Variant defaultVariant = null;
                /**
                 * Index into the product's variant list for the current selection, or -1 when
                 * nothing matches. It starts at 0 so that initBasicInfo's range check passes for
                 * any non-empty list.
                 */
                int variantIndex = 0;
                private Variant currentVariant = null;

                private ProductModel product = null;
                private int selectedColor;
                private int quantity = 1;
                private int adapterPosition, productPosition;

                public VariantsChooserDialog(ProductModel product, int tagPosition, int adapter, int productPosition) {
                    super(activity);
                    this.tagPosition = tagPosition;
                    this.product = product;
                    adapterPosition = adapter;
                    this.productPosition = productPosition;
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    requestWindowFeature(1);
                    setContentView(R.layout.variants_chooser);
                    addButton = (TextView) findViewById(R.id.btn_add_edited_item);
                    cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);

                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {

                                // findVariantIndex returns -1 only when the selection matched a
                                // variant, and in that case it also sets variantIndex. The cart
                                // item then uses currentVariant, which updateSelectedVariant last
                                // set during renderOptions.
                                int i = findVariantIndex();
                                if (i == -1) {

                                    ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                                    shoppingCartItem.setProduct(product);
                                    shoppingCartItem.setQuantity(quantity);
                                    shoppingCartItem.setVariantIndex(variantIndex);
                                    shoppingCartItem.setVariant_id(currentVariant.getVariants_Id());
                                    LogUtil.log(logTag + "VariantsChooser-add-setOnClickListener-id-" + product.getProduct_id());

                                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                    progressDialog.show();

                                    Bundle data_message = new Bundle();
                                    data_message.putString("TAG", getString(R.string.add));
                                    data_message.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));

                                    data_message.putSerializable(getString(R.string.cart_item), shoppingCartItem);
                                    data_message.putInt("adapter_position", adapterPosition);
                                    data_message.putInt("product_position", productPosition);
                                    sendToActivity(9, data_message);

                                    cancel();
                                } else {
                                    // Otherwise the returned index names the missing option: with
                                    // Color and Size and only Color chosen it is 1, so Size is
                                    // asked for. A complete selection with no match returns the
                                    // option count, which is not a valid index, so the generic
                                    // word is used.
                                    String option = "Product";
                                    if (productOptions.size() > i) {
                                        option = productOptions.get(i).getName();
                                    }

                                    showMessage(getString(R.string.please_select) + option);
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ex) {
                                new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancel();
                        }
                    });
                    // initBasicInfo must run before renderOptions, because it creates
                    // selectedValues and picks the starting variant. Out-of-stock values are
                    // filtered in between, so rendering sees the reduced list.
                    optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
                    selectedColor = getResources().getColor(R.color.border_style_text_color);
                    initBasicInfo();
                    if (!showOutOfStock)
                        hideOutOfStockOptions();
                    renderOptions();
                }

                /**
                 * Keeps a value of the first option only if some variant with that first value is
                 * either not quantity-tracked or has a quantity of at least 1. Example: Color has
                 * Red and Blue, and every Red variant is tracked with quantity 0, so Red is
                 * dropped and Blue stays. The first option is read without a check, so a product
                 * with variants must also have options.
                 */
                private void hideOutOfStockOptions() {
                    LogUtil.log(logTag + "hideOutOfStockProducts");
                    if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                        ProductOptions firstProductOption = product.getOptionList().get(0);
                        ArrayList<String> firstProductOptionValues = firstProductOption.getValues();
                        ArrayList<String> excessValues = new ArrayList<>();
                        for (int i = 0; i < firstProductOptionValues.size(); i++) {
                            String searchValue = firstProductOptionValues.get(i);
                            ArrayList<Variant> variants = product.getVariantList();
                            ArrayList<Variant> results = new ArrayList<>(); // To store results
                            for (int j = 0; j < variants.size(); j++) {
                                Variant variant = variants.get(j);
                                ArrayList<ProductOptions> variantOptionsList = variant.getOptionList();
                                if (variantOptionsList.size() > 0) {
                                    ProductOptions productOption = variantOptionsList.get(0);
                                    String productOptionValue = productOption.getName();
                                    boolean isValid = variant.isQuantityCheck() && variant.getQuantity() < 1 ? false : true;
                                    if (searchValue.equalsIgnoreCase(productOptionValue) && isValid)
                                        results.add(variants.get(j));
                                }
                            }
                            if (results.size() > 0)
                                excessValues.add(firstProductOptionValues.get(i));
                        }
                        firstProductOption.setValues(excessValues);
                    }
                }

                /**
                 * Every slot starts as an empty string so that emptiness checks and equals calls
                 * work. When out-of-stock items are hidden, the first variant that is untracked or
                 * has a quantity of at least 1 is chosen, and if none qualifies the index stays 0.
                 * That variant's option values then pre-fill the selection.
                 */
                private void initBasicInfo() {
                    LogUtil.log(logTag + "initBasicInfo");
                    productOptions = product.getOptionList();


                    if (productOptions != null) {
                        selectedValues = new String[productOptions.size()];
                        Arrays.fill(selectedValues, "");
                    }
                    isInitialSetup = true;
                    if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex) {
                        variantIndex = 0;
                        if (!showOutOfStock) {
                            for (int j = 0; j < product.getVariantList().size(); j++) {
                                Variant variant = product.getVariantList().get(j);
                                if (variant.isQuantityCheck()) {
                                    if (variant.getQuantity() < 1)
                                        continue;
                                    else {
                                        variantIndex = j;
                                        break;
                                    }
                                } else {
                                    variantIndex = j;
                                    break;
                                }
                            }
                        }
                        currentVariant = product.getVariantList().get(variantIndex);
                        selectVariantOptions();
                    }
                }

                /**
                 * Rebuilt completely after every option tap. With dependent options enabled, later
                 * options show only the values found among variants that match the earlier
                 * choices.
                 */
                private void renderOptions() {
                    String options = getString(R.string.select_varient) + " ";
                    boolean hasScope;
                    ArrayList<ProductOptions> productOptions;
                    if (AppConfig.settings.is_dependant_product_options()) {
                        productOptions = getDependentOptions();
                    } else {
                        productOptions = this.productOptions;
                    }

                    // A single option whose values include the default title value offers no real
                    // choice, so no chips are drawn and only the variant is resolved.
                    if (productOptions != null && productOptions.size() == 1 &&
                            productOptions.get(0).getValues().contains(getString(R.string.default_title_value)))
                        hasScope = false;
                    else
                        hasScope = true;

                    if (hasScope && productOptions != null && productOptions.size() > 0) {
                        LayoutInflater inflater = getLayoutInflater();
                        for (int j = 0; j < productOptions.size(); j++) {
                            ProductOptions option = productOptions.get(j);
                            // An option with no values gets no view, but later options still use
                            // their own index j into selectedValues.
                            if (option.getValues().size() > 0) {
                                View view = inflater.inflate(R.layout.product_options_container, null);
                                FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.action_product_details_option_1_FlowLayout);
                                ArrayList<String> values = option.getValues();
                                ((TextView) view.findViewById(R.id.action_product_details_option_1_TextView)).setText(String.format("%s%s", options, option.getName()));
                                String selectedValue = selectedValues[j];
                                for (int i = 0; i < values.size(); i++) {

                                    View childView = inflater.inflate(R.layout.product_options_layout, null);
                                    TextView optionTextView = (TextView) childView.findViewById(R.id.product_options_textView);
                                    String value = values.get(i);
                                    if (value.equals(selectedValue)) {
                                        childView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                        optionTextView.setTextColor(selectedColor);
                                    }

                                    if (!TextUtils.isEmpty(value))
                                        optionTextView.setText(Html.fromHtml(value));
                                    else
                                        optionTextView.setText(" ");

                                    FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    params.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                    params.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                    childView.setLayoutParams(params);
                                    childView.setTag(value);

                                    final int a = j;
                                    childView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Choosing a value clears that option and every later
                                            // one before the choice is stored, so picking a new
                                            // Color after Color and Size were chosen clears Size.
                                            // The container is then emptied and everything is
                                            // drawn again.
                                            optionsContainer.removeAllViews();
                                            //a since it is same as current for loop index
                                            for (int m = a; m < selectedValues.length; m++) {
                                                selectedValues[m] = "";
                                            }
                                            selectedValues[a] = (String) view.getTag();
                                            renderOptions();
                                        }
                                    });
                                    flowLayout.addView(childView);
                                }
                                optionsContainer.addView(view);
                            }
                        }

                        // On the first pass the variant from initBasicInfo is used as it is. Later
                        // passes recompute variantIndex from the selection before currentVariant
                        // is updated.
                        if (!isInitialSetup)
                            findVariantIndex();
                        isInitialSetup = false;
                        updateSelectedVariant();
                    } else if (!hasScope) {
                        if (!isInitialSetup)
                            findVariantIndex();
                        isInitialSetup = false;
                        updateSelectedVariant();
                    }
                    // Runs on every pass, so when renderOptions returns, variantIndex matches the
                    // current selection, or is -1 when the selection is incomplete or matches
                    // nothing.
                    findVariantIndex();


                }

                /**
                 * currentVariant becomes null when variantIndex is -1 or out of range.
                 */
                private void updateSelectedVariant() {

                    if (variantIndex != -1 && product.getVariantList() != null && product.getVariantList().size() > variantIndex) {
                        currentVariant = product.getVariantList().get(variantIndex);
                    } else
                        currentVariant = null;

                    if (currentVariant != null) {
                        float compareAtPrice = currentVariant.getOriginal_price();
                        float price = currentVariant.getPrice();
                    }

                }

                // Returns the index of the first option still to be chosen, -1 when the selection matches a variant, or the option count when a complete selection matches none.
                private int findVariantIndex() {
                    // variantIndex is reset to -1 before any matching, so a caller that reads it
                    // afterwards sees -1 unless a variant matched here.
                    variantIndex = -1;
                        // selectedCombo joins the chosen values in option order with no separator,
                        // and each variant key joins that variant's option values the same way. At
                        // the first empty slot, the values chosen so far are compared with every
                        // variant key. With Red chosen and the second slot empty, a variant whose
                        // only value is Red would match; otherwise index 1 is returned.
                        String selectedCombo = "";
                        for (int i = 0; i < selectedValues.length; i++) {
                            if (TextUtils.isEmpty(selectedValues[i])) {
                                ArrayList<Variant> variants = product.getVariantList();
                                for (int j = 0; j < variants.size(); j++) {
                                    String variantKey = "";
                                    Variant variant = variants.get(j);
                                    ArrayList<ProductOptions> currentVariantOptions = variant.getOptionList();
                                    for (int k = 0; k < currentVariantOptions.size(); k++) {
                                        variantKey += currentVariantOptions.get(k).getName();
                                    }

                                    if (selectedCombo.equalsIgnoreCase(variantKey)) {
                                        variantIndex = j;
                                        return -1;
                                    }

                                }
                                return i;
                            } else {
                                selectedCombo += selectedValues[i];
                            }
                        }

                        // Reached only when every option has a value. variantIndex is set on the
                        // first case-insensitive match; if none matches, it stays -1 and the
                        // option count is returned.
                        ArrayList<Variant> variants = product.getVariantList();
                        for (int j = 0; j < variants.size(); j++) {
                            String variantKey = "";
                            Variant variant = variants.get(j);
                            ArrayList<ProductOptions> currentVariantOptions = variant.getOptionList();
                            for (int k = 0; k < currentVariantOptions.size(); k++) {
                                variantKey += currentVariantOptions.get(k).getName();
                            }

                            // Example: Red and M give RedM, which also matches a variant whose
                            // values are red and m, because the comparison ignores case.
                            if (selectedCombo.equalsIgnoreCase(variantKey)) {
                                variantIndex = j;
                                return -1;
                            }

                        }
                    return selectedValues.length;
                }

                /**
                 * With no first value chosen, the full option list is returned unchanged.
                 * Otherwise the first option keeps all its values, and each later option lists
                 * only the distinct values from variants sharing the chosen first value. From the
                 * third option on, a variant's previous value must also equal the choice made for
                 * the previous option, unless that choice is still empty. Example: Red/S, Red/M
                 * and Blue/L with Red chosen give sizes S and M. Errors fall back to the full
                 * list.
                 */
                private ArrayList<ProductOptions> getDependentOptions() {
                    ArrayList<ProductOptions> modifiedDependentOptions;
                    try {
                        modifiedDependentOptions = new ArrayList<>();
                        if (selectedValues != null && selectedValues.length > 0 && !TextUtils.isEmpty(selectedValues[0])) {

                            if (product.getVariantList() != null && product.getVariantList().size() > 0) {
                                String searchValue = selectedValues[0];
                                modifiedDependentOptions.add(productOptions.get(0));
                                ArrayList<Variant> variants = product.getVariantList();
                                ArrayList<Variant> results = new ArrayList<>(); // To store results
                                for (int j = 0; j < variants.size(); j++) {

                                    Variant variant = variants.get(j);
                                    ArrayList<ProductOptions> variantOptionsList = variant.getOptionList();
                                    if (variantOptionsList.size() > 0) {
                                        ProductOptions productOption = variantOptionsList.get(0);
                                        String productOptionValue = productOption.getName();
                                        if (searchValue.equalsIgnoreCase(productOptionValue))
                                            results.add(variants.get(j));
                                    }

                                }

                                String parentOption = "";
                                for (int i = 1; i < selectedValues.length; i++) {
                                    ProductOptions modifiedProductOption = new ProductOptions();
                                    ProductOptions originalProductOption = productOptions.get(i);
                                    ArrayList<String> modifiedPossibleValues = new ArrayList<>();

                                    modifiedProductOption.setName(originalProductOption.getName());
                                    modifiedProductOption.setProduct_id(originalProductOption.getProduct_id());
                                    modifiedProductOption.setPosition(originalProductOption.getPosition());
                                    modifiedProductOption.setOptions_id(originalProductOption.getOptions_id());
                                    modifiedProductOption.setVariant_id(originalProductOption.getVariant_id());
                                    for (int j = 0; j < results.size(); j++) {
                                        Variant variant = results.get(j);
                                        ArrayList<ProductOptions> variantOptionsList = variant.getOptionList();
                                        if (variantOptionsList.size() > i) {
                                            String productOptionValue = variantOptionsList.get(i).getName();
                                            String prevProductOptionValue = variantOptionsList.get(i - 1).getName();
                                            // Tracked variants with a quantity below 1 are left
                                            // out only when out-of-stock items are hidden.
                                            boolean isValid = variant.isQuantityCheck() && !showOutOfStock && variant.getQuantity() < 1 ? false : true;
                                            if ((TextUtils.isEmpty(parentOption) || parentOption.equalsIgnoreCase(prevProductOptionValue))
                                                    && !modifiedPossibleValues.contains(productOptionValue) && isValid)
                                                modifiedPossibleValues.add(productOptionValue);
                                        }
                                    }
                                    modifiedProductOption.setValues(modifiedPossibleValues);
                                    modifiedDependentOptions.add(modifiedProductOption);
                                    parentOption = selectedValues[i];
                                }
                            }
                        } else
                            modifiedDependentOptions = productOptions;

                    } catch (Exception ex) {
                        new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        modifiedDependentOptions = productOptions;
                    }

                    return modifiedDependentOptions;
                }

                /**
                 * Copies the current variant's option values into selectedValues by index,
                 * ignoring any values beyond the array's length.
                 */
                private void selectVariantOptions() {
                    try {
                        if (currentVariant != null) {
                            ArrayList<ProductOptions> mOrderedOptions = currentVariant.getOptionList();
                            for (int i = 0; i < mOrderedOptions.size(); i++) {
                                String name = mOrderedOptions.get(i).getName();
                                if (selectedValues.length > i)
                                    selectedValues[i] = name;
                            }
                        }

                    } catch (Exception ex) {
                        new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }
                }

            }
        }
    }

    /**
     * Handles replies to the code-59 request. Only the Popular type is acted on, but
     * checkAndCache(true) runs for any type. With products, the spinner is hidden. An empty list
     * or a failed request hides the section and advances loadedCount if it was the first section,
     * and a failure also clears the sent flag. Any exception, such as no holder stored for the
     * model's position, is dropped.
     */
    private void handlePopularResponse(Message message) {
        try {
            Bundle data = message.getData();
            boolean request_status = data.getBoolean("REQUEST_STATUS");
            switch (data.getString(getString(R.string.type))) {
                case "Popular":
                    LayoutModel model = (LayoutModel) data.getSerializable("layout_model");
                    LayoutAdapter.CollectionViewHolder productHolder = collectionHolders.get(String.valueOf(model.getPosition()));
                    if (request_status) {
                        LogUtil.log(logTag + "_handleProductResponse");

                        DebugLog.log(logTag, "Name : " + model.getName());
                        DebugLog.log(logTag, "Size : " + (model.getProductModel() != null ? model.getProductModel().size() : 0));
                        productHolder.productAdapter.updateProducts(model);
                        productHolder.productAdapter.notifyDataSetChanged();
                        if (model.getProductModel() != null && model.getProductModel().size() > 0)
                            productHolder.progressBar.setVisibility(View.GONE);
                        else {
                            if (model.getPosition() == loadedCount)
                                loadedCount++;
                            productHolder.contentLayout.setVisibility(View.GONE);
                        }
                    } else {
                        model.setIs_request_sent(false);
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                        productHolder.contentLayout.setVisibility(View.GONE);
                    }
                    break;
            }
            checkAndCache(true);
        } catch (Exception ex) {

        }
    }

    /**
     * Shared reply path for codes 55 and 56. It is ignored once the fragment is detached.
     * Otherwise it works like handlePopularResponse: a success with products swaps the adapter's
     * list and hides the spinner, an empty or failed result hides the section, and a failure
     * clears the sent flag so the next bind retries. Exceptions are reported.
     */
    private void handleProductResponse(Message message) {

        DebugLog.log(logTag, "_handleProductResponse");
        boolean isFragmentAttached = isAdded();
        try {
            if (isFragmentAttached) {
                Bundle data = message.getData();
                LayoutModel model = (LayoutModel) data.getSerializable("layout_model");
                LayoutAdapter.CollectionViewHolder productHolder = collectionHolders.get(String.valueOf(model.getPosition()));
                boolean didReceiveProductList = data.getBoolean("REQUEST_STATUS");
                DebugLog.log(logTag, "didReceiveProductList : " + didReceiveProductList);
                if (didReceiveProductList) {
                    LogUtil.log(logTag + "_handleProductResponse");

                    DebugLog.log(logTag, "Name : " + model.getName());
                    DebugLog.log(logTag, "Size : " + model.getProductModel().size());
                    productHolder.productAdapter.updateProducts(model);
                    productHolder.productAdapter.notifyDataSetChanged();
                    if (model.getProductModel() != null && model.getProductModel().size() > 0)
                        productHolder.progressBar.setVisibility(View.GONE);
                    else {
                        if (model.getPosition() == loadedCount)
                            loadedCount++;
                        productHolder.contentLayout.setVisibility(View.GONE);
                    }
                } else {
                    model.setIs_request_sent(false);
                    if (model.getPosition() == loadedCount)
                        loadedCount++;
                    productHolder.contentLayout.setVisibility(View.GONE);
                }
                checkAndCache(true);
            }
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Counts sections with nothing to show: the search-bar placeholder always; banner, promo and
     * announcement sections when their limit is 0; all other types when their limit is 0 or, with
     * refresh set, when their product list is null or empty. Only when every section counts is the
     * cached arrangement cleared and the error view shown. Example: a search bar, a banner with
     * limit 0 and a collection without products give 3 of 3 with refresh, but 2 of 3 without it.
     * An empty list gives 0 of 0 and is cleared too.
     */
    private void checkAndCache(boolean refresh) {
        if (layoutModels != null) {
            int size = layoutModels.size();
            int notValidCount = 0;
            for (int j = 0; j < size; j++) {
                LayoutModel layoutModel = layoutModels.get(j);
                if (layoutModel.getType().equalsIgnoreCase("HOME_DUMMY_SEARCH_BAR")) {
                    notValidCount++;
                } else if (layoutModel.getType().equalsIgnoreCase("banner") || layoutModel.getType().equalsIgnoreCase("promo") || layoutModel.getType().equalsIgnoreCase("announcement_promo")) {
                    if (layoutModel.getLimit() == 0)
                        notValidCount++;
                } else {
                    if (layoutModel.getLimit() == 0) {
                        notValidCount++;
                    } else if (refresh) {
                        if (layoutModel.getProductModel() == null)
                            notValidCount++;
                        else if (layoutModel.getProductModel().size() == 0)
                            notValidCount++;
                    }
                }
            }
            if (notValidCount == size) {
                saveString("caching", "home_arrangement", "");
                populateRecyclerView(null);
            }
        }
    }

    /**
     * Handles replies to code 9 requests. The TAG echoes the one sent: add, update or delete. On
     * success the cart count is refreshed through the activity, and only the tapped card is
     * rebound, found by adapter_position in collectionHolders and by product_position within that
     * adapter. For add, a message stored under the add key is shown whatever the outcome.
     */
    private void handleCartResponse(Message message) {
        try {

            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Bundle data_message = message.getData();
            boolean success = data_message.getBoolean("REQUEST_STATUS");

            if (data_message.containsKey("TAG")) {
                String tag = data_message.getString("TAG");

                if (tag.equalsIgnoreCase(getString(R.string.add))) {
                    if (success) {
                        cartCallback.updateCartCount();
                        collectionHolders.get(String.valueOf(data_message.getInt("adapter_position"))).productAdapter.notifyItemChanged(data_message.getInt("product_position"));

                    }
                    if (data_message.containsKey(getString(R.string.add)))
                        showMessage(data_message.getString(getString(R.string.add)));
                    if (data_message.containsKey("REQUEST_STATUS") && !data_message.getBoolean("REQUEST_STATUS")) {
                    }
                } else if (tag.equalsIgnoreCase(getString(R.string.tag_update))) {

                    if (success) {
                        cartCallback.updateCartCount();
                        collectionHolders.get(String.valueOf(data_message.getInt("adapter_position"))).productAdapter.notifyItemChanged(data_message.getInt("product_position"));

                    }
                } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                    if (success) {
                        cartCallback.updateCartCount();
                        collectionHolders.get(String.valueOf(data_message.getInt("adapter_position"))).productAdapter.notifyItemChanged(data_message.getInt("product_position"));
                    }
                }
            }
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Ignored when the fragment is detached or the request failed. When its key is present, the
     * reply sets the new-updates flag and shows the banner if it is true. When a list is present,
     * the pending list is stored only if updates were flagged, the current list is drawn, and
     * checkAndCache(false) runs without counting product sections that are still waiting for
     * products.
     */
    private void handleUpdatesResponse(Message message) {

        try {
            boolean isFragmentAttached = isAdded();
            if (isFragmentAttached) {
                Bundle data = message.getData();
                if (data.getBoolean("REQUEST_STATUS")) {

                    if (data.containsKey("is_new_updates_available")) {
                        hasNewUpdates = data.getBoolean("is_new_updates_available");
                        if (hasNewUpdates)
                            newUpdatesText.setVisibility(View.VISIBLE);
                    }
                    if (data.containsKey(getString(R.string.list))) {


                        if (hasNewUpdates)
                            newLayouts = (ArrayList<LayoutModel>) data.getSerializable("new_list");
                        populateRecyclerView((ArrayList<LayoutModel>) data.getSerializable(getString(R.string.list)));

                        checkAndCache(false);

                    }
                }
            }
        } catch (Exception ex) {
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * A null argument keeps the current static list but still takes the error branch, while an
     * empty list replaces the current list and shows the error. The error text depends on
     * connectivity at the moment of the call.
     */
    private void populateRecyclerView(ArrayList<LayoutModel> arrayList) {

        if (arrayList != null) {
            layoutModels = arrayList;
        }

        if (arrayList != null && arrayList.size() > 0) {
            layoutAdapter.notifyDataSetChanged();
            errorView.setVisibility(View.GONE);
            mainRecyclerView.setVisibility(View.VISIBLE);

        } else {
            LogUtil.log(logTag + "populateRecyclerView-arrayList-size-0");
            mainRecyclerView.setVisibility(View.GONE);
            if (networkChecker.isConnected()) {
                showError(getString(R.string.error_msg));
            } else {
                showError(getString(R.string.check_internet));
            }
        }
    }

    /**
     * On success only the tapped card is rebound, so its wishlist icon reflects the new state; on
     * failure the card is left unchanged. Exceptions, such as a missing holder, are printed and
     * reported.
     */
    private void handleWishResponse(Message message) {
        try {
            Bundle data_message = message.getData();
            boolean status = data_message.getBoolean("REQUEST_STATUS");
            if (status) {
                collectionHolders.get(String.valueOf(data_message.getInt("adapter_position"))).productAdapter.notifyItemChanged(data_message.getInt("product_position"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Requests are dropped without notice while the fragment is detached, because getActivity
     * returns null. The host must extend BaseActivity. Every request carries the same messenger,
     * so all replies reach HomeHandler.
     */
    public void sendToActivity(int what, Bundle bundle) {
        if (what == 2 && blockNavigation)
            return;
        if (getActivity() != null)
            ((BaseActivity) getActivity()).sendRequest(what, bundle, messenger);
    }

    /**
     * Only codes 34, 9, 10, 55, 56 and 59 are handled here. Replies to any other code, including
     * 11 and 38 sent from this class, fall through to the default Handler behaviour. The inner
     * class keeps a reference to the fragment, which is why the lint warning is suppressed.
     */
    @SuppressLint("HandlerLeak")
    private class HomeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 34: {
                    handleUpdatesResponse(message);
                    break;
                }
                case 9: {
                    handleCartResponse(message);
                    break;
                }

                case 10: {
                    handleWishResponse(message);
                    break;
                }

                case 55:
                case 56: {
                    handleProductResponse(message);
                    break;
                }

                case 59: {
                    handlePopularResponse(message);
                    break;
                }

                default:
                    super.handleMessage(message);
            }
        }
    }

    /**
     * Without the barcode preference this always opens text search. With it, an existing
     * camera-permission flag is first brought in line with the real permission: a stored false
     * that is now granted becomes true, and a stored true that is now denied becomes false. The
     * flag, which counts as true when absent, then chooses between the scanner, started with
     * autofocus on and flash off, and text search.
     */
    private void openSearch() {

        if (prefs.getBoolean(getString(R.string.barcode_scanner), false)) {

            int checkSelfPermction = android.support.v4.content.PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (prefs.contains(getString(R.string.has_camera_permission))) {
                if (!prefs.getBoolean(getString(R.string.has_camera_permission), true) && (checkSelfPermction == PackageManager.PERMISSION_GRANTED)) {
                    savePref(getString(R.string.has_camera_permission), true);
                } else if (prefs.getBoolean(getString(R.string.has_camera_permission), true) && (checkSelfPermction == PackageManager.PERMISSION_DENIED)) {
                    savePref(getString(R.string.has_camera_permission), false);
                }
            }

            if (prefs.getBoolean(getString(R.string.has_camera_permission), true)) {
                Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                startActivity(intent);
            } else {

                Intent intent = new Intent(activity, SearchProductActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        } else {
            Intent intent = new Intent(activity, SearchProductActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        }
    }
}
