package plobalapps.android.baselib.customView;

import android.content.Context;
import android.view.View;

/** An empty view that stands at the foot of a list. */
public class FooterView extends View {
    public FooterView(Context context) {
        super(context);
    }
}
