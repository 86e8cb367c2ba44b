/*
 * Shows the saved wish list in a RecyclerView and, in a second tab, account views that are either
 * a web page or a native menu. All server work goes through the hosting BaseActivity's sendRequest
 * with this fragment's Messenger, so replies arrive on AppHandler and are routed by request code:
 * 15 to the account handler, 10 to the wish-list handler and 9 to the add-to-cart handler. The
 * adapter, the click listeners and the variant dialog all index the shared wishListItems field,
 * which loadWishList refreshes from ProductStore. Adding to cart either sends the first variant at
 * once or opens VariantsChooserDialog to pick a variant. pendingPosition marks an add-to-cart in
 * flight and holds back the list reload in onResume.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.PaddingItemDecoration;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.ProductStore;
import plobalapps.android.baselib.model.ImageConfigModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.WishListItem;

import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.MainActivityContainer;
import shop127.android.app.activities.MyAddressesActivity;
import shop127.android.app.activities.MyOrdersActivity;
import shop127.android.app.activities.ProductDetailsActivity;
import shop127.android.app.activities.SettingsActivity;
import shop127.android.app.config.ActionCallback;
import shop127.android.app.config.AnalyticsTracker;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

public class WishListFragment extends BaseFragment {
	/**
	 * Prefix put before every LogUtil entry from this fragment and its inner classes.
	 */
	private String logTag = "FavPg-";
	/**
	 * Read from the "page_position" argument in onCreateView.
	 */
	int pagePosition = -1;
	private TextView favoriteTab = null;
	private TextView myAccountTab = null;
	private RecyclerView favoritesList = null;
	private LinearLayoutManager layoutManager = null;
	/**
	 * Starts true and is replaced by the server flag in a successful wish-list reply. When false,
	 * binding picks the first in-stock variant and the dialog drops out-of-stock values.
	 */
	private boolean showOutOfStock = true;
	private LinearLayout myAccountMenu = null;
	/**
	 * Shared list that the adapter, the listeners and the dialog index by adapter position.
	 * loadWishList reassigns it from ProductStore, and it stays null until the first load.
	 */
	private ArrayList<WishListItem> wishListItems = null;

	private RemoveClickListener removeClickListener = null;
	private AddToCartClickListener addToCartClickListener = null;
	private WishListRecyclerAdapter adapter = null;
	/**
	 * Static field that every construction of this fragment replaces with a new empty list.
	 */
	public static ArrayList<ProductModel> products;
	private RelativeLayout relyt_empty = null;
	private RelativeLayout buttonsLayout = null;
	private TextView txtViewDivider = null;
	/**
	 * Server flag from the account reply that says whether any account views are shown. It
	 * defaults to true when the key is absent.
	 */
	private boolean showMyAccount = true;
	private AppController cartHelper;
	/**
	 * The hosting activity cast to ActionCallback. onDone is called after every add-to-cart reply.
	 */
	private ActionCallback host;
	/**
	 * Wraps an AppHandler and goes with every request, so each reply is handled by that handler.
	 */
	private Messenger messenger;
	private View rootView = null;
	LayoutInflater inflater = null;
	/**
	 * The favorites tab's own text color, saved before it is recolored. It is used to paint
	 * whichever tab is not selected.
	 */
	int defaultTabColor = 0;
	/**
	 * Position sent in the last requestWishListUpdate call. handleWishListResponse uses it in
	 * notifyItemRemoved.
	 */
	private int selectedPosition;
	/**
	 * Position of the item whose add-to-cart is in progress, or -1 when none is. While it is set,
	 * onResume does not reload the list.
	 */
	private int pendingPosition = -1;
	private ProgressDialog progressDialog = null;
    /**
     * Overlay shown while a wish-list sync request is out. Every load and every reply hides it
     * again.
     */
    RelativeLayout transparentView;
    private ProductStore wishListManager;

	// WebView related declerations
	private RelativeLayout myAccountContainer;
	private ProgressBar myAccountProgress;
	private WebView myAccountWebView;
	private AnalyticsTracker analytics;

	/**
	 * True while the account tab is active. showEmptyState keeps the empty panel hidden in that
	 * case.
	 */
	private boolean accountSelected = false;

	private ScrollView profileScrollView;

	/**
	 * True from sending the sync request (code 10 with the list tag) until its reply arrives.
	 * Add-to-cart clicks are refused while it is true.
	 */
	private boolean wishListLoading = false;

	/**
	 * Every construction replaces the static products list with an empty one.
	 */
	public WishListFragment() {
		products = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LogUtil.log(logTag + "onCreateView");
		// The progress dialog cannot be cancelled, so it stays up during an add-to-cart request
		// until a reply handler dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		// The Messenger must exist before any sendRequest call, including the account request at
		// the end of this method.
		messenger = new Messenger(new AppHandler());
		// getArguments must return a bundle here, or this line throws.
		pagePosition = getArguments().getInt("page_position");
		this.inflater = inflater;
		// The hosting activity must implement ActionCallback.
		host = (ActionCallback) activity;
		rootView = this.inflater.inflate(R.layout.profile_page, null);

		cartHelper = AppController.getInstance(activity);
        wishListManager= ProductStore.getInstance(activity);

		analytics = AnalyticsTracker.getInstance(activity);

		removeClickListener = new RemoveClickListener();
		addToCartClickListener = new AddToCartClickListener();

        profileScrollView = (ScrollView) rootView.findViewById(R.id.profile_page_scrollview);
		// Creating the adapter here means loadWishList normally only notifies it rather than
		// building a new one.
		adapter = new WishListRecyclerAdapter(getActivity());
		layoutManager = new LinearLayoutManager(getActivity());
        transparentView = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        favoritesList = (RecyclerView) rootView.findViewById(R.id.recyclelist_layout_favorite);
		favoritesList.setNestedScrollingEnabled(false);
        PaddingItemDecoration mPaddingItemDecoration = new PaddingItemDecoration(activity);
		favoritesList.addItemDecoration(mPaddingItemDecoration);
		favoritesList.setLayoutManager(layoutManager);
		// Tells RecyclerView that adapter changes do not alter the list's own size, so it skips
		// relayout on item changes.
		favoritesList.setHasFixedSize(true);
		favoritesList.setAdapter(adapter);

		myAccountMenu = (LinearLayout) rootView.findViewById(R.id.layout_my_account);
		myAccountContainer = (RelativeLayout)rootView.findViewById(R.id.profile_page_my_account_RelativeLayout);
		buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_buttons);
		txtViewDivider = (TextView) rootView.findViewById(R.id.txtView_divider);
		favoritesList.setVisibility(View.VISIBLE);
		relyt_empty = (RelativeLayout) rootView.findViewById(R.id.profile_page_fav_empty_RelativeLayout);

		favoriteTab = (TextView) rootView.findViewById(R.id.txtView_Favorite);
		// The default color has to be read before the next line overwrites it with the selected
		// color.
		defaultTabColor = favoriteTab.getTextColors().getDefaultColor();
		favoriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
		// Favorites tab: leaves account mode, shows the list or the empty state, and recolors both
		// tabs.
		favoriteTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.log(logTag + "mTxtFavorite-setOnClickListener");
				accountSelected = false;
				showFavorites();
			}
		});

		myAccountTab = (TextView) rootView.findViewById(R.id.txtView_My_Account);

        // Only the two host activities named here keep the tabs and account views. Any other host
        // hides both tabs, the divider, the scroll view and all account views, leaving the
        // favorites list alone. The check compares the activity's simple class name without regard
        // to case, so renaming those classes changes the result.
        if((getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")) || (getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeSeven"))) {
        	
        }
        else {
        	myAccountTab.setVisibility(View.GONE);
    		txtViewDivider.setVisibility(View.GONE);
    		favoriteTab.setVisibility(View.GONE);
    		profileScrollView.setVisibility(View.GONE);
    		myAccountMenu.setVisibility(View.GONE);
    		myAccountContainer.setVisibility(View.GONE);
    		buttonsLayout.setVisibility(View.GONE);
        }
        

		// Account tab: hides the list and the empty panel, shows whichever account views the
		// config selects, and swaps the tab colors.
		myAccountTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                accountSelected = true;
				favoritesList.setVisibility(View.GONE);
				showAccountViews();
				relyt_empty.setVisibility(View.GONE);
				myAccountTab.setTextColor(getResources().getColor(R.color.title_background_color));
				favoriteTab.setTextColor(defaultTabColor);
			}
		});

		// Only one of the two account setups is initialised. showAccountViews, hideAccountViews
		// and handleAccountResponse repeat the same config check, so they only touch the views
		// that were set up here.
		if (AppConfig.settings.is_myaccount_webview()) {
			initMyAccountWebView();
		} else {
			initMenuClickListeners();
		}
        
        // When hosted in MainActivityContainer, the fragment passes itself to closeFragment and
        // then records a screen view. Any exception is sent to ErrorReporter instead of being
        // thrown.
        try {
            if(getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer"))
            {
                ((MainActivityContainer) getActivity()).closeFragment(this);
                onTabSelected();
            }
        }
        catch(Exception ex)
        {
            ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
            reporter.execute();
        }
		// Code 15 asks the host for account data, and handleAccountResponse receives the reply.
		// The call comes last so the views and messenger it relies on are ready.
		sendRequest(15, null);

		return rootView;
	}

    /**
     * Public entry point that records a screen view for this page.
     */
    public void onTabSelected() {
        trackScreenView();
    }

    /**
     * Method to track screen view via analytics manager
     */
    private void trackScreenView() {
        // Builds a JSON event holding the feature name and the screens action, plus a map with the
        // platform macro, and hands both to EventTracker. Any failure is reported, not thrown.
        try {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            JSONObject eventObject = new JSONObject();
            String featureName = getString(R.string.tag_analytics_favorite);
            eventObject.put(getString(R.string.tag_analytics_feature_name), featureName);
            eventObject.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> values = new HashMap<>();
            values.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            tracker.trackEvent(values, eventObject);

        } catch (Exception ex) {
            ErrorReporter reporter = new ErrorReporter(getActivity(), ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName());
            reporter.execute();
        }
    }

	/**
	 * Only "Favorite", in any case, has an effect. Other tab names are ignored.
	 */
	public void selectTab(String tabName) {
		if (tabName.equalsIgnoreCase("Favorite")) {
			accountSelected = false;
			showFavorites();
		}

	}
	

	/**
	 * Shows the web container or the native menu with its scroll view, matching the setup chosen
	 * in onCreateView.
	 */
	private void showAccountViews() {
		if (AppConfig.settings.is_myaccount_webview()) {
			myAccountContainer.setVisibility(View.VISIBLE);
		} else {
			profileScrollView.setVisibility(View.VISIBLE);
			myAccountMenu.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Mirror of showAccountViews that hides the same views.
	 */
	private void hideAccountViews() {
		if (AppConfig.settings.is_myaccount_webview()) {
			myAccountContainer.setVisibility(View.GONE);
		} else {
			myAccountMenu.setVisibility(View.GONE);
			profileScrollView.setVisibility(View.GONE);

		}
	}

	/**
	 * The list is made visible first, then showEmptyState hides it again when there are no items,
	 * so an empty list still ends with the empty panel showing.
	 */
	public void showFavorites() {
		favoritesList.setVisibility(View.VISIBLE);
		hideAccountViews();
		adapter.notifyDataSetChanged();
		if (wishListItems == null || wishListItems.size() == 0) {
			showEmptyState();
		}

		favoriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
		myAccountTab.setTextColor(defaultTabColor);

	}

	/**
	 * Loads the local list first so cached items appear at once. Then, only for one platform value
	 * and only when the network is connected, it shows the overlay, sets wishListLoading and sends
	 * the whole list as request 10 with the list tag. In every other case the local copy is all
	 * that is shown.
	 */
	private void updateWishList() {
		LogUtil.log(logTag + "updateWishList");
		loadWishList();
        boolean isOnline = false;
        // Checking for an empty value before equalsIgnoreCase keeps a null platform setting from
        // throwing.
        boolean isShopifyPlatform = (!TextUtils.isEmpty(AppConfig.settings.getPlatform()) && AppConfig.settings.getPlatform().equalsIgnoreCase("shopify"));
        if (isShopifyPlatform) {
            isOnline = networkChecker.isConnected();
        }
        if (isOnline) {
			transparentView.setVisibility(View.VISIBLE);
			wishListLoading = true;
			Bundle b = new Bundle();
			b.putString("TAG", getString(R.string.list));
			b.putSerializable(getString(R.string.wish_list), wishListItems);
			sendRequest(10, b);
		}

	}
	
	/**
	 * Turns on JavaScript and adds a suffix from resources to the WebView's existing user agent.
	 * The page only becomes visible, and its progress bar hidden, once onPageFinished fires. The
	 * URL itself is loaded later, in handleAccountResponse.
	 */
	private void initMyAccountWebView() {
		LogUtil.log(logTag + "initMyAccountWebView");
		myAccountProgress = (ProgressBar)rootView.findViewById(R.id.profile_page_my_account_progressBar);
		myAccountWebView = (WebView)rootView.findViewById(R.id.profile_page_my_account_webview);
		myAccountWebView.getSettings().setJavaScriptEnabled(true);
		String userAgent = myAccountWebView.getSettings().getUserAgentString();
		myAccountWebView.getSettings().setUserAgentString(userAgent+ " " + getString(R.string.native_useragent));
		myAccountWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				myAccountProgress.setVisibility(View.GONE);
				myAccountWebView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Wires the three native menu rows, each of which opens one activity built from the
	 * application context.
	 */
	private void initMenuClickListeners() {
		RelativeLayout layoutMyOrders = (RelativeLayout) rootView.findViewById(R.id.layout_my_orders);
		layoutMyOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext().getApplicationContext();
				Intent myAccountIntent = new Intent(context, MyOrdersActivity.class);
				startActivity(myAccountIntent);
			}
		});

		RelativeLayout layoutMyAddresses = (RelativeLayout) rootView.findViewById(R.id.layout_my_addresses);
		layoutMyAddresses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext().getApplicationContext();
				Intent addressesIntent = new Intent(context, MyAddressesActivity.class);
				startActivity(addressesIntent);
			}
		});

		RelativeLayout layoutMySettings = (RelativeLayout) rootView.findViewById(R.id.layout_my_settings);
		layoutMySettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext().getApplicationContext();
				Intent settingsIntent = new Intent(context, SettingsActivity.class);
				startActivity(settingsIntent);
			}
		});

	}

	/**
	 * Hides any overlay left from earlier. The list is reloaded and synced only when no
	 * add-to-cart is pending, so pendingPosition still points at the same item when the add reply
	 * arrives.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log(logTag + "onResume");
        transparentView.setVisibility(View.GONE);
		if (pendingPosition == -1) {
			updateWishList();

		}

		// Clears the store's updated flag whenever it is set. The reload above does not depend on
		// this flag.
		if (wishListManager.isUpdated()) {
			wishListManager.setUpdated(false);
		}
	}

	/**
	 * Always hides the list. The empty panel is shown only while the favorites tab is active.
	 */
	void showEmptyState() {
		favoritesList.setVisibility(View.GONE);
		if (accountSelected) {
			relyt_empty.setVisibility(View.GONE);
		} else {
			relyt_empty.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The adapter reads wishListItems directly, so reassigning the field and then notifying is how
	 * new data reaches the list. A null or empty list leads to the empty state, a non-empty one
	 * shows the list, and the overlay is hidden in every case.
	 */
	void loadWishList() {
		wishListItems = wishListManager.getWishList();
		if (wishListItems!=null) {
			if (wishListItems.size() > 0) {
				if (adapter==null) {
					adapter = new WishListRecyclerAdapter(getActivity());
					favoritesList.setLayoutManager(layoutManager);
					favoritesList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				favoritesList.setVisibility(View.VISIBLE);
				relyt_empty.setVisibility(View.GONE);
			} else {
				showEmptyState();
			}
		}else{
			showEmptyState();
		}
        transparentView.setVisibility(View.GONE);
	}

	/**
	 * Sends request 10 with the "add" tag and the item's product, and records selectedPosition for
	 * the reply. The add and remove cases send the same tag and differ only in the analytics flag,
	 * which is true when isAddToCart is false. The removal message is shown right away, before any
	 * reply. The position must be inside wishListItems, or get throws.
	 */
	private void requestWishListUpdate(int position, boolean isAddToCart) {
		selectedPosition = position;
		WishListItem wishItem = wishListItems.get(position);
		Bundle b = new Bundle();
		b.putString("TAG", getString(R.string.add));
		b.putSerializable(getString(R.string.wish_list), wishItem.getProduct());
        b.putBoolean(getString(R.string.send_remove_from_cart_analytics), !isAddToCart);
        String featureName=getString(R.string.tag_analytics_favorite);
        b.putString(getString(R.string.tag_analytics_feature_name),featureName);
        sendRequest(10, b);
        if (!isAddToCart) {
            showMessage(getResources().getString(R.string.remove_from_wishlist));
        }
	}

	/**
	 * Does nothing if the fragment is detached or the status is false. When the show flag is true,
	 * the web setup loads the URL taken from the "TAG" key, while the native setup hides its menu
	 * until the tab is clicked. Hosts other than the two named activities then hide every account
	 * view. When the flag is false, all account views are hidden.
	 */
	private void handleAccountResponse(Message msg) {
		try {
			if (isAdded()) {
				Bundle b = msg.getData();
				boolean status = b.getBoolean("REQUEST_STATUS");
				if (status) {
					showMyAccount = b.getBoolean(getString(R.string.tag_my_account_show), true);
					if (showMyAccount) {
						buttonsLayout.setVisibility(View.VISIBLE);
						if (AppConfig.settings.is_myaccount_webview()) {
							String url = b.getString("TAG");
							myAccountWebView.loadUrl(url);
						} else {
							myAccountMenu.setVisibility(View.GONE);
							profileScrollView.setVisibility(View.GONE);
						}
                        if((getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")) || (getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeSeven"))) {

                        }
                        else {
                            myAccountMenu.setVisibility(View.GONE);
                            profileScrollView.setVisibility(View.GONE);
                            myAccountContainer.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);
                        }
						
                    } else {
						myAccountContainer.setVisibility(View.GONE);
						myAccountMenu.setVisibility(View.GONE);  
						profileScrollView.setVisibility(View.GONE);
						buttonsLayout.setVisibility(View.GONE);
					}
				}
			}
		}catch(Exception ex)
        {
            ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
            reporter.execute();
        }

	}

	/**
	 * Two kinds of reply arrive here. One without "wishlistUpdated", while the fragment is
	 * attached, answers requestWishListUpdate. Any other answers the sync, or arrives after
	 * detach, and clears wishListLoading and may replay a stored add-to-cart click. The finally
	 * block reloads from the store and hides the overlay on every path, including exceptions.
	 */
	private void handleWishListResponse(Message msg) {
		try {
			Bundle b = msg.getData();
			if (isAdded()&&!b.containsKey("wishlistUpdated")) {
				boolean status = b.getBoolean("REQUEST_STATUS");
				if (status) {
					// The server's out-of-stock flag defaults to true, meaning out-of-stock
					// variants are shown.
					showOutOfStock=b.getBoolean(getString(R.string.json_key_show_out_of_stock_products),true);
					// Uses the position recorded when the request was sent. The full reload in
					// finally then brings the list into line with the store.
					adapter.notifyItemRemoved(selectedPosition);
					if (wishListItems.size() == 0) {
						showEmptyState();
					} else {
						adapter.notifyDataChanged();
					}
				}

			}else{
				wishListLoading = false;
				if (b.getBoolean("REQUEST_STATUS")) {
					adapter.notifyDataSetChanged();
					if (wishListItems.size() == 0) {
						showEmptyState();
					} else {
						adapter.notifyDataChanged();
					}
				}

				// A stored add-to-cart is replayed by clicking the activity's btn_add_to_cart view
				// once the sync has finished.
				if (pendingAddToCart) {
					pendingAddToCart = false;
					Button addToCart = (Button) getActivity().findViewById(R.id.btn_add_to_cart);
					addToCart.performClick();
				}
			}

		} catch(Exception ex)
        {
            ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
            reporter.execute();
        }
        finally{
			loadWishList();
            transparentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests made while the fragment is detached are dropped without any notice. The host must
	 * be a BaseActivity, or the cast throws.
	 */
	public void sendRequest(int reqestType, Bundle data) {
		if (getActivity() != null) {
			BaseActivity baseActivity = (BaseActivity) getActivity();
			baseActivity.sendRequest(reqestType, data, messenger);
		}
	}

	/**
	 * When set, this position replaces the clicked button's tag on the next add-to-cart click, and
	 * is then reset to -1.
	 */
	private int pendingAddPosition = -1;
	/**
	 * Checked at the end of a sync reply. When true, it triggers a click on the activity's
	 * add-to-cart button.
	 */
	private boolean pendingAddToCart = false;

	/**
	 * Dismisses the progress dialog and always calls host.onDone. For an "add" reply that
	 * succeeded, it refreshes the list and sends the wish-list request for the pending item.
	 * Example: pendingPosition 2 leads to requestWishListUpdate(2, true), which sets
	 * selectedPosition to 2 before pendingPosition returns to -1. Any message sent under the "add"
	 * key is shown.
	 */
	private void handleAddToCartResponse(Message msg) {
		try {
			if (progressDialog!=null||progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Bundle b = msg.getData();
			boolean status = b.getBoolean("REQUEST_STATUS");

			host.onDone();
			if (b.containsKey("TAG")) {
				if (b.getString("TAG").equalsIgnoreCase(getString(R.string.add))) {
					if (status) {
						adapter.notifyDataChanged();
						if (wishListItems.size() == 0) {
							showEmptyState();
						}
						if (pendingPosition != -1) {
							requestWishListUpdate(pendingPosition, true);
							pendingPosition = -1;
						}
					}
					if (b.containsKey(getString(R.string.add))) {
						showMessage(b.getString(getString(R.string.add)));
					}
					if (b.containsKey("REQUEST_STATUS")) {
						if (!b.getBoolean("REQUEST_STATUS")) {
							pendingPosition=-1;
						}
					}
				}
			}
            // Reached after every reply that does not throw, so any reply, whether failed, non-add
            // or successful, ends the pending add-to-cart.
            pendingPosition=-1;
		} catch (Exception ex) {
            ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
            reporter.execute();
		}

	}

	/**
	 * The tag is the adapter position set in onBindViewHolder. A null or negative tag is ignored,
	 * and any other position goes to the confirmation dialog first.
	 */
	private class RemoveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();
			LogUtil.log(WishListFragment.this.logTag + "RemoveItemClickListener-onClick-position-" + pos);
			if (pos != null && pos >= 0) {
				showRemoveConfirmation(pos);
			}
		}
	}

    /**
     * Builds the share text from the formatted message (app name plus the title parsed from HTML)
     * and two line breaks. It ends with the deep-link host, sub-path and product id when deep
     * linking is enabled, or with the product URL otherwise. An empty title becomes a single
     * space. It then opens the system chooser and records a share event.
     */
    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int pos = (Integer) v.getTag();
                ProductModel selectedProduct=wishListItems.get(pos).getProduct();
                String productTitle=selectedProduct.getTitle();
                LogUtil.log(WishListFragment.this.logTag + "ShareProductClickListener-onClick-id-" + selectedProduct.getProduct_id());
                Spanned msg = null;
                if (!TextUtils.isEmpty(productTitle)) {
                    msg = Html.fromHtml(productTitle);
                } else {
                    msg = Html.fromHtml(" ");
                }

                String text = null;
                if(AppConfig.settings != null && AppConfig.settings.is_deep_linking_enable()) {
                    text = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), msg) + getString(R.string.nextline) + getString(R.string.nextline)
                            + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + selectedProduct.getProduct_id();
                } else {
                    text = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), msg) + getString(R.string.nextline) + getString(R.string.nextline) + selectedProduct.getProductURL();
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sharingIntent, "Sharing " + msg + " via " + getString(R.string.app_name)));
                analytics.trackProductShare(activity, selectedProduct, getString(R.string.tag_analytics_my_profile));
            } catch (Exception ex) {
                ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
                reporter.execute();
            }
        }
    }

	/**
	 * Refuses when offline or while a sync is loading. A stored pendingAddPosition overrides the
	 * button's tag. A null or out-of-range position ends the click quietly. Products whose option
	 * text holds the default title value go straight to the cart. Products with real options open
	 * VariantsChooserDialog. Products with no options just clear pendingPosition.
	 */
	private class AddToCartClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			        boolean isOnline = networkChecker.isConnected();
        if (!isOnline) {
            showMessage(getString(R.string.internet_unavailble));
        } else {
            Integer pos = (Integer) v.getTag();
            // Recorded before any checks. Each early exit below either clears it or leaves it for
            // handleAddToCartResponse to clear.
            pendingPosition = pos;

            if (pendingAddPosition != -1) {
                pos = pendingAddPosition;
                pendingPosition = pendingAddPosition;
                pendingAddPosition = -1;

            }
            if (pos == null) {
                return;
            }

            if (wishListLoading) {
                if (wishListLoading || networkChecker.isConnected()) {
                    pendingPosition = -1;
                    showMessage(getResources().getString(R.string.internet_unavailble));
                    return;
                }
            }

            if (wishListItems.size() <= pos) {
                return;
            }

            ProductModel product = wishListItems.get(pos).getProduct();
            LogUtil.log(logTag + "AddToCartClickListener-onClick-id-" + product.getProduct_id());
            String options = "";
            boolean hasNoOptions = false;
            // Pairs each option of the first variant with the product option at the same index, as
            // in "\nSize : M\nColor : Red" for product options Size, Color and variant values M,
            // Red. That text holds no default title value, so the dialog opens.
            if (product.getVariantList() != null && product.getVariantList().size() > 0) {

                Variant firstVariant = product.getVariantList().get(0);
                ArrayList<ProductOptions> mOptions = product.getOptionList();
                ArrayList<ProductOptions> variantOptions = firstVariant.getOptionList();

                if (variantOptions != null && mOptions != null && variantOptions.size() > 0 && mOptions.size() > 0) {

                    // The loop runs over the variant's options but reads the product's option list
                    // at the same index, so the product list must be at least as long.
                    for (int op = 0; op < variantOptions.size(); op++) {
                        options += "\n" + mOptions.get(op).getName() + " : " + variantOptions.get(op).getName();
                    }
                }
            }
            // A product whose only variant value is the default title has no real choices. Finding
            // that value in the built text is what selects the direct-add path.
            String defVal = getResources().getString(R.string.default_title_value);
            if (options.contains(defVal)) {
                hasNoOptions = true;
            }

            // Direct add: quantity 1 of variant index 0, sent as request 9 with the favorite
            // feature name. handleAddToCartResponse receives the reply.
            if (hasNoOptions) {
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.show();
                ShoppingCartItem item = new ShoppingCartItem();
                item.setProduct(product);
                item.setQuantity(1);
                item.setVariantIndex(0);
                item.setVariant_id(product.getVariantList().get(0).getVariants_Id());
                Bundle b = new Bundle();
                b.putString("TAG", getString(R.string.add));
                b.putString(getString(R.string.tag_analytics_feature_name),getString(R.string.tag_analytics_favorite));
                b.putSerializable(getString(R.string.cart_item), item);
                sendRequest(9, b);
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if ((product.getOptionList() == null || product.getOptionList().size() <= 0)) {
                    pendingPosition = -1;
                } else {
                    new VariantsChooserDialog(WishListFragment.this, product,pos).show();
                }

            }
        }
        }
    }

	private void showRemoveConfirmation(final int pos) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(R.string.should_remove_item_fav).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestWishListUpdate(pos, false);
							}
						}).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
		dialogBuilder.create().show();
	}	

	/**
	 * Draws wish-list rows from the fragment's wishListItems. The remove listener is the
	 * fragment's own, while this adapter creates its own add-to-cart and share listeners.
	 * imageConfigModel stays null when the config has none, and then the image views keep their
	 * layout size.
	 */
	public class WishListRecyclerAdapter extends RecyclerView.Adapter{
		private final Context context;
		private Picasso imageLoader;
        private AddToCartClickListener addToCartListener = null;
        private ShareClickListener shareClickListener = null;
        ImageConfigModel imageConfigModel;

		public WishListRecyclerAdapter(Context mContext) {
			this.context = mContext;
			imageLoader = Picasso.with(context);
            addToCartListener = new AddToCartClickListener();
			DebugLog.log(logTag, "WishListRecyclerDataAdapter created in constructor");
            shareClickListener=new ShareClickListener();

            if(AppConfig.settings.getImageConfigModel()!=null){
                imageConfigModel= AppConfig.settings.getImageConfigModel();
            }
		}

        /**
         * Public wrapper that calls notifyDataSetChanged.
         */
        public void notifyDataChanged() {
            notifyDataSetChanged();
        }

		/**
		 * Caches the row's views. A width of -1 leaves the image at its layout size with a white
		 * background instead of a fixed size.
		 */
		public class WishListViewHolder extends RecyclerView.ViewHolder{
			View itemView;
			RelativeLayout itemLayout;
			TextView priceDiscounted;
			TextView mrp;
			TextView discountPercent;
			Button addToCartButton;
			ProgressBar imageProgress;
			ImageView image;
			TextView name;
			ImageView removeIcon;
            ImageView shareIcon;
            RelativeLayout actionLayout;
			int position;

			public WishListViewHolder(View v,int imageWidth,int imageHeight) {
				super(v);
				itemView = v;
				itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout_favorite_item);
				imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
				priceDiscounted = (TextView) itemView.findViewById(R.id.txt_price_discounted);
				mrp = (TextView) itemView.findViewById(R.id.txt_price_mrp);
				discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
				addToCartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
				image = (ImageView) itemView.findViewById(R.id.imgView_product_image);
				name = (TextView) itemView.findViewById(R.id.txtView_product_name);
				removeIcon = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                actionLayout = (RelativeLayout) itemView.findViewById(R.id.actionLayout);

				if(imageWidth!=-1){
					image.getLayoutParams().width=imageWidth;
					image.getLayoutParams().height=imageHeight;
				}else{
					image.setBackgroundColor(Color.WHITE);
				}

			}
		}


		/**
		 * Binds one wish-list entry to its row. The price fields and cart-button state are set
		 * only when the product has variants. The remove and cart views carry the position as
		 * their tag, which the listeners read back.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder w,
				final int position) {

			final WishListViewHolder holder = (WishListViewHolder) w;
			final ProductModel product = wishListItems.get(position)
					.getProduct();

			boolean isProductAvailableOnStore = wishListItems.get(position).isAvailable_onStore();

			holder.removeIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
			showProductImage(imageLoader, holder.image,
					holder.imageProgress, product.getImageInfo());

			if (!TextUtils.isEmpty(product.getTitle())) {
				holder.name.setText(Html.fromHtml(product.getTitle()));
			} else {
				holder.name.setText("");
			}

			if (product.getVariantList() != null
					&& product.getVariantList().size() > 0) {
				// Uses variant 0 unless out-of-stock items are hidden. In that case it uses the
				// first variant that has no quantity check or has quantity of at least 1. Example:
				// the first variant is checked with quantity 0 and the second is checked with
				// quantity 3, giving cIndex 1. If every variant is out of stock, cIndex stays 0.
				int cIndex = 0;

				// When out-of-stock products are hidden, use the first variant that is in stock
				if (!showOutOfStock) {
					try {
						for(int i=0;i<product.getVariantList().size();i++){
							Variant variant = product.getVariantList().get(i);
							boolean hideOoSProduct = variant.isQuantityCheck() && variant.getQuantity() < 1 ? true : false;
							if(!hideOoSProduct){
                                cIndex=i;
								break;
							}
						}
					} catch (Exception e) {

					}
				}

				Variant variant = product.getVariantList().get(cIndex);
				float mrpPrice = variant.getOriginal_price();
				float discountedPrice = variant.getPrice();
				String mPrice1 = appHelper.formatPrice(String.valueOf(discountedPrice));
				holder.priceDiscounted.setText(mPrice1);
				float discountPer = variant.getTotal_discount();
				// The original price is shown only when above zero. The else branch below hides it
				// again whenever the discount is zero, so it appears only next to a positive
				// discount.
				if (mrpPrice > 0) {
					holder.mrp.setVisibility(View.VISIBLE);
					String mPrice = appHelper.formatPrice(String.valueOf(mrpPrice));
					holder.mrp.setText(mPrice);
				} else {
					holder.mrp.setVisibility(View.GONE);
				}
				if (discountPer > 0) {
					String dPercent = appHelper.formatDiscount(String.valueOf(discountPer));
					holder.discountPercent.setVisibility(View.VISIBLE);
					holder.discountPercent.setText(String.format(getString(R.string.msg_percentage_off), dPercent));
				}else{
					holder.mrp.setVisibility(View.GONE);
					holder.discountPercent.setVisibility(View.GONE);
				}

				// Not being on the store takes priority and disables the button with its own
				// label. Otherwise an out-of-stock product gets a disabled button and the rest get
				// an enabled add-to-cart button.
				if (isProductAvailableOnStore) {
					if (product.isOutOfStock()) {
						holder.addToCartButton.setText(R.string.outOfStock);
						holder.addToCartButton.setEnabled(false);
						holder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
					} else {
						holder.addToCartButton.setText(R.string.addToCart);
						holder.addToCartButton.setEnabled(true);
						holder.addToCartButton.setTextColor(getResources().getColor(R.color.border_style_text_color));
					}
				} else {
					holder.addToCartButton.setText(R.string.product_not_available_onstore);
					holder.addToCartButton.setEnabled(false);
					holder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
				}

				holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}

            holder.removeIcon.setTag(Integer.valueOf(position));
            holder.removeIcon.setOnClickListener(removeClickListener);

            holder.addToCartButton.setTag(Integer.valueOf(position));

            // For one platform value the cart button is hidden and the action layout with the
            // share icon is shown. Other platforms show the button and hide the action layout.
            if(AppConfig.settings.getPlatform().equalsIgnoreCase("zepo")) {
                holder.addToCartButton.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.shareIcon.setTag(Integer.valueOf(position));
                holder.shareIcon.setOnClickListener(shareClickListener);
            } else {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.GONE);
            }

			holder.addToCartButton.setOnClickListener(addToCartListener);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    // The row opens product details unless the button shows the not-available
                    // label. The check compares the displayed text, so it depends on the state set
                    // above.
                    if (!(holder.addToCartButton.getText().toString().equalsIgnoreCase(getString(R.string.product_not_available_onstore)))) {
                        LogUtil.log(WishListFragment.this.logTag + "listItemHolder-mainRelativeLayout-onClick-id-" + product.getProduct_id());

                        Intent intent = new Intent(context, ProductDetailsActivity.class);
                        intent.putExtra("TAG", product);
                        intent.putExtra("ID", 0);
                        context.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
				}
			});

			holder.position = position;
			holder.itemView.setTag(holder);
		}



		/**
		 * Image size comes from the config. "square" uses the list-item width for both sides, and
		 * "vertical" makes the height 1.5 times the width, so a width of 120 px gives a height of
		 * 180 px. Any other value, or no config, passes -1 for both.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			int imageHeight=-1;
			int imageWidth=-1;
			if(imageConfigModel!=null){
				switch(imageConfigModel.getImage_view_type()){
					case "square":{
						imageWidth=(int) activity.getResources().getDimension(R.dimen.product_listitem_width);
						imageHeight=imageWidth;
						break;
					}

					case "vertical":{
						imageWidth=(int)activity.getResources().getDimension(R.dimen.product_listitem_width);
						imageHeight=(int)(imageWidth*1.5);
						break;
					}
				}

			}

			View v = LayoutInflater.from(activity).inflate(
					R.layout.wishlist_item, null);

			WishListViewHolder tempHolder = new WishListViewHolder(v,imageWidth,imageHeight);
			return tempHolder;
		}

		/**
		 * Returning the position gives every row its own view type. RecyclerView reuses holders
		 * only within one type, so a row is never bound from another position's holder.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		/**
		 * Returns 0 for a null or empty list, so the adapter can exist before any load.
		 */
		@Override
		public int getItemCount() {
			if ((wishListItems != null)&&(wishListItems.size()>0))
				return wishListItems.size();
			else
				return 0;
		}
	}

	/**
	 * The first load resizes to a square of home_page_item_height, then applies
	 * ScaleTransformation and centerCrop. If that fails while the fragment is still attached, it
	 * retries without resize or crop. A second failure, or a null imageInfo, shows the gray
	 * background with the placeholder icon. The progress bar is hidden on every outcome.
	 */
	private void showProductImage(Picasso imageLoader, ImageView imafeview, final ProgressBar progressBar, final ImageInfo imageInfo) {
		if (imageInfo != null) {
			int imageSize = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
			imageLoader.load(imageInfo.getSrc())
					.resize(imageSize, imageSize)
					.transform(new ru.truba.touchgallery.ScaleTransformation(activity,imageSize,imageSize))
					.centerCrop()
					.into(imafeview,new Callback() {
						@Override
						public void onSuccess() {
							progressBar.setVisibility(android.view.View.GONE);
						}
						@Override
						public void onError() {
							// Retry without resizing before falling back to the placeholder image
							if (isAdded()) {
								imageLoader.load(imageInfo.getSrc())
										.transform(new ru.truba.touchgallery.ScaleTransformation(activity, imageSize, imageSize))
										.into(imafeview, new Callback() {
											@Override
											public void onSuccess() {
												progressBar.setVisibility(android.view.View.GONE);
											}

											@Override
											public void onError() {
												progressBar.setVisibility(android.view.View.GONE);
												imafeview.setBackgroundColor(imafeview.getResources().getColor(R.color.image_background_gray));
												imafeview.setImageResource(R.drawable.icon_product_no_image);
											}
										});
							}
						}
					});

		} else {
			imafeview.setBackgroundColor(getResources().getColor(R.color.image_background_gray));
			imafeview.setImageResource(R.drawable.icon_product_no_image);
			progressBar.setVisibility(android.view.View.GONE);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Routes replies by msg.what: 15 for account, 10 for wish list and 9 for add to cart. Other
	 * codes are ignored. The lint suppression covers this inner handler holding a reference to the
	 * fragment.
	 */
	@SuppressLint("HandlerLeak")
	private class AppHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15: {
				handleAccountResponse(msg);
				break;
			}
			case 10: {
				handleWishListResponse(msg);
				break;
			}
			case 9: {
				handleAddToCartResponse(msg);
				break;
				
			}
			default: {
				break;
			}
			}

		}

	}
	
	/**
	 * Lets the user pick one value per product option for one wish-list product, then adds the
	 * matching variant to the cart. onCreate runs initBasicInfo to preselect a variant, optionally
	 * trims out-of-stock values, and calls renderOptions. Each value click updates selectedOptions
	 * and redraws. The add button matches the selection to a variant and sends request 9.
	 */
	private class VariantsChooserDialog extends Dialog {

		int position = 0;
		Variant pendingVariant = null;
		/**
		 * One entry per product option, in the same order. An empty string means that option has
		 * no value selected yet.
		 */
		private String[] selectedOptions;
		private int selectedColor;
		private LinearLayout optionsContainer;
		/**
		 * True until the first renderOptions pass finishes. On that first pass the preselected
		 * variantIndex from initBasicInfo is kept rather than recomputed before
		 * updateSelectedVariant.
		 */
		private boolean firstRender;
		private TextView addButton;
		private TextView cancelButton;
		/**
		 * Index in the product's variant list for the current selection, or -1 when the selection
		 * matches no variant.
		 */
		int variantIndex = 0;
		private Variant currentVariant = null;
		private ArrayList<ProductOptions> options;
		private ProductModel product = null;
		WishListFragment owner = null;
        /**
         * Quantity put on the cart item. Nothing in the dialog changes it from 1.
         */
        private int quantity=1;

		public VariantsChooserDialog(WishListFragment owner,
				ProductModel product, int position) {
			super(WishListFragment.this.getActivity());
			this.owner = owner;
			this.position=position;
			this.product = product;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.variants_chooser);
			addButton = (TextView) findViewById(R.id.btn_add_edited_item);
			cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A result of -1 means a full match was found and variantIndex now points
						// at it. currentVariant was set during the last render from that same
						// selection.
						int indexOfNoOption = findMatchingVariant();
						if (indexOfNoOption == -1) {
							ShoppingCartItem pendingCartItem = new ShoppingCartItem();
                            pendingCartItem.setProduct(product);
                            pendingCartItem.setQuantity(quantity);
                            pendingCartItem.setVariantIndex(variantIndex);
                            pendingCartItem.setVariant_id(currentVariant.getVariants_Id());
							LogUtil.log(WishListFragment.this.logTag + "VariantsChooser-add-setOnClickListener-id-" + product.getProduct_id());

							progressDialog.setMessage(getResources().getString(R.string.please_wait));
							progressDialog.show();
							Bundle b = new Bundle();
							b.putString("TAG", getString(R.string.add));
                            String featureName = getString(R.string.tag_analytics_favorite);
                            b.putString(getString(R.string.tag_analytics_feature_name), featureName);
                            b.putSerializable(getString(R.string.cart_item), pendingCartItem);
							sendRequest(9, b);
							dismiss();
						} else {
							// A result equal to the option count means every option was chosen but
							// no variant has that combination, so the message falls back to
							// "Product". Example: with two options both chosen and no match, the
							// index is 2.
							String optionName = "Product";
							if (options.size() > indexOfNoOption) {
								optionName = options.get(indexOfNoOption).getName();
							}
							showMessage(getString(R.string.please_select) + optionName);
							progressDialog.dismiss();
						}
					} catch (Exception ex) {
						ErrorReporter reporter = new ErrorReporter(getActivity(), ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getContext().getClass().getSimpleName());
						reporter.execute();
					}
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing pendingPosition lets onResume reload the list again. Cancelling by
					// back or by touching outside does the same through the listener below.
					pendingPosition = -1;
					cancel();
				}
			});

			// Back or a touch outside cancels as the cancel button does.
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPosition = -1;
				}
			});

			optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
			selectedColor = getResources().getColor(
					R.color.border_style_text_color);
			initBasicInfo();
			if (!showOutOfStock) {
				hideOutOfStockVariants();
			}
			renderOptions();
		}

		/**
		 * Keeps a value of the first option only if some variant with that first value passes the
		 * stock check. Example: values S and M, where S's only variant is checked with quantity 0
		 * and M's has quantity 2, leave just M. The filtered list is written back through
		 * setValues.
		 */
		private void hideOutOfStockVariants() {
			LogUtil.log(logTag + "hideOutOfStockProducts");
			if (product.getVariantList() != null
					&& product.getVariantList().size() > 0) {
				ProductOptions productOptions = product.getOptionList().get(0);
				ArrayList<String> values = productOptions.getValues();
				ArrayList<String> selectedValues = new ArrayList<>();
				for(int j=0; j<values.size(); j++){
					String value = values.get(j);
					ArrayList<Variant> variantList = product.getVariantList();
					ArrayList<Variant> mVariantList = new ArrayList<>();
					for(int i=0;i<variantList.size();i++){
						Variant variant = variantList.get(i);
						ArrayList<ProductOptions> optionList = variant.getOptionList();
						if (optionList.size()>0) {
							ProductOptions option=optionList.get(0);
							if (value.equalsIgnoreCase(option.getName())) {
								boolean hideOoSProduct = variant.isQuantityCheck() && variant.getQuantity() < 1;
								if (!hideOoSProduct) {
									mVariantList.add(variantList.get(i));
								}
							}
						}
					}
					if (mVariantList.size()>0) {
						selectedValues.add(values.get(j));
					}
				}
				productOptions.setValues(selectedValues);
			}
		}

		/**
		 * Sizes selectedOptions to the product's options with every slot empty. It then picks
		 * variant 0, or the first in-stock variant when out-of-stock items are hidden, and copies
		 * that variant's option values into the slots. As a result the dialog opens with a
		 * complete selection.
		 */
		private void initBasicInfo() {
			LogUtil.log(logTag + "initBasicInfo");

			options = product.getOptionList();

			if (options != null) {
				selectedOptions = new String[options.size()];
				// Filling with empty strings makes every slot start unselected rather than null.
				Arrays.fill(selectedOptions, "");
			}

			firstRender = true;
			if (variantIndex != -1
					&& product.getVariantList() != null
					&& product.getVariantList().size() > variantIndex) {
				variantIndex = 0;

				if (!showOutOfStock) {
					for (int i = 0; i < product.getVariantList().size(); i++) {
						Variant variant = product.getVariantList().get(i);
						if (variant.isQuantityCheck() && variant.getQuantity() < 1) {
							continue;
						} else {
							variantIndex = i;
							break;
						}
					}
				}

				currentVariant = product.getVariantList().get(variantIndex);
				applySelectedOptions();
			}
		}

		/**
		 * Chooses between the dependent, filtered options and the plain options. A single option
		 * whose values include the default title counts as having no options. For each option with
		 * values, it adds a titled row with one chip per value and highlights the chip equal to
		 * that option's selection. Every pass ends with findMatchingVariant, so variantIndex
		 * always reflects the selection just drawn.
		 */
		private void renderOptions() {
			String selectVariant = getString(R.string.select_varient) + " ";
			ArrayList<ProductOptions> mOptions;
			if (AppConfig.settings.is_dependant_product_options()) {
				mOptions = getFilteredOptions();
			} else {
				mOptions = options;
			}
			boolean hasOptions = true;
			
			if (mOptions != null && mOptions.size() == 1) {
				if (mOptions.get(0)
						.getValues()
						.contains(
								getString(R.string.default_title_value))) {
					hasOptions = false;
				}
			}

			if (hasOptions && mOptions != null && mOptions.size() > 0) {
				@SuppressWarnings("static-access")
				LayoutInflater optionsInflater = (LayoutInflater) activity
						.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

				for (int i = 0; i < mOptions.size(); i++) {
					ProductOptions option = mOptions.get(i);

					if (option.getValues().size() <= 0) {
						continue;
					}

					View optionsContentView = optionsInflater.inflate(
							R.layout.product_options_container, null);

					FlowLayout optionsFlowLayout = (FlowLayout) optionsContentView
							.findViewById(R.id.action_product_details_option_1_FlowLayout);

					ArrayList<String> values = option.getValues();

					TextView titleText = (TextView) optionsContentView
							.findViewById(R.id.action_product_details_option_1_TextView);
					titleText.setText(String.format("%s%s", selectVariant,
							option.getName()));

					// The filtered list keeps the same option order as the product, so index i
					// lines up with selectedOptions in both modes.
					String selectedValue = selectedOptions[i];

					for (int j = 0; j < values.size(); j++) {
						View optionPerRow = optionsInflater.inflate(
								R.layout.product_options_layout, null);
						TextView optionView = (TextView) optionPerRow
								.findViewById(R.id.product_options_textView);

						final String optionViewTag = values.get(j);
						if (optionViewTag.equals(selectedValue)) {
							optionPerRow
									.setBackground(getResources()
											.getDrawable(
													R.drawable.selected_rectangle_border));
							optionView.setTextColor(selectedColor);
						}

						if (!TextUtils.isEmpty(optionViewTag)) {
							optionView.setText(Html.fromHtml(optionViewTag));
						} else {
							optionView.setText(" ");
						}

						FlowLayout.FlowLayoutParams layoutParams = new FlowLayout.FlowLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.rightMargin = (int) (getResources()
								.getDimension(R.dimen.top_margin_10));
						layoutParams.topMargin = (int) (getResources()
								.getDimension(R.dimen.top_margin_10));
						optionPerRow.setLayoutParams(layoutParams);
						optionPerRow.setTag(optionViewTag);
						final int count = i;

						// Selecting a value clears the selections after it and redraws the options
						optionPerRow
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The container is emptied before redrawing. Without this,
										// each click would add a second copy of every option row.
										optionsContainer.removeAllViews();
										// Example: with three options and selections Red, M,
										// Cotton, clicking Blue under the first option leaves
										// Blue, "", "". The redraw's match then stops at slot 1
										// unless some variant has Blue as its only value.
										for (int a = count; a < selectedOptions.length; a++) {
											selectedOptions[a] = "";
										}

										String tag = (String) v.getTag();
										selectedOptions[count] = tag;
										renderOptions();
									}
								});
						optionsFlowLayout.addView(optionPerRow);
					}

					optionsContainer.addView(optionsContentView);

				}
				// After the first pass, the variant is matched to the new selection before
				// currentVariant is updated.
				if (!firstRender) {
					findMatchingVariant();
				}
				firstRender = false;
				updateSelectedVariant();
			} else if (!hasOptions) {
				if (!firstRender) {
					findMatchingVariant();
				}
				firstRender = false;
				updateSelectedVariant();
			}

			findMatchingVariant();
		}

		/**
		 * Sets currentVariant from variantIndex, or to null when the index is -1 or past the end
		 * of the list.
		 */
		private void updateSelectedVariant() {
			if (variantIndex != -1
					&& product.getVariantList() != null
					&& product.getVariantList().size() > variantIndex) {
				currentVariant = product.getVariantList().get(
						variantIndex);
			} else {
				currentVariant = null;
			}

			if (currentVariant != null) {
				currentVariant.getOriginal_price();
				currentVariant.getPrice();
			}

		}

		/**
		 * Sets variantIndex to the variant matching the selected options and returns
		 * the index of the first unselected option, -1 when a variant matches, or the
		 * option count when a complete selection matches none.
		 */
		private int findMatchingVariant() {
			// Always starts from -1, so a failed match leaves no earlier index behind.
			variantIndex = -1;

				String selectedString = "";
				// Joins the selected values in order with no separator. At the first empty slot it
				// compares the text joined so far with each variant's joined values, ignoring
				// case. Example: selections Red and M give "RedM", which matches a variant with
				// values red and m.
				for (int counter = 0; counter < selectedOptions.length; counter++) {
					String option = selectedOptions[counter];
					if (!TextUtils.isEmpty(option)) {
						selectedString += option;
					} else {
						ArrayList<Variant> variantList = product
								.getVariantList();
						for (int i = 0; i < variantList.size(); i++) {
							Variant variant = variantList.get(i);
							String tempString = "";
							ArrayList<ProductOptions> optionList = variant
									.getOptionList();
							for (int j = 0; j < optionList.size(); j++) {
								ProductOptions productOption = optionList
										.get(j);
								tempString += productOption.getName();
							}
							if (selectedString
									.equalsIgnoreCase(tempString)) {
								variantIndex = i;
								return -1;
							}
						}
						// Returned when the partial selection matched no variant, pointing at the
						// first option still to choose.
						return counter;
					}
				}

				// Every slot is filled, so the full joined text is compared with each variant in
				// list order, and the first match wins.
				ArrayList<Variant> variantList = product.getVariantList();
				for (int i = 0; i < variantList.size(); i++){
					Variant variant = variantList.get(i);
					String tempString = "";
					ArrayList<ProductOptions> optionList = variant.getOptionList();
					for (int j = 0; j < optionList.size(); j++){
						ProductOptions productOption = optionList.get(j);
						tempString += productOption.getName();
					}
					if (selectedString.equalsIgnoreCase(tempString)){
						variantIndex = i;
						return -1;
					}
				}
			return selectedOptions.length;
		}

		/**
		 * When the first option is chosen, the first option is kept as is and variants are
		 * narrowed to those with that first value. Each later option i becomes a copy whose values
		 * come from those variants' i-th value. A variant counts only if its previous value equals
		 * the previous selection, or that selection is empty. Values are deduplicated and
		 * stock-filtered. Example: for Red/S, Red/M and Blue/L, choosing Red gives S and M.
		 */
		private ArrayList<ProductOptions> getFilteredOptions() {
			ArrayList<ProductOptions> filteredOptions;
			try {
				filteredOptions = new ArrayList<ProductOptions>();

				if (selectedOptions != null && selectedOptions.length > 0  && !TextUtils.isEmpty(selectedOptions[0])) {
					if (product.getVariantList() != null
							&& product.getVariantList().size() > 0) {
						String optionNameToFetch = selectedOptions[0];
						ProductOptions defaultOption = options.get(0);
						filteredOptions.add(defaultOption);

						ArrayList<Variant> variantList = product
								.getVariantList();
						ArrayList<Variant> filteredVariantList = new ArrayList<Variant>();

						for (int i = 0; i < variantList.size(); i++) {
							ArrayList<ProductOptions> optionList = variantList
									.get(i).getOptionList();
							if (optionList.size() > 0) {
								ProductOptions option = optionList
										.get(0);
								if (optionNameToFetch
										.equalsIgnoreCase(option.getName())) {
									filteredVariantList.add(variantList.get(i));
								}
							}
						}

						String previousVal = "";

						for (int i = 1; i < selectedOptions.length; i++) {
							// This local variable named options hides the field, which is why the
							// field is reached as this.options.
							ProductOptions options = new ProductOptions();
							ProductOptions agnostikOption = this.options.get(i);
							ArrayList<String> optionValues = new ArrayList<String>();
							options.setName(agnostikOption.getName());
							options.setProduct_id(agnostikOption
									.getProduct_id());
							options.setPosition(agnostikOption.getPosition());
							options.setOptions_id(agnostikOption
									.getOptions_id());
							options.setVariant_id(agnostikOption
									.getVariant_id());

							for (int j = 0; j < filteredVariantList.size(); j++) {
								Variant variant = filteredVariantList.get(j);

								ArrayList<ProductOptions> optionList = variant
										.getOptionList();
								if (optionList.size() > i) {
									String mOptionValue = optionList
											.get(i)
											.getName();
									String selectedVal = optionList
											.get(i - 1)
											.getName();
									boolean buildStatus = TextUtils
											.isEmpty(previousVal)
											|| previousVal.equalsIgnoreCase(selectedVal);
									if (buildStatus) {

										if (!optionValues.contains(mOptionValue)) {
											boolean hideOoSProduct = variant.isQuantityCheck() && !showOutOfStock && variant.getQuantity() < 1;
											if (!hideOoSProduct) {
												optionValues.add(mOptionValue);
											}
										}
									}
								}
							}
							options.setValues(optionValues);

							filteredOptions.add(options);

							previousVal = selectedOptions[i];
						}
					}
				} else {
					// With no first selection, and also after any exception below, the unfiltered
					// option list is returned.
					filteredOptions = options;
				}
			} catch (Exception ex) {
				ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
				reporter.execute();
				filteredOptions = options;
			}
			return filteredOptions;
		}

		/**
		 * Copies the current variant's option values into selectedOptions by position. Any values
		 * beyond the array's length are skipped.
		 */
		private void applySelectedOptions() {
			try {
				if (currentVariant != null) {

					ArrayList<ProductOptions> mOptions = currentVariant
							.getOptionList();

					for (int j = 0; j < mOptions.size(); j++) {
						ProductOptions productOptions = mOptions.get(j);

						String name = productOptions.getName();

						if (selectedOptions.length > j) {
							selectedOptions[j] = name;
						}
					}
				}
			} catch (Exception ex) {
				ErrorReporter reporter = new ErrorReporter(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName());
				reporter.execute();
			}
		}
	}

}
