/*
 * Collects payment card details for checkout, checks them on the device, and passes them as JSON
 * through the inherited sendRequest, then sends the asynchronous reply to a result screen or a
 * dialog. onCreate reads the buy-now flag, the payment option model and the shipping address JSON
 * from the launching intent. It then builds the views and spinners and creates the Messenger and
 * progress dialog that the pay-now path needs. Pay-now sends action 46 with a Gson-serialised
 * CreditCard, and ResponseHandler passes replies with that code to handleResponse. That method
 * opens ThankYouActivity or shows a checkout failure, validation or error dialog.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shopify.buy3.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import plobalapps.android.baselib.model.FormModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;

import shop127.android.app.R;
import shop127.android.app.adapters.StringListAdapter;
import shop127.android.app.config.LogUtil;
import shop127.android.app.view.ErrorSpan;

public class CardDetailsActivity extends BaseActivity {

    private Spinner expiryMonthSpinner;
    private Spinner expiryYearSpinner;
    private TextView deliveryToView;
    private TextView deliveryAddressView;
    private TextView cityView;
    private TextView stateView;
    private TextView countryView;
    private TextView mobileView;
    private Button payNowButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText cardNumberField;
    private EditText cvvField;
    private TextInputLayout cardNumberLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    /**
     * Created in onCreate and made non-cancelable, so it stays up from pay-now until
     * handleResponse cancels it for a reply whose TAG matches.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Stays null when the intent has no payment model extra; handleResponse checks for null before
     * forwarding it to ThankYouActivity.
     */
    private PaymentOptionsModel paymentModel;
    /**
     * One span instance is reused for every field error message, covering the whole text of each.
     */
    private ErrorSpan errorSpan;
    /**
     * Given as the reply target with every request, so service replies arrive in ResponseHandler
     * on the thread that created it.
     */
    private Messenger messenger;
    /**
     * Defaults to false when the extra is absent and is passed on unchanged to ThankYouActivity.
     */
    private boolean fromBuyNow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);
        LogUtil.log("CredPg-onCreate");

        Intent intent = getIntent();

        // Both the null check and hasExtra are needed because getBooleanExtra alone would still
        // run on a null intent.
        if (intent != null && intent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            fromBuyNow = intent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }

        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(fromBuyNow));

        // Without the extra, paymentModel keeps its null default and only a log line marks the
        // case.
        if (intent != null && intent.hasExtra(getString(R.string.tag_payment_model))) {
            paymentModel = (PaymentOptionsModel) intent.getSerializableExtra(getString(R.string.tag_payment_model));
            DebugLog.log("payment_model", "Mode " + paymentModel.getName());
        } else {
            DebugLog.log("payment_model", "Mode Not Received");
        }

        // Built before initViews because the pay-now listener wraps each error message in this
        // span.
        errorSpan = new ErrorSpan(AppConfig.typeface);
        initViews();

        // A Handler made with no looper argument binds to the current thread's looper, here the
        // main thread, so handleResponse can touch views directly.
        messenger = new Messenger(new ResponseHandler());
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        // Runs after initViews because displayAddress writes into the TextViews that initViews
        // looks up.
        loadAddress(intent);
    }

    /**
     * Gson returns null for a null JSON string, so a missing address extra reaches displayAddress
     * as null and leaves the views as laid out. Malformed JSON throws, and the exception goes to
     * ErrorReporter instead.
     */
    private void loadAddress(Intent intent) {
        if (intent != null) {
            try {
                String addressString = intent.getStringExtra(getString(R.string.address));
                Gson gson = new Gson();
                Checkout.ShippingAddress shippingAddress = gson.fromJson(addressString, Checkout.ShippingAddress.class);
                displayAddress(shippingAddress);
            } catch (Exception e) {
                new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void sendRequest(int action, Bundle requestParam) {
        sendRequest(action, requestParam, messenger);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // The shared toolbar menu is inflated whole and the search item is then removed for this
        // screen.
        menu.removeItem(R.id.action_search);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("CredPg-onResume");
        // Called on every resume, so coming back to this screen from another one is tracked again.
        trackScreenView();
    }

    /**
     * Must run after setContentView, since every lookup here reads the inflated layout. The
     * spinners get their adapters before the icon listeners that open them are attached.
     */
    private void initViews() {

        LogUtil.log("CredPg-initComponents");

        cardNumberLayout = (TextInputLayout) findViewById(R.id.txtView_card_number);
        cardNumberField = (EditText) findViewById(R.id.editTxt_card_number);

        firstNameLayout = (TextInputLayout) findViewById(R.id.txtView_credit_card_firstname);
        firstNameField = (EditText) findViewById(R.id.editTxt_card_firstname);

        lastNameLayout = (TextInputLayout) findViewById(R.id.txtView_credit_card_lastname);
        lastNameField = (EditText) findViewById(R.id.editTxt_card_lastname);

        expiryMonthSpinner = (Spinner) findViewById(R.id.expiry_month_sp);
        setupMonthSpinner();

        expiryYearSpinner = (Spinner) findViewById(R.id.expiry_year_sp);
        setupYearSpinner();

        cvvField = (EditText) findViewById(R.id.EditText_cvv);

        payNowButton = (Button) findViewById(R.id.btn_pay_now);
        assert payNowButton != null;
        payNowButton.setOnClickListener(payNowClickListener);

        deliveryToView = (TextView) findViewById(R.id.delivery_to_textview);
        deliveryAddressView = (TextView) findViewById(R.id.delivery_to_address_textview);
        cityView = (TextView) findViewById(R.id.address_city_textview);
        stateView = (TextView) findViewById(R.id.address_state_textview);
        countryView = (TextView) findViewById(R.id.address_country_textview);
        mobileView = (TextView) findViewById(R.id.mobile_number_value_textview);

        // The icons next to the spinners open the matching spinner's dropdown through
        // performClick, so tapping either the icon or the spinner shows the same list.
        View iconView = findViewById(R.id.expiry_month_icon_iv);
        assert iconView != null;
        iconView.setOnClickListener(expiryMonthClickListener);

        iconView = findViewById(R.id.expiry_year_icon_iv);
        assert iconView != null;
        iconView.setOnClickListener(expiryYearClickListener);

    }

    /**
     * Position p holds month p+1, for example position 0 is "1" and position 11 is "12". The
     * pay-now path depends on this, because it builds the month from the selected position and not
     * from the item text.
     */
    private void setupMonthSpinner() {

        ArrayList<String> dropDownList = new ArrayList<>();

        int monthRange = 12;

        for (int month = 1; month <= monthRange; month++) {
            dropDownList.add(String.valueOf(month));
        }

        StringListAdapter dataAdapter = new StringListAdapter(this, android.R.layout.simple_spinner_item, dropDownList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expiryMonthSpinner.setAdapter(dataAdapter);
    }

    /**
     * The list runs from startYear to endYear inclusive, 83 entries. Pay-now reads the selected
     * item's text, so the list order does not affect the value sent.
     */
    private void setupYearSpinner() {
        ArrayList<String> dropDownList = new ArrayList<>();

        int startYear = 2018;
        int endYear = 2100;

        for (int year = startYear; year <= endYear; year++) {
            dropDownList.add(String.valueOf(year));
        }

        StringListAdapter dataAdapter = new StringListAdapter(this, android.R.layout.simple_spinner_item, dropDownList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expiryYearSpinner.setAdapter(dataAdapter);
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder iBinder) {
        // The title string is rendered as HTML and is set once the service connection is reported.
        setToolbarTitle(Html.fromHtml(getString(R.string.title_checkout)));
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener and the others
     * already exist when initViews attaches them.
     */
    View.OnClickListener expiryYearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.log("CredPg-perform_spinner_expiry_year_click");
            expiryYearSpinner.performClick();
        }
    };

    View.OnClickListener expiryMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.log("CredPg-perform_spinner_expiry_month_click");
            expiryMonthSpinner.performClick();
        }
    };

    /**
     * Nothing is sent unless every check passes. On success the request goes out and the progress
     * dialog blocks further taps until a reply arrives.
     */
    View.OnClickListener payNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                LogUtil.log("CredPg-pay_now_click_listener");
                // Both strings are trimmed, so length checks below ignore surrounding spaces,
                // while emptiness is judged by isFieldEmpty on the raw fields.
                String cvvString = cvvField.getText().toString().trim();
                String cardNumberString = cardNumberField.getText().toString().trim();

                // Checks run in a fixed order and only the first failure is shown. Each later
                // branch clears the errors of the fields checked before it.
                if (isFieldEmpty(cardNumberField)) {
                    cardNumberLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.please_enter_card_number));
                    spannableString.setSpan(errorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cardNumberLayout.setError(spannableString);

                } else if (cardNumberString.length() > 19) {
                    cardNumberLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.please_enter_valid_card_number));
                    spannableString.setSpan(errorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cardNumberLayout.setError(spannableString);
                } else if (isFieldEmpty(firstNameField)) {
                    cardNumberLayout.setErrorEnabled(false);
                    cardNumberLayout.setError("");
                    firstNameLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.please_enter_firstname));
                    spannableString.setSpan(errorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    firstNameLayout.setError(spannableString);
                    firstNameField.requestFocus();
                } else if (isFieldEmpty(lastNameField)) {
                    cardNumberLayout.setErrorEnabled(false);
                    cardNumberLayout.setError("");
                    firstNameLayout.setErrorEnabled(false);
                    firstNameLayout.setError("");
                    lastNameLayout.setErrorEnabled(true);
                    SpannableString spannableString = new SpannableString(getString(R.string.please_enter_lastname));
                    spannableString.setSpan(errorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lastNameLayout.setError(spannableString);
                    lastNameField.requestFocus();
                } else if (isFieldEmpty(cvvField)) {
                    // CVV problems go through showMessage rather than a layout error, so the stale
                    // errors on the three layouts are cleared first.
                    clearFieldErrors();
                    showMessage(getString(R.string.please_enter_cvv_nuymber));
                    cvvField.requestFocus();

                } else if (cvvString.length() >= 3 && cvvString.length() <= 4) {

                    // Reached only for a CVV of 3 or 4 characters after trimming; "12" or "12345"
                    // fall through to the final else.
                    clearFieldErrors();

                    String firstName;
                    String lastName;

                    String cardNumber = cardNumberField.getText().toString().trim();

                    firstName = firstNameField.getText().toString().trim();
                    lastName = lastNameField.getText().toString().trim();

                    // The month comes from the selected position plus one, which matches
                    // setupMonthSpinner's 1 to 12 list.
                    String expiryMonth = String.valueOf(expiryMonthSpinner.getSelectedItemPosition() + 1);

                    // Only the last two digits of the year are sent
                    final String expiryYear;
                    String year = expiryYearSpinner.getSelectedItem().toString().trim();
                    // Keeps the last two characters, for example "2031" becomes "31". Math.max
                    // stops substring from getting a negative index if the text is shorter than
                    // two characters.
                    expiryYear = year.substring(Math.max(year.length() - 2, 0));

                    final String cvv = cvvString;

                    CreditCard cardPayment = CreditCard.builder()
                            .firstName(firstName)
                            .lastName(lastName)
                            .number(cardNumber)
                            .expireMonth(expiryMonth)
                            .expireYear(expiryYear)
                            .verificationCode(cvv).build();

                    // Gson serialises the built CreditCard's fields reflectively, and the service
                    // receives that JSON under the tag_model_json key.
                    String cardRequest = new Gson().toJson(cardPayment);

                    Bundle requestParam = new Bundle();
                    // handleResponse only acts on replies whose TAG equals this string ignoring
                    // case, so the reply must carry the same TAG back.
                    requestParam.putString("TAG", getString(R.string.add));
                    requestParam.putString(getString(R.string.tag_model_json), cardRequest);

                    // ResponseHandler switches on the same code 46, so changing it here without
                    // changing it there would leave replies unhandled.
                    sendRequest(46, requestParam);

                    initFacebookSdk();

                    // Shown only after the request has been dispatched. An exception earlier in
                    // this branch skips it, so the button stays usable.
                    progressDialog.show();
                } else {
                    clearFieldErrors();
                    showMessage(getString(R.string.msg_verify_cvv_number));
                }
            } catch (Exception e) {
                new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    };

    /**
     * Resets all three TextInputLayouts. The CVV field has no layout here, so its message is not
     * touched.
     */
    private void clearFieldErrors() {
        cardNumberLayout.setErrorEnabled(false);
        cardNumberLayout.setError("");
        firstNameLayout.setErrorEnabled(false);
        firstNameLayout.setError("");
        lastNameLayout.setErrorEnabled(false);
        lastNameLayout.setError("");
    }

    /**
     * Builds a screen event from the credit card feature name and the screens action, with the
     * platform as the only dimension. Any exception is sent to ErrorReporter using the app id from
     * AppConfig.settings instead of the resource value.
     */
    private void trackScreenView() {
        try {
            EventTracker tracker = EventTracker.getInstance(CardDetailsActivity.this);
            JSONObject screen = new JSONObject();

            String creditCard = getString(R.string.tag_analytics_credit_card);

            screen.put(getString(R.string.tag_analytics_feature_name), creditCard);
            screen.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> dimensionMap = new HashMap<>();
            dimensionMap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));

            tracker.trackEvent(dimensionMap, screen);
        } catch (Exception e) {
            new ErrorReporter(CardDetailsActivity.this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * The lint suppression covers this inner Handler subclass, which holds an implicit reference
     * to the activity so it can call handleResponse.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            // Only what 46 is handled; any other code is ignored silently, and the progress dialog
            // stays up for it.
            switch (msg.what) {
                case 46:
                    handleResponse(msg);
                    break;
            }
        }
    }

    /**
     * Reply keys are checked in a fixed order: checkout failure, payment failure, success status,
     * card validation errors, then a plain error message. Only the first match acts, so a reply
     * carrying both a payment failure and a true status goes down the failure path.
     */
    private void handleResponse(Message response) {

        try {


            Bundle responseBundle = response.getData();

            // getBoolean returns false when the key is missing, so a reply without a status is
            // treated as not successful.
            boolean requestStatus = responseBundle.getBoolean("REQUEST_STATUS");

            // A reply without a matching TAG skips every branch, including the progress dialog
            // cancel at the end.
            if (responseBundle.containsKey(("TAG")) && responseBundle.getString("TAG").equalsIgnoreCase(getString(R.string.add))) {

                if (responseBundle.containsKey(getString(R.string.tag_checkout_failure))) {
                    showCheckoutFailureDialog(responseBundle.getString(getString(R.string.tag_checkout_failure)));
                } else if (responseBundle.containsKey(getString(R.string.tag_payment_failure))) {
                    // A payment failure still opens ThankYouActivity, but with the failure text
                    // added so that screen can tell it apart from success.
                    Intent intent = new Intent(CardDetailsActivity.this, ThankYouActivity.class);
                    if (paymentModel != null) {
                        intent.putExtra(getString(R.string.tag_payment_model), paymentModel);
                    }
                    intent.putExtra(getString(R.string.tag_is_from_buy_now), fromBuyNow);
                    intent.putExtra(getString(R.string.tag_payment_failure), responseBundle.getString(getString(R.string.tag_payment_failure)));
                    startActivity(intent);
                    // finish is called before overridePendingTransition, so the slide animation
                    // applies to this screen's exit and the new screen's entry.
                    finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } else if (requestStatus) {

                    Intent intent = new Intent(CardDetailsActivity.this, ThankYouActivity.class);
                    if (paymentModel != null) {
                        intent.putExtra(getString(R.string.tag_payment_model), paymentModel);
                    }
                    intent.putExtra(getString(R.string.tag_is_from_buy_now), fromBuyNow);
                    // The success path finishes without overriding the transition, so the default
                    // animation is used.
                    startActivity(intent);
                    finish();

                } else if (responseBundle.containsKey(getString(R.string.tag_credit_card_error))) {
                    // The serializable extra is cast straight to a FormModel list, and each entry
                    // becomes one row in the validation dialog.
                    showValidationDialog((ArrayList<FormModel>) responseBundle.getSerializable(getString(R.string.tag_credit_card_error)));
                } else if (responseBundle.containsKey(getString(R.string.tag_error_message))) {
                    showErrorDialog(responseBundle.getString(getString(R.string.tag_error_message)));
                }
                // Cancelled for every matching reply, including when this screen is finishing or a
                // dialog has just been shown over it.
                progressDialog.cancel();
            }
        } catch (Exception e) {
            new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Renders each FormModel as a heading from getId with one row under it from getValue, reading
     * straight from the list it was given.
     */
    private class ValidationAdapter extends BaseAdapter {
        private ArrayList<FormModel> items;

        public ValidationAdapter(ArrayList<FormModel> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views keep their ViewHolder in the view tag, so the findViewById
            // lookups run only when a row is first inflated.
            ViewHolder holder;
            LayoutInflater inflater = getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dailog_update_cart_item, null);
                holder = new ViewHolder();

                holder.productNameView = (TextView) convertView.findViewById(R.id.productname_textview);
                holder.productDetailLayout = (LinearLayout) convertView.findViewById(R.id.productdetail_linearlayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FormModel item = items.get(position);

            holder.productNameView.setText(item.getId());
            // The list holds only the item's value, so the loop below always adds exactly one row
            // per FormModel.
            ArrayList<String> stringArrayList = new ArrayList<String>();
            stringArrayList.add(item.getValue());
            // A recycled view still holds rows from its previous position, so they are removed
            // before the new row is added.
            holder.productDetailLayout.removeAllViews();
            for (int i = 0; i < stringArrayList.size(); i++) {
                View rowView = inflater.inflate(R.layout.dialog_update_cart_item_row, null);
                TextView validateTextView = (TextView) rowView.findViewById(R.id.validate_textview);
                validateTextView.setText(stringArrayList.get(i));
                holder.productDetailLayout.addView(rowView);
            }


            return convertView;
        }

        private class ViewHolder {
            TextView productNameView;
            LinearLayout productDetailLayout;
        }
    }

    /**
     * The dialog cannot be dismissed without pressing OK. OK returns RESULT_OK with the checkout
     * failure flag set to true, then finishes this screen with the slide animation.
     */
    private void showCheckoutFailureDialog(String message) {
        try {
            LogUtil.log("CredPg-showCheckoutFailurePopup");
            AlertDialog.Builder builder = new AlertDialog.Builder(CardDetailsActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.tag_checkout_failure), true);
                    setResult(Activity.RESULT_OK, intent);
                    CardDetailsActivity.this.finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            });
            builder.create().show();
        } catch (Exception e) {
            new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * No title and non-cancelable. OK only dismisses the dialog, so the user stays on this screen
     * to correct the card details.
     */
    private void showValidationDialog(ArrayList<FormModel> items) {
        try {
            LogUtil.log("CredPg-showDialogForValidate");
            final Dialog dialog = new Dialog(CardDetailsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_update_cart);
            dialog.setCancelable(false);

            ListView updateCartListView = (ListView) dialog.findViewById(R.id.updatecart_listview);

            Button okButton = (Button) dialog.findViewById(R.id.header_msg_Button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            updateCartListView.setAdapter(new ValidationAdapter(items));
            dialog.show();
        } catch (Exception e) {
            new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Unlike the checkout failure dialog, OK only dismisses here and sets no result, so the screen
     * stays open for another try.
     */
    private void showErrorDialog(String message) {
        try {
            LogUtil.log("CredPg-showDialogWithMessage");
            AlertDialog.Builder builder = new AlertDialog.Builder(CardDetailsActivity.this);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * A null address leaves the views as inflated. address2 is added only when it is not empty,
     * for example "12 High St" and "Flat 3" give "12 High St, Flat 3". Country and zip share one
     * line, separated by a space.
     */
    private void displayAddress(Checkout.ShippingAddress shippingAddress) {
        if (shippingAddress != null) {
            try {
                deliveryToView.setText(shippingAddress.firstName + " " + shippingAddress.lastName);

                deliveryAddressView.setText(shippingAddress.address1);

                if (!TextUtils.isEmpty(shippingAddress.address2)) {
                    deliveryAddressView.setText(deliveryAddressView.getText().toString() + ", " + shippingAddress.address2);
                }

                cityView.setText(shippingAddress.city);
                stateView.setText(shippingAddress.province);
                countryView.setText(shippingAddress.country + " " + shippingAddress.zip);
                mobileView.setText(shippingAddress.phone);
            } catch (Exception e) {
                new ErrorReporter(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the reverse of the forward slide pair, so going back animates in the opposite
        // direction.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    private void initFacebookSdk() {

        if (com.facebook.FacebookSdk.isInitialized()) {
        }
    }
}
