package ru.truba.touchgallery;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

/**
 * Stand-in for touchgallery's Picasso callback that holds an image's progress bar: when the load
 * ends it hides the bar, then runs a() on success or b() on error.
 */
public abstract class b_2 implements Callback {
    protected ProgressBar a;

    public b_2(ProgressBar progressBar) {
        this.a = progressBar;
    }

    public abstract void a();

    public abstract void b();

    @Override
    public void onSuccess() {
        hideProgress();
        a();
    }

    @Override
    public void onError() {
        hideProgress();
        b();
    }

    private void hideProgress() {
        if (a != null) {
            a.setVisibility(View.GONE);
        }
    }
}
