package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's page-change base: forwards the pager's page events to a(int,
 * float, int) (scrolled), a(int) (selected) and b(int) (scroll state).
 */
public abstract class a_2 implements PageIndicator, ViewPager.OnPageChangeListener {
    public abstract void a(int position, float positionOffset, int positionOffsetPixels);

    public abstract void a(int position);

    public abstract void b(int state);

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        a(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        a(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        b(state);
    }
}
