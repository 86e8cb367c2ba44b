package shop127.android.app.cart;

import plobalapps.android.baselib.BaseFragment;

/**
 * The categories tab in its default layout. Only created so far; its page comes with its own job.
 */
public class CategoriesLayout extends BaseFragment {
}
