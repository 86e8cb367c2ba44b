package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The "More" feature. Only created so far; its page comes with its own job.
 */
public class MoreLayout extends BaseFragment {
}
