/*
 * Shows a fixed order details layout. It sets the toolbar title once the service connects,
 * inflates the shared main menu and plays the back transition when leaving.
 */
package shop127.android.app.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Menu;

import shop127.android.app.R;

public class MyOrdersDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_details);
	}

	@Override
	protected void onServiceConnected(ComponentName name, IBinder service) {
		setToolbarTitle(Html.fromHtml(getString(R.string.order_details)));

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.shopify_left_in,
				R.anim.shopify_right_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
