package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ecommerce.plobalapps.shopify.parser.ProductParser;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.config.AppController;
import shopbackend.ShopBackend;
import shopbackend.ShopCheckout;

/** Shared setup of the profile and wish-list tests: the sample app stored as ReviewActivity does, the sample customer, favourites. */
abstract class ProfileJobsBase {

    Application app;
    /** The main screen's controller, for pausing and resuming it. */
    ActivityController<MainMenuTypeThree> mainController;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        AppConfig.settings.setIs_preview_app(true);
    }

    /** A copy of the app builder's reply for the sample app; [3] of app.features is the profile feature. */
    static JSONObject sampleReply() throws Exception {
        return new JSONObject(ShopBackend.get().appDetails("plobalsampleapp").toString());
    }

    static JSONObject profileFeature(JSONObject reply) throws Exception {
        return reply.getJSONObject("app").getJSONArray("features").getJSONObject(3);
    }

    /** Stores the reply as ReviewActivity's handler of request 1 does; nativeProfile is the tag_isNativeMyProfile pref. */
    void storeApp(JSONObject reply, boolean nativeProfile) throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.review_client_details), reply.toString())
                .putString(app.getString(R.string.preview_activity_preview_code), "plobalsampleapp")
                .putBoolean(app.getString(R.string.tag_isNativeMyProfile), nativeProfile).commit();
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
    }

    /** The profile tab's layout_id: "35" gives ProfileFragment, "1" MyProfileFragment (with the native profile on). */
    void storeApp(String profileLayout, boolean nativeProfile) throws Exception {
        JSONObject reply = sampleReply();
        profileFeature(reply).put("layout_id", profileLayout);
        storeApp(reply, nativeProfile);
    }

    /** The main screen as ReviewActivity opens it (start feature), then a tap on the "Profile" tab. */
    MainMenuTypeThree openProfileTab() {
        Intent intent = new Intent(app, MainMenuTypeThree.class)
                .putExtra("feature_json", EventTracker.getInstance(app).getFeatureJson(AppConfig.settings.getStart_feature()));
        mainController = Robolectric.buildActivity(MainMenuTypeThree.class, intent).setup();
        MainMenuTypeThree main = mainController.get();
        AppHost.idle(300);
        tapTab(main, "Profile");
        return main;
    }

    static void tapTab(MainMenuTypeThree main, String label) {
        ViewGroup tabs = main.findViewById(R.id.main_menu_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(label)) {
                tabs.getChildAt(i).performClick();
            }
        }
        AppHost.idle(500);
    }

    static Fragment tabFragment(MainMenuTypeThree main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
    }

    /** The container screen for an Intent the app sent, with its fragment shown. */
    static MainActivityContainer openContainer(Intent intent) {
        MainActivityContainer container = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        AppHost.idle(500);
        return container;
    }

    /** Signs the sample customer in on a login screen started with this Intent; returns the screen's result. */
    Intent signIn(Intent loginIntent) {
        return signIn(loginIntent, "jane.doe@example.com", "secret123");
    }

    Intent signIn(Intent loginIntent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        AppHost.idle(100);
        ((EditText) login.findViewById(R.id.editTxt_edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.editTxt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppHost.idle(500);
        return shadowOf(login).getResultIntent();
    }

    void logIn() {
        signIn(new Intent(app, LoginActivity.class));
    }

    /** A paid order of the sample customer: one Canvas Tote Bag, paid by card (payments accepted). */
    static void placeOrder() throws Exception {
        ShopCheckout.setAcceptPayments(true);
        JSONArray lines = new JSONArray().put(new JSONObject().put("product_id", "5").put("variant_id", "501").put("quantity", 1));
        JSONObject checkout = ShopCheckout.get().createCheckout(lines, "7001");
        ShopCheckout.get().payWithCard(checkout.getString("id"), "4242424242424242");
    }

    /** Adds the store's product to the local wish list, as request 10 {TAG add} does. */
    ProductModel addFavourite(String productId) throws Exception {
        ProductModel product = new ProductParser(app).product(ShopBackend.get().product(productId));
        ProductStore.getInstance(app).toggleWishList(product);
        return product;
    }

    void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the latest dialog (a platform or support AlertDialog) with a button, after checking its message. */
    static void answerDialog(String message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        AppHost.idle(500);
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
