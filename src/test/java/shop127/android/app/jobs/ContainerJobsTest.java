/*
 * Robolectric tests that start MainActivityContainer with a JSON feature in the "feature_details"
 * extra and check what it hosts for each container id: the cart (2), a web page (4), the profile
 * (5), favourites (6), and an empty frame for an unknown id. Each test launches through the
 * container helper, after setUp has started the host and stored the sample app. It then reads the
 * toolbar title, the screen text, the frame's children or the activity's finishing state and
 * result. The web page test follows the cart action to the next started container and checks the
 * payment amount it forwards.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.inCart;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.title;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.MainActivityContainer;

/** MainActivityContainer hosts the fragment of its container id. */
@RunWith(RobolectricTestRunner.class)
public class ContainerJobsTest {
    /**
     * Set by AppHost.start in setUp; container uses it as the context of each launch intent.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The host is started before the sample app is stored, and both happen before every test,
        // so each launch sees the same data.
        app = AppHost.start();
        AppHost.storeSampleApp();
    }

    /**
     * Puts the feature in as a JSON string and adds a float payment_amount only when amount is
     * non-null. setup drives the activity to resumed, and the idle before returning lets callers
     * read the screen or step the lifecycle further.
     */
    private ActivityController<MainActivityContainer> container(JSONObject feature, Float amount) {
        Intent intent = new Intent(app, MainActivityContainer.class).putExtra("feature_details", feature.toString());
        if (amount != null) {
            intent.putExtra("payment_amount", amount.floatValue());
        }
        ActivityController<MainActivityContainer> controller = Robolectric.buildActivity(MainActivityContainer.class, intent).setup();
        AppHost.idle(1000);
        return controller;
    }

    /**
     * Only the two keys the tests vary are set here; callers add others, such as elements_json, to
     * the returned object.
     */
    private static JSONObject feature(String containerId, String name) throws Exception {
        return new JSONObject().put("container_id", containerId).put("feature_name", name);
    }

    @Test
    public void theCartContainerShowsTheCartUnderItsTitleAndContinueShoppingClosesIt() throws Exception {
        // The name holds an HTML entity, and the title check expects it decoded to an apostrophe.
        Activity cart = container(feature("2", "Men&#39;s cart"), null).get();
        assertEquals("Men's cart", title(cart));
        assertTrue(AppHost.screen(cart).contains(cart.getString(R.string.shopping_cart_is_empty)));
        // With an empty cart, the retry button of the error screen serves as continue shopping and
        // finishes the activity.
        cart.findViewById(R.id.error_screen_retry_btn).performClick();
        assertTrue(cart.isFinishing());
    }

    @Test
    public void eachContainerIdShowsItsFeature() throws Exception {
        Activity profile = container(feature("5", "Account"), null).get();
        assertTrue(AppHost.screen(profile).contains(app.getString(R.string.myprofile_login)));
        Activity favourites = container(feature("6", "Favourites"), null).get();
        assertTrue(AppHost.screen(favourites).contains("No favourites yet"));
        // Id 99 matches no feature, so nothing is added to the frame container and it keeps zero
        // children.
        Activity unknown = container(feature("99", "Nothing"), null).get();
        assertEquals(0, ((ViewGroup) unknown.findViewById(R.id.main_frame_container)).getChildCount());
    }

    @Test
    public void aWebPageContainerLoadsItsLinkAndItsCartActionOpensTheCart() throws Exception {
        JSONObject banner = feature("4", "Summer sale")
                .put("elements_json", new JSONObject().put("webview_url", "https://sample-store.example/pages/sale"));
        // 12.5 is passed so the cart action can be checked for forwarding the same amount.
        Activity page = container(banner, 12.5f).get();
        assertEquals("Summer sale", title(page));
        // The web view is the frame container's first child; its shadow reports the last URL it
        // was asked to load.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.main_frame_container)).getChildAt(0);
        assertEquals("https://sample-store.example/pages/sale", shadowOf(web).getLastLoadedUrl());

        // The cart entry is a custom action view, so the click goes to that view rather than to
        // the menu item.
        View cartAction = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).getActionView();
        cartAction.performClick();
        Intent next = next(page, MainActivityContainer.class);
        JSONObject cart = new JSONObject(next.getStringExtra("feature_details"));
        assertEquals("2", cart.getString("container_id"));
        assertEquals("Cart", cart.getString("feature_name"));
        assertEquals(12.5f, next.getFloatExtra("payment_amount", 0), 0f);
    }

    @Test
    public void theCartContainerShowsTheCartOnOpeningAndAgainOnReturning() throws Exception {
        // Seeds the cart before the container opens, so the first display must already list the
        // item.
        inCart("5", 0, 1);
        ActivityController<MainActivityContainer> controller = container(feature("2", "Cart"), null);
        String shown = AppHost.screen(controller.get());
        assertTrue(shown, shown.contains("Canvas Tote Bag") && shown.contains("Items: 1"));

        // The cart changes while the activity is stopped, and the count moving from 1 to 2 after
        // restart shows the cart is redrawn on return, not only on creation.
        controller.pause().stop();
        inCart("1", 0, 1);
        controller.restart().start().resume();
        AppHost.idle(1000);
        shown = AppHost.screen(controller.get());
        assertTrue(shown, shown.contains("Items: 2") && shown.contains("$40.00"));
    }

    @Test
    public void backClosesTheContainerWithAnOkResult() throws Exception {
        Activity cart = container(feature("2", "Cart"), null).get();
        // Back must finish with RESULT_OK and a result intent that has no error extra.
        cart.onBackPressed();
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertFalse(shadowOf(cart).getResultIntent().hasExtra("error"));
    }
}
