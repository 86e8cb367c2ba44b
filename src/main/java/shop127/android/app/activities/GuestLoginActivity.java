package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.EventTracker;

import shop127.android.app.R;

/**
 * Checkout as a guest: the email and shipping address make a guest session (req 8 [guest_login])
 * that the checkout uses like a signed-in customer's; returns "guest_login" = 10 to LoginActivity.
 * Started for a checkout by the carts or the product page ("is_guest_login"), it goes on to the
 * address step with its extras instead, which hands its result (a checkout failure) to that caller.
 * A refusal of the store shows its message.
 */
public class GuestLoginActivity extends BaseActivity {

    private final Messenger replies = closeOnSuccess(8, "guest_login");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_login);
        setToolbarTitle(getString(R.string.title_checkout));
        findViewById(R.id.btn_guest_continue).setOnClickListener(v -> {
            try {
                submit();
            } catch (JSONException e) {
                showMessage(e.getMessage());
            }
        });
    }

    private void submit() throws JSONException {
        String email = text(R.id.editTxt_guest_email);
        int error = email.isEmpty() ? R.string.please_enter_email
                : !EventTracker.getInstance(this).isValidEmail(email) ? R.string.please_enter_valid_email
                : text(R.id.editTxt_guest_first_name).isEmpty() ? R.string.please_enter_firstname
                : text(R.id.editTxt_guest_last_name).isEmpty() ? R.string.please_enter_lastname
                : text(R.id.editTxt_guest_address1).isEmpty() || text(R.id.editTxt_guest_city).isEmpty()
                        || text(R.id.editTxt_guest_zip).isEmpty() || text(R.id.editTxt_guest_country_code).isEmpty()
                        ? R.string.please_enter_address : 0;
        if (error != 0) {
            showMessage(getString(error));
            return;
        }
        String country = text(R.id.editTxt_guest_country_code).toUpperCase();
        JSONObject address = new JSONObject().put("first_name", text(R.id.editTxt_guest_first_name))
                .put("last_name", text(R.id.editTxt_guest_last_name)).put("address1", text(R.id.editTxt_guest_address1))
                .put("city", text(R.id.editTxt_guest_city)).put("zip", text(R.id.editTxt_guest_zip))
                .put("country", country).put("country_code", country);
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.guest_login));
        request.putString(getString(R.string.email), email);
        request.putString(getString(R.string.address), address.toString());
        sendRequest(8, request, replies);
    }

    @Override
    protected void onFormDone(String resultKey) {
        if (!getIntent().getBooleanExtra("is_guest_login", false)) {
            super.onFormDone(resultKey);
            return;
        }
        startActivity(new Intent(this, MyAddressesActivity.class).putExtras(getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
