/*
 * Reaches the platform-specific ecommerce module by reflection. The class names are built from the
 * platform name stored in AppConfig.settings. loadClientDetails reads saved client JSON, sets that
 * platform, then hands the ecomm section to the module through storeEcomData. hasEcomData,
 * storeEcomData and the default branch of handleMessage do nothing useful until a platform is set;
 * they fall back to false or no action. handleMessage also routes three message codes to
 * background tasks, and getFeatureFragment maps a feature id and layout id to a fragment. Failures
 * are reported through ErrorReporter and end in false, null or a default value, never in an
 * exception.
 */
package shop127.android.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.common.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.webview.WebViewFragmentProvider;

import shop127.android.app.R;
import shop127.android.app.cart.CategoriesFragment;
import shop127.android.app.cart.CategoriesLayout;
import shop127.android.app.cart.HomeFragment;
import shop127.android.app.cart.HomeFragment2;
import shop127.android.app.cart.MoreLayout;
import shop127.android.app.cart.ShoppingCartFragment;
import shop127.android.app.cart.WishListFragment;
import shop127.android.app.cart.CartFragment;
import shop127.android.app.cart.ProfileFragment;
import shop127.android.app.cart.MyProfileFragment;
import shop127.android.app.services.AppDetailsSyncTask;
import shop127.android.app.services.AppDetailsWithIdTask;
import shop127.android.app.services.BridgeServiceTask;

public class AppController {
    private static AppController instance;
    /**
     * Set only when the instance is first created. Contexts passed on later getInstance calls are
     * ignored, so every method uses the first caller's context.
     */
    private static Context appContext;

