/*
 * Passes each scroll position change to one optional listener. Setting a new listener replaces the
 * old one, and null stops the calls.
 */
package plobalapps.android.baselib.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that tells a listener when it scrolls. */
public class PlobalScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;

    public PlobalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // super runs first, so the ScrollView has finished its own handling before the listener
        // sees the new position.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y, oldX, oldY);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY);
    }
}
