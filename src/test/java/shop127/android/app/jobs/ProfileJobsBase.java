package shop127.android.app.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.LoginActivity;
import shopbackend.ShopCheckout;

/** Shared setup of the profile and wish-list tests: the sample app stored as ReviewActivity does, the sample customer, favourites. */
abstract class ProfileJobsBase {

    Application app;
    /** The main screen's controller, for pausing and resuming it. */
    ActivityController<? extends MainMenuTypeThree> mainController;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
    }

    /** [3] of app.features is the profile feature. */
    static JSONObject profileFeature(JSONObject reply) throws Exception {
        return reply.getJSONObject("app").getJSONArray("features").getJSONObject(3);
    }

    /** Stores the reply as the preview app's ReviewActivity does; nativeProfile is the tag_isNativeMyProfile pref. */
    void storeApp(JSONObject reply, boolean nativeProfile) throws Exception {
        AppConfig.settings.setIs_preview_app(true);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.tag_isNativeMyProfile), nativeProfile).commit();
        AppHost.storeSampleApp(reply);
    }

    /** The profile tab's layout_id: "35" gives ProfileFragment, "1" MyProfileFragment (with the native profile on). */
    void storeApp(String profileLayout, boolean nativeProfile) throws Exception {
        JSONObject reply = AppHost.sampleReply();
        profileFeature(reply).put("layout_id", profileLayout);
        storeApp(reply, nativeProfile);
    }

    /** The main screen as ReviewActivity opens it (start feature), then a tap on the "Profile" tab. */
    MainMenuTypeThree openProfileTab() {
        mainController = AppHost.openMain(null);
        MainMenuTypeThree main = mainController.get();
        AppHost.tapTab(main, "Profile");
        return main;
    }

    static Fragment tabFragment(MainMenuTypeThree main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
    }

    /** Signs the sample customer in on a login screen started with this Intent; returns the screen's result. */
    static Intent signIn(Intent loginIntent) {
        return shadowOf(AppHost.logIn(loginIntent)).getResultIntent();
    }

    /** Signs another customer in on a plain login screen. */
    void logInAs(String email, String password) {
        AppHost.logIn(AppHost.open(LoginActivity.class, new Intent(app, LoginActivity.class)), email, password);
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
        ProductModel product = AppHost.product(productId);
        ProductStore.getInstance(app).toggleWishList(product);
        return product;
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
