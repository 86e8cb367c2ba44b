/*
 * Shows two tab headings, orders and returns, that switch between two content lists by toggling
 * their visibility and highlighting the chosen heading with the title background color. Each list
 * is filled with two rows inflated from layouts, and tapping the image in the first order row
 * opens the order details screen. The toolbar title is set once the service connects.
 */
package shop127.android.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import shop127.android.app.R;

public class MyOrdersActivity extends BaseActivity {

	int defaultTextColor = 0;
	TextView ordersTab = null;
	TextView returnsTab = null;
	LinearLayout ordersLayout = null;
	LinearLayout returnsLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_orders);

		ordersLayout = (LinearLayout) findViewById(R.id.layout_orders);
		returnsLayout = (LinearLayout) findViewById(R.id.layout_returns);
		ordersLayout.setVisibility(View.VISIBLE);
		returnsLayout.setVisibility(View.GONE);
		ordersTab = (TextView) findViewById(R.id.txtView_my_orders);
		// The orders heading's original color is captured before it is recolored, so the
		// unselected heading can be restored to it later.
		defaultTextColor = ordersTab.getTextColors().getDefaultColor();
		ordersTab.setTextColor(getResources().getColor(
				R.color.title_background_color));
		returnsTab = (TextView) findViewById(R.id.txtView_my_returns);

		ordersTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click sets both lists and both heading colors, so repeated taps on the same
				// tab leave the state unchanged.
				ordersLayout.setVisibility(View.VISIBLE);
				returnsLayout.setVisibility(View.GONE);
				ordersTab.setTextColor(getResources().getColor(
						R.color.title_background_color));
				returnsTab.setTextColor(defaultTextColor);

			}
		});

		returnsTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ordersLayout.setVisibility(View.GONE);
				returnsLayout.setVisibility(View.VISIBLE);
				returnsTab.setTextColor(getResources().getColor(
						R.color.title_background_color));
				ordersTab.setTextColor(defaultTextColor);
			}
		});

		addOrderTabs();
		addReturnTabs();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.shopify_left_in,
				R.anim.shopify_right_out);
	}

	/*
	 * method used for showing the Ordered items
	 */

	private void addOrderTabs() {

		// Inflated without a parent, so the row's root layout attributes are dropped and addView
		// gives it the list's default layout params.
		RelativeLayout orderTab = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.my_orders_tab, null);
		ImageView orderImageView = (ImageView) orderTab
				.findViewById(R.id.imgView_order_image);
		orderImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No extras are passed, so the details screen gets no information about which
				// order was tapped.
				Intent ordersDetailsIntent = new Intent(v.getContext()
						.getApplicationContext(),
						MyOrdersDetailsActivity.class);
				startActivity(ordersDetailsIntent);
				overridePendingTransition(R.anim.shopify_left_in,
						R.anim.shopify_right_out);
			}
		});
		ordersLayout.addView(orderTab);
		// The second order row is added without a click listener.
		orderTab = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.my_orders_tab, null);

		ordersLayout.addView(orderTab);

	}

	/*
	 * method used for showing Returned items list
	 */

	private void addReturnTabs() {
		RelativeLayout returnTab = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.my_order_returns_tab, null);
		returnsLayout.addView(returnTab);
		ImageView returnImageView = (ImageView) returnTab
				.findViewById(R.id.imgView_order_return_image);

		// A second returns row is added the same way, also without a listener.
		returnTab = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.my_order_returns_tab, null);
		returnsLayout.addView(returnTab);
	}

	@Override
	protected void onServiceConnected(ComponentName name, IBinder service) {

		setToolbarTitle(Html.fromHtml(getString(R.string.my_orders)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both tabs share the main menu resource, as the other screens here do.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
