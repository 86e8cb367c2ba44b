/*
 * Works ProductStore's cart and wish list directly, using lines and products that carry only the
 * ids the store matches on: variant ids for cart lines and product ids for the wish list. The
 * tests check positions, merged quantities and how the remaining entries shift after a removal.
 */
package plobalapps.android.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;

/** The local cart (lines told apart by variant id) and the wish list (by product id). */
@RunWith(RobolectricTestRunner.class)
public class ProductStoreTest {
    private ProductStore store;

    @Before
    public void setUp() {
        store = ProductStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A line with no product, only a variant id and a quantity, is enough for the cart operations
     * tested here.
     */
    private static ShoppingCartItem line(String variantId, int quantity) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.setVariant_id(variantId);
        item.setQuantity(quantity);
        return item;
    }

    private static ProductModel product(String id) {
        ProductModel product = new ProductModel();
        product.setProduct_id(id);
        return product;
    }

    @Test
    public void addingAVariantAgainAddsToItsLine() {
        store.addToCart(line("v1", 1));
        store.addToCart(line("v2", 1));
        // Adding v2 again adds its quantity to the existing line (1 + 2 = 3). The line stays at
        // position 1 instead of becoming a third line.
        store.addToCart(line("v2", 2));

        assertEquals(2, store.getCartItems().size());
        assertEquals(1, store.getCartPosition("v2"));
        assertEquals(3, store.getCartItems().get(1).getQuantity());
        assertEquals(1, store.getCartItems().get(0).getQuantity());
    }

    @Test
    public void updateAndDeleteChangeOnlyTheLineOfTheirVariant() {
        store.addToCart(line("v1", 1));
        store.addToCart(line("v2", 1));

        // updateCartItem sets the quantity to 5 rather than adding to it, and returns true because
        // v2 is in the cart.
        assertTrue(store.updateCartItem("v2", 5));
        assertTrue(store.deleteCartItem("v1"));

        // Deleting v1 from position 0 shifts v2 down to position 0.
        assertEquals(-1, store.getCartPosition("v1"));
        assertEquals(0, store.getCartPosition("v2"));
        assertEquals(5, store.getCartItems().get(0).getQuantity());
    }

    @Test
    public void aVariantNotInTheCartHasPositionMinusOneAndChangesNothing() {
        store.addToCart(line("v1", 2));

        // An unknown variant gets position -1, and both update and delete return false without
        // touching the existing line.
        assertEquals(-1, store.getCartPosition("v9"));
        assertFalse(store.updateCartItem("v9", 7));
        assertFalse(store.deleteCartItem("v9"));
        assertEquals(1, store.getCartItems().size());
        assertEquals(2, store.getCartItems().get(0).getQuantity());
    }

    @Test
    public void cartQuantityIsThatOfTheChosenVariant() {
        // The product has only its variant ids. The index passed to getCartQuantity picks the
        // variant id, and that id's line gives the quantity: index 0 means v1, so 2.
        ProductModel product = new Gson().fromJson("{\"product_id\":\"p1\",\"variantList\":"
                + "[{\"variants_Id\":\"v1\"},{\"variants_Id\":\"v2\"}]}", ProductModel.class);
        store.addToCart(line("v1", 2));
        store.addToCart(line("v2", 3));

        assertEquals(2, store.getCartQuantity(product, 0));
        assertEquals(3, store.getCartQuantity(product, 1));
    }

    @Test
    public void wishListTogglesByProductIdAndPositionFollows() {
        // toggleWishList returns true when it adds a product and false when it removes one.
        assertTrue(store.toggleWishList(product("p1")));
        assertTrue(store.toggleWishList(product("p2")));
        assertEquals(1, store.getWishListPosition(product("p2")));

        assertFalse(store.toggleWishList(product("p1")));

        // After p1 is removed, p2 moves from index 1 to 0. Positions are found by product id,
        // because each lookup here uses a new ProductModel.
        assertEquals(-1, store.getWishListPosition(product("p1")));
        assertEquals(0, store.getWishListPosition(product("p2")));
        assertEquals(1, store.getWishList().size());
    }
}
