package plobalapps.android.baselib.customView;

import android.content.Context;
import android.view.View;

/** An empty view that stands at the head of a list. */
public class HeaderView extends View {
    public HeaderView(Context context) {
        super(context);
    }
}
