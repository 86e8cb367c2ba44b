package plobalapps.android.baselib;

import android.app.Activity;

import plobalapps.android.baselib.utils.EventTracker;

/** Base of the maker's plain activities; the subclass sets eventTracker. */
public class BaseLibActivity extends Activity {
    protected EventTracker eventTracker;
}
