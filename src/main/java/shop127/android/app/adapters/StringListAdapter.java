package shop127.android.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over a list of strings.
 */
public class StringListAdapter extends ArrayAdapter<String> {

    public StringListAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }
}
