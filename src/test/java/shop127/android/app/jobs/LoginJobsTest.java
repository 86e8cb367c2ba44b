/*
 * Drives the login screen under Robolectric as the cart's place-order step opens it, signs in as
 * the sample backend's customer, and checks what the screen hands back. Each test starts the app
 * host and stores the sample app, then builds the screen through open, which adds the place-order
 * extras when asked. Results are read through result, which first requires RESULT_OK. Follow-up
 * screens are caught through next without being run, except the forgot-password screen, which is
 * opened so it can send a reset. Login state is checked through the stored ID and EMAIL values,
 * which stay empty until a login succeeds.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.logIn;
import static shop127.android.app.AppHost.next;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.str;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ecommerce.plobalapps.shopify.common.Utility;
import plobalapps.android.baselib.model.ShoppingCartItem;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.ForgotPasswordActivity;
import shop127.android.app.activities.GuestLoginActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.LoginRegisterActivity;
import shopbackend.ShopCheckout;

/** LoginActivity, opened as the cart's place order opens it; the sample customer of backend.json. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Address of the sample customer; a successful login must store this customer's ID as 7001.
     */
    private static final String EMAIL = "jane.doe@example.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        // The sample app details are stored before any screen is built, so each test opens the
        // login screen on the same store.
        AppHost.storeSampleApp();
    }

    @Test
    public void loggingInWithTheSampleCustomerReturnsToPlaceOrderLoggedIn() {
        LoginActivity login = open(true);
        logIn(login, EMAIL, "secret123");
        assertTrue(login.isFinishing());
        // The progress dialog shown while the request runs must be gone once the screen finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // This is the login extra the place-order caller reads; the register and guest paths below
        // must hand back the same value.
        assertEquals(10, result(login).getIntExtra("login", 0));
        assertEquals("7001", Utility.getInstance(app).getKeyValuePair("ID"));
        assertEquals(EMAIL, Utility.getInstance(app).getKeyValuePair("EMAIL"));
    }

    @Test
    public void aWrongPasswordShowsTheStoresMessageAndStays() {
        LoginActivity login = open(true);
        logIn(login, EMAIL, "wrong-password");
        // The message comes from the backend's reply, not from a string resource, and a failed
        // login leaves the stored ID empty.
        assertEquals("Incorrect email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", Utility.getInstance(app).getKeyValuePair("ID"));
    }

    @Test
    public void theFormIsCheckedInOrderBeforeAnythingIsSent() {
        LoginActivity login = open(true);
        TextInputLayout email = login.findViewById(R.id.login_username_TextInputLayout);
        TextInputLayout password = login.findViewById(R.id.login_password_TextInputLayout);
        // Each call fixes only the field the previous check flagged, so the four steps prove the
        // order: empty email, malformed email, empty password, then a password too short at four
        // characters.
        logIn(login, "", "secret123");
        assertEquals(str(R.string.please_enter_email), email.getError().toString());
        logIn(login, "jane.doe@", "secret123");
        assertEquals(str(R.string.please_enter_valid_email), email.getError().toString());
        logIn(login, EMAIL, "");
        assertEquals(str(R.string.please_enter_password), password.getError().toString());
        logIn(login, EMAIL, "abcd");
        assertEquals(str(R.string.short_password_msg), password.getError().toString());
        // No dialog means no request was started, so validation stops before anything reaches the
        // backend.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", Utility.getInstance(app).getKeyValuePair("ID"));
    }

    @Test
    public void loggingInOfflineAsksToCheckTheConnection() {
        LoginActivity login = open(true);
        // Going offline after the screen is open checks the connection at submit time, not at
        // start.
        offline(true);
        logIn(login, EMAIL, "secret123");
        assertEquals(str(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registeringReturnsToPlaceOrderLoggedIn() {
        LoginActivity login = open(true);
        login.findViewById(R.id.btnRegister_ActivityLogin).performClick();
        // next asserts that the register screen was started and returns its intent without running
        // it.
        Intent register = next(login, LoginRegisterActivity.class);
        // The 30.00 total set by open(true) is passed on to registration, along with the
        // place-order source screen for analytics.
        assertEquals(30f, register.getFloatExtra("payment_amount", 0), 0.001);
        assertEquals(str(R.string.tag_source_screen_place_order), register.getStringExtra(str(R.string.tag_analytics_macro_source_screen)));

        // Delivering RESULT_OK with register set to 10 plays the user finishing registration; the
        // login screen must then finish and forward it as login 10.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("register", 10));
        assertTrue(login.isFinishing());
        assertEquals(10, result(login).getIntExtra("login", 0));
    }

    @Test
    public void checkingOutAsGuestReturnsToPlaceOrderLoggedIn() {
        LoginActivity login = open(true);
        login.findViewById(R.id.checkoutAsGuestButton).performClick();
        Intent guest = next(login, GuestLoginActivity.class);
        // The guest screen is told that it comes from place order and gets the same 30.00 total.
        assertTrue(guest.getBooleanExtra("isFromPlaceOrder", false));
        assertEquals(30f, guest.getFloatExtra("payment_amount", 0), 0.001);

        shadowOf(login).receiveResult(guest, Activity.RESULT_OK, new Intent().putExtra("guest_login", 10));
        assertTrue(login.isFinishing());
        assertEquals(10, result(login).getIntExtra("login", 0));
    }

    @Test
    public void aGuestCheckoutFailureIsHandedBackWithTheValidatedCart() {
        LoginActivity login = open(true);
        login.findViewById(R.id.checkoutAsGuestButton).performClick();
        Intent guest = next(login, GuestLoginActivity.class);
        ArrayList<ShoppingCartItem> validated = new ArrayList<>();
        validated.add(new ShoppingCartItem());
        // A failed guest checkout comes back with the failure flag, cartValid as "False" and the
        // validated cart list.
        shadowOf(login).receiveResult(guest, Activity.RESULT_OK, new Intent().putExtra(str(R.string.tag_checkout_failure), true)
                .putExtra(str(R.string.cartValid), "False").putExtra(str(R.string.validate_list), validated));
        // The login screen passes all three on to its caller, but cartValid comes out as lowercase
        // "false", so it is not copied through as the raw string; the list must equal the one
        // sent.
        Intent result = result(login);
        assertTrue(result.getBooleanExtra(str(R.string.tag_checkout_failure), false));
        assertEquals("false", result.getStringExtra(str(R.string.cartValid)));
        assertEquals(validated, result.getSerializableExtra(str(R.string.validate_list)));
    }

    @Test
    public void withoutGuestCheckoutTheGuestButtonIsHidden() {
        // The screen is built with Robolectric directly rather than through open, with only
        // is_guest_login set, to false.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("is_guest_login", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.checkoutAsGuestButton).getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheResetEmailAndCloses() throws Exception {
        // A plain login screen, without the place-order extras, is enough to reach forgot
        // password.
        LoginActivity login = open(false);
        login.findViewById(R.id.txtView_forgot_password).performClick();
        ForgotPasswordActivity forgot = AppHost.open(ForgotPasswordActivity.class, next(login, ForgotPasswordActivity.class));
        // The leading space checks that a padded address still matches the sample customer.
        sendReset(forgot, " " + EMAIL);
        assertEquals(str(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
        // The backend records the reset on customer 7001, which shows that a reset was actually
        // sent.
        assertTrue(ShopCheckout.get().customer("7001").getBoolean("password_reset_sent"));
    }

    @Test
    public void forgotPasswordChecksTheEmailAndConnectionAndShowsTheStoresRefusal() throws Exception {
        ForgotPasswordActivity forgot = AppHost.open(ForgotPasswordActivity.class, new Intent(app, ForgotPasswordActivity.class));
        // One screen takes the checks in turn: empty email, malformed email, no network, then an
        // address the backend does not know.
        sendReset(forgot, "");
        assertEquals(str(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        sendReset(forgot, "jane.doe@");
        assertEquals(str(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        offline(true);
        sendReset(forgot, EMAIL);
        assertEquals(str(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        // Back online, the request reaches the backend, and its refusal text is shown as is.
        offline(false);
        sendReset(forgot, "nobody@example.com");
        assertEquals("Could not find customer", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        // None of the failed attempts may mark the sample customer as sent a reset.
        assertFalse(ShopCheckout.get().customer("7001").has("password_reset_sent"));
    }

    /**
     * Types the address into the email field and taps Send through AppHost.tap rather than
     * performClick.
     */
    private static void sendReset(ForgotPasswordActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.editTxt_forgot_email)).setText(email);
        AppHost.tap(forgot.findViewById(R.id.btn_forgot_send));
    }

    /** The login screen as the cart's place order opens it (total 30.00), or plain. */
    private LoginActivity open(boolean fromPlaceOrder) {
        Intent intent = new Intent(app, LoginActivity.class);
        if (fromPlaceOrder) {
            // These extras mirror what the cart's place order sends: the flag, a 30.00 total,
            // guest login allowed and the source screen for analytics.
            intent.putExtra("isFromPlaceOrder", true).putExtra("payment_amount", 30f).putExtra("is_guest_login", true)
                    .putExtra(str(R.string.tag_analytics_macro_source_screen), str(R.string.tag_source_screen_place_order));
        }
        return AppHost.open(LoginActivity.class, intent);
    }

    private Intent result(Activity activity) {
        // Fails the test unless the screen set RESULT_OK, before its result intent is read.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
