package shop127.android.app.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeSeven;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.cart.HomeFragment;
import shop127.android.app.cart.HomeFragment2;
import shop127.android.app.config.AppController;
import shopbackend.ShopBackend;

/** The home screen as the sample app shows it: app details stored as ReviewActivity stores them, then its main menu. */
public abstract class HomeScreenBase {

    protected Application app;
    protected SharedPreferences prefs;
    /** The sample app's details (a copy); a test may change them before openHome. */
    protected JSONObject details;
    protected Activity main;
    private ActivityController<? extends Activity> screen;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        forgetHomeLists();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        details = new JSONObject(ShopBackend.get().appDetails("plobalsampleapp").getJSONObject("app").toString());
    }

    /** Sets a value of the Home feature (feature_id config_shop_home) in the app details. */
    protected void homeFeature(String key, String value) throws Exception {
        for (int i = 0; i < details.getJSONArray("features").length(); i++) {
            JSONObject feature = details.getJSONArray("features").getJSONObject(i);
            if (feature.getString("feature_id").equals(app.getString(R.string.config_shop_home))) {
                feature.put(key, value);
            }
        }
    }

    /** Stores the app details as ReviewActivity's reply 1 does and starts the main menu it launches. */
    protected Activity openHome() throws Exception {
        JSONObject reply = new JSONObject().put("status", 200).put("error", 0).put("app", details);
        prefs.edit().putString(app.getString(R.string.review_client_details), reply.toString()).commit();
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = details.getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
        Class<? extends Activity> menu = AppConfig.settings.getMenu_type().equals(app.getString(R.string.menu_type_7))
                ? MainMenuTypeSeven.class : MainMenuTypeThree.class;
        Intent intent = new Intent(app, menu).putExtra("feature_json",
                EventTracker.getInstance(app).getFeatureJson(AppConfig.settings.getStart_feature()));
        screen = Robolectric.buildActivity(menu, intent).setup();
        main = screen.get();
        AppHost.idle(1500);
        return main;
    }

    /** Closes the main menu and forgets its lists, so neither reaches the next test. */
    @After
    public void closeHome() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        forgetHomeLists();
    }

    /** The home screens keep their lists and flags in static fields, as they outlive the fragment. */
    private static void forgetHomeLists() throws Exception {
        for (Class<?> type : new Class<?>[] {HomeFragment.class, HomeFragment2.class, ProductStore.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? (Object) false : kind == String.class ? "" : kind == ArrayList.class ? new ArrayList<>() : null);
                }
            }
        }
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected void tap(View view) {
        view.performClick();
        AppHost.idle(600);
    }

    /** The shown TextView with exactly this text, or null. */
    protected static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The product card (a list item) that shows this title. */
    protected View card(String title) {
        View view = text(main.getWindow().getDecorView(), title);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    protected String shown() {
        return AppHost.screen(main);
    }
}
