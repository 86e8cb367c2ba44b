package plobalapps.android.baselib.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;

/** Google Pay requests for the checkout, over the Play-services wallet classes. */
public class WalletUtils {

    public static PaymentsClient createPaymentsClient(Activity activity) {
        return new PaymentsClient();
    }

    /** The final total and its currency, as Google Pay's transaction info. */
    public static JSONObject createTransactionInfo(BigDecimal totalPrice, String currencyCode) {
        JSONObject info = new JSONObject();
        try {
            info.put("totalPriceStatus", "FINAL");
            info.put("totalPrice", totalPrice == null ? "0" : totalPrice.toPlainString());
            info.put("currencyCode", currencyCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    /** The payment-data request; the wallet classes at hand carry none of its details. */
    public static PaymentDataRequest createPaymentDataRequest(JSONObject transactionInfo, String payKey, Collection<?> acceptedCardBrands) {
        return new PaymentDataRequest();
    }

    public static Task<Boolean> isReadyToPay(PaymentsClient client) {
        return client.isReadyToPay();
    }
}
