package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's PageIndicator: an indicator that follows a ViewPager.
 */
public interface PageIndicator {
    void setViewPager(ViewPager view);
}
