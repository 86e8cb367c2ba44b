/*
 * Shows the signed-in shopper's profile screen and drives login, logout and navigation to their
 * orders, addresses and favorites. Each piece of data comes from a request sent through the host
 * BaseActivity with a Messenger as the reply address, and ProfileHandler routes each reply to a
 * handler by its request code. refresh asks for the login state (8), and a logged-in reply
 * triggers the customer-details (49) and order-history (48) requests. The login button's text
 * holds the current login state, and dialogShowing, progressDialog and the two layouts are shared
 * across these callbacks.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.buy3.model.Customer;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CleverTapHelper;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.model.WishListItem;

import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.LoginActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.TrackOrderActivity;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AnalyticsTracker;
import shop127.android.app.config.LogUtil;

/**
 * Fragment whose UI state is set almost entirely by asynchronous replies from the host activity
 * rather than by local data.
 */
public class ProfileFragment extends BaseFragment
{

	private View rootView = null;
	private LayoutInflater inflater = null;

	private TextView userNameView;
	private TextView userEmailView;
	private RelativeLayout ordersLayout;
	private RelativeLayout addressLayout;
	private RelativeLayout favoritesLayout;
	private Customer customer;
	private ArrayList<WishListItem> wishList = null;
	/**
	 * Non-cancelable spinner shown while a logout request is pending; handleLoginStatus dismisses
	 * it when the reply arrives.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set while a logout dialog is open so that repeated access-denied replies do not stack
	 * several session-expiry dialogs.
	 */
	private boolean dialogShowing = false;
	/**
	 * Reply address passed with every request; replies land in ProfileHandler on the thread that
	 * created it.
	 */
	private Messenger messenger;
	private CheckBox notificationCheckBox;
	private boolean notificationsEnabled = true;
    private AnalyticsTracker sessionManager;
	/**
	 * Tells the listener that an action has to be performed.
	 */
	private ActionCallback callback;
	private Button loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtil.log("ProPg-onCreateView");
		this.inflater = inflater;
		// rootView must exist before initViews runs, because every view lookup and listener there
		// goes through rootView.
		rootView = this.inflater.inflate(R.layout.fragment_profile_35, null);
		// initViews ends with refresh, so the login-state and wish-list requests go out while the
		// view is still being created.
		initViews();
		notificationCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_notification);
        sessionManager = AnalyticsTracker.getInstance(activity);
        // The boolean returned for the arguments (false, false) becomes the checkbox's starting
        // state.
        boolean checked = appHelper.notificationSetting(false, false);
		notificationCheckBox.setChecked(checked);
		// Only user changes after this point reach the listener; the setChecked call above happens
		// before it is attached, so it does not re-save the setting or push a profile.
		notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Passes true with the new state, then mirrors that state into the analytics
				// profile.
				appHelper.notificationSetting(true, isChecked);
				syncAnalytics(isChecked);
			}
		});
		return rootView;
	}

	/**
	 * Pushes the customer's profile to CleverTap with the push-message flag set to the checkbox
	 * state, while email and SMS flags are always true. For example, unchecking gives MSG-push
	 * false alongside MSG-email true and MSG-sms true. Each entry is then logged.
	 */
	private void syncAnalytics(boolean isChecked){
	    try {
            CleverTapAPI cleverTap = CleverTapHelper.getInstance(activity);

            SDKUtility.getInstance(activity);
            // If no customer is stored, the field reads below throw a NullPointerException, which
            // the catch block reports instead of crashing.
            Customer customer = SDKUtility.getCustomer();

            HashMap<String, Object> onUserLogin = new HashMap<String, Object>();
            onUserLogin.put("Name", customer.firstName + " " + customer.lastName);
            onUserLogin.put("Email", customer.email);
            onUserLogin.put("Identity", customer.customerId);
            onUserLogin.put("MSG-email", true);
            onUserLogin.put("MSG-push", isChecked);
            onUserLogin.put("MSG-sms", true);
            // The profile is pushed before the logging loop, so an exception while logging an
            // entry still leaves the push done.
            cleverTap.pushProfile(onUserLogin);

            DebugLog.log("ProPg-" , "Analytics : Clevertap");
            Set<Map.Entry<String, Object>> entrySet= onUserLogin.entrySet();
            for(Map.Entry<String, Object> entry: entrySet){
                DebugLog.log("ProPg-", entry.getKey().toString()+ " : " + entry.getValue().toString());
            }

        }catch (Exception e){
            // Any failure in building, pushing or logging the profile is sent to the ErrorReporter
            // rather than rethrown.
            new ErrorReporter(activity, e,
                    activity.getString(R.string.app_id),
                    activity.getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
        }
    }

	/*
	 * Initialize the components
	 */
	private void initViews()
	{
		LogUtil.log("ProPg-initComponents");
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		// The host activity must implement ActionCallback; otherwise this cast throws a
		// ClassCastException during view creation.
		callback = (ActionCallback) activity;
		// Created here, on the thread running onCreateView, so its handler runs on that same main
		// thread and can update views directly.
		messenger = new Messenger(new ProfileHandler());
		addressLayout = (RelativeLayout) rootView.findViewById(R.id.profile_35_address_relativeLayout);
		ordersLayout = (RelativeLayout) rootView.findViewById(R.id.profile_35_my_order_relativeLayout);
		favoritesLayout = (RelativeLayout) rootView.findViewById(R.id.profile_35_fav_relativeLayout);
		userNameView = (TextView) rootView.findViewById(R.id.profile_35_user_name);
		userEmailView = (TextView) rootView.findViewById(R.id.profile_35_user_email);
		loginButton = (Button) rootView.findViewById(R.id.profile_35_login_button);
		loginButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{

				// The button's label is the only login state consulted: if it reads as the login
				// text, it starts the login screen; any other text opens the logout confirmation.
				if (loginButton.getText().toString().equals(getString(R.string.login)))
				{
					LogUtil.log("ProPg-btn_myprofile_login-setOnClickListener");
					Intent i = new Intent(activity, LoginActivity.class);
					i.putExtra("isFromPlaceOrder", true);
					i.putExtra(activity.getString(R.string.tag_analytics_macro_source_screen),
							getString(R.string.tag_source_screen_my_profile));
					i.putExtra("is_guest_login", false);
					// Request code 201 is the one onActivityResult checks to detect a finished
					// login.
					startActivityForResult(i, 201);
					getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				}
				else
				{
					LogUtil.log("ProPg-relativelayout_logout-setOnClickListener");
					// Passing true makes this confirmation dismissable with a Cancel button,
					// unlike the session-expiry dialog.
					showLogoutDialog(getString(R.string.dialog_logout_message), true);
				}

			}
		});

		favoritesLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					LogUtil.log("ProPg-favRelativeLayout-setOnClickListener");
					// The favorites screen is described by a JSON string with a feature name and a
					// container id of "6", passed as the feature_details extra.
					JSONObject data = new JSONObject();
					data.put("feature_name", activity.getString(R.string.label_favorite));
					data.put("container_id", "6");
					Intent favouriteActivityIntent = new Intent(getActivity().getApplicationContext(),
							MainActivityContainer.class);
					favouriteActivityIntent.putExtra("feature_details", data.toString());
					startActivity(favouriteActivityIntent);
					getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
					// After launching the screen, it also tells the host activity to switch to its
					// favorites tab.
					callback.onAction(getResources().getString(R.string.config_shop_profile), "change_tab_to_favourite");
					trackScreenView(activity.getString(R.string.tag_source_screen_favorites));
				}
				catch (Exception e)
				{
					new ErrorReporter(activity, e,
							activity.getString(R.string.app_id),
							activity.getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
				}

			}
		});
		ordersLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				LogUtil.log("ProPg-myOrderRelativeLayout-setOnClickListener");
				Intent orderActivityIntent = new Intent(getActivity(), TrackOrderActivity.class);
				startActivity(orderActivityIntent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				trackScreenView(activity.getString(R.string.tag_source_screen_orders));
			}
		});
		
		// The orders and address rows only react when handleLoginState or handleLoginStatus has
		// enabled them; logged-out states disable them and dim them to 30% alpha.
		addressLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				LogUtil.log("ProPg-myAddressRelativeLayout-setOnClickListener");
				Intent j = new Intent(getActivity(), MyAddressesActivity.class);
				// The favorite string is used both as the extra's key and as its value.
				j.putExtra(getString(R.string.favorite), getString(R.string.favorite));
				startActivity(j);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				trackScreenView(getString(R.string.tag_source_screen_addresses));
			}
		});
		refresh();
	}

	/**
	 * Sends one analytics event with the profile feature name and the view-more action in
	 * extraInfo, and the target screen's name as the source-screen macro.
	 */
	private void trackScreenView(String scresenName){
        try {
            EventTracker eventTraker = EventTracker.getInstance(activity);
            JSONObject extraInfo = new JSONObject();
            extraInfo.put(getString(R.string.tag_analytics_feature_name),
                    getString(R.string.tag_analytics_my_profile));
            extraInfo.put(getString(R.string.tag_analytics_action),
                    getString(R.string.action_view_more));
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put(
                    getString(R.string.tag_analytics_macro_source_screen),
                    scresenName);
            eventTraker.trackEvent(dataMap, extraInfo);
        } catch (Exception e) {
            new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName())
                    .execute();
        }

    }
	/**
	 * Called before onResume to update the activity state.
	 * 
	 * @param requestCode
	 *            The request code.
	 * @param resultCode
	 *            The result code.
	 * @param data
	 *            The intent data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			LogUtil.log("ProPg-onActivityResult-requestCode-" + requestCode);
			// Only results from the login screen launched with code 201 are handled, and a null
			// data intent is ignored.
			if (requestCode == 201 && data != null)
			{
				// A login extra of 10 marks a successful login; a missing extra reads as 0 and
				// changes nothing.
				if (data.getIntExtra("login", 0) == 10)
				{
					loginButton.setText(getString(R.string.logout));
					// Re-requesting the login state fills in the name, email and enabled rows for
					// the new user.
					refresh();
				}
			}
		}
		catch (Exception e)
		{
			new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
		}
	}

	/**
	 * Display the confirmation dialog for logout.
	 */
	private void showLogoutDialog(String message, boolean allowToDismiss)
	{
		// Set before the dialog exists, so the access-denied checks in the reply handlers see it
		// at once.
		dialogShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		// Starts non-cancelable; only the allowToDismiss branch makes it cancelable, so the
		// session-expiry dialog can only be closed with OK.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// getResources and getString need an attached fragment, so a detached fragment
				// skips the logout and leaves the dialog open.
				if (isAdded())
				{
					dialogShowing = false;
					LogUtil.log("ProPg-logout-setOnClickListener");
					progressDialog.setMessage(getResources().getString(R.string.please_wait));
					progressDialog.show();
					Bundle bundle = new Bundle();
					bundle.putString(getString(R.string.tag_analytics_macro_source_screen),
							getString(R.string.tag_analytics_value_my_profile));
					// Request 23 is the logout; its reply goes to handleLoginStatus, which
					// dismisses the progress dialog.
					sendToActivity(23, bundle);
					dialog.dismiss();
				}
			}
		});
		if (allowToDismiss)
		{
			builder.setCancelable(true);
			builder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialogShowing = false;
					dialog.dismiss();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * Handle the result of logout request
	 */
	private void handleLoginStatus(Message message)
	{
		try
		{
			Bundle data = message.getData();
			boolean status = data.getBoolean("REQUEST_STATUS");
			// Dismissed before status is checked, so a failed logout also hides the spinner, but
			// then leaves the UI unchanged.
			progressDialog.dismiss();
			if (status)
			{
				callback.onDone();
				// If a successful reply lacks the login-state key, the user is treated as logged
				// out.
				boolean isUserLoggedIn = false;
				if (data.containsKey(getString(R.string.is_user_loged_in)))
				{
					isUserLoggedIn = data.getBoolean(getString(R.string.is_user_loged_in));
				}
				if (!isUserLoggedIn)
				{
					// Intercom is switched to an anonymous user only outside preview builds.
					if(!AppConfig.settings.is_preview_app()){
						Intercom.client().logout();
						Intercom.client().registerUnidentifiedUser();
					}
					loginButton.setVisibility(View.VISIBLE);
					loginButton.setText(getString(R.string.login));
					// The orders and address rows are dimmed to 30% alpha and made unclickable, as
					// handleLoginState does for a logged-out state, and the name is cleared.
					ordersLayout.setAlpha(.3f);
					ordersLayout.setEnabled(false);
					ordersLayout.setClickable(false);
					addressLayout.setAlpha(.3f);
					addressLayout.setEnabled(false);
					addressLayout.setClickable(false);
					userEmailView.setVisibility(View.VISIBLE);
					userEmailView.setText(getString(R.string.myprofile_login));
					userNameView.setText("");
				}
				else
				{
					loginButton.setText(getString(R.string.logout));
				}
			}
		}
		catch (Exception e)
		{
			if (isAdded())
			{
				new ErrorReporter(activity, e, getResources().getString(R.string.app_id),
						getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
			}
		}
	}

	/*
	 * Refresh all data required
	 */
	public void refresh()
	{
		// Each bundle carries a TAG naming the reply type the handlers check for.
		Bundle bundle = new Bundle();
		bundle.putString("TAG", getString(R.string.is_user_loged_in));
		sendToActivity(8, bundle);
		Bundle bundle1 = new Bundle();
		bundle1.putString("TAG", getString(R.string.list));
		// The current wish list, which may be null, is serialized into the request.
		bundle1.putSerializable(getString(R.string.wish_list), wishList);
		sendToActivity(10, bundle1);
	}


	@Override
	public void onResume()
	{
		LogUtil.log("ProPg-onResume");
		super.onResume();
	}

	/*
	 * Handle the result of customer details request
	 */
	private void handleCustomerDetails(Message message)
	{
		Bundle data = message.getData();
		boolean status = data.getBoolean("REQUEST_STATUS");
		// Returns early when detached, because getString and the view updates below need an
		// attached fragment.
		if (isAdded())
		{
			if (status)
			{
				// Only replies carrying a TAG and non-null customer JSON update the display; the
				// parsed customer is also kept in the customer field.
				if (data.containsKey("TAG"))
				{
					Gson gson = new Gson();
					String json = data.getString(getString(R.string.customer_details));
					if (json != null)
					{
						customer = gson.fromJson(json, Customer.class);
						if (!TextUtils.isEmpty(customer.firstName))
						{
							userNameView.setText(customer.firstName);
						}
						// The name is built from whichever parts are non-empty: "Ann" and "Lee"
						// give "Ann Lee", and "Lee" alone gives "Lee". With neither part, the
						// previous text stays.
						if (!TextUtils.isEmpty(customer.lastName))
						{
							if (!TextUtils.isEmpty(customer.firstName))
							{
								userNameView.setText(customer.firstName + " " + customer.lastName);
							}
							else
							{
								userNameView.setText(customer.lastName);
							}
						}
						// An empty email hides the email line entirely rather than showing a blank
						// line.
						if (!TextUtils.isEmpty(customer.email))
						{
							userEmailView.setVisibility(View.VISIBLE);
							userEmailView.setText(customer.email);
						}
						else
						{
							userEmailView.setVisibility(View.GONE);
						}
					}
				}
			}
			else
			{
				String message_d = data.getString(getString(R.string.message));
				if (!TextUtils.isEmpty(message_d))
				{
					// A failure whose message equals the access-denied tag, ignoring case, forces
					// a non-dismissable session-expiry dialog unless one is already showing.
					if (message_d.equalsIgnoreCase(getString(R.string.tag_access_denied)))
					{
						if (!dialogShowing)
						{
							showLogoutDialog(getString(R.string.session_expire), false);
						}
					}
				}
			}
		}
	}

	/*
	 * Handle the result of order history request
	 */
	private void handleOrderHistory(Message message)
	{
		try
		{
			Bundle data = message.getData();
			boolean status = data.getBoolean("REQUEST_STATUS");
			if (isAdded())
			{
				if (status)
				{
					if (data.containsKey("TAG"))
					{
						ArrayList orderList = (ArrayList) data.getSerializable(getResources().getString(R.string.order_history));
						if(orderList != null){
						}
					}
				}
				else
				{
					String _message = data.getString(getString(R.string.message));
					if (!TextUtils.isEmpty(_message))
					{
						// Same session-expiry rule as in handleCustomerDetails: an access-denied
						// failure opens the non-dismissable dialog once.
						if (_message.equalsIgnoreCase(getString(R.string.tag_access_denied)))
						{
							if (!dialogShowing)
							{
								showLogoutDialog(getString(R.string.session_expire), false);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (isAdded())
			{
				new ErrorReporter(getActivity(), e, getResources().getString(R.string.app_id),
						getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
			}
		}
	}

	private void handleLoginState(Message message)
	{
		try
		{
			Bundle data = message.getData();
			data.getBoolean("REQUEST_STATUS");
			if (data.containsKey("TAG"))
			{
				// Only replies tagged with the login-state string, matched ignoring case, are
				// acted on; anything else is ignored.
				if (data.getString("TAG").equalsIgnoreCase(getString(R.string.is_user_loged_in)))
				{
					if (data.getBoolean(getString(R.string.is_user_loged_in)))
					{
						ordersLayout.setAlpha(1f);
						ordersLayout.setEnabled(true);
						ordersLayout.setClickable(true);
						addressLayout.setAlpha(1f);
						addressLayout.setEnabled(true);
						addressLayout.setClickable(true);
						loginButton.setText(getString(R.string.logout));
						// Logged in: get the user details from the local store.
						Utility.getInstance(getContext());
						// The cached customer JSON fills the name and email right away, before the
						// fresh details requested below arrive.
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
								"user_new_basic_details", Context.MODE_PRIVATE);
						String json = sharedPreferences.getString("CUSTOMERNEWOBJECT", "");
						// An empty or missing cache entry skips the display step, and the details
						// reply fills it in later.
						if (!TextUtils.isEmpty(json))
						{
							Customer customer = new Gson().fromJson(json, Customer.class);
							if (!TextUtils.isEmpty(customer.firstName))
							{
								userNameView.setText(customer.firstName);
							}
							if (!TextUtils.isEmpty(customer.lastName))
							{
								if (!TextUtils.isEmpty(customer.firstName))
								{
									userNameView.setText(customer.firstName + " " + customer.lastName);
								}
								else
								{
									userNameView.setText(customer.lastName);
								}
							}
							if (!TextUtils.isEmpty(customer.email))
							{
								userEmailView.setVisibility(View.VISIBLE);
								userEmailView.setText(customer.email);
							}
							else
							{
								userEmailView.setVisibility(View.GONE);
							}
						}
						// The customer-details (49) and order-history (48) requests are only sent
						// once the user is known to be logged in.
						Bundle customerDetails = new Bundle();
						customerDetails.putString("TAG", getString(R.string.customer_details));
						sendToActivity(49, customerDetails);
						Bundle orderHistory = new Bundle();
						orderHistory.putString("TAG", getString(R.string.order_list));
						sendToActivity(48, orderHistory);
					}
					else
					{
						// Logged-out state: dims and disables the orders and address rows, shows
						// the login prompt in the email line and makes the login button visible.
						ordersLayout.setAlpha(.3f);
						ordersLayout.setEnabled(false);
						ordersLayout.setClickable(false);
						addressLayout.setAlpha(.3f);
						addressLayout.setEnabled(false);
						addressLayout.setClickable(false);
						userEmailView.setVisibility(View.VISIBLE);
						userEmailView.setText(getString(R.string.myprofile_login));
						loginButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		catch (Exception e)
		{
			new ErrorReporter(activity, e, activity.getString(R.string.app_id),
					activity.getString(R.string.api_key), getClass().getSimpleName()).execute();
		}
	}

	public void sendToActivity(int TAG, Bundle bundle)
	{
		// Does nothing when the fragment is detached; otherwise the host must be a BaseActivity,
		// or the cast throws.
		if (getActivity() != null)
		{
			BaseActivity baseActivity = (BaseActivity) getActivity();
			baseActivity.sendRequest(TAG, bundle, messenger);
		}
	}

	/**
	 * Inner handler that keeps a reference to the fragment; replies are matched to handlers by the
	 * request code in message.what.
	 */
	@SuppressLint("HandlerLeak")
	private class ProfileHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Reply codes with no case here are ignored.
			switch (message.what)
			{
			case 49:
				handleCustomerDetails(message);
				break;
			case 23:
				handleLoginStatus(message);
				break;
			case 8:
				handleLoginState(message);
				break;
			case 48:
				handleOrderHistory(message);
				break;
				
			}
		}
	}

}
