package com.kcode.autoscrollviewpager.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.LayoutModel;

/**
 * Stand-in for autoscrollviewpager's banner adapter: one ImageView a banner, filled by the
 * subclass's loadImage(ImageView, int, BannerModel); a tap on a page goes to the listener.
 */
public abstract class BannerAdapter extends PagerAdapter {
    /** Item click listener. */
    public interface OnItemClickListener {
        void onItemClick(int position, BannerModel banner);
    }

    /** The pager showing this adapter, set when AutoScrollViewPager takes it. */
    public ViewPager pager;
    private final Context context;
    private final OnItemClickListener listener;
    private final ArrayList<BannerModel> banners = new ArrayList<>();

    public BannerAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Loads the banner's image into the page's view. */
    public abstract void loadImage(ImageView imageView, int position, BannerModel banner);

    /** Shows the layout's banners. */
    public void showBanners(LayoutModel layout) {
        banners.clear();
        if (layout.getList() != null) {
            banners.addAll(layout.getList());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final BannerModel banner = banners.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(v -> listener.onItemClick(position, banner));
        loadImage(imageView, position, banner);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
