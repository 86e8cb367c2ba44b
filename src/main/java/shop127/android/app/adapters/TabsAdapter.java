/*
 * Adapts a JSONArray of tab objects into one-line rows showing each tab's "feature_name". Clicking
 * a row starts a new instance of the host fragment's own activity class, with the tab object
 * passed as a JSON string under "feature_json". The fragment, not the activity, starts it, so the
 * result is delivered to the fragment's onActivityResult.
 */
package shop127.android.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import shop127.android.app.cart.TabsTopMoreFragment;

/**
 * The rows of "More": one per remaining tab. A tap opens the tab's feature on a new main screen,
 * started from the host fragment with request code 10.
 */
public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabHolder> {

    private final Context context;
    private final JSONArray tabs;
    private final TabsTopMoreFragment host;

    public TabsAdapter(Context context, JSONArray tabs, TabsTopMoreFragment host) {
        this.context = context;
        this.tabs = tabs;
        this.host = host;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's one-line list item, whose text view has the id text1.
        return new TabHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        // Every entry must be a JSON object, since optJSONObject yields null otherwise.
        final JSONObject tab = tabs.optJSONObject(position);
        // When "feature_name" is absent, optString gives an empty label.
        holder.label.setText(tab.optString("feature_name"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity that currently hosts the fragment is relaunched, so the new screen
                // has the same class as the current one.
                Intent intent = new Intent(context, host.getActivity().getClass());
                intent.putExtra("feature_json", tab.toString());
                // Request code 10 is what the host fragment receives back with the result.
                host.startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabs.length();
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        final TextView label;

        TabHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
