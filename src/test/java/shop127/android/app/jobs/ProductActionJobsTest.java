/*
 * Drives the product action controls on home-screen cards under Robolectric and checks their
 * effects on the shared ProductStore, toasts, started intents, the variant chooser dialog and the
 * host's cart badge. Each test first writes a JSON list of actions into the preference named by
 * R.string.product_actions_home and then opens home, so the cards are built from that list. ICONS
 * gives a row of heart, share and cart icons, and STEPPER gives a plus/minus quantity stepper. The
 * helpers read state back as plain strings, such as cart lines or chip rows with brackets around
 * the selection, so assertions can compare whole snapshots. The chooser helpers act on whichever
 * dialog Robolectric recorded last.
 */
package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shop127.android.app.AppHost.offline;
import static shop127.android.app.AppHost.tap;
import static shop127.android.app.AppHost.tapText;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.ProductStore;
import shop127.android.app.R;

/** Shared product jobs where they are first reached: the cards of the sample app's home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProductActionJobsTest extends HomeScreenBase {

    /**
     * Three icon actions, all on layout 1. Their order fixes the child index that icon() uses: 0
     * is the heart, 1 is share, 2 is the cart.
     */
    private static final String ICONS = "[{\"type\":\"fav\",\"layout_id\":\"1\"},{\"type\":\"share\",\"layout_id\":\"1\"},"
            + "{\"type\":\"addtocart\",\"layout_id\":\"1\"}]";
    /**
     * A single addtocart action on layout 2. The tests use it to get the plus/minus stepper and
     * its quantity label instead of the cart icon.
     */
    private static final String STEPPER = "[{\"type\":\"addtocart\",\"layout_id\":\"2\"}]";

    private void openHome(String productActions) throws Exception {
        // commit() writes synchronously, unlike apply(), so the action list is stored before
        // openHome() builds the cards.
        prefs.edit().putString(app.getString(R.string.product_actions_home), productActions).commit();
        openHome();
    }

    /** The action icon at index (0 heart, 1 share, 2 cart) on the card of this product. */
    private View icon(String title, int index) {
        return ((ViewGroup) card(title).findViewById(R.id.product_action_linearLayout)).getChildAt(index);
    }

    private String quantity(String title) {
        // Reads the stepper's count label as text, for example "0" before any plus tap.
        return ((TextView) card(title).findViewById(R.id.product_item_addtocart_total_quantity)).getText().toString();
    }

    /** The cart as "variant id x quantity" lines. */
    private List<String> cart() {
        // One string per cart item: variant 1001 with quantity 1 becomes "1001 x1", so a whole
        // cart compares equal to a list.
        List<String> lines = new ArrayList<>();
        for (ShoppingCartItem item : ProductStore.getInstance(app).getCartItems()) {
            lines.add(item.getVariant_id() + " x" + item.getQuantity());
        }
        return lines;
    }

    private String toast() {
        // Only the most recent toast is visible, so each toast assertion has to follow the tap it
        // checks.
        return ShadowToast.getTextOfLatestToast();
    }

    private Dialog chooser() {
        // Returns null when no dialog has opened yet; the offline test relies on this to show the
        // chooser never appeared.
        return ShadowDialog.getLatestDialog();
    }

    private void chip(String value) {
        // Selects an option value by tapping the view that shows this text anywhere in the
        // chooser's window.
        tapText(chooser().getWindow().getDecorView(), value);
    }

    /** Per option of the chooser: its title, then its values, the selected ones in brackets. */
    private String options() {
        StringBuilder out = new StringBuilder();
        ViewGroup all = chooser().findViewById(R.id.activity_product_options_LinearLayout);
        // Selection is judged by text colour: a chip drawn in border_style_text_color counts as
        // selected.
        int selected = ContextCompat.getColor(app, R.color.border_style_text_color);
        for (int i = 0; i < all.getChildCount(); i++) {
            // Each option row starts with its title and a colon, for example "Select Size:".
            out.append(((TextView) all.getChildAt(i).findViewById(R.id.action_product_details_option_1_TextView)).getText()).append(':');
            ViewGroup chips = all.getChildAt(i).findViewById(R.id.action_product_details_option_1_FlowLayout);
            for (int j = 0; j < chips.getChildCount(); j++) {
                TextView chip = chips.getChildAt(j).findViewById(R.id.product_options_textView);
                // Every value is appended after a space, with selected ones wrapped in brackets,
                // so a row reads "Select Size: [S] M L".
                out.append(' ').append(chip.getCurrentTextColor() == selected ? "[" + chip.getText() + "]" : chip.getText());
            }
            // The separator goes only between rows, so there is no trailing "; " after the last
            // option.
            out.append(i + 1 < all.getChildCount() ? "; " : "");
        }
        return out.toString();
    }

    @Test
    public void tappingHeartAddsTheProductToFavouritesAndTappingAgainRemovesIt() throws Exception {
        openHome(ICONS);
        // The first tap adds product 10 to the wish list. The second tap on the same heart toggles
        // it back out.
        tap(icon("Linen Shirt", 0));
        assertEquals(app.getString(R.string.adding_to_wishlist), toast());
        assertEquals(1, ProductStore.getInstance(app).getWishList().size());
        assertEquals("10", ProductStore.getInstance(app).getWishList().get(0).getProduct().getProduct_id());

        tap(icon("Linen Shirt", 0));
        assertEquals(app.getString(R.string.remove_from_wishlist), toast());
        assertTrue(ProductStore.getInstance(app).getWishList().isEmpty());
    }

    @Test
    public void tappingShareOffersTheProductLinkToShare() throws Exception {
        openHome(ICONS);
        // Share starts an ACTION_CHOOSER that wraps a plain-text ACTION_SEND. The expected text
        // ends with the store's web page for the product.
        tap(icon("Linen Shirt", 1));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Sharing Linen Shirt via shop127", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Look at this on shop127: Linen Shirt\n\nhttps://sample-store.example/products/linen-shirt",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void sharingWithDeepLinksOffersTheAppLink() throws Exception {
        // With deep linking enabled in the app details, the shared link becomes an app link built
        // on product id 10 instead of the store page.
        details.put("is_deep_linking_enable", true);
        openHome(ICONS);
        tap(icon("Linen Shirt", 1));
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this on shop127: Linen Shirt\n\nhttps://shop127.android.app/product/10",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void tappingCartIconOfProductWithOptionsOpensTheChooserOnItsFirstVariant() throws Exception {
        openHome(ICONS);
        // A product with options opens the chooser instead of adding directly. Its first variant's
        // values, S and Navy, start selected, and nothing reaches the cart until Add is tapped.
        tap(icon("Striped Navy Tee", 2));
        assertTrue(chooser().isShowing());
        assertEquals("Select Size: [S] M L; Select Color: [Navy] Red", options());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void tappingCartIconOfSoldOutProductSaysSoAndAddsNothing() throws Exception {
        openHome(ICONS);
        tap(icon("Sunglasses Aviator", 2));
        // only the wait dialog was shown, and it is closed
        assertFalse(chooser().isShowing());
        assertEquals("This product is sold out.", toast());
        assertTrue(cart().isEmpty());
        // The cart badge in the main activity stays at "0" because nothing was added.
        assertEquals("0", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
    }

    @Test
    public void tappingCartIconOfflineSaysNoInternet() throws Exception {
        openHome(ICONS);
        // Going offline only after home has loaded means the refusal comes from the cart action
        // itself. No dialog was ever created, so chooser() returns null.
        offline(true);
        tap(icon("Linen Shirt", 2));
        assertEquals(app.getString(R.string.internet_unavailble), toast());
        assertNull(chooser());
    }

    @Test
    public void tappingPlusAddsOneOfTheFirstVariantAndCountsItInTheCart() throws Exception {
        openHome(STEPPER);
        assertEquals("0", quantity("Linen Shirt"));
        // On the stepper, plus adds one unit of the first variant (1001) with no chooser. It
        // updates the card's label, the toast and the badge together.
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_plus));
        assertEquals(Arrays.asList("1001 x1"), cart());
        assertEquals("1", quantity("Linen Shirt"));
        assertEquals("Added to cart.", toast());
        // the host's cart badge
        assertEquals("1", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
    }

    @Test
    public void tappingMinusLowersTheQuantityThenRemovesTheLine() throws Exception {
        openHome(STEPPER);
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_plus));
        // Two taps bring the quantity to 2, so the next minus shows a decrement and the one after
        // shows the removal.
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_plus));
        assertEquals("2", quantity("Linen Shirt"));

        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_minus));
        assertEquals(Arrays.asList("1001 x1"), cart());
        assertEquals("1", quantity("Linen Shirt"));

        // Minus at quantity 1 removes the cart line rather than keeping a zero-quantity item, and
        // the badge returns to "0".
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_minus));
        assertTrue(cart().isEmpty());
        assertEquals("0", quantity("Linen Shirt"));
        assertEquals("0", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
    }

    @Test
    public void tappingMinusOfflineSaysNoInternetAndKeepsTheCart() throws Exception {
        openHome(STEPPER);
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_plus));
        // Offline is switched on only after the first add, so the minus is the refused call; the
        // cart and the label keep quantity 1.
        offline(true);
        tap(card("Linen Shirt").findViewById(R.id.product_item_addtocart_minus));
        assertEquals(app.getString(R.string.internet_unavailble), toast());
        assertEquals(Arrays.asList("1001 x1"), cart());
        assertEquals("1", quantity("Linen Shirt"));
    }

    @Test
    public void tappingChipClearsLaterOptionsSoAddAsksForThem() throws Exception {
        openHome(ICONS);
        tap(icon("Striped Navy Tee", 2));
        // Choosing L in the first option clears the Color selection that follows it, so neither
        // Navy nor Red is bracketed.
        chip("L");
        assertEquals("Select Size: S M [L]; Select Color: Navy Red", options());

        tap(chooser().findViewById(R.id.btn_add_edited_item));
        // Add with an option unset keeps the dialog open and toasts please_select followed by the
        // missing option's name, here "Color".
        assertEquals(app.getString(R.string.please_select) + "Color", toast());
        assertTrue(chooser().isShowing());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void tappingAddPutsTheChosenVariantInTheCartAndCloses() throws Exception {
        openHome(ICONS);
        tap(icon("Striped Navy Tee", 2));
        chip("L");
        // L together with Red resolves to variant 203, which is added with quantity 1 before the
        // chooser closes.
        chip("Red");
        tap(chooser().findViewById(R.id.btn_add_edited_item));
        assertFalse(chooser().isShowing());
        assertEquals(Arrays.asList("203 x1"), cart());
        assertEquals("Added to cart.", toast());
        assertEquals("1", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
    }

    @Test
    public void tappingAddWithoutChoosingAddsTheFirstVariant() throws Exception {
        openHome(ICONS);
        tap(icon("Linen Shirt", 2));
        // The chooser opens with the first variant preselected, so Add without touching a chip
        // adds 1001.
        tap(chooser().findViewById(R.id.btn_add_edited_item));
        assertEquals(Arrays.asList("1001 x1"), cart());
    }

    @Test
    public void tappingCancelClosesTheChooserWithoutAdding() throws Exception {
        openHome(ICONS);
        tap(icon("Linen Shirt", 2));
        // A chip is changed before cancelling, to show that a selection alone puts nothing in the
        // cart.
        chip("XL");
        tap(chooser().findViewById(R.id.btn_cancel_edit_item));
        assertFalse(chooser().isShowing());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void dependentOptionsOfferOnlyCombinationsThatExist() throws Exception {
        // With dependent options on, choosing L leaves only Red in the Color row, because only
        // combinations that exist are offered.
        details.put("is_dependant_product_options", true);
        openHome(ICONS);
        tap(icon("Striped Navy Tee", 2));
        chip("L");
        assertEquals("Select Size: S M [L]; Select Color: Red", options());
        chip("Red");
        tap(chooser().findViewById(R.id.btn_add_edited_item));
        assertEquals(Arrays.asList("203 x1"), cart());
    }

    @Test
    public void otherHomeLayoutChooserAddsTheChosenVariant() throws Exception {
        // Sets the home feature's layout_id to 1, so the cards come from the other home layout,
        // whose chooser and stepper are checked separately.
        homeFeature("layout_id", "1");
        openHome(ICONS);
        tap(icon("Graphic Tee Sunset", 2));
        // This product has a single Size option, with S selected first.
        assertEquals("Select Size: [S] M", options());
        chip("M");
        tap(chooser().findViewById(R.id.btn_add_edited_item));
        assertFalse(chooser().isShowing());
        assertEquals(Arrays.asList("402 x1"), cart());
    }

    @Test
    public void otherHomeLayoutStepperCountsOnTheTappedCard() throws Exception {
        homeFeature("layout_id", "1");
        openHome(STEPPER);
        tap(card("Graphic Tee Sunset").findViewById(R.id.product_item_addtocart_plus));
        assertEquals(Arrays.asList("401 x1"), cart());
        assertEquals("1", quantity("Graphic Tee Sunset"));
        // Only the tapped card's label changes and Linen Shirt stays at "0", so the stepper counts
        // per product on this layout too.
        assertEquals("0", quantity("Linen Shirt"));

        tap(card("Graphic Tee Sunset").findViewById(R.id.product_item_addtocart_minus));
        assertTrue(cart().isEmpty());
        assertEquals("0", quantity("Graphic Tee Sunset"));
    }
}
