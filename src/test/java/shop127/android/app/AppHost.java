package shop127.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shop127.android.app.services.AppService;

/** Does the host's part for the app under Robolectric: binds the service, runs the launcher, lets time pass. */
public final class AppHost {

    private AppHost() {
    }

    /** Singletons and switches that outlive a test in this JVM (Robolectric gives each test a new Application). */
    private static final String[] STATEFUL = {
        "shop127.android.app.config.AppController", "shop127.android.app.config.AnalyticsTracker",
        "plobalapps.android.baselib.utils.ProductStore", "plobalapps.android.baselib.utils.EventTracker",
        "plobalapps.android.baselib.utils.Presenter", "plobalapps.android.baselib.network.NetworkChecker",
        "ecommerce.plobalapps.shopify.common.Utility", "ecommerce.plobalapps.shopify.common.SDKUtility",
        "ecommerce.plobalapps.shopify.common.ShoppingRequests", "shopbackend.ShopCheckout",
        "shop127.android.app.MainMenuTypeThree"};

    /** A fresh app for the next test: forgets the singletons and switches of the last one, then binds the service. */
    public static void start() throws Exception {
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
        bindService();
    }

    /** What the host does for a bound service: creates AppService and hands its binder to whoever binds. */
    public static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                Robolectric.setupService(AppService.class).onBind(null));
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
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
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
