/*
 * Builds a bottom bar of tab views from appHelper.getTabs and swaps the chosen feature's fragment
 * into main_menu_frame. Taps, the start intent, the redirect flags and onAction all go through
 * findTab and selectTab. show then passes the feature JSON to the fragment, sets the toolbar title
 * and colours the chosen tab. The cart badge is refreshed by invalidating the options menu.
 */
package shop127.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.ProductStore;

import shop127.android.app.activities.BaseActivity;
import shop127.android.app.cart.TabsTopMoreFragment;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AppController;

/**
 * Main screen: the app's first four tabs (the rest under "More") along the bottom, and the
 * selected tab's fragment above them.
 */
public class MainMenuTypeThree extends BaseActivity implements ActionCallback {

    /**
     * True from onCreate until onDestroy; it is static, so it reflects whichever instance was
     * created or destroyed last.
     */
    public static boolean isActive;
    /** Set by a screen that wants this one to show the tab of redirectTarget (a feature id). */
    public static boolean isRedirecting;
    public static String redirectTarget = "";

    /**
     * Holds at most four feature objects, index-aligned with the first tab views; the More view
     * sits at index tabs.size().
     */
    private final ArrayList<JSONObject> tabs = new ArrayList<>();
    private LinearLayout tabBar;

    @Override
    protected boolean hasUpArrow() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        isActive = true;
        tabBar = (LinearLayout) findViewById(R.id.main_menu_tabs);
        try {
            JSONArray all = appHelper.getTabs();
            // For example, six tabs give tab views 0 to 3 for features and view 4 for More, so the
            // position of More equals tabs.size(), which is 4.
            for (int i = 0; i < all.length() && i < 4; i++) {
                tabs.add(all.getJSONObject(i));
                addTabView(tabs.get(i).optString("feature_name"), i);
            }
            if (all.length() > 4) {
                addTabView(getString(R.string.main_menu_more), tabs.size());
            }

            // The start feature's tab, else the start feature on its own, else the first tab.
            String start = getIntent().getStringExtra("feature_json");
            if (!TextUtils.isEmpty(start)) {
                JSONObject feature = new JSONObject(start);
                // The start feature is matched on app_feature_id, whereas redirects and onAction
                // match on feature_id.
                int position = findTab("app_feature_id", feature.optString("app_feature_id"));
                if (position >= 0) {
                    selectTab(position);
                } else {
                    // Position -1 leaves every tab grey, because no tab view has that index.
                    showFeature(feature, -1);
                }
            } else if (tabBar.getChildCount() > 0) {
                selectTab(0);
            }
        } catch (Exception e) {
            // Any failure, such as malformed feature_json, is only reported; tab views added
            // before the failure stay in place.
            new ErrorReporter(this, e, getString(R.string.app_id), getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    private void addTabView(String label, final int position) {
        TextView tab = new TextView(this);
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, 24, 0, 24);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position);
            }
        });
        tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * A linear search that returns the first match, or -1 when there is none; callers then do
     * nothing or show the feature on its own.
     */
    private int findTab(String key, String value) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private void selectTab(int position) {
        // tabs.size() is the index given to the More view; More has no feature, so its fragment
        // gets no feature arguments.
        if (position == tabs.size()) {
            show(new TabsTopMoreFragment(), null, getString(R.string.main_menu_more), position);
        } else {
            showFeature(tabs.get(position), position);
        }
    }

    private void showFeature(JSONObject feature, int position) {
        // getFeatureFragment may return null, in which case show returns at once and the previous
        // fragment and title remain.
        show(AppController.getInstance(this).getFeatureFragment(feature), feature,
                feature.optString("feature_name"), position);
    }

    private void show(Fragment fragment, JSONObject feature, String title, int position) {
        if (fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("typeOfCart", "primary");
        args.putInt("page_position", position);
        if (feature != null && feature.has("app_feature_id")) {
            args.putString("app_feature_id", feature.optString("app_feature_id"));
        }
        if (feature != null) {
            // A web-view feature (ShopFeatureFragment) reads its page from here.
            args.putString("feature_details", feature.toString());
        }
        fragment.setArguments(args);
        // The transaction is not added to the back stack, so the previous tab's fragment is
        // removed rather than kept.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_menu_frame, fragment).commit();
        setToolbarTitle(title);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            ((TextView) tabBar.getChildAt(i)).setTextColor(i == position ? appHelper.getThemeColor() : Color.GRAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCartCount();
        // Handled here rather than in onCreate, so a redirect set while this screen was in the
        // background takes effect when it returns.
        if (isRedirecting && !TextUtils.isEmpty(redirectTarget)) {
            int position = findTab("feature_id", redirectTarget);
            isRedirecting = false;
            redirectTarget = "";
            if (position >= 0) {
                selectTab(position);
            }
        }
    }

    /**
     * Switches to the tab of the feature id in tag ("change_tab_to_home",
     * "change_tab_to_favourite", ...).
     */
    @Override
    public void onAction(String tag, String value) {
        // The tag is compared with feature_id, so a tag that matches no tab changes nothing.
        int position = findTab("feature_id", tag);
        if (position >= 0) {
            selectTab(position);
        }
    }

    @Override
    public void onDone() {
        updateCartCount();
    }

    @Override
    public void updateCartCount() {
        // Invalidating makes the system call onPrepareOptionsMenu again, which rewrites the cart
        // count.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu must contain action_product_grid_list_view, and action_cart with its action
        // view, because findItem returns null for a missing item.
        menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
        MenuItem cart = menu.findItem(R.id.action_cart);
        cart.setVisible(true);
        // The badge counts cart lines, not quantities: one line holding two of the same variant
        // shows 1.
        ArrayList<ShoppingCartItem> items = ProductStore.getInstance(this).getCartItems();
        ((TextView) cart.getActionView().findViewById(R.id.cart_custom_menu_textView))
                .setText(String.valueOf(items == null ? 0 : items.size()));
        cart.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onAction like any tab change, so the cart opens only if
                // config_shop_cart equals a tab's feature_id.
                onAction(getString(R.string.config_shop_cart), "");
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result to every fragment the manager holds, whichever fragment started the
        // request.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
