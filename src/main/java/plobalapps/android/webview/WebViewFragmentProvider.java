package plobalapps.android.webview;

import android.support.v4.app.Fragment;

import plobalapps.android.fragments.ShopFeatureFragment;

/** Gives the fragment of a web-view feature. */
public class WebViewFragmentProvider {

    /** Every web-view layout is shown by ShopFeatureFragment. */
    public Fragment getFragment(String layoutId) {
        return new ShopFeatureFragment();
    }
}
