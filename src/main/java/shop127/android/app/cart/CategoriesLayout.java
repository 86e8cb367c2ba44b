package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The categories tab in its default layout. The app only creates it: an empty page.
 */
public class CategoriesLayout extends BaseFragment {
}
