/*
 * Starts the app host, launches the launcher activity and prints its screen. It then checks that
 * the launcher is ReviewActivity with the code field showing. Last, it submits a code the service
 * does not know and expects the app-not-found toast.
 */
package shop127.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shop127.android.app.activities.ReviewActivity;

/** The start: the launcher shows the preview-code entry, and its requests reach the service. Prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheCodeEntryAndTheServiceAnswers() throws Exception {
        AppHost.start();
        Activity start = AppHost.launch();
        AppHost.idle(500);
        System.out.println("--- " + start.getClass().getSimpleName() + " ---\n" + AppHost.screen(start));

        assertEquals(ReviewActivity.class, start.getClass());
        EditText code = start.findViewById(R.id.review_main_editText);
        assertTrue(code.isShown());

        // An unknown code has to go through the request and its reply. The test idles for 1000
        // before it reads the latest toast so that the reply has arrived.
        code.setText("no-such-app");
        ((Button) start.findViewById(R.id.review_main_button)).performClick();
        AppHost.idle(1000);
        assertEquals(start.getString(R.string.msg_app_not_found), ShadowToast.getTextOfLatestToast());
    }
}
