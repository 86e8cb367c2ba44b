/*
 * Picks a success or failure presentation from whether the failure extra is present. Both the
 * button and the back key go through one onBackPressed override, which restarts the configured
 * main menu screen.
 */
package shop127.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import plobalapps.android.baselib.utils.AppConfig;

import shop127.android.app.MainMenuTypeSeven;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;

/**
 * Shown after an order is placed: the thanks and the order number ("orderId"), or the store's
 * [tag_payment_failure] text. Its button and back return to the main menu, closing the checkout
 * screens above it.
 */
public class ThankYouActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        // A non-null failure text switches the title, replaces the message and suppresses the
        // order number.
        String failure = getIntent().getStringExtra(getString(R.string.tag_payment_failure));
        String orderId = getIntent().getStringExtra("orderId");
        setToolbarTitle(getString(failure == null ? R.string.title_thank_you : R.string.title_checkout));
        ((TextView) findViewById(R.id.thank_you_message)).setText(failure == null ? getString(R.string.order_placed) : failure);
        // When the id is null or empty, the order number view keeps whatever the layout gave it.
        if (failure == null && !TextUtils.isEmpty(orderId)) {
            ((TextView) findViewById(R.id.thank_you_order_number)).setText(getString(R.string.myorders_tab_order_no, "#" + orderId));
        }
        findViewById(R.id.btn_thank_you_main_menu).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // Any menu type other than menu_type_7, compared without case, goes to MainMenuTypeThree.
        boolean seven = getString(R.string.menu_type_7).equalsIgnoreCase(AppConfig.settings.getMenu_type());
        Intent intent = new Intent(this, seven ? MainMenuTypeSeven.class : MainMenuTypeThree.class);
        // CLEAR_TOP with SINGLE_TOP pops the screens above an existing main menu instance instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        // This is called after finish so the closing uses the left-in, right-out animation.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }
}
