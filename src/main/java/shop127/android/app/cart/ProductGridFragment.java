package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * A product grid (container "3" of MainActivityContainer). Only created so far; its page comes with its own job.
 */
public class ProductGridFragment extends BaseFragment {
}
