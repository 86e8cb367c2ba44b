/*
 * Builds analytics events for product shares and banner clicks and passes each to EventTracker as
 * two parts: a property map of macro values, and JSON attributes naming the feature and the
 * action. One shared instance is created lazily. Neither method keeps a Context: each call uses
 * the one it is given. When LimeSpot is enabled, a product share also sends an activity log
 * through ActivityLogTask. Every exception in either method is caught and reported through
 * ErrorReporter, so callers never see a failure.
 */
package shop127.android.app.config;

import android.content.Context;
import android.os.Bundle;

import ecommerce.plobalapps.shopify.network.tasks.ActivityLogTask;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;

import shop127.android.app.R;

public class AnalyticsTracker {

    /**
     * Shared instance, created on the first getInstance call and then reused.
     */
    private static AnalyticsTracker instance;

    /**
     * The Context argument is not used here; the first call creates the instance and later calls
     * return that same object.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker( );
        }
        return instance;
    }

    /**
     * Track Product share analytics event
     *
     * @param context     context of activity/fragment
     * @param productModel ProductModel for sharing
     * @param featureName feature name  of like shop home, category etc.
     */
    public void trackProductShare(Context context, ProductModel productModel, String featureName) {
        try {
            // Price and variant id both come from the first variant. An empty or null variant list
            // throws here, and the catch below drops the whole event and reports the failure.
            Variant v = productModel.getVariantList().get(0 );
            EventTracker eventTracker = EventTracker.getInstance(context );

            // The attributes say what happened (feature and action). The property map below
            // carries the values about the product.
            JSONObject event_attributes = new JSONObject( );
            event_attributes.put(context.getString(R.string.tag_analytics_feature_name), featureName);
            event_attributes.put(context.getString(R.string.tag_analytics_action), context.getString(R.string.action_product_share));

            HashMap<String, Object> eventTrackerPropertyMap = new HashMap<>( );

            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_product_id), productModel.getProduct_id( ));
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_product_title), productModel.getTitle( ));
            // The price is stored as text, produced by String.valueOf from the first variant.
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_product_price), String.valueOf(v.getPrice( )));

            eventTracker.trackEvent(eventTrackerPropertyMap, event_attributes);

            // The activity log is sent only when LimeSpot is enabled; the EventTracker event above
            // is sent either way.
            if (AppConfig.LimeSpot.enabled) {

                Bundle bundle = new Bundle( );
                bundle.putString("TAG", "LIMESPOT");
                bundle.putString(context.getString(R.string.type), "ACTIVTY_LOG");
                // The log is keyed by the first variant's id, not by the product id put in the
                // property map.
                bundle.putString("ID", v.getVariants_Id( ));
                bundle.putString("SOURCE", featureName );
                bundle.putString("ACTIVTY_LOG", "ItemShare");

                // The task's work is subscribed on a new thread, so the caller is not blocked, and
                // its results are delivered on the main thread.
                new ActivityLogTask(context, bundle).getObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer() {
                    @Override
                    public void onNext(Object value) {
                        handleBundle((Bundle) value);

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }


                    public void handleBundle(Bundle bundle) {


                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

            }
        } catch (Exception e) {
            // The report carries the app id and api key from resources and this class's simple
            // name.
            new ErrorReporter(context, e, context.getResources( ).getString(R.string.app_id),
                    context.getResources( ).getString(R.string.api_key), getClass( ).getSimpleName( )).execute( );
        }
    }

    /**
     * Track banner click analytics event
     *
     * @param context       context of activity/fragment
     * @param type          banner type
     * @param bannerModel   BannerModel of selected banner
     * @param clickPosition click position
     */
    public void trackBannerClick(Context context, String type, BannerModel bannerModel, int clickPosition) {
        try {
            EventTracker eventTracker = EventTracker.getInstance(context );

            JSONObject event_attributes = new JSONObject( );
            // Banner clicks are always attributed to the home feature, whatever screen the caller
            // is on.
            event_attributes.put(context.getString(R.string.tag_analytics_feature_name), context.getString(R.string.tag_analytics_home));

            // The action depends on the type. If it equals the banner type string, the action is
            // banner clicked; if it equals the announcement string, it is announcement banner
            // clicked; any other value gives promo clicked. A null type throws here and the event
            // is dropped.
            String action_name = type.equals(context.getString(R.string.tag_type_banner)) ? context.getString(R.string.action_banner_clicked) :
                    type.equals(context.getString(R.string.tag_type_announcement)) ? context.getString(R.string.action_announcement_banner_clicked) :
                            context.getString(R.string.action_promo_clicked);

            event_attributes.put(context.getString(R.string.tag_analytics_action), action_name);

            HashMap<String, Object> eventTrackerPropertyMap = new HashMap<>( );

            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_entity_type), type);

            // The link type stays empty when the banner type matches none of the five resource
            // strings below.
            String linkType = "";

            // Matching ignores case. Category and sub-categories both map to Collection, webview
            // and external webview both map to Page, and product maps to Product.
            if (bannerModel.getType_of_banner( ).equalsIgnoreCase(context.getString(R.string.category))) {
                linkType = "Collection";
            } else if (bannerModel.getType_of_banner( ).equalsIgnoreCase(context.getString(R.string.sub_categories))) {
                linkType = "Collection";
            } else if (bannerModel.getType_of_banner( ).equalsIgnoreCase(context.getString(R.string.webview))) {
                linkType = "Page";
            } else if (bannerModel.getType_of_banner( ).equalsIgnoreCase(context.getString(R.string.external_webview))) {
                linkType = "Page";
            } else if (bannerModel.getType_of_banner( ).equalsIgnoreCase(context.getString(R.string.product))) {
                linkType = "Product";
            }

            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_link_type), linkType);
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_entity_name), bannerModel.getType_of_banner( ));
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_banner_id), bannerModel.getBanner_id( ));
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_banner_name), bannerModel.getBanner_name( ));
            // The position is sent 1-based: a clickPosition of 0 is recorded as "1".
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_banner_position), String.valueOf(clickPosition + 1));

            // Platform and ecom platform are fixed values from resources, the same for every
            // banner.
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_platform), context.getString(R.string.tag_analytics_macro_value_platform));
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_ecom_platform), context.getString(R.string.tag_analytics_macro_value_ecom_platform));
            eventTrackerPropertyMap.put(context.getString(R.string.tag_analytics_macro_send_nothing), String.valueOf(1));


            eventTracker.trackEvent(eventTrackerPropertyMap, event_attributes);
        } catch (Exception ex) {
            // As in trackProductShare, failures here are reported through ErrorReporter.
            new ErrorReporter(context, ex, context.getResources( ).getString(R.string.app_id),
                    context.getResources( ).getString(R.string.api_key), getClass( ).getSimpleName( )).execute( );
        }
    }


}
