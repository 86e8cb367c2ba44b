package shop127.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ecommerce.plobalapps.shopify.parser.ProductParser;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.config.AppController;
import shop127.android.app.services.AppService;
import shopbackend.ShopBackend;

/**
 * Does the host's part for the app under Robolectric (binds the service, runs the launcher, lets time pass), and the
 * steps the tests share: the sample app stored as ReviewActivity stores it, screens opened and tapped, the network, the login.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Singletons and switches that outlive a test in this JVM (Robolectric gives each test a new Application). */
    private static final String[] STATEFUL = {
        "shop127.android.app.config.AppController", "shop127.android.app.config.AnalyticsTracker",
        "plobalapps.android.baselib.utils.ProductStore", "plobalapps.android.baselib.utils.EventTracker",
        "plobalapps.android.baselib.utils.Presenter", "plobalapps.android.baselib.network.NetworkChecker",
        "ecommerce.plobalapps.shopify.common.Utility", "ecommerce.plobalapps.shopify.common.SDKUtility",
        "ecommerce.plobalapps.shopify.common.ShoppingRequests", "shopbackend.ShopCheckout", "shopbackend.ShopBackend",
        "shop127.android.app.MainMenuTypeThree"};

    /** The service's binder, as the last start bound it. */
    private static IBinder service;

    /**
     * A fresh app for the next test: forgets the singletons and switches of the last one, Picasso's singleton (it keeps
     * the loader threads of the test that made it) and the settings read so far, then binds the service. Returns the app.
     */
    public static Application start() throws Exception {
        for (String name : STATEFUL) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                field.setAccessible(true);
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType() == type || field.getType() == String.class && name.endsWith("ShoppingRequests")) {
                    field.set(null, null);
                }
            }
        }
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        for (Field field : AppConfig.Settings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AppConfig.settings, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        }
        bindService();
        return RuntimeEnvironment.getApplication();
    }

    /** What the host does for a bound service: creates AppService and hands its binder to whoever binds. */
    public static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AppService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), service);
    }

    /** Sends a request to the service as a screen does; returns all replies, after the service had time to answer. */
    public static List<Message> send(int what, Bundle data) {
        List<Message> replies = new ArrayList<>();
        Message msg = Message.obtain(null, what);
        msg.setData(data == null ? new Bundle() : data);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        try {
            new Messenger(service).send(msg);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        idle(300);
        return replies;
    }

    /** A copy of the app builder's reply to request 1 for the sample app ("plobalsampleapp"). */
    public static JSONObject sampleReply() throws Exception {
        return new JSONObject(ShopBackend.get().appDetails("plobalsampleapp").toString());
    }

    /** The preferences that ReviewActivity leaves after request 1: what a later start of the process finds. */
    public static void storePrefs(JSONObject reply) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.review_client_details), reply.toString())
                .putString(app.getString(R.string.preview_activity_preview_code), "plobalsampleapp").commit();
    }

    /** Stores the sample app's reply as ReviewActivity's handler of request 1 does. */
    public static void storeSampleApp() throws Exception {
        storeSampleApp(sampleReply());
    }

    /** Stores a reply as ReviewActivity's handler of request 1 does: prefs, app data, platform, shop data. */
    public static void storeSampleApp(JSONObject reply) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storePrefs(reply);
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = reply.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
    }

    /** The main screen as ReviewActivity opens it (type 7 or 3) on the feature with this app_feature_id (null: the start feature). */
    public static ActivityController<? extends MainMenuTypeThree> openMain(String appFeatureId) {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends MainMenuTypeThree> menu = app.getString(R.string.menu_type_7).equalsIgnoreCase(AppConfig.settings.getMenu_type())
                ? MainMenuTypeSeven.class : MainMenuTypeThree.class;
        String feature = appFeatureId != null ? appFeatureId : AppConfig.settings.getStart_feature();
        Intent intent = new Intent(app, menu).putExtra("feature_json", EventTracker.getInstance(app).getFeatureJson(feature));
        ActivityController<? extends MainMenuTypeThree> main = Robolectric.buildActivity(menu, intent).setup();
        idle(1000);
        return main;
    }

    /** Builds the activity the Intent names, as the system does for startActivity, and lets it load. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Taps the main screen's tab with this label. */
    public static void tapTab(Activity main, String label) {
        ViewGroup tabs = main.findViewById(R.id.main_menu_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(label)) {
                tabs.getChildAt(i).performClick();
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The first shown TextView under root with exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view (or its nearest clickable parent) and lets the app answer. */
    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(500);
    }

    /** Taps the view under root that shows this text. */
    public static void tapText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        tap(view);
    }

    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** Waits (up to 15 s of app time) for the activity to start another one; returns its Intent or null. */
    public static Intent awaitNext(Activity activity) {
        for (int t = 0; t < 15000; t += 250) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(250);
        }
        return null;
    }

    /** The Intent the activity started next, which must name the expected activity. */
    public static Intent next(Activity activity, Class<?> expected) {
        Intent next = awaitNext(activity);
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Takes the network down (true) or brings a connected one back (false). */
    public static void offline(boolean down) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(down ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Types the email and password into a login screen and taps Login. */
    public static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTxt_edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.editTxt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        idle(500);
    }

    /** The sample customer of backend.json logs in on a plain login screen; returns that screen. */
    public static LoginActivity logIn() {
        return logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** The sample customer of backend.json logs in on a login screen started with this Intent; returns that screen. */
    public static LoginActivity logIn(Intent loginIntent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        logIn(login, "jane.doe@example.com", "secret123");
        assertTrue("logged in", login.isFinishing());
        return login;
    }

    /** The store's product as the shop module parses it. */
    public static ProductModel product(String id) throws Exception {
        return new ProductParser(RuntimeEnvironment.getApplication()).product(ShopBackend.get().product(id));
    }

    /** Puts a line of the product's variant in the local cart, as a product page's add to cart leaves it. */
    public static void inCart(String productId, int variant, int quantity) throws Exception {
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product(productId));
        item.setVariantIndex(variant);
        item.setVariant_id(item.getProduct().getVariantList().get(variant).getVariants_Id());
        item.setQuantity(quantity);
        ProductStore.getInstance(RuntimeEnvironment.getApplication()).addToCart(item);
    }

    /** Taps a button of a platform or support AlertDialog. */
    public static void press(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        idle(500);
    }

    /** The message of an AlertDialog. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the dialog shown last with a button, after checking that it shows this message. */
    public static void answer(String message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, message(dialog));
        press(dialog, button);
    }

    public static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the activity that the manifest's launcher intent names, as a phone does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Lets the main looper's clock run for the given time, in steps, while worker threads reply. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The texts of the visible views of an activity's window, one a line (hints of empty fields too). */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.toString().trim().length() > 0) {
                out.append(shown.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
