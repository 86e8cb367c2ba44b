package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's page-change base: forwards the pager's page events to a(int,
 * float, int) (scrolled), a(int) (selected) and b(int) (scroll state).
 */
public abstract class PageChangeIndicator implements PageIndicator, ViewPager.OnPageChangeListener {
    public abstract void onScrolled(int position, float positionOffset, int positionOffsetPixels);

    public abstract void onSelected(int position);

    public abstract void onScrollStateChanged(int state);

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        onScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        onSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        onScrollStateChanged(state);
    }
}
