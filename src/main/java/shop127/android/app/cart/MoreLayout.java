package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The "More" feature. The app only creates it: an empty page.
 */
public class MoreLayout extends BaseFragment {
}
