/*
 * Login screen that checks the email and password locally and then sends action 8 to a bound
 * service through sendRequest, using a Messenger whose LoginMessageHandler sends replies to
 * handleLoginResponse (what 8) or handleCartResponse (what 9). It also opens the register screen
 * (request 202) and the guest screen (request 203) and passes their outcome back to its caller as
 * a "login" extra, where 10 means success. After a successful login it registers the user with
 * Intercom (when this is not a preview app), logs analytics through EventTracker and closes with a
 * slide animation. Fields read from the launching intent, and loginResult from the reply, decide
 * which extras go to later screens and into the returned result.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ecommerce.plobalapps.shopify.common.Utility;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.network.NetworkChecker;

import shop127.android.app.R;
import shop127.android.app.config.LogUtil;
import shop127.android.app.view.ErrorSpan;

public class LoginActivity extends BaseActivity {


    /**
     * Set in initViews; both the login button and the keyboard Done action check it before trying
     * to log in.
     */
    private NetworkChecker networkChecker;
    private TextView forgotPasswordView;
    /**
     * The EventTracker singleton, used on this screen only for its email-format check.
     */
    private EventTracker validator;
    private TextInputLayout usernameLayout, passwordLayout;
    private EditText usernameField, passwordField;
    /**
     * Styles error text with the app typeface; it is created after initViews, which is fine
     * because it is first used when the user triggers a login.
     */
    private ErrorSpan errorSpan;
    private String logPrefix = "LogPg-";
    private ProgressDialog progressDialog = null;
    /**
     * 10 and 2 are also the literal "login" result values that handleCartResponse and the other
     * result paths write.
     */
    private final int successCode = 10;
    private final int failureCode = 2;
    /**
     * Stays 0 until a login reply arrives; handleCartResponse treats any value other than
     * successCode as failure.
     */
    private int loginResult = 0;
    /**
     * A Handler made with no looper argument binds to the thread that creates it, here the main
     * thread in onCreate, so replies are handled on the UI thread.
     */
    private Messenger messenger;
    private String responseMessage = "";
    /**
     * Read from the intent with a default of 0 and passed unchanged to the register and guest
     * screens.
     */
    private float paymentAmount;
    private boolean isFromPlaceOrder = false;
    private boolean isFromBuyNow = false;
    /**
     * Stays "" unless the intent carries it; sent to the register screen and to the login
     * analytics event.
     */
    private String sourceScreen = "";

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(logPrefix + "onResume");
        // Runs on every resume, so returning from the register, guest or forgot-password screens
        // logs another screen view.
        trackScreenView();
    }

    /**
     * Builds the feature/action properties and a platform map for EventTracker.trackScreen; any
     * failure is reported and ignored so tracking never blocks the screen.
     */
    private void trackScreenView() {
        try {
            EventTracker event = EventTracker.getInstance(this);
            JSONObject properties = new JSONObject();
            String featureName = getString(R.string.tag_analytics_login);
            properties.put(getString(R.string.tag_analytics_feature_name), featureName);
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> segmentIOMap = new HashMap<>();
            segmentIOMap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            event.trackScreen(segmentIOMap, properties);
        } catch (Exception e) {
            (new ErrorReporter(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName())).execute();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        LogUtil.log(logPrefix + "onCreate");
        // initViews runs before messenger, progressDialog, validator and paymentAmount are set;
        // the listeners it adds read those fields only when clicked, after onCreate has finished.
        initViews();
        Intent intent = getIntent();
        paymentAmount = intent.getFloatExtra("payment_amount", 0);
        messenger = new Messenger(new LoginMessageHandler());
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        validator = EventTracker.getInstance(this);
        errorSpan = new ErrorSpan(AppConfig.typeface);
        intent = getIntent();

        if (intent != null) {
            // Defaults to false; it is passed to the guest screen so that screen knows the flow
            // started from buy-now.
            isFromBuyNow = intent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
            if (intent.hasExtra(getString(R.string.tag_analytics_macro_source_screen)))
                sourceScreen = intent.getStringExtra(getString(R.string.tag_analytics_macro_source_screen));

        }
        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
    }

    private void initViews() {
        LogUtil.log(logPrefix + "initializeIDS");
        TextView checkoutAsGuestButton = (TextView) findViewById(R.id.checkoutAsGuestButton);
        Intent intent = getIntent();
        // Stays false unless the intent carries the extra; the guest screen gets it only when it
        // is true.
        if (intent != null && intent.hasExtra("isFromPlaceOrder")) {
            isFromPlaceOrder = intent.getBooleanExtra("isFromPlaceOrder", false);
        }

        forgotPasswordView = (TextView) findViewById(R.id.txtView_forgot_password);
        usernameLayout = (TextInputLayout) findViewById(R.id.login_username_TextInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.login_password_TextInputLayout);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });
        usernameField = (EditText) findViewById(R.id.editTxt_edit_username);
        passwordField = (EditText) findViewById(R.id.editTxt_password);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextAppearance(this, R.style.textStyle);
        networkChecker = NetworkChecker.getInstance(getApplicationContext());
        passwordField.setHintTextColor(getResources().getColor(R.color.hint_color));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                LogUtil.log(logPrefix + "et_password-setOnEditorActionListener");
                boolean handled = false;
                // The Done key hides the keyboard and then runs the same connectivity check as the
                // login button; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (networkChecker.isConnected()) {
                        attemptLogin();
                    } else {
                        showMessage(getResources().getString(R.string.check_internet));
                    }
                    handled = true;
                }
                return handled;
            }
        });

        TextView button = (TextView) findViewById(R.id.btn_login);
        TextView registerbutton = (TextView) findViewById(R.id.btnRegister_ActivityLogin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "btn_login-setOnClickListener");
                if (networkChecker.isConnected()) {
                    attemptLogin();
                } else {
                    showMessage(getResources().getString(R.string.check_internet));
                }
            }
        });
        registerbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "btnRegister-setOnClickListener");
                Intent intent = new Intent(getApplicationContext(), LoginRegisterActivity.class);
                intent.putExtra("payment_amount", paymentAmount);
                intent.putExtra(getString(R.string.tag_analytics_macro_source_screen), sourceScreen);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Started for result 202 so onActivityResult can pass a successful registration
                // back to this screen's caller.
                startActivityForResult(intent, 202);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });

        // The guest button is hidden only when "is_guest_login" is explicitly false; if the extra
        // is absent the default true keeps it visible.
        if (!getIntent().getBooleanExtra("is_guest_login", true))
            checkoutAsGuestButton.setVisibility(View.GONE);

        checkoutAsGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log(logPrefix + "checkoutAsGuestButton-setOnClickListener");
                Intent intent = new Intent(getApplicationContext(), GuestLoginActivity.class);
                intent.putExtra("payment_amount", paymentAmount);
                if (isFromPlaceOrder)
                    intent.putExtra("isFromPlaceOrder", true);
                intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 203);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

            }
        });
    }


    /**
     * Checks run in order and the first failure shows a styled error and stops: empty email,
     * invalid email, empty password, then a password under 5 characters. Both values are trimmed
     * first, so " abc " counts as 3 characters and fails, while "abcde" passes.
     */
    private void attemptLogin() {
        LogUtil.log(logPrefix + "sendLoginRequest");
        String email = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        if (email.isEmpty()) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError("");
            usernameLayout.requestFocus();
            SpannableString ss1 = new SpannableString(getString(R.string.please_enter_email));
            ss1.setSpan(errorSpan, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            usernameLayout.setError(ss1);
        } else if (!validator.isValidEmail(email.toString())) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError("");
            usernameLayout.requestFocus();
            SpannableString ss1 = new SpannableString(getString(R.string.please_enter_valid_email));
            ss1.setSpan(errorSpan, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            usernameLayout.setError(ss1);
        } else if (password.isEmpty() && password.length() < 5) {
            // The email is valid by this point, so any old username error is cleared.
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError("");
            passwordLayout.requestFocus();
            SpannableString ss1 = new SpannableString(getString(R.string.please_enter_password));
            ss1.setSpan(errorSpan, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            passwordLayout.setError(ss1);
        } else if (password.length() < 5) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError("");
            passwordLayout.requestFocus();
            SpannableString ss1 = new SpannableString(getString(R.string.short_password_msg));
            ss1.setSpan(errorSpan, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            passwordLayout.setError(ss1);
        } else {
            progressDialog.setTitle(getResources().getString(R.string.verify_login));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
            // Cleared so a message from an earlier attempt is not left over.
            responseMessage = "";
            Bundle data = new Bundle();
            data.putString(getResources().getString(R.string.email), email);
            data.putString(getResources().getString(R.string.password), password);
            // Action 8 matches the case that LoginMessageHandler sends to handleLoginResponse.
            sendRequest(8, data);
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            LogUtil.log(logPrefix + "onActivityResult");
            // Only a register result of 10 closes this screen; any other result, or no data,
            // leaves it open.
            if (requestCode == 202) {
                if (data != null) {
                    if (data.getIntExtra("register", 0) == 10) {
                        Intent intent = new Intent();
                        intent.putExtra("login", 10);
                        setResult(Activity.RESULT_OK, intent);

                        // The identified user is registered only when a stored ID exists, with the
                        // stored email attached.
                        if (!AppConfig.settings.is_preview_app()) {
                            // Logged in user
                            Utility utility = Utility.getInstance(this);
                            String userID = utility.getKeyValuePair("ID");
                            if (!TextUtils.isEmpty(userID)) {
                                Intercom.client().registerIdentifiedUser(Registration.create()
                                        .withUserId(userID)
                                        .withEmail(utility.getKeyValuePair("EMAIL")));
                            }
                        }
                        finish();
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            } else if (requestCode == 203) {
                if (data != null) {
                    // A checkout failure from the guest screen takes priority; the cart validation
                    // list is passed on only when cartValid is "false".
                    if (data.hasExtra(getString(R.string.tag_checkout_failure))) {
                        Intent intent = new Intent();
                        if (data.hasExtra(getString(R.string.cartValid))) {
                            if (data.getStringExtra(getString(R.string.cartValid)).equalsIgnoreCase("false")) {
                                intent.putExtra(getString(R.string.cartValid), "false");
                                intent.putExtra(getString(R.string.validate_list), data.getSerializableExtra(getString(R.string.validate_list)));

                            }
                        }
                        intent.putExtra(getString(R.string.tag_checkout_failure), true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else {
                        // A successful guest login is returned to the caller as login 10, the same
                        // as a normal login.
                        if (data.getIntExtra("guest_login", 0) == 10) {
                            Intent intent = new Intent();
                            intent.putExtra("login", 10);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    }

                }
            }
        } catch (Exception e) {

            (new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass()
                    .getSimpleName())).execute();
        }
    }

    /**
     * Handles the response to a login request.
     *
     * @param msg message carrying the request status and server message
     */
    private void handleLoginResponse(Message msg) {

        try {
            Bundle bundle = msg.getData();
            // REQUEST_STATUS decides the branch; the server message is saved either way so it can
            // be shown on failure.
            boolean status = bundle.getBoolean("REQUEST_STATUS");
            responseMessage = bundle.getString(getString(R.string.message));
            if (status) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                loginResult = successCode;
                // A result intent is set only in the place-order flow; otherwise the screen closes
                // without setResult and the caller gets the default RESULT_CANCELED.
                if (isFromPlaceOrder) {
                    Intent intent = new Intent();
                    intent.putExtra("login", 10);
                    setResult(Activity.RESULT_OK, intent);
                }
                if (!AppConfig.settings.is_preview_app()) {
                    // Logged in user
                    Utility utility = Utility.getInstance(this);
                    String userID = utility.getKeyValuePair("ID");
                    if (!TextUtils.isEmpty(userID)) {
                        Intercom.client().registerIdentifiedUser(Registration.create()
                                .withUserId(userID)
                                .withEmail(utility.getKeyValuePair("EMAIL")));
                    }
                }
                trackLoginEvent();
                finish();
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // On failure the screen stays open and shows the server's message so the user can
                // try again.
                loginResult = failureCode;
                showMessage(responseMessage);
            }
        } catch (Exception e) {

            (new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass()
                    .getSimpleName())).execute();
        }
    }


    /**
     * Sends a login event whose customer name joins FIRSTNAME and LASTNAME with a space, for
     * example "Ann" and "Lee" give "Ann Lee", plus the stored email, ID and source screen.
     */
    private void trackLoginEvent() {
        try {
            Utility utility = Utility.getInstance(this);
            EventTracker analytics = EventTracker.getInstance(this);
            JSONObject properties = new JSONObject();
            properties.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_login));
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.action_login));

            HashMap<String, Object> segmentIOMap = new HashMap<>();
            segmentIOMap.put(getString(R.string.tag_analytics_macro_cust_name), utility.getKeyValuePair("FIRSTNAME") + " " + utility.getKeyValuePair("LASTNAME"));
            segmentIOMap.put(getString(R.string.tag_analytics_macro_cust_email), utility.getKeyValuePair("EMAIL"));
            segmentIOMap.put(getString(R.string.tag_analytics_macro_source_screen), sourceScreen);
            segmentIOMap.put(getString(R.string.tag_analytics_macro_cust_id), utility.getKeyValuePair("ID"));
            analytics.trackEvent(segmentIOMap, properties);

            if (com.facebook.FacebookSdk.isInitialized()) {
            }
            // Each enabled integration flag sends its own action 59 request tagged with its name;
            // LoginMessageHandler has no case for 59, so any replies are ignored.
            if (AppConfig.LimeSpot.enabled) {
                Bundle bundle = new Bundle();
                bundle.putString("TAG", "LIMESPOT");
                bundle.putString(getString(R.string.type), "Users");
                sendRequest(59, bundle);
            }
            if (AppConfig.Klaviyo.enabled) {
                Bundle bundle = new Bundle();
                bundle.putString("TAG", "klaviyo");
                bundle.putString(getString(R.string.type), "User Login");
                sendRequest(59, bundle);
            }
        } catch (Exception e) {

            (new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass()
                    .getSimpleName())).execute();
        }
    }

    /**
     * Handles the cart response; closes the screen once the cart list arrives.
     *
     * @param message message carrying the response tag
     */
    private void handleCartResponse(Message message) {
        LogUtil.log(logPrefix + "_handleCartResponse");
        try {
            Bundle bundle = message.getData();

            bundle.getBoolean("REQUEST_STATUS");

            if (bundle.containsKey("TAG")) {
                String tag = bundle.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.merge))) {
                } else if (tag.equalsIgnoreCase(getString(R.string
                        .list))) {
                    // Only the list tag closes the screen, returning login 10 if the last reply
                    // succeeded and 2 otherwise, including when no login reply came (loginResult
                    // still 0).
                    if (progressDialog != null)
                        progressDialog.cancel();
                    Intent intent = new Intent();
                    if (loginResult == successCode) {
                        intent.putExtra("login", 10);
                    } else {
                        intent.putExtra("login", 2);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            }
        } catch (Exception e) {

            (new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass()
                    .getSimpleName())).execute();
        }
    }

    @Override
    public void sendRequest(int action, Bundle data) {
        // Every request from this screen carries this activity's messenger, so replies come back
        // to LoginMessageHandler.
        sendRequest(action, data, messenger);
    }

    @SuppressLint("HandlerLeak")
    private class LoginMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Values of what other than 8 and 9 are ignored.
            switch (msg.what) {
                case 8:
                    handleLoginResponse(msg);
                    break;
                case 9:
                    handleCartResponse(msg);
                    break;
            }
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        // The title is set when the service connects; Html.fromHtml turns any markup in the string
        // resource into styled text.
        setToolbarTitle(Html.fromHtml(getString(R.string.title_login)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Started as a plain activity, not for a result, so nothing comes back from it to this screen.
     */
    private void openForgotPassword() {
        LogUtil.log(logPrefix + "goToForgotPassword");
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
    }
}
