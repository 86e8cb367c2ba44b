/*
 * Hosts one screen fragment chosen by a container id read from the feature_details JSON extra.
 * When the service connects, onServiceConnected parses that JSON. createFragment maps the id to a
 * fragment class and records it in containerId, and showFragment attaches the fragment with its
 * arguments and sets the toolbar title. The recorded containerId later decides which menu items
 * onPrepareOptionsMenu changes, and the stored fragment is refreshed on each resume. The buy-now
 * flag, payment option, amount and order id from the launching intent are passed on to the
 * fragment.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.fragments.ShopFeatureFragment;

import shop127.android.app.R;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AppController;
import shop127.android.app.cart.ProductGridFragment;
import shop127.android.app.cart.CartFragment;
import shop127.android.app.cart.ProfileFragment;
import shop127.android.app.cart.MyProfileFragment;
import shop127.android.app.cart.PromoFragment;
import shop127.android.app.cart.ShoppingCartFragment;
import shop127.android.app.cart.WishListFragment;
import shop127.android.app.cart.CategoriesFragment;

/*
 * Container to place fragments
 */
public class MainActivityContainer extends BaseActivity implements View.OnClickListener, ActionCallback {
	protected FragmentManager fragmentManager;
	private Fragment currentFragment;
	/**
	 * containerId stays empty until createFragment runs, and onPrepareOptionsMenu skips its switch
	 * while it is empty.
	 */
	private String title = "", subtitle = "", label = "", containerId = "";
	private AppController appSettings;
	private boolean isFromBuyNow = false;

	private PaymentOptionsModel paymentOption;

