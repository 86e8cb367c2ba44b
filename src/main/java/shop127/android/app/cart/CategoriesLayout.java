package shop127.android.app.cart;

/**
 * The categories tab in its default layout (any layout id but [layout_id_category_2]), also the
 * category part of the search screen: the categories as CategoriesFragment lists them.
 */
public class CategoriesLayout extends CategoriesFragment {
}
