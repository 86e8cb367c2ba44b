package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;

/** Finds a product's variant by its id. */
public class VariantResolver {
    private static final VariantResolver instance = new VariantResolver();

    public static VariantResolver getInstance(Context context) {
        return instance;
    }

    /** Index of the variant with this id in the product's variant list, or -1. */
    public int findIndex(ProductModel product, String variantId) {
        ArrayList<Variant> variants = product.getVariantList();
        for (int i = 0; variants != null && i < variants.size(); i++) {
            if (variants.get(i).getVariants_Id() != null && variants.get(i).getVariants_Id().equals(variantId)) {
                return i;
            }
        }
        return -1;
    }

    /** The variant with this id, or null. */
    public Variant resolve(ProductModel product, String variantId) {
        int index = findIndex(product, variantId);
        return index == -1 ? null : product.getVariantList().get(index);
    }
}
