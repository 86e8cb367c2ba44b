package shop127.android.app.activities;

import android.os.Bundle;
import android.os.Messenger;
import android.widget.EditText;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.AddressModel;

import shop127.android.app.R;

/**
 * Adds the signed-in customer's address ("TAG" [add], or no extras) or edits the one given ("TAG"
 * [edit] with [address_model], Gson JSON of AddressModel, which fills the form). Save sends req 49
 * with the address in the store's shape under [address]: the store keeps it as the customer's
 * address, and the profile and the address list show it. A refusal of the store shows its message.
 */
public class EditAddressActivity extends BaseActivity {

    /** The form's fields, the store's key of each and the error of each required one (0: optional). */
    private static final int[] FIELDS = {R.id.editTxt_address_first_name, R.id.editTxt_address_last_name,
            R.id.editTxt_address_address1, R.id.editTxt_address_city, R.id.editTxt_address_state,
            R.id.editTxt_address_country, R.id.editTxt_address_zip, R.id.editTxt_address_phone};
    private static final String[] KEYS = {"first_name", "last_name", "address1", "city", "province", "country", "zip", "phone"};
    private static final int[] ERRORS = {R.string.please_enter_firstname, R.string.please_enter_lastname,
            R.string.please_enter_street, R.string.please_enter_city, 0, R.string.please_enter_country, R.string.please_enter_zip, 0};

    private final Messenger replies = closeOnSuccess(49, "address");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        String json = getIntent().getStringExtra(getString(R.string.address_model));
        boolean edit = json != null;
        setToolbarTitle(getString(edit ? R.string.edit_address : R.string.add_address));
        if (edit) {
            AddressModel a = new Gson().fromJson(json, AddressModel.class);
            String[] values = {a.getFirst_name(), a.getLast_name(), a.getAddress1(), a.getCity(), a.getState(),
                    a.getCountry(), a.getPincode(), a.getMobile()};
            for (int i = 0; i < FIELDS.length; i++) {
                field(i).setText(values[i]);
            }
        }
        findViewById(R.id.btn_address_save).setOnClickListener(v -> {
            try {
                save(edit);
            } catch (JSONException e) {
                showMessage(e.getMessage());
            }
        });
    }

    private void save(boolean edit) throws JSONException {
        boolean complete = true;
        JSONObject address = new JSONObject();
        for (int i = 0; i < FIELDS.length; i++) {
            if (ERRORS[i] != 0 && isFieldEmpty(field(i))) {
                field(i).setError(getString(ERRORS[i]));
                complete = false;
            }
            address.put(KEYS[i], field(i).getText().toString().trim());
        }
        if (!complete) {
            return;
        }
        if (!networkChecker.isConnected()) {
            showMessage(getString(R.string.check_internet));
            return;
        }
        Bundle request = new Bundle();
        request.putString("TAG", getString(edit ? R.string.edit : R.string.add));
        request.putString(getString(R.string.address), address.toString());
        sendRequest(49, request, replies);
    }

    private EditText field(int i) {
        return (EditText) findViewById(FIELDS[i]);
    }
}
