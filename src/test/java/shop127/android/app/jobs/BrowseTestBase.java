package shop127.android.app.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

/** Shared start for the browsing jobs: the sample app's details stored as ReviewActivity stores them. */
public abstract class BrowseTestBase {

    protected Application app;

    @Before
    public void storeSampleApp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        JSONObject details = ShopBackend.get().appDetails("plobalsampleapp");
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.review_client_details), details.toString())
                .putString(app.getString(R.string.preview_activity_preview_code), "plobalsampleapp").commit();
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = details.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
    }

    /** The main screen opened on the sample app's start feature, as ReviewActivity opens it. */
    protected MainMenuTypeThree startMain() {
        Intent intent = new Intent(app, MainMenuTypeThree.class)
                .putExtra("feature_json", EventTracker.getInstance(app).getFeatureJson(AppConfig.settings.getStart_feature()));
        MainMenuTypeThree main = Robolectric.buildActivity(MainMenuTypeThree.class, intent).setup().get();
        AppHost.idle(500);
        return main;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle(1000);
        return activity;
    }

    /** Taps the view showing this text (the first one found). */
    protected static void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle(300);
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps row [position] of a list, scrolling to it first. */
    protected static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle(300);
    }

    /** Scrolls to the list's last row (its footer) and lets the next page come; twice, so a footer that grew is laid out. */
    protected static void scrollToEnd(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppHost.idle(500);
        }
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
