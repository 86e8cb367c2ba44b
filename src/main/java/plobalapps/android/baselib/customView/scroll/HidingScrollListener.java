package plobalapps.android.baselib.customView.scroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Slides a view up out of sight while the list scrolls down, and back when it scrolls up. */
public class HidingScrollListener extends RecyclerView.OnScrollListener {
    private final View view;
    private boolean visible = true;

    public HidingScrollListener(View view) {
        this.view = view;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && visible) {
            view.animate().translationY(-view.getHeight()).setDuration(200);
            visible = false;
        } else if (dy < 0 && !visible) {
            view.animate().translationY(0).setDuration(200);
            visible = true;
        }
    }
}
