package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * A product grid (container "3" of MainActivityContainer). The app only creates it: an empty page.
 */
public class ProductGridFragment extends BaseFragment {
}
