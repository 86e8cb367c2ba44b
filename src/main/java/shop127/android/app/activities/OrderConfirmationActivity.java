/*
 * Builds the order summary shown before payment. onCreate wires the views and a Messenger and
 * shows the cart's total item quantity. Once the service connects, the address extra is displayed
 * and request 27 is sent with TAG list, and ConfirmationHandler routes the reply to
 * handleResponse. handleResponse stores the order lines, draws them with a signed running total
 * and saves them in the product store. The continue button forwards the address, the buy-now flag
 * and the current order lines to the payment options screen.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.ShoppingCartItem;

import shop127.android.app.R;
import shop127.android.app.config.AppController;

/**
 * Order summary step before payment options, opened by the address step for a checkout with
 * nothing to ship. It shows the address, the item count and the order lines fetched from the
 * service with a running total, and links to change or add an address.
 */
public class OrderConfirmationActivity extends BaseActivity {

	private LinearLayout itemsLayout;
	/**
	 * Starts empty and is replaced by the service reply; its value at tap time is what the
	 * continue button sends to payment.
	 */
	private ArrayList<OrderDetailsItemModel> orderDetailItems;

	private Button continueButton = null;

	private ArrayList<ShoppingCartItem> cartItems = null;
	private ProductStore cartManager;
	private AppController appSettings;
	private boolean isFromBuyNow = false;

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics screen event is sent on every resume, not just the first display.
		trackScreen();
	}

	private void trackScreen() {
		try {
			EventTracker tracker = EventTracker.getInstance(this);
			JSONObject action = new JSONObject();
			String featureName = getString(R.string.tag_analytics_order_confirmation);
			action.put(getString(R.string.tag_analytics_feature_name), featureName);
			action.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(getString(R.string.tag_analytics_macro_platform),
					getString(R.string.tag_analytics_macro_value_platform));
			tracker.trackScreen(map, action);
		} catch (Exception e) {
			// Failures here are reported with an empty api key, unlike the other handlers in this
			// class.
			new ErrorReporter(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName())
					.execute();
		}
	}

	TextView addressLine1, addressLine2, addressLine3, addressLine4, mobileNumberView, addressLine5;
	TextView editAddressView;
	TextView addAddressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirmation);
		// initialise the complete layout
		Intent receivedIntent = getIntent();
		if (receivedIntent != null) {
			if (receivedIntent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
				isFromBuyNow = receivedIntent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
			}
		}
		DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
		cartManager = ProductStore.getInstance(this);
		appSettings = AppController.getInstance(this);
		// Created before the service connects, so the reply to the request sent in
		// onServiceConnected has a handler to reach.
		messenger = new Messenger(new ConfirmationHandler());
		itemsLayout = (LinearLayout) findViewById(R.id.order_confirmation_order_details_items_LinearLayout);
		orderDetailItems = new ArrayList<OrderDetailsItemModel>();
		addressLine1 = (TextView) findViewById(R.id.txtView_Address_line_1);
		addressLine2 = (TextView) findViewById(R.id.txtView_Address_line_2);
		addressLine3 = (TextView) findViewById(R.id.txtView_Address_line_3);
		addressLine4 = (TextView) findViewById(R.id.txtView_Address_line_4);
		addressLine5 = (TextView) findViewById(R.id.txtView_Address_line_5);
		mobileNumberView = (TextView) findViewById(R.id.txtView_mobile_number_value);
		editAddressView = (TextView) findViewById(R.id.txtView_edit_change_address);

		editAddressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(OrderConfirmationActivity.this, MyAddressesActivity.class);
				in.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
				startActivity(in);
				// This screen is closed when changing the address, while adding an address leaves
				// it on the back stack.
				finish();
				overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});
		addAddressView = (TextView) findViewById(R.id.txtView_add_address);
		addAddressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(OrderConfirmationActivity.this, EditAddressActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});
		continueButton = (Button) findViewById(R.id.btn_continue_to_payment);
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addressIntent = getIntent();
				// The address is read from this activity's launching intent at click time and
				// passed on unchanged; it is null if that extra is absent.
				AddressModel add = (AddressModel) addressIntent.getSerializableExtra(getString(R.string.add));

				Intent paymentActivityIntent = new Intent(getApplicationContext(), PaymentOptionsActivity.class);
				paymentActivityIntent.putExtra(getString(R.string.add), add);
				paymentActivityIntent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);

				paymentActivityIntent.putExtra(getString(R.string.list), orderDetailItems);
				startActivity(paymentActivityIntent);
				overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});

		final TextView view = (TextView) findViewById(R.id.txt_item_count);
		cartItems = cartManager.getCartItems();

		// The item count is the sum of quantities, not of lines: two lines with quantities 2 and 3
		// show 5. An empty or missing cart hides the label.
		if (cartItems != null && cartItems.size() > 0) {
			int total = 0;
			for (int i = 0; i < cartItems.size(); i++) {
				try {
					// A failure on one item is reported and the loop continues, so that item
					// simply adds nothing.
					total = total + cartItems.get(i).getQuantity();
				} catch (Exception e) {
					new ErrorReporter(this, e, getResources().getString(R.string.app_id),
							getResources().getString(R.string.api_key), getClass().getSimpleName())
									.execute();
				}
			}
			view.setText(String.format(getString(R.string.msg_items_count_normal), String.valueOf(total)));
		} else
			view.setVisibility(View.GONE);

	}

	@Override
	public void sendRequest(int reqId, Bundle extras) {

		// Every request from this screen carries its own messenger, so replies go to
		// ConfirmationHandler.
		sendRequest(reqId, extras, messenger);
	}

	/**
	 * Method to, handle the response received (Also helper methods are used to
	 * act as callbacks, when response is received)
	 */
	private void handleResponse(Message msg) {
		try {

			Bundle intentData = msg.getData();
			// Replies without a true REQUEST_STATUS, or with a different TAG, are ignored; the TAG
			// comparison ignores case.
			if (intentData.getBoolean("REQUEST_STATUS")) {
				String dataIdentifier = intentData.getString("TAG");
				if (dataIdentifier.equalsIgnoreCase(getString(R.string.list))) {
					// orderDetailItems is replaced even when the reply list is empty, and only a
					// non-empty list is drawn and saved to the product store.
					orderDetailItems = (ArrayList<OrderDetailsItemModel>) intentData.getSerializable(getResources()
							.getString(R.string.list));
					if (orderDetailItems != null && orderDetailItems.size() > 0) {
						displayItems();
						cartManager.setOrderDetails(orderDetailItems);
					}
				}
			}
		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	private void displayItems() {
		// Clearing first lets a repeated reply redraw the list instead of appending to it.
		itemsLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView name, value;
		OrderDetailsItemModel item;
		float total = 0;
		for (int i = 0; i < orderDetailItems.size(); i++) {
			item = orderDetailItems.get(i);
			View itemLayout = inflater.inflate(R.layout.order_details_item, null);
			name = (TextView) itemLayout.findViewById(R.id.order_details_item_name_textview);
			value = (TextView) itemLayout.findViewById(R.id.order_details_item_value_textview);
			name.setText(item.getName());
			value.setText(appHelper.formatPrice(String.valueOf(item.getAmount())));
			// Lines flagged as add count up and the rest count down. For example, amounts 100
			// (add), 15 (add) and 10 (not add) give a total of 105, while each row still shows its
			// unsigned amount.
			if (item.isAdd())
				total += item.getAmount();
			else
				total -= item.getAmount();

			itemsLayout.addView(itemLayout);
		}

		((TextView) findViewById(R.id.txt_order_final_total_value)).setText(appHelper.formatPrice(String.valueOf(total)));
	}

	@Override
	protected void onServiceConnected(ComponentName name, IBinder service) {
		try {

			handleIntent(getIntent());

			Bundle extras = new Bundle();
			extras.putString("TAG", getResources().getString(R.string.list));
			// Request id 27 must match the case in ConfirmationHandler, which is the only id it
			// handles.
			sendRequest(27, extras);

		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	private Messenger messenger;

	/** Shows the address the address step gave (extra str(add)): name, street, city and zip, state, country, phone. */
	private void handleIntent(Intent intent) {
		AddressModel address = (AddressModel) intent.getSerializableExtra(getString(R.string.add));
		if (address != null) {
			addressLine1.setText(address.getFirst_name() + " " + address.getLast_name());
			addressLine2.setText(address.getAddress1());
			// City and pincode share one line, separated by a space; with no address extra, every
			// line keeps its layout text.
			addressLine3.setText(address.getCity() + " " + address.getPincode());
			addressLine4.setText(address.getState());
			addressLine5.setText(address.getCountry());
			mobileNumberView.setText(address.getMobile());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The toolbar's up arrow is routed to the same exit as back, so both report RESULT_OK.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private void finishWithResult() {
		try {
			// RESULT_OK is set on every exit through back or the toolbar, whether or not the order
			// went ahead.
			setResult(RESULT_OK, new Intent());
			finish();
			overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	/**
	 * The handler runs on the looper of the thread that created it, here the main thread in
	 * onCreate, so handleResponse can touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private class ConfirmationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 27:
				handleResponse(msg);
				break;

			default:
				break;
			}
		}

	}

}
