package ru.truba.touchgallery;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

/**
 * Stand-in for touchgallery's Picasso callback that holds an image's progress bar: when the load
 * ends it hides the bar, then runs onLoaded() on success or onFailed() on error.
 */
public abstract class ProgressCallback implements Callback {
    protected ProgressBar progressBar;

    public ProgressCallback(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public abstract void onLoaded();

    public abstract void onFailed();

    @Override
    public void onSuccess() {
        hideProgress();
        onLoaded();
    }

    @Override
    public void onError() {
        hideProgress();
        onFailed();
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
