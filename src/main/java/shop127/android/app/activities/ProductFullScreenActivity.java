/*
 * Builds a ViewPager in code over the URL list from the intent, with an anonymous PagerAdapter
 * that inflates one pager_item page per URL and hands each image to Picasso. Pages are added to
 * the container when instantiated and removed in destroyItem, and the page view itself serves as
 * the adapter's key object. The starting page is set only after the adapter is attached and the
 * pager is the content view.
 */
package shop127.android.app.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import shop127.android.app.R;

/**
 * A product's images ("imageUrls") full screen, one a page, opening at "position". Back closes it.
 */
public class ProductFullScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is read once and captured by the adapter, and getCount dereferences it, so the
        // "imageUrls" extra must be present.
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("imageUrls");
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This works because instantiateItem returns the inflated page itself as its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.pager_item, container, false);
                final ImageView image = (ImageView) page.findViewById(R.id.pager_item_imageView);
                ProgressBar progress = (ProgressBar) page.findViewById(R.id.pager_item_progressBar);
                Picasso.with(ProductFullScreenActivity.this).load(urls.get(position)).into(image, new ru.truba.touchgallery.ProgressCallback(progress) {
                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onFailed() {
                        // On a failed load, the product placeholder drawable replaces the image.
                        image.setImageResource(R.drawable.icon_product_no_image);
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
        // Without a "position" extra, the pager opens at index 0.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
