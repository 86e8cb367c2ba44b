/*
 * Shows a category page in a RecyclerView with two kinds of rows: category rows and strips of
 * promo banners. getItemViewType maps each LayoutModel to type 0 (category) or BANNER,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. Category rows
 * take their colours and thumbnail settings from the shared CategoryConfigModel. A click on a
 * category row opens a container, product, sub-category or custom-tab screen and then records the
 * event through trackCategory. Banner rows are built by populateBanners, and a banner click is
 * routed by onBannerClick; failures in these paths go to ErrorReporter instead of propagating.
 */
package shop127.android.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.facebook.FacebookSdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryConfigModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ThemeModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;

import shop127.android.app.R;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SubCategoryActivity;
import shop127.android.app.config.AnalyticsTracker;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

/**
 * Lists the categories and promo banners of a category page.
 */
public class CategoryLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must stay equal to the literal case 1 in onBindViewHolder's switch, while the default type 0
     * produced by getItemViewType is bound as a category row by case 0.
     */
    private static final int BANNER = 1;

    /**
     * Chooses which config flag decides thumbnail visibility, and which pair of size dimens sets
     * the thumbnail box in onBindViewHolder.
     */
    private boolean isRoot;
    private Context context;

    /**
     * Indexed by adapter position both for binding and by the category click handler, which passes
     * layoutModels.get(pos) on to the sub-category screen.
     */
    private ArrayList<LayoutModel> layoutModels;
    private AnalyticsTracker tracker;
    private CategoryConfigModel config;

    /**
     * Starts as "square" and is replaced by the config value only when that value is non-empty;
     * only the value "circle" changes how thumbnails are drawn.
     */
    private String thumbnailType;
    private EventTracker settings;
    /**
     * Computed once in the constructor, so a later change of screen width is not picked up until a
     * new adapter is made.
     */
    private int columnWidth;
    private Picasso imageLoader;

    /**
     * config must be non-null here, because getThumbnail_type is called on it before anything else
     * uses it.
     */
    public CategoryLayoutAdapter(Context context, ArrayList<LayoutModel> mainModel, boolean isRoot, CategoryConfigModel config) {
        this.context = context;
        layoutModels = mainModel;
        this.config = config;
        this.isRoot = isRoot;
        tracker = AnalyticsTracker.getInstance(context);
        // Loader for banners that are not gifs; gif banners go through Glide instead.
        imageLoader = Picasso.with(context);
        thumbnailType = "square";
        if (!TextUtils.isEmpty(config.getThumbnail_type())) {
            thumbnailType = config.getThumbnail_type();
        }
        settings = EventTracker.getInstance(context);

        // Half the screen width, used for the banner height
        columnWidth = (settings.getScreenWidth()) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Every view type other than BANNER gets the category layout, so an unknown type still
        // produces a CategoryViewHolder.
        switch (viewType) {

            case BANNER:
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_viewtype_promobanner, null);
                holder = new CollectionViewHolder(layout);
                break;

            default:
                // The same "no_padding" test is repeated in onBindViewHolder to pick the larger
                // thumbnail size, so the layout and the image box change together.
                if (!TextUtils.isEmpty(config.getThumbnail_view_type()) && config.getThumbnail_view_type().equals("no_padding")) {
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_viewtype_category_no_padding_image, parent, false);
                } else {
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_viewtype_category, parent, false);
                }

                holder = new CategoryViewHolder(layout);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stays 0 unless the model is "promo" with layout_id "1" or "square", compared
        // without case; for example, promo with layout_id "SQUARE" becomes BANNER, while a model
        // of any other type becomes a category row.
        int type = 0;
        LayoutModel model = layoutModels.get(position);

        switch (model.getType()) {

            case "promo":
                if (model.getLayout_id().equalsIgnoreCase("1")) {
                    type = BANNER;
                } else if (model.getLayout_id().equalsIgnoreCase("square")) {
                    type = BANNER;
                }
                break;

        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is reported, and the row is left as far as it got, instead
        // of crashing the list.
        try {
            LayoutModel model = layoutModels.get(position);

            // RecyclerView stores on the holder the type returned by getItemViewType, so case 0 is
            // a category row and case 1 is BANNER.
            switch (holder.getItemViewType()) {

                case 0:
                    final CategoryModel categoryModel = model.getCategoryModel();
                    final String title = categoryModel.getCategory_name();
                    final String parentId = categoryModel.getParent_id();
                    final AppController appController = AppController.getInstance(context);
                    final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;

                    // Visibility is set in both branches because holders are reused, and a
                    // recycled holder could still carry the previous row's state.
                    if (!TextUtils.isEmpty(categoryModel.getSub_title())) {
                        categoryHolder.subTitleView.setVisibility(View.VISIBLE);
                        categoryHolder.subTitleView.setText(categoryModel.getSub_title());
                    } else {
                        categoryHolder.subTitleView.setVisibility(View.GONE);
                    }

                    // Each colour string goes through Color.parseColor, which throws on an
                    // unparseable value; the inner catch then skips the remaining colours but lets
                    // binding go on.
                    if (config != null) {
                        try {
                            ThemeModel theme_model = config.getTheme_model();

                            if (!TextUtils.isEmpty(theme_model.getBg_color())) {
                                int bgColor = Color.parseColor(theme_model.getBg_color());
                                categoryHolder.mainLayout.setBackgroundColor(bgColor);
                            }

                            if (!TextUtils.isEmpty(theme_model.getText_color())) {
                                int txtColor = Color.parseColor(theme_model.getText_color());
                                categoryHolder.titleView.setTextColor(txtColor);
                            }

                            if (!TextUtils.isEmpty(theme_model.getSecondary_text_color())) {
                                int secondaryTxtColor = Color.parseColor(theme_model.getSecondary_text_color());
                                categoryHolder.subTitleView.setTextColor(secondaryTxtColor);
                            }

                            if (!TextUtils.isEmpty(theme_model.getIcon_color())) {
                                int iconColor = Color.parseColor(theme_model.getIcon_color());
                                categoryHolder.groupImageView.setColorFilter(iconColor);
                            }
                        } catch (Exception e) {
                        }

                        // Thumbnail side length: a root row uses top_margin_60, or top_margin_80
                        // with "no_padding"; a child row uses top_margin_50, or top_margin_70 with
                        // "no_padding".
                        int image_width = (int) context.getResources().getDimension(R.dimen.top_margin_60);

                        if (!TextUtils.isEmpty(config.getThumbnail_view_type()) && config.getThumbnail_view_type().equals("no_padding")) {
                            image_width = (int) context.getResources().getDimension(R.dimen.top_margin_80);
                        }

                        // Whether to show a thumbnail depends on isRoot: root pages read
                        // show_thumbnail_on_root and child pages read show_thumbnail_on_children.
                        final boolean show_thumbnail;
                        if (isRoot) {
                            show_thumbnail = config.isShow_thumbnail_on_root();
                        } else {
                            show_thumbnail = config.isShow_thumbnail_on_children();
                            image_width = (int) context.getResources().getDimension(R.dimen.top_margin_50);
                            if (!TextUtils.isEmpty(config.getThumbnail_view_type()) && config.getThumbnail_view_type().equals("no_padding")) {
                                image_width = (int) context.getResources().getDimension(R.dimen.top_margin_70);
                            }
                        }

                        if (show_thumbnail) {

                            // Width and height get the same value so the box is square, which lets
                            // the circular drawable below fill it evenly.
                            categoryHolder.imageView.getLayoutParams().width = image_width;
                            categoryHolder.imageView.getLayoutParams().height = image_width;
                            final ImageInfo image = categoryModel.getImageInfo();
                            if (image != null && !TextUtils.isEmpty(image.getSrc())) {

                                // Loading into a SimpleTarget instead of the ImageView hands the
                                // decoded bitmap to onResourceReady, which decides between a
                                // circular drawable and the plain bitmap; the placeholder shows
                                // while the request is pending.
                                Glide
                                        .with(context)
                                        .load(image.getSrc())
                                        .asBitmap()
                                        .placeholder(R.drawable.new_no_img)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                                // Only "circle" passes the bitmap through the rounding factory before
                                                // display. Any other thumbnail type, including the
                                                // default "square", shows the bitmap as it is.
                                                if (thumbnailType.equals("circle")) {
                                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                                    roundedBitmapDrawable.setCircular(true);
                                                    categoryHolder.imageView.setImageDrawable(roundedBitmapDrawable);
                                                } else {
                                                    categoryHolder.imageView.setImageBitmap(bitmap);
                                                }
                                            }

                                            @Override
                                            public void onLoadFailed(Exception exception, Drawable drawableErrorPlaceholder) {
                                                // On failure the no-image drawable replaces the
                                                // placeholder, decoded and made circular when the
                                                // type is "circle", so failed rows match the shape
                                                // of loaded ones.
                                                super.onLoadFailed(exception, drawableErrorPlaceholder);

                                                if (thumbnailType.equals("circle")) {
                                                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_no_img);
                                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                                    roundedBitmapDrawable.setCircular(true);
                                                    categoryHolder.imageView.setImageDrawable(roundedBitmapDrawable);

                                                } else {
                                                    categoryHolder.imageView.setImageResource(R.drawable.new_no_img);
                                                }

                                            }
                                        });

                            } else {
                                // With no image or an empty src no request is made, and the same
                                // no-image fallback as a failed load is shown at once.
                                if (thumbnailType.equals("circle")) {
                                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_no_img);
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                    roundedBitmapDrawable.setCircular(true);
                                    categoryHolder.imageView.setImageDrawable(roundedBitmapDrawable);
                                } else {
                                    categoryHolder.imageView.setImageResource(R.drawable.new_no_img);
                                }

                            }

                        } else {
                            // Hides the thumbnail when the config turns thumbnails off for this
                            // level.
                            categoryHolder.imageView.setVisibility(View.GONE);
                        }
                    }

                    // The name passes through Html.fromHtml, so HTML markup and entities in
                    // category names are rendered, not shown as raw text.
                    categoryHolder.titleView.setText(Html.fromHtml(title));

                    // A new listener is set on every bind, replacing the one from the holder's
                    // previous row; it captures this row's categoryModel and parentId.
                    categoryHolder.setListener(new CategoryLayoutAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int pos, boolean isLongClick) {
                            EventTracker settings = EventTracker.getInstance(context);
                            String categoryType = categoryModel.getCategoryType();
                            try {
                                LogUtil.log("CtgPg-RecyclerviewAdapterCategory-setClickListener-name-" + categoryModel.getCategory_name());
                                // A category with a non-empty sub-category list always opens the
                                // container screen; only a category without sub-categories is
                                // routed by its category type.
                                if (categoryModel.getSubCategorieLayoutModels() != null && categoryModel.getSubCategorieLayoutModels().size() > 0) {

                                    // The container screen gets a JSON string carrying the
                                    // category name and the container id "CONTAINER_CATEGORY",
                                    // plus a bundle under "TAG".
                                    JSONObject feature_Jsonobj = new JSONObject();
                                    feature_Jsonobj.put("feature_name", categoryModel.getCategory_name());
                                    feature_Jsonobj.put("container_id", "CONTAINER_CATEGORY");

                                    Intent intent = new Intent(context.getApplicationContext(), MainActivityContainer.class);
                                    intent.putExtra("feature_details", feature_Jsonobj.toString());
                                    Bundle bundle = new Bundle();
                                    // The bundle keys are string resources, so the sub-category
                                    // list and config can be read back only with the same resource
                                    // strings.
                                    bundle.putSerializable(context.getString(R.string.list), categoryModel.getSubCategorieLayoutModels());
                                    bundle.putSerializable(context.getString(R.string.config), config);
                                    intent.putExtra("TAG", bundle);
                                    context.startActivity(intent);
                                    trackCategory(categoryModel, null);

                                } else {
                                    // Category types are compared without case against string
                                    // resources; a type matching none of the three branches opens
                                    // nothing but still gets the transition below.
                                    if (categoryType.equalsIgnoreCase(context.getString(R.string.category))) {
                                        // Parent id "-1" opens the product list for this category
                                        // id; any other parent id opens the sub-category screen
                                        // with the adapter position as "ID".
                                        if (parentId.equalsIgnoreCase("-1")) {
                                            Intent intent = new Intent(context, ProductActivity.class);
                                            intent.putExtra("ID", categoryModel.getCategory_id());
                                            intent.putExtra(context.getString(R.string.title), categoryModel.getCategory_name());
                                            intent.putExtra(context.getString(R.string.categorymodel), categoryModel);
                                            context.startActivity(intent);
                                            trackCategory(categoryModel, null);

                                        } else {
                                            Intent intent = new Intent(context, SubCategoryActivity.class);
                                            intent.putExtra("ID", pos);
                                            intent.putExtra(context.getString(R.string.title), categoryModel.getCategory_name());
                                            // pos comes from the holder's position at click time,
                                            // so it indexes the current list, not the position the
                                            // row had when it was bound.
                                            intent.putExtra(context.getString(R.string.categorymodel), (Serializable) layoutModels.get(pos));
                                            context.startActivity(intent);
                                            trackCategory(categoryModel, null);
                                        }

                                    } else if (categoryType.equalsIgnoreCase(context.getString(R.string.product))) {
                                        try {
                                            Intent intent = new Intent(context, ProductDetailsActivity.class);
                                            // The category is converted to a product by
                                            // AppController.categoryToProduct; a failure is
                                            // reported here and not rethrown, so the transition
                                            // still runs.
                                            intent.putExtra("TAG", appController.categoryToProduct(categoryModel));
                                            intent.putExtra("ID", 0);
                                            context.startActivity(intent);
                                            trackCategory(categoryModel, null);
                                        } catch (Exception e) {

                                            new ErrorReporter(context, e, context.getString(R.string.app_id), context.getString(R.string.api_key), getClass().getSimpleName()).execute();
                                        }
                                    } else if (categoryType.equalsIgnoreCase(context.getString(R.string.webview))) {
                                        try {
                                            // The URL comes from the category's tags, and both
                                            // tracking calls run before the emptiness check, so an
                                            // empty tag is still recorded but opens nothing.
                                            String website = categoryModel.getTags();

                                            trackScreen(context.getString(R.string.tag_analytics_webview));
                                            trackCategory(categoryModel, null);

                                            if (!TextUtils.isEmpty(website)) {
                                                // The URL goes through settings.formatUrl before
                                                // parsing, and the custom tab is coloured with the
                                                // theme colour and given a back-arrow close icon.
                                                website = settings.formatUrl(website);
                                                Uri uri = Uri.parse(website);
                                                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                                                intentBuilder.setToolbarColor(settings.getThemeColor());
                                                intentBuilder.setShowTitle(true);
                                                intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.back_arrow));
                                                intentBuilder.addDefaultShareMenuItem();
                                                CustomTabsIntent customTabsIntent = intentBuilder.build();
                                                customTabsIntent.launchUrl((Activity) context, uri);
                                            }

                                        } catch (Exception e) {

                                            new ErrorReporter(context, e, context.getString(R.string.app_id), context.getString(R.string.api_key), getClass().getSimpleName()).execute();
                                        }
                                    }
                                }
                            } catch (Exception e) {

                                new ErrorReporter(context, e, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                            ((Activity) context).overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    });

                    break;

                case 1:
                    CollectionViewHolder bannerHolder = (CollectionViewHolder) holder;

                    // A limit of 0 hides the whole container; otherwise layout_id "2" lays the
                    // banners out in a row and any other id stacks them in a column.
                    if (model.getLimit() == 0) {
                        bannerHolder.container.setVisibility(View.GONE);
                    } else {
                        int orientation = model.getLayout_id().equalsIgnoreCase("2") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
                        bannerHolder.container.setOrientation(orientation);
                        populateBanners(bannerHolder.container, model);
                    }
                    break;

            }

        } catch (Exception e) {

            new ErrorReporter(context, e, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public int getItemCount() {
        // One row per LayoutModel, with no header or footer rows.
        return layoutModels.size();
    }

    /**
     * Records a screen view: the feature JSON holds the screen name and the screens action, and
     * the map carries the platform macro; errors are reported with AppConfig's app id and an empty
     * key.
     */
    private void trackScreen(String screenName) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(context);
            JSONObject feature_Jsonobj = new JSONObject();
            feature_Jsonobj.put(context.getString(R.string.tag_analytics_feature_name), screenName);
            feature_Jsonobj.put(context.getString(R.string.tag_analytics_action), context.getString(R.string.tag_analytics_screens));

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put(context.getString(R.string.tag_analytics_macro_platform), context.getString(R.string.tag_analytics_macro_value_platform));
            eventTracker.trackScreen(hashMap, feature_Jsonobj);
        } catch (Exception e) {
            new ErrorReporter(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Records a category click with the category id and name; when parentModel is given, it also
     * adds the first entry of the parent's sub-categories and uses the sub-category action, so
     * that list must not be empty or get(0) throws into the catch.
     */
    private void trackCategory(CategoryModel categoryModel, CategoryModel parentModel) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(context);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put(context.getString(R.string.tag_analytics_macro_category_id), categoryModel.getCategory_id());
            hashMap.put(context.getString(R.string.tag_analytics_macro_category_name), categoryModel.getCategory_name());
            if (parentModel != null) {
                CategoryModel subcat = parentModel.getSubCategories().get(0);
                hashMap.put(context.getString(R.string.tag_analytics_macro_sub_category_id), subcat.getCategory_id());
                hashMap.put(context.getString(R.string.tag_analytics_macro_sub_category_name), subcat.getCategory_name());
            }

            JSONObject feature_Jsonobj = new JSONObject();
            feature_Jsonobj.put(context.getString(R.string.tag_analytics_feature_name), context.getString(R.string.tag_analytics_category));
            if (parentModel != null) {
                feature_Jsonobj.put(context.getString(R.string.tag_analytics_action), context.getString(R.string.action_subcategory_click));
            } else {
                feature_Jsonobj.put(context.getString(R.string.tag_analytics_action), context.getString(R.string.action_category_click));
            }

            eventTracker.trackEvent(hashMap, feature_Jsonobj);

            // The result is not used
            if (FacebookSdk.isInitialized()) {
            }
        } catch (Exception e) {
            new ErrorReporter(context, e, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Fills the container with one weighted child per banner and gives each child its own image
     * load and click handler.
     */
    private void populateBanners(LinearLayout layout, LayoutModel model) {

        final ArrayList<BannerModel> list = model.getList();

        if (list != null && list.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            // Old children are removed first because the container belongs to a recycled holder;
            // without this, banners from earlier binds would pile up.
            layout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Full screen width in pixels, used only for the height of "square" banners.
            int size = context.getResources().getDisplayMetrics().widthPixels;

            // Each banner gets an equal share of the row; for example, a limit of 3 gives each
            // child weight 0.333.
            float distributedWeight = model.getLimit() > 0 ? 1f / model.getLimit() : 0f;

            // Iterates limit times and reads list.get(i), so the list must hold at least limit
            // entries; otherwise the IndexOutOfBoundsException reaches onBindViewHolder's catch
            // and the remaining banners are not added.
            for (int i = 0; i < model.getLimit(); i++) {

                final BannerModel bannerModel = list.get(i);
                String link = bannerModel.getBanner_url();

                // A banner with an empty URL is skipped but still uses up its index i, so the tags
                // of the added banners can jump, for example 0 and 2.
                if (!TextUtils.isEmpty(link)) {

                    View bannerLayout;
                    // Layout id "2" uses the circle item layout and is the only case where the
                    // banner name is made visible.
                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        bannerLayout = inflater.inflate(R.layout.home_page_new_collection_image_layout_for_circle, null);
                    } else {
                        bannerLayout = inflater.inflate(R.layout.home_page_new_collection_image_layout, null);
                    }

                    TextView bannerName = (TextView) bannerLayout.findViewById(R.id.home_page_collection_image_layout_textView);

                    if (model.getLayout_id().equalsIgnoreCase("2")) {
                        bannerName.setText(bannerModel.getBanner_name());
                        bannerName.setVisibility(View.VISIBLE);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.weight = distributedWeight;

                    bannerLayout.setLayoutParams(params);

                    final ImageView bannerImage = (ImageView) bannerLayout.findViewById(R.id.popular_offer_1);
                    // The tag stores the banner index, which the click handler parses back as the
                    // tracked position.
                    bannerLayout.setTag(i);

                    // Example: on a 1080 px screen columnWidth is 540, and with a 16 px margin the
                    // height is 524; for "square" it becomes 1080 - (16 + 16) = 1048, while other
                    // ids keep the layout's own height but still use 524 for the Picasso resize.
                    int height = columnWidth - (int) (context.getResources().getDimension(R.dimen.home_layout_2_margin_bottom));

                    if (model.getLayout_id().equalsIgnoreCase("1")) {
                        bannerImage.getLayoutParams().height = height;
                    } else if (model.getLayout_id().equalsIgnoreCase("square")) {
                        height = (size - ((int) (context.getResources().getDimension(R.dimen.home_layout_2_margin_bottom)) + (int) (context.getResources().getDimension(R.dimen.home_layout_2_margin_bottom))));
                        bannerImage.getLayoutParams().height = height;
                    }

                    // Gif banners load through Glide as animated gifs, cache the source data on
                    // disk, and fall back to the no-product image on error.
                    if (!TextUtils.isEmpty(bannerModel.getImage_type()) && bannerModel.getImage_type().equals("gif")) {
                        Glide.with(context)
                                .load(link)
                                .asGif()
                                .error(R.drawable.icon_product_no_image)
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(bannerImage);
                    } else {
                        // resize(0, height) makes Picasso scale to the target height while keeping
                        // the aspect ratio; the error callback puts in the no-product image.
                        imageLoader.load(link)
                                .resize(0, height)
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

                    bannerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position falls back to 0 when the tag is missing or is not a
                            // number.
                            int pos = 0;
                            try {
                                pos = Integer.parseInt(v.getTag().toString());
                            } catch (Exception e) {
                            }
                            onBannerClick(context.getString(R.string.tag_type_promo), bannerModel, pos);
                        }
                    });

                    layout.addView(bannerLayout);
                }
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Routes a banner click by type_of_banner, compared without case against string resources;
     * tracking runs after the routing for every type, even when nothing was opened, unless an
     * exception skips it.
     */
    private void onBannerClick(String tag_type, BannerModel bannerModel, int pos) {
        try {
            AppController appController = AppController.getInstance(context);

            if (bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.webview))) {
                // The URL must be non-empty and not the literal text "null" before any screen is
                // opened.
                if (!TextUtils.isEmpty(bannerModel.getWeb_url()) && !bannerModel.getWeb_url().equalsIgnoreCase("null")) {

                    // The container screen gets the banner name, or a single space when the name
                    // is empty, container id "4", the app info JSON and the webview URL nested
                    // under elements_json.
                    JSONObject feature_Jsonobj = new JSONObject();
                    if (!TextUtils.isEmpty(bannerModel.getBanner_name())) {
                        feature_Jsonobj.put("feature_name", bannerModel.getBanner_name());
                    } else {
                        feature_Jsonobj.put("feature_name", " ");
                    }
                    feature_Jsonobj.put("container_id", "4");
                    feature_Jsonobj.put("app_details", appController.getAppInfoJson());

                    JSONObject elementsJson = new JSONObject();
                    elementsJson.put("webview_url", bannerModel.getWeb_url());
                    feature_Jsonobj.put("elements_json", elementsJson);

                    Intent intent = new Intent(context, MainActivityContainer.class);
                    intent.putExtra("feature_details", feature_Jsonobj.toString());
                    context.startActivity(intent);
                }

            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.external_webview))) {
                if (!TextUtils.isEmpty(bannerModel.getWeb_url()) && !bannerModel.getWeb_url().equalsIgnoreCase("null")) {

                    // Unlike the category webview path, this URL is not passed through formatUrl,
                    // and launchUrl takes the context without a cast.
                    Uri uri = Uri.parse(bannerModel.getWeb_url());
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setToolbarColor(settings.getThemeColor());
                    intentBuilder.setShowTitle(true);
                    intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.back_arrow));
                    intentBuilder.addDefaultShareMenuItem();
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.launchUrl(context, uri);

                }
            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.product))) {
                // The banner is converted by AppController.bannerToProduct and opened in product
                // details with "ID" 0.
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("TAG", appController.bannerToProduct(bannerModel));
                intent.putExtra("ID", 0);
                context.startActivity(intent);

            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.category))) {
                // The category, sub-category and all-products types all open the product list with
                // the same three extras: banner id, banner name and the banner's category model.
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("ID", bannerModel.getBanner_id());
                intent.putExtra(context.getString(R.string.title), bannerModel.getBanner_name());
                intent.putExtra(context.getString(R.string.categorymodel), bannerModel.getCategoryModel());
                context.startActivity(intent);

            } else if (bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.sub_categories)) || bannerModel.getType_of_banner().equalsIgnoreCase(context.getString(R.string.all_products))) {
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("ID", bannerModel.getBanner_id());
                intent.putExtra(context.getString(R.string.title), bannerModel.getBanner_name());
                intent.putExtra(context.getString(R.string.categorymodel), bannerModel.getCategoryModel());
                context.startActivity(intent);
            }
            tracker.trackBannerClick(context, tag_type, bannerModel, pos);
        } catch (Exception e) {
            new ErrorReporter(context, e, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Looks up its views once in the constructor and registers itself as the row's click handler,
     * passing clicks on to the listener that onBindViewHolder sets for each bind.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView titleView;
        private TextView subTitleView;
        private RelativeLayout mainLayout;
        private ImageView groupImageView;
        private CategoryLayoutAdapter.OnItemClickListener listener;

        public CategoryViewHolder(View layout) {
            super(layout);
            titleView = (TextView) layout.findViewById(R.id.viewtype_category_title_textview);
            subTitleView = (TextView) layout.findViewById(R.id.viewtype_category_sub_title_textview);
            mainLayout = (RelativeLayout) layout.findViewById(R.id.viewtype_category_main_relativeLayout);
            groupImageView = (ImageView) layout.findViewById(R.id.viewtype_category_title_group_imageView);
            imageView = (ImageView) layout.findViewById(R.id.viewtype_category_imageView);
            layout.setOnClickListener(this);
        }

        public void setListener(CategoryLayoutAdapter.OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // A click before any listener is set does nothing, not an error.
            if (listener != null) {
                // getPosition gives the position at click time, which the category listener uses
                // to index layoutModels; isLongClick is always false from this path.
                listener.onItemClick(v, getPosition(), false);
            }
        }

    }

    /**
     * Holds only the LinearLayout that populateBanners clears and refills on each bind.
     */
    public class CollectionViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;

        public CollectionViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.home_screen_collections_LinearLayout);
        }

    }

    /**
     * Callback between CategoryViewHolder and the adapter; position is the holder's position when
     * the click happened.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position, boolean isLongClick);
    }

}
