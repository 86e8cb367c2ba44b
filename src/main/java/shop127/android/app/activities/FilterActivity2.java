package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import plobalapps.android.baselib.model.FilterModel;

import shop127.android.app.R;

/**
 * Product-list filters: each filter's values as check boxes. Apply returns the filters with the
 * chosen values as [list]; back returns nothing.
 */
public class FilterActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<FilterModel> filters = (ArrayList<FilterModel>) getIntent().getSerializableExtra(getString(R.string.list));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (final FilterModel filter : filters) {
            TextView name = new TextView(this);
            name.setText(filter.getName());
            column.addView(name);
            for (final String value : filter.getValues()) {
                CheckBox box = new CheckBox(this);
                box.setText(value);
                box.setChecked(filter.isSelected(value));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        filter.setSelected(value, checked);
                    }
                });
                column.addView(box);
            }
        }
        Button apply = new Button(this);
        apply.setText(R.string.filter_apply);
        apply.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(getString(R.string.list), filters));
            finish();
        });
        column.addView(apply);
        ScrollView page = new ScrollView(this);
        page.addView(column);
        setContentView(page);
        setToolbarTitle(getString(R.string.filter_title));
    }
}
