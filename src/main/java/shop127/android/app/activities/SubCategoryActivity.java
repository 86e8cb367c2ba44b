package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.LayoutModel;

import shop127.android.app.R;

/**
 * A sub-category's products under its title ([title]): the product list, given the category id
 * and CategoryModel of the row's LayoutModel ([categorymodel]).
 */
public class SubCategoryActivity extends ProductActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CategoryModel category = ((LayoutModel) getIntent().getSerializableExtra(getString(R.string.categorymodel))).getCategoryModel();
        setIntent(new Intent(getIntent()).putExtra("ID", category.getCategory_id())
                .putExtra(getString(R.string.categorymodel), category));
        super.onCreate(savedInstanceState);
    }
}
