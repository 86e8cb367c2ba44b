package shop127.android.app.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.config.AppController;
import shopbackend.ShopBackend;

/** Shared setup of the start, main-menu and container tests: the sample app as ReviewActivity stores it. */
abstract class StartBase {

    Application app;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        // Picasso's singleton keeps the loader threads of the test that made it; Robolectric ends them after that test.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // A new process: no settings read yet.
        for (Field field : AppConfig.Settings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AppConfig.settings, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** A copy of the app builder's reply for the sample app. */
    static JSONObject sampleReply() throws Exception {
        return new JSONObject(ShopBackend.get().appDetails("plobalsampleapp").toString());
    }

    /** The preferences that ReviewActivity leaves after request 1: what a later start of the process finds. */
    void storePrefs(JSONObject reply) {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.review_client_details), reply.toString())
                .putString(app.getString(R.string.preview_activity_preview_code), "plobalsampleapp").commit();
    }

    /** Stores a reply as ReviewActivity's handler for request 1 does (prefs, app data, platform, shop data). */
    void storeApp(JSONObject reply) throws Exception {
        storePrefs(reply);
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
    }

    /** The main screen as ReviewActivity opens it, on the feature with this app_feature_id. */
    Activity openMain(String appFeatureId) {
        Intent intent = new Intent(app, MainMenuTypeThree.class)
                .putExtra("feature_json", EventTracker.getInstance(app).getFeatureJson(appFeatureId));
        Activity main = Robolectric.buildActivity(MainMenuTypeThree.class, intent).setup().get();
        AppHost.idle(1000);
        return main;
    }

    static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    /** Waits (up to 15 s of app time) for the activity to start another one; returns its Intent or null. */
    static Intent awaitNext(Activity activity) {
        for (int t = 0; t < 15000; t += 250) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            AppHost.idle(250);
        }
        return null;
    }
}
