/*
 * Lists the app's tabs after the first four in a vertical RecyclerView with dividers. It fetches
 * the tabs from appHelper, removes up to four entries from the front and hands the rest to a
 * TabsAdapter. Any failure during setup is reported, and the root view is still returned.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.ListDividerDecoration;
import plobalapps.android.baselib.utils.ErrorReporter;

import shop127.android.app.R;
import shop127.android.app.adapters.TabsAdapter;

public class TabsTopMoreFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private View rootView;
    private TabsAdapter adapter;
    private JSONArray tabs;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tabs_top_more_layout,
                container, false);

        try {
            initViews();
            tabs = appHelper.getTabs();
            int len = tabs.length();
            // Caps the number of removals at four: seven tabs leave three rows, while three tabs
            // are all removed and leave an empty list.
            if (len > 4) {
                len = 4;
            }

            // skip the first (up to four) tabs
            for (int i = 0; i < len; i++) {
                // Always removes index 0, because each removal shifts the remaining entries
                // forward, and it changes the array returned by getTabs in place.
                tabs.remove(0);
            }

            recyclerView.setHasFixedSize(true);

            recyclerView.addItemDecoration(new ListDividerDecoration(activity));

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(linearLayoutManager);

            // specify an adapter
            adapter = new TabsAdapter(activity, tabs, this);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            new ErrorReporter(activity, e,
                    activity.getResources().getString(R.string.app_id),
                    activity.getResources().getString(R.string.api_key), "").execute();
        }
        return rootView;
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tabs_top_more_layout_list_listview);
    }

    /**
     * Requires that onCreateView got as far as creating the adapter; otherwise adapter is null.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10:
                // Refreshes only for request code 10, a RESULT_OK result and an error extra equal
                // to "0".
                if (resultCode == Activity.RESULT_OK && data.hasExtra("error") && data.getStringExtra("error").equals("0")) {
                    refresh();
                }
                break;
            default:
                break;
        }
    }
}
