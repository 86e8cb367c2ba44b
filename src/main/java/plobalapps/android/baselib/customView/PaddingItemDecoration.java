/*
 * Converts 4 dp to pixels once at construction and insets each item by that amount on all four
 * sides, so neighbouring items end up 8 dp apart.
 */
package plobalapps.android.baselib.customView;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves a 4dp gap around each item. */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
    private final int padding;

    public PaddingItemDecoration(Context context) {
        // For example, a density of 2.75 gives 11 px.
        padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(padding, padding, padding, padding);
    }
}
