package shop127.android.app.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.cart.HomeFragment;
import shop127.android.app.cart.HomeFragment2;

/** The home screen as the sample app shows it: app details stored as ReviewActivity stores them, then its main menu. */
public abstract class HomeScreenBase {

    protected Application app;
    protected SharedPreferences prefs;
    private JSONObject reply;
    /** The sample app's details (a copy); a test may change them before openHome. */
    protected JSONObject details;
    protected Activity main;
    private ActivityController<? extends Activity> screen;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
        forgetHomeLists();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        reply = AppHost.sampleReply();
        details = reply.getJSONObject("app");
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
        AppHost.storeSampleApp(reply);
        screen = AppHost.openMain(null);
        main = screen.get();
        AppHost.idle(500);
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

    /** The product card (a list item) that shows this title. */
    protected View card(String title) {
        View view = AppHost.findText(main.getWindow().getDecorView(), title);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    protected String shown() {
        return AppHost.screen(main);
    }
}
