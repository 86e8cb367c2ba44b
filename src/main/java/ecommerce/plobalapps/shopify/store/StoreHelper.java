package ecommerce.plobalapps.shopify.store;

import android.content.Context;
import android.os.Bundle;

import io.reactivex.Observable;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;

import shop127.android.app.R;
import shopbackend.ShopBackend;

/**
 * Loads store data that the app keeps outside the request handler.
 */
public class StoreHelper {
    private final Context context;

    public StoreHelper(Context context) {
        this.context = context;
    }

    /**
     * Loads the exchange rates and sets the selected currency's rate (the app's currency code,
     * against the shop's currency). Emits a Bundle of the rates by currency code.
     */
    public Observable<Bundle> loadCurrencyRates() {
        return Observable.fromCallable(() -> {
            JSONObject rates = ShopBackend.get().currencyRates();
            String details = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.review_client_details), "{}");
            String code = new JSONObject(details).getJSONObject("app").getJSONObject("currency").getString("code");
            AppConfig.settings.getSelectedCurrency().setRate(rates.getDouble(code));
            Bundle bundle = new Bundle();
            for (int i = 0; i < rates.names().length(); i++) {
                bundle.putDouble(rates.names().getString(i), rates.getDouble(rates.names().getString(i)));
            }
            return bundle;
        });
    }
}
