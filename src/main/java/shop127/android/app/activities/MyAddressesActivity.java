package shop127.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.buy3.model.Customer;
import plobalapps.android.baselib.model.AddressModel;

import shop127.android.app.R;

/**
 * The signed-in customer's saved address (the store keeps one a customer), from the stored
 * Customer. Opened for a checkout (with "payment_amount" or the buy-now flag), a tap on the address
 * makes it the checkout's shipping address (req 44 [address]) and opens the shipping step, or the
 * order summary when the checkout has nothing to ship. A checkout failure of the next steps is
 * handed back to the caller; the cart's with the store's view of its lines (req 9 [list]) as
 * "cartValid" "false" and the validate list. "Add address" opens EditAddressActivity.
 */
public class MyAddressesActivity extends BaseActivity {

    private static final int SHIPPING = 1;

    private ArrayAdapter<String> addresses;
    private AddressModel address;
    /** The next step's checkout failure, while the cart's lines are asked for. */
    private Intent failure;

    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle reply = msg.getData();
            if (msg.what == 9) {
                handBack(failure.putExtra(getString(R.string.cartValid), "false")
                        .putExtra(getString(R.string.validate_list), reply.getSerializable(getString(R.string.list))));
                return;
            }
            if (msg.what != 44 || !getString(R.string.address).equals(reply.getString("TAG"))) {
                return;
            }
            if (reply.getBoolean("REQUEST_STATUS")) {
                Intent intent = new Intent(MyAddressesActivity.this, reply.getBoolean(getString(R.string.shipping_charge), true)
                        ? ShippingChargesActivity.class : OrderConfirmationActivity.class);
                intent.putExtra(getString(R.string.tag_is_from_buy_now), buyNow());
                intent.putExtra(getString(R.string.add), address);
                startActivityForResult(intent, SHIPPING);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            } else {
                showMessage(reply.getString(getString(R.string.message)));
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);
        setToolbarTitle(getString(R.string.my_addresses));
        addresses = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.my_addresses_list);
        list.setAdapter(addresses);
        Intent intent = getIntent();
        if (intent.hasExtra("payment_amount") || intent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            list.setOnItemClickListener((parent, view, position, id) -> {
                Bundle request = new Bundle();
                request.putString("TAG", getString(R.string.address));
                sendRequest(44, request, replies);
            });
        }
        findViewById(R.id.btn_my_addresses_add).setOnClickListener(v -> {
            startActivity(new Intent(this, EditAddressActivity.class));
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        addresses.clear();
        String json = getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).getString("CUSTOMERNEWOBJECT", null);
        address = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, Customer.class).address;
        if (address != null) {
            addresses.add(lines(address));
        }
    }

    /** Name, street, city and zip, state, country and phone, one a line. */
    private static String lines(AddressModel a) {
        return join("\n", join(" ", a.getFirst_name(), a.getLast_name()), a.getAddress1(),
                join(" ", a.getCity(), a.getPincode()), a.getState(), a.getCountry(), a.getMobile());
    }

    /** The non-empty parts with the separator between them. */
    private static String join(String separator, String... parts) {
        ArrayList<String> shown = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                shown.add(part);
            }
        }
        return TextUtils.join(separator, shown);
    }

    private boolean buyNow() {
        return getIntent().getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
    }

    /** The next step's checkout failure goes on to this screen's caller; the cart's after req 9 [list]. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SHIPPING || data == null || !data.hasExtra(getString(R.string.tag_checkout_failure))) {
            return;
        }
        if (buyNow()) {
            handBack(data);
        } else {
            failure = data;
            Bundle request = new Bundle();
            request.putString("TAG", getString(R.string.list));
            sendRequest(9, request, replies);
        }
    }

    private void handBack(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }
}
