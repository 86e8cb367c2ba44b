package com.kcode.autoscrollviewpager.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for autoscrollviewpager's AutoScrollViewPager: a ViewPager that moves to the next page
 * (after the last, back to the first) every interval while it is on screen.
 */
public class AutoScrollViewPager extends ViewPager {
    private int intervalMs;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                setCurrentItem((getCurrentItem() + 1) % count);
            }
            postDelayed(this, intervalMs);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's pages, moving on every intervalMs milliseconds (0: never). */
    public void setAdapter(BannerAdapter adapter, int intervalMs) {
        adapter.pager = this;
        setAdapter(adapter);
        this.intervalMs = intervalMs;
        restart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    private void restart() {
        removeCallbacks(next);
        if (intervalMs > 0) {
            postDelayed(next, intervalMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
