package shop127.android.app.cart;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import plobalapps.android.fragments.ShopFeatureFragment;

/**
 * The web checkout (container "1" of MainActivityContainer): the checkout's web page,
 * elements_json.webview_url of "feature_details" when given, else the web page of the checkout
 * that the shop module holds (the one request 43 or the payment modes' request 26 prepared).
 */
public class PromoFragment extends ShopFeatureFragment {

    @Override
    protected String url() {
        String url = super.url();
        return url.isEmpty() ? SDKUtility.getInstance(getActivity()).getCheckoutNew().webUrl : url;
    }
}
