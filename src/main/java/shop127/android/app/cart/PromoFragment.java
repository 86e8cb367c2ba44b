package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The web checkout (container "1" of MainActivityContainer). Only created so far; its page comes with its own job.
 */
public class PromoFragment extends BaseFragment {
}
