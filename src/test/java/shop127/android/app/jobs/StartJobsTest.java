/*
 * Checks how the app starts: the preview start screen (ReviewActivity) with its demo button, code
 * entry, saved app, force-update dialog and back key, and the routes a notification takes through
 * HandleNotificationActivity. setUp gets a fresh Application from AppHost.start before each test,
 * and launch lets 3000 ms of simulated time pass so the start screen's work has run before
 * anything is checked. Notification tests store an app reply in preferences first, and store-build
 * tests then swap the launcher from the preview alias to SplashActivity. Each route is followed
 * intent by intent with next, sometimes building the next activity from that intent.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.open;
import static shop127.android.app.AppHost.sampleReply;
import static shop127.android.app.AppHost.storePrefs;
import static shop127.android.app.AppHost.tapTab;
import static shop127.android.app.AppHost.title;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop127.android.app.AppHost;
import shop127.android.app.MainMenuTypeSeven;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.HandleNotificationActivity;
import shop127.android.app.activities.ReviewActivity;
import shop127.android.app.activities.SplashActivity;
import shopbackend.ShopBackend;

/** The preview start (ReviewActivity) to the main menu, and a notification's routes. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The exact flag set expected on an intent routed from a notification; assertEquals means any
     * extra or missing flag fails.
     */
    private static final int ROUTE_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    /**
     * AppHost.launch opens the start screen; the 3000 ms idle gives any delayed start work time to
     * run before a test looks at the screen.
     */
    private Activity launch() throws Exception {
        Activity review = AppHost.launch();
        AppHost.idle(3000);
        return review;
    }

    @Test
    public void tappingDemoAppOpensTheSampleAppsMainMenuWithItsTabs() throws Exception {
        Activity review = launch();
        assertTrue(review.findViewById(R.id.button_demoapp).isShown());
        review.findViewById(R.id.button_demoapp).performClick();
        Intent next = next(review, MainMenuTypeThree.class);
        // The demo app arrives with feature 1 in its feature_json extra, and the start screen
        // finishes behind it.
        assertEquals("1", new JSONObject(next.getStringExtra("feature_json")).getString("app_feature_id"));
        assertTrue(review.isFinishing());
        Activity main = open(MainMenuTypeThree.class, next);
        String screen = AppHost.screen(main);
        // The screen text must end with the five tab labels in this order.
        assertTrue(screen, screen.endsWith("Home\nCategories\nCart\nProfile\nMore\n"));
        assertEquals("Home", title(main));
        assertTrue(screen, screen.contains("New Arrivals"));
        // the app's feature settings came with it (request 42): the Profile tab is the native account screen
        tapTab(main, "Profile");
        assertTrue(AppHost.screen(main).contains(app.getString(R.string.myprofile_login)));
    }

    @Test
    public void enteringACodeWithDoneOpensItsAppAndRemembersTheCode() throws Exception {
        Activity review = launch();
        EditText code = review.findViewById(R.id.review_main_editText);
        // The code has spaces around it; the stored code must be the trimmed form.
        code.setText(" plobalsampleapp ");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(review, MainMenuTypeThree.class);
        assertEquals("plobalsampleapp", review.getSharedPreferences(review.getPackageName(), Context.MODE_PRIVATE)
                .getString(review.getString(R.string.preview_activity_preview_code), ""));
    }

    @Test
    public void anEmptyCodeOrNoNetworkStopsTheRequestWithAToast() throws Exception {
        Activity review = launch();
        ((EditText) review.findViewById(R.id.review_main_editText)).setText("   ");
        review.findViewById(R.id.review_main_button).performClick();
        assertEquals("Please Enter Code", ShadowToast.getTextOfLatestToast());

        offline(true);
        ((EditText) review.findViewById(R.id.review_main_editText)).setText("plobalsampleapp");
        review.findViewById(R.id.review_main_button).performClick();
        assertEquals(review.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so the next assertion sees a toast from the demo button and
        // not the one left by the code button.
        ShadowToast.reset();
        review.findViewById(R.id.button_demoapp).performClick();
        assertEquals(review.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // Even after 3000 ms no activity has started, so neither offline tap sent a request.
        AppHost.idle(3000);
        assertNull(shadowOf(review).getNextStartedActivity());
    }

    @Test
    public void aSavedAppStartsStraightIntoTheMainMenu() throws Exception {
        // A stored app reply makes the start screen hide the code field and go straight to the
        // main menu.
        storePrefs(sampleReply());
        Activity review = launch();
        assertFalse(review.findViewById(R.id.review_main_editText).isShown());
        next(review, MainMenuTypeThree.class);
    }

    @Test
    public void aSavedAppWhoseCodeIsGoneStillStartsWithoutAnError() throws Exception {
        storePrefs(sampleReply());
        // The remembered code is replaced with one that no longer matches, and the stored reply is
        // still enough to start, with no toast.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.preview_activity_preview_code), "withdrawn").commit();
        Activity review = launch();
        next(review, MainMenuTypeThree.class);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anAppOfMenuTypeSevenOpensMainMenuTypeSeven() throws Exception {
        // Changes the app object the backend returns, so the finally block sets menu_type back to
        // "3" for the tests that follow.
        JSONObject stored = ShopBackend.get().appDetails("plobalsampleapp").getJSONObject("app");
        stored.put("menu_type", "7");
        try {
            Activity review = launch();
            review.findViewById(R.id.button_demoapp).performClick();
            Intent next = next(review, MainMenuTypeSeven.class);
            Activity main = open(MainMenuTypeSeven.class, next);
            assertTrue(AppHost.screen(main).endsWith("Home\nCategories\nCart\nProfile\nMore\n"));
        } finally {
            stored.put("menu_type", "3");
        }
    }

    @Test
    public void theForceUpdateDialogOpensTheStoreListingOrCloses() throws Exception {
        // The force-update message is stored before launch, so the dialog is already showing when
        // the start screen is up.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.preview_force_update), "Please update").commit();
        Activity review = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The positive button first opens the store listing by the market scheme with the package
        // name.
        assertEquals(Uri.parse("market://details?id=shop127.android.app"), shadowOf(review).getNextStartedActivity().getData());

        // Without a market app the web listing opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(review.getString(R.string.play_store_base_url) + "shop127.android.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web listing intent only, so this is the one intent that can
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals(web.getData(), shadowOf(review).getNextStartedActivity().getData());
        // Opening a listing leaves the start screen open; only the negative button finishes it.
        assertFalse(review.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertTrue(review.isFinishing());
    }

    @Test
    public void backGoesToTheHomeScreenAndKeepsTheStartScreen() throws Exception {
        Activity review = launch();
        // Back sends a home-screen intent rather than finishing, so the start screen stays alive
        // behind the launcher.
        review.onBackPressed();
        Intent home = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(review.isFinishing());
    }

    /**
     * Builds the notification handler with the payload in the json extra and, when one is given,
     * the link in target_url; setup runs it through create, start and resume.
     */
    private Activity notification(String json, String targetUrl) {
        Intent intent = new Intent(app, HandleNotificationActivity.class).putExtra("json", json);
        if (targetUrl != null) {
            intent.putExtra("target_url", targetUrl);
        }
        return Robolectric.buildActivity(HandleNotificationActivity.class, intent).setup().get();
    }

    /**
     * SALE names feature 2 with a trigger id; NO_FEATURE names feature 99, which the store tests
     * expect to route with no feature_json.
     */
    private static final String SALE = "{\"app_feature_id\":\"2\",\"trigger_id\":\"t9\",\"title\":\"Sale\",\"message\":\"20% off\"}";
    private static final String NO_FEATURE = "{\"app_feature_id\":\"99\",\"title\":\"Sale\",\"message\":\"20% off\"}";

    @Test
    public void aNotificationInThePreviewAppOpensItsFeatureThroughTheStartScreen() throws Exception {
        storePrefs(sampleReply());
        Activity handler = notification(SALE, "https://sample-store.example/sale");
        Intent toReview = next(handler, ReviewActivity.class);
        // The handler routes the preview app back through ReviewActivity with the route flags and
        // finishes itself.
        assertEquals(ROUTE_FLAGS, toReview.getFlags());
        assertTrue(handler.isFinishing());

        Activity review = Robolectric.buildActivity(ReviewActivity.class, toReview).setup().get();
        Intent next = next(review, MainMenuTypeThree.class);
        JSONObject feature = new JSONObject(next.getStringExtra("feature_json"));
        assertEquals("2", feature.getString("app_feature_id"));
        assertEquals("t9", feature.getString("trigger_id"));
        assertEquals("https://sample-store.example/sale", next.getStringExtra("target_url"));
        // Opening the menu with feature 2 shows the Categories tab title.
        assertEquals("Categories", title(open(MainMenuTypeThree.class, next)));
    }

    // The notification tests find only the stored preferences, as in a process started for the notification.

    /** The store build: SplashActivity is the launcher instead of the preview alias. */
    private void storeBuild() {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "shop127.android.app.PreviewMainActivity"));
        ComponentName splash = new ComponentName(app, SplashActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(splash, launcher);
    }

    @Test
    public void aNotificationInTheStoreAppOpensItsFeatureOnTheMainMenu() throws Exception {
        storePrefs(sampleReply());
        storeBuild();
        Activity handler = notification(SALE, "https://sample-store.example/sale");
        Intent next = next(handler, MainMenuTypeThree.class);
        // In the store build the handler goes to the main menu directly, with the same flags, the
        // trigger id and the link.
        assertEquals(ROUTE_FLAGS, next.getFlags());
        assertEquals("t9", new JSONObject(next.getStringExtra("feature_json")).getString("trigger_id"));
        assertEquals("https://sample-store.example/sale", next.getStringExtra("target_url"));
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aStoreNotificationWithoutAFeatureOpensOnlyItsLink() throws Exception {
        storePrefs(sampleReply());
        storeBuild();
        Activity withLink = notification(NO_FEATURE, "https://sample-store.example/sale");
        Intent next = next(withLink, MainMenuTypeThree.class);
        assertEquals("https://sample-store.example/sale", next.getStringExtra("target_url"));
        assertFalse(next.hasExtra("feature_json"));

        Activity withoutLink = notification(NO_FEATURE, null);
        // Without a feature and without a link there is nothing to open, so the handler only
        // finishes.
        assertNull(shadowOf(withoutLink).getNextStartedActivity());
        assertTrue(withoutLink.isFinishing());
    }

    @Test
    public void aStoreNotificationForAMenuTypeWithNoScreenClosesTheHandler() throws Exception {
        JSONObject reply = sampleReply();
        // Menu type "0" has no main menu screen, so the handler starts nothing and closes.
        reply.getJSONObject("app").put("menu_type", "0");
        storePrefs(reply);
        storeBuild();
        Activity handler = notification(SALE, null);
        assertNull(shadowOf(handler).getNextStartedActivity());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aStoreNotificationWithSubMenusGoesThroughTheSplashToTheStart() throws Exception {
        JSONObject reply = sampleReply();
        // With sub menus on, the route goes handler, SplashActivity, ReviewActivity, main menu.
        reply.getJSONObject("app").put("is_sub_menu_enabled", true);
        storePrefs(reply);
        storeBuild();
        Activity handler = notification(NO_FEATURE, "https://sample-store.example/sale");
        Intent toSplash = next(handler, SplashActivity.class);
        // The message extra joins the payload's title and message with a newline: "Sale" and "20%
        // off" give "Sale\n20% off".
        assertEquals("Sale\n20% off", toSplash.getStringExtra("message"));

        Activity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        Intent toReview = next(splash, ReviewActivity.class);
        // The splash passes both the link and the message on to the start screen and finishes
        // itself.
        assertEquals("https://sample-store.example/sale", toReview.getStringExtra("target_url"));
        assertEquals("Sale\n20% off", toReview.getStringExtra("message"));
        assertTrue(splash.isFinishing());

        Activity review = Robolectric.buildActivity(ReviewActivity.class, toReview).setup().get();
        Intent next = next(review, MainMenuTypeThree.class);
        assertEquals("https://sample-store.example/sale", next.getStringExtra("target_url"));
    }
}
