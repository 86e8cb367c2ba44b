package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The web checkout (container "1" of MainActivityContainer). The app only creates it: an empty page.
 */
public class PromoFragment extends BaseFragment {
}