	private String orderId;
	private float paymentAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_container);

		Intent receivedIntent = getIntent();
		if (receivedIntent != null) {
			if (receivedIntent.hasExtra(getString(R.string.tag_is_from_buy_now))) {
				isFromBuyNow = receivedIntent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
			}
		}
		DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));

		// The payment model is optional; when it is absent, paymentOption stays null and is still
		// put into the fragment arguments.
		if (receivedIntent != null && receivedIntent.hasExtra(getString(R.string.tag_payment_model))) {
			paymentOption = (PaymentOptionsModel) receivedIntent
					.getSerializableExtra(getString(R.string.tag_payment_model));
			DebugLog.log("payment_model", "Mode " + paymentOption.getName());
		} else {
			DebugLog.log("payment_model", "Mode Not Received");
		}
		appSettings = AppController.getInstance(this);
		// A missing payment_amount extra reads as 0, and orderId is null when its extra is absent.
		paymentAmount = getIntent().getFloatExtra("payment_amount", 0);
		orderId = getIntent().getStringExtra("orderId");
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void onDone() {

	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	public void showFragment(Fragment fragment, JSONObject featureDetails, Bundle bundle) {
		try {
			if (fragment == null) {
				DebugLog.log("MainMenuTypeThree", "Error in creating fragment");
				return;
			}
			Bundle args = bundle;
			// A caller's bundle is used as-is only for the category container. For every other id,
			// or when no bundle is given, a fresh argument set is built from this activity's
			// state, so any passed bundle is ignored.
			if (args == null || !containerId.equals("CONTAINER_CATEGORY")) {
				args = new Bundle();
				args.putString("app_details", appSettings.getAppInfoJson().toString());
				args.putString("feature_details", featureDetails.toString());
				args.putFloat("payment_amount", paymentAmount);
				args.putString("orderId", orderId);
				args.putString("typeOfCart", "secondary");
				args.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
				args.putSerializable(getString(R.string.tag_payment_model), paymentOption);
			}
			fragmentManager = getSupportFragmentManager();
			fragment.setArguments(args);

			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The fragment is added, not replaced, into the frame with an empty tag.
			transaction.add(R.id.main_frame_container, fragment, "");
			transaction.commit();

			// getString throws if feature_name is absent. The catch below then reports it after
			// the fragment has already been committed and before currentFragment is set.
			String featureName = featureDetails.getString("feature_name");
			// A JSON null comes back as the text "null", which is treated like an empty name and
			// clears the title.
			if (!TextUtils.isEmpty(featureName) && !featureName.toString().equals("null")) {
				super.setToolbarTitle(Html.fromHtml(featureName));
			} else {
				super.setTitle("");
			}
			// Kept so onResume can refresh this fragment each time the activity returns to the
			// foreground.
			currentFragment = fragment;

		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	@Override
	public void onAction(String tag, String actualValue) {

	}

	@Override
	public void updateCartCount() {
		// Forces onPrepareOptionsMenu to run again so the menu is rebuilt.
		invalidateOptionsMenu();
	}

	@Override
	protected void onServiceConnected(ComponentName name, IBinder service) {
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle data = intent.getExtras();
				String featureData = data.getString("feature_details");

				JSONObject featuredetails = new JSONObject(featureData);
				String containerID = featuredetails.getString("container_id");

				Bundle bundle = null;
				// An optional bundle under the TAG extra is forwarded to showFragment, which keeps
				// it only for the category container.
				if (intent.hasExtra("TAG")) {
					bundle = intent.getBundleExtra("TAG");
				}

				// createFragment runs while the argument is evaluated, so containerId is already
				// set when showFragment tests it.
				showFragment(createFragment(containerID), featuredetails, bundle);
			}

		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}

	private Fragment createFragment(String ID) {
		Fragment fragment = null;
		DebugLog.log("appdebug", "container_id " + ID);
		// The id is recorded even when it is unknown; the default case then returns null, and
		// showFragment just logs and returns.
		containerId = ID;
		switch (containerId) {
		case "1":
			fragment = new PromoFragment();
			break;
		case "2":
			String cart = "";
			try {
				// Reads layout_id from the cart feature config, and any failure leaves cart empty
				// so ShoppingCartFragment is used. For example, a layout_id equal to
				// layout_id_cart_2 gives CartFragment.
				cart = appHelper.getFeatureConfig(
						getString(R.string.config_shop_cart)).getString("layout_id");
			} catch (Exception e) {
			}
			if (cart.equals(getString(R.string.layout_id_cart_2))) {
				fragment = new CartFragment();
			} else {
				fragment = new ShoppingCartFragment();
			}
			break;
		case "3":
			fragment = new ProductGridFragment();
			break;
		case "4":

			// Asks for the menu to be rebuilt so the id 4 branch of onPrepareOptionsMenu shows the
			// cart action.
			invalidateOptionsMenu();
			fragment = new ShopFeatureFragment();
			break;
		case "5":

			String profile = "";
			try {
				// Same fallback as the cart case: a missing or failing profile config yields
				// MyProfileFragment.
				profile = appHelper.getFeatureConfig(getString(R.string.config_shop_profile)).getString("layout_id");
			} catch (Exception e) {
			}
			if (profile.equals(getString(R.string.layout_id_profile_2))) {
				fragment = new ProfileFragment();
			} else {
				fragment = new MyProfileFragment();
			}
			break;
		case "6":
			fragment = new WishListFragment();
			break;

		case "CONTAINER_CATEGORY":
			fragment = new CategoriesFragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!TextUtils.isEmpty(containerId)) {
			switch (containerId) {
			case "2":
			case "5":
			case "6":
			case "CONTAINER_CATEGORY":
				// These screens hide the grid/list toggle, and the other items keep their existing
				// visibility.
				menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
				break;
			case "4":
				try {
					menu.findItem(R.id.action_cart).setVisible(true);
					menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
					// Tapping the cart action view opens a new container with id 2, which
					// createFragment resolves to a cart fragment. It passes only the amount and a
					// freshly built feature JSON.
					menu.findItem(R.id.action_cart).getActionView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject json = new JSONObject();
								json.put("feature_name",
										appHelper.getFeatureName(getString(R.string.config_shop_cart)));
								json.put("container_id", "2");
								Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
								intent.putExtra("feature_details", json.toString());
								intent.putExtra("payment_amount", paymentAmount);
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}

		// Returning true keeps the menu displayed.
		return true;

	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller on back, whatever happened on this screen.
		setResult(RESULT_OK, new Intent());
		super.onBackPressed();
		overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void closeFragment(Fragment fragment) {
		try {
			// Only the shopping cart fragment is handled: it reloads the cart and the transition
			// animation is set. Other fragments are ignored, and exceptions are swallowed.
			if (fragment instanceof ShoppingCartFragment) {
				((ShoppingCartFragment) fragment).requestCart();
				overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// currentFragment is null until showFragment succeeds, so resumes before a fragment is
			// shown do nothing. After that, each resume tells the cart, profile or wish-list
			// fragment to reload its data.
			if (currentFragment != null) {
				if (currentFragment instanceof ShoppingCartFragment) {
					((ShoppingCartFragment) currentFragment).requestCart();
				} else if (currentFragment instanceof CartFragment) {
					((CartFragment) currentFragment).requestCart();
				} else if (currentFragment instanceof MyProfileFragment) {
					((MyProfileFragment) currentFragment).loadProfile();
				} else if (currentFragment instanceof ProfileFragment) {
					((ProfileFragment) currentFragment).refresh();
				} else if (currentFragment instanceof WishListFragment) {
					((WishListFragment) currentFragment).onTabSelected();
				}
			}
		} catch (Exception e) {
			new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
					getClass().getSimpleName()).execute();
		}
	}
}
