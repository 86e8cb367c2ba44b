package shop127.android.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;

import shop127.android.app.R;

/**
 * Shown after an order placed for payment by bank deposit: the thanks and the order number as
 * ThankYouActivity shows them, with the amount to pay ("payment_amount") and the shop's bank
 * details ("bank_deposit_detail", JSON of label to value). Its button and back return to the
 * main menu.
 */
public class BankDepositActivity extends ThankYouActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String amount = appHelper.formatPrice(String.valueOf(getIntent().getFloatExtra("payment_amount", 0)));
        StringBuilder text = new StringBuilder("\n\n").append(getString(R.string.msg_bank_deposit, amount));
        try {
            JSONObject details = new JSONObject(getIntent().getStringExtra("bank_deposit_detail"));
            for (Iterator<String> labels = details.keys(); labels.hasNext(); ) {
                String label = labels.next();
                text.append('\n').append(label).append(": ").append(details.getString(label));
            }
        } catch (JSONException e) {
            new ErrorReporter(this, e, getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
        ((TextView) findViewById(R.id.thank_you_message)).append(text);
    }
}