    public static AppController getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            instance = new AppController( );
        }
        return instance;
    }

    /**
     * check whether ecom data is available
     *
     * @return true if available else false
     */
    public boolean hasEcomData() {

        try {

            // With an empty platform no module class can be named, so the method skips straight to
            // returning false.
            if (!TextUtils.isEmpty(AppConfig.settings.getPlatform())) {

                // The class name is built from the platform. For example, "shopify" gives
                // ecommerce.plobalapps.shopify.common.Utility. An unknown platform throws
                // ClassNotFoundException, which is reported, and the method returns false.
                Class<?> c = Class.forName("ecommerce.plobalapps." + AppConfig.settings.getPlatform( ) + ".common.Utility");
                Method method1 = c.getMethod("getInstance", Context.class);
                // getInstance is static, so it is invoked with a null receiver.
                Object o = method1.invoke(null, appContext);

                //now we need to call a method
                Method isEcomDataAvial = c.getMethod("isEcomDataAvial");
                Object result = isEcomDataAvial.invoke(o);

                // The cast unboxes the reflective result; a null result throws and ends in false.
                return (boolean) result;

            }

        } catch (Exception ex) {


            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );
        }

        return false;
    }


    /**
     * retrieve client details from preference
     */
    public void loadClientDetails() {


        SharedPreferences prefs = appContext.getSharedPreferences(
                appContext.getPackageName( ), Context.MODE_PRIVATE);

        // An empty default means nothing is stored yet, and the method then changes nothing.
        String clientDetails = prefs.getString(appContext.getResources( ).getString(R.string.review_client_details), "");

        try {

            if (!TextUtils.isEmpty(clientDetails)) {
                JSONObject response = new JSONObject(clientDetails);
                JSONObject app = response.getJSONObject("app");
                // A missing dependency_json is skipped quietly. A missing "app", "ecomm" or
                // "platform" throws JSONException, which is reported.
                if (app.has("dependency_json")) {
                    JSONObject dependency_json = app.getJSONObject("dependency_json");
                    JSONObject ecomm_details = dependency_json.getJSONObject("ecomm");
                    String platform = ecomm_details.getString("platform");
                    // The platform must be set before storeEcomData runs, because that method
                    // builds the module class name from it.
                    AppConfig.settings.setPlatform(platform);

                    storeEcomData(ecomm_details);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace( );

            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );
        }


    }

    /**
     * save ecom data
     *
     * @param ecommJson data as json
     */
    public void storeEcomData(JSONObject ecommJson) {

        try {

            // With no platform set, the ecomm data is not stored anywhere.
            if (!TextUtils.isEmpty(AppConfig.settings.getPlatform())) {

                Class<?> c = Class.forName("ecommerce.plobalapps." + AppConfig.settings.getPlatform( ) + ".common.Utility");
                Method method1 = c.getMethod("getInstance", Context.class);
                Object o = method1.invoke(null, appContext);

                //now we need to call a method
                Method processMethod = c.getMethod("storeEcomm", JSONObject.class);
                processMethod.invoke(o, ecommJson);

            }
        } catch (Exception ex) {
            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );
        }
    }

    /**
     * handle messages; others go to the platform's request handler
     *
     * @param msg message to handle
     * @return true for the app details with id message or when the platform handler accepted the message
     */
    public boolean handleMessage(Message msg) {
        try {

            // Code 41 starts an app-details sync and code 54 a bridge task; both then fall through
            // to return false. Only code 1 returns true directly.
            if (msg.what == 41) {

                dispatchAppDetails(msg);


            } else if (msg.what == 54) {

                dispatchToBridgeService(msg);

            } else if (msg.what == 1) {

                dispatchAppDetailsWithId(msg);
                return true;
            } else {

                // Every other code goes to the platform's RequestHandler. A new handler is built
                // for each message, and its boolean result is returned.
                if (!TextUtils.isEmpty(AppConfig.settings.getPlatform( ))) {
                    Class<?> c = Class.forName("ecommerce.plobalapps." + AppConfig.settings.getPlatform( ) + ".common.RequestHandler");

                    Constructor ct = c.getConstructor(Context.class);
                    Object o = ct.newInstance(appContext);

                    //now we need to call a method
                    Method processMethod = c.getMethod("sendRequest", Message.class);
                    Object result = processMethod.invoke(o, msg);

                    return (boolean) result;

                }
            }

        } catch (Exception ex) {

            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );

            ex.printStackTrace( );
        }


        // Reached for codes 41 and 54, when no platform is set, and after any exception.
        return false;
    }

    /**
     * return fragment based on feature
     *
     * @param jsonObject feature with feature_id and layout_id
     * @return fragment of the feature, or null
     */
    public Fragment getFeatureFragment(JSONObject jsonObject) {

        try {

            // A missing feature_id or layout_id throws, is reported, and gives null.
            String featureId = jsonObject.getString("feature_id");
            String layoutId = jsonObject.getString("layout_id");

            // Feature ids must match the resource strings exactly, while layout ids are compared
            // ignoring case.
            if (featureId.equals(appContext.getResources( ).getString(R.string.config_webview))) {

                WebViewFragmentProvider newFragment = new WebViewFragmentProvider( );
                return newFragment.getFragment(layoutId);

            } else if (featureId.equals(appContext.getResources( ).getString(R.string.config_shop_home))) {

                // Layout home_2 selects HomeFragment2; any other layout gives HomeFragment. The
                // cart and categories branches below follow the same pattern.
                return layoutId.equalsIgnoreCase(appContext.getString(R.string.layout_id_home_2)) ? new HomeFragment2( ) : new HomeFragment( );

            } else if (featureId.equals(appContext.getResources( ).getString(R.string.config_shop_cart))) {

                return layoutId.equalsIgnoreCase(appContext.getString(R.string.layout_id_cart_2)) ? new CartFragment( ) : new ShoppingCartFragment( );

            } else if (featureId.equals(appContext.getResources( ).getString(R.string.config_shop_categories))) {

                return layoutId.equalsIgnoreCase(appContext.getString(R.string.layout_id_category_2)) ? new CategoriesFragment( ) : new CategoriesLayout( );

            } else if (featureId.equals(appContext.getResources( ).getString(R.string.config_shop_profile))) {
                SharedPreferences sharedPreferences1 = appContext.getSharedPreferences(appContext.getPackageName( ), Context.MODE_PRIVATE);
                // The native profile flag defaults to false. Unless it is set, the profile feature
                // always shows WishListFragment.
                if (sharedPreferences1.getBoolean(appContext.getString(R.string.tag_isNativeMyProfile), false)) {

                    Utility util = Utility.getInstance(appContext);
                    String customerStatus = util.getCustomerAccountSettings();
                    if (!TextUtils.isEmpty(customerStatus)) {
                        // Account settings equal to the "disabled" string, or empty settings, also
                        // lead to WishListFragment.
                        if (customerStatus.equalsIgnoreCase(appContext.getString(R.string.disabled))) {
                            return new WishListFragment( );
                        } else {
                            SharedPreferences prefs = appContext.getSharedPreferences(
                                    appContext.getPackageName( ), Context.MODE_PRIVATE);
                            // The show-my-account flag defaults to true. The profile screen
                            // therefore appears unless it was explicitly turned off, and layout
                            // profile_2 picks ProfileFragment over MyProfileFragment.
                            boolean show_my_account = prefs.getBoolean(appContext.getString(R.string.tag_my_account_show), true);
                            if (show_my_account) {
                                return layoutId.equalsIgnoreCase(appContext.getString(R.string.layout_id_profile_2)) ? new ProfileFragment( ) : new MyProfileFragment( );
                            } else {
                                return new WishListFragment( );
                            }
                        }
                    } else {
                        return new WishListFragment( );
                    }

                } else {
                    return new WishListFragment( );
                }
            } else if (featureId.equals(appContext.getResources( ).getString(R.string.config_shop_more))) {

                return new MoreLayout();
            }


        } catch (Exception ex) {

            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );
        }

        // Unknown feature ids and all failures return null, so callers must check for it.
        return null;
    }

    /**
     * dispatch  bridge service
     *
     * @param msg message carrying the bridge request
     */
    private void dispatchToBridgeService(Message msg) {

        Bundle bundle = msg.getData( );
        // A message without a data bundle starts no task.
        if (bundle != null) {
            BridgeServiceTask task = new BridgeServiceTask(msg.what, msg.replyTo, appContext, bundle);
            task.start( );
        }

    }


    /**
     * dispatch app details, with an id when the message has one
     *
     * @param msg message carrying the app details
     */
    private void dispatchAppDetailsWithId(Message msg) {

        Bundle bundle = msg.getData( );
        if (bundle != null) {
            String jsonString = bundle.getString("app_details");

            try {
                // JSON that cannot be parsed is reported, and no task starts.
                JSONObject jsonObject = new JSONObject(jsonString);

                // The ID variant is used whenever the key exists, even if its value is null.
                if (bundle.containsKey("ID")) {

                    AppDetailsWithIdTask task = new AppDetailsWithIdTask(msg.replyTo, appContext, jsonObject, bundle.getString("ID"));
                    task.start( );
                } else {

                    AppDetailsWithIdTask task = new AppDetailsWithIdTask(msg.replyTo, appContext, jsonObject);
                    task.start( );
                }

            } catch (Exception ex) {
                new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );

            }


        }

    }

    /**
     * dispatch app details
     *
     * @param msg message carrying the app details
     */
    private void dispatchAppDetails(Message msg) {

        Bundle bundle = msg.getData( );
        if (bundle != null) {
            String jsonString = bundle.getString("app_details");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                // The same ID rule as in dispatchAppDetailsWithId, but this path starts an
                // AppDetailsSyncTask.
                if (bundle.containsKey("ID")) {
                    AppDetailsSyncTask task = new AppDetailsSyncTask(msg.replyTo, appContext, jsonObject, bundle.getString("ID"));
                    task.start( );
                } else {

                    AppDetailsSyncTask task = new AppDetailsSyncTask(msg.replyTo, appContext, jsonObject);
                    task.start( );
                }

            } catch (Exception ex) {
                new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );

            }


        }

    }


    /**
     * convert BannerModel to product model
     *
     * @param banner banner model
     * @return product model
     */
    public ProductModel bannerToProduct(BannerModel banner) {

        // Only id and title are copied, banner id to product id and name to title; other fields
        // keep their defaults.
        ProductModel productModel = new ProductModel( );
        productModel.setProduct_id(banner.getBanner_id( ));
        productModel.setTitle(banner.getBanner_name( ));
        return productModel;
    }

    /**
     * convert CategoryModel to product model
     *
     * @param category category model
     * @return porduct model
     */
    public ProductModel categoryToProduct(CategoryModel category) {

        ProductModel productModel = new ProductModel( );
        productModel.setProduct_id(category.getCategory_id( ));
        // Unlike bannerToProduct, this marks the product as lacking full details.
        productModel.setIsAllDetailsAvailable(false);
        productModel.setTitle(category.getCategory_name( ));
        return productModel;
    }

    /**
     * retirve app config information as json
     *
     * @return app details as json
     */
    public JSONObject getAppInfoJson() {
        // On failure the object is still returned, holding any keys put before the error.
        JSONObject request = new JSONObject( );
        try {

            request.put("app_id", getAppId( ));
            request.put("api_key", getApiKey( ));
            request.put("app_name", appContext.getResources( ).getString(R.string.app_name));


        } catch (Exception ex) {

            new ErrorReporter(appContext, ex, getAppId(), getApiKey( ), "").execute( );


        }
        return request;
    }

    public String getApiKey() {
        String apiKey = appContext.getResources( ).getString(R.string.api_key);
        return apiKey;
    }

    public String getAppId() {
        String appId = appContext.getResources( ).getString(R.string.app_id);
        return appId;
    }

    public String getBaseUrl() {

        String baseUrl = "";
        try {

            SharedPreferences prefs = appContext.getSharedPreferences(
                    "BaseUrlPreference", Context.MODE_PRIVATE);

            // Read from a separate "BaseUrlPreference" file, not from the package-named
            // preferences; it is empty when nothing has been saved.
            baseUrl = prefs.getString("base_url", "");

        } catch (Exception ex) {


            new ErrorReporter(appContext, ex, getAppId(), getApiKey(), "").execute();


        }


        return baseUrl;
    }
}
