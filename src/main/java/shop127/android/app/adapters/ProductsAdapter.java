/*
 * Binds a caller-owned ProductModel list to strip rows by index, showing each product's title and
 * the price of its first variant. Each bind also sets a click listener that opens
 * ProductDetailsActivity with that product as an extra. The adapter keeps a reference to the
 * caller's list rather than a copy, so later changes show only after the caller notifies the
 * adapter.
 */
package shop127.android.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.EventTracker;

import shop127.android.app.R;
import shop127.android.app.activities.ProductDetailsActivity;

/**
 * A horizontal strip of products (title and price); a tap opens the product.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductHolder> {

    private final Context context;
    private final ArrayList<ProductModel> products;

    public ProductsAdapter(Context context, ArrayList<ProductModel> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductHolder(LayoutInflater.from(context)
                .inflate(R.layout.product_strip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        final ProductModel product = products.get(position);
        holder.title.setText(product.getTitle());
        // A product with a null or empty variant list shows an empty price, which also clears any
        // value a recycled holder still displays.
        if (product.getVariantList() != null && !product.getVariantList().isEmpty()) {
            // The float price of the first variant is turned into a string and formatted by
            // EventTracker.
            holder.price.setText(EventTracker.getInstance(context)
                    .formatPrice(String.valueOf(product.getVariantList().get(0).getPrice())));
        } else {
            holder.price.setText("");
        }
        // The listener is set again on every bind, so a recycled holder opens the product now at
        // its position and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("TAG", product);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * The title and price views are looked up once per inflated row, so binding never searches the
     * layout.
     */
    static class ProductHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        ProductHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.product_strip_item_title);
            price = (TextView) itemView.findViewById(R.id.product_strip_item_price);
        }
    }
}
