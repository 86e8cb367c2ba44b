/*
 * Shows a list of shop categories in a RecyclerView. The list comes either from the fragment
 * arguments or from the host activity, which gets request code 34 together with a Messenger for
 * its reply. MessageHandler passes replies to handleResponse, which fills the list or shows the
 * error view. A local "init_update_broadcast" repeats the request. categoryList is static, so
 * every instance reads and replaces the same list.
 */
package shop127.android.app.cart;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.model.CategoryConfigModel;
import plobalapps.android.baselib.model.LayoutModel;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.utils.EventTracker;
import plobalapps.android.baselib.utils.Presenter;

import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.adapters.CategoryLayoutAdapter;
import shop127.android.app.config.AppController;
import shop127.android.app.config.LogUtil;

public class CategoriesFragment extends BaseFragment {

	/**
	 * Static and shared by all instances; each onCreateView resets it before it reads the
	 * arguments.
	 */
	public static ArrayList<LayoutModel> categoryList;
	private RecyclerView categoriesRecyclerView;
	private ProgressBar loadingProgressBar;
	private View errorView;
	private TextView errorDescriptionText;
	/**
	 * Built in onCreateView around MessageHandler and sent with every request, so the activity's
	 * reply reaches handleResponse.
	 */
	private Messenger messenger;
	private AppController sessionManager;
	private CategoryLayoutAdapter categoriesAdapter = null;
	private ProgressBar loadMoreProgressBar;
	private Presenter presenter;
	private CategoryConfigModel categoryConfig;

	public CategoriesFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		LogUtil.log("CtgPg-onCreateView");
		sessionManager = AppController.getInstance(activity);
		categoryList = new ArrayList<>();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The config is read only when the list key is present; arguments with a config but no
			// list leave categoryConfig unchanged.
			if (bundle.containsKey(getString(R.string.list))) {
				categoryList = (ArrayList<LayoutModel>) bundle
						.getSerializable(getString(R.string.list));
				categoryConfig = (CategoryConfigModel) bundle.getSerializable(getString(R.string.config));
			}
		}

		// Initialized presenter class instance
		presenter = Presenter.getInstance(activity);
		messenger = new Messenger(new MessageHandler());

		View baseView = inflater.inflate(R.layout.categories_page_34, null);
		categoriesRecyclerView = (RecyclerView) baseView.findViewById(R.id.recyclerview_itemCategories);
		loadingProgressBar = (ProgressBar) baseView.findViewById(R.id.category_progressBar);
		errorView = baseView.findViewById(R.id.error_CategoriesPage);
		errorDescriptionText = (TextView) baseView.findViewById(R.id.error_screen_description);

		// The footer is never attached to a parent; only its progress bar is hidden in
		// populateList and showErrorMessage.
		View listFooterView = inflater.inflate(R.layout.load_more_footer, null);
		loadMoreProgressBar = (ProgressBar) listFooterView.findViewById(R.id.load_more_progressBar);

		Button retryButton = (Button) baseView.findViewById(R.id.error_screen_retry_btn);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.log("CtgPg-btn_retry_error");
				// Reinitializes only when no categories are loaded and all three Presenter flags
				// are true; otherwise the click only plays the animation.
				if((categoryList == null || categoryList.size() == 0) && Presenter.isInitialized && Presenter.isConfigured && Presenter.isReady) {
					presenter.reinitialize();
				}
				v.startAnimation(clickAnimation);
			}
		});

		// A non-empty argument list is shown at once with isUpdated false; an empty or missing
		// list triggers a request to the activity.
		if (categoryList != null && categoryList.size() != 0) {
			populateList(false);
		} else {
            Bundle payload = new Bundle();
            payload.putString("TAG", getString(R.string.category_tab));
            Bundle arguments = getArguments();
            if (arguments != null) {
                // With arguments present the key is always written, holding null if it is absent;
                // without arguments it is left out.
                String appFeatureId = null;
                if (arguments.containsKey("app_feature_id")) {
                    appFeatureId = getArguments().getString("app_feature_id");
                }
                payload.putString("app_feature_id", appFeatureId);
            }
            payload.putBoolean("send_list", true);
            sendMessageToActivity(34, payload);

			//Register receiver for category update sync
			LocalBroadcastManager.getInstance(activity).registerReceiver(initUpdateReceiver, new IntentFilter("init_update_broadcast"));
		}
		return baseView;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log("CtgPg-onResume");
		DebugLog.log("CtgPg-", "onResume");
		// Clears the static redirect flag on MainMenuTypeThree whenever this fragment resumes.
		if(MainMenuTypeThree.isRedirecting){
			MainMenuTypeThree.isRedirecting = false;
		}
	}

	public void trackScreenView() {
		sendScreenAnalytics();
	}

	public void sendMessageToActivity(int msgWhat, Bundle data) {
		// With no host activity the request is dropped silently; the cast requires the host to be
		// a BaseActivity.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).sendRequest(msgWhat, data, messenger);
		}
	}

	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				// Only replies to request 34 are handled; every other message is ignored.
				case 34:
					handleResponse(msg);
					break;
				default:
					break;
			}

		}
	}

	private void handleResponse(Message msg) {

		try {
		// A reply can arrive after the fragment is detached, when getString would throw, so it
		// returns early.
		if (!isAdded()) {
			return;
		}
		Bundle responseBundle = msg.getData();
		boolean success = responseBundle.getBoolean("REQUEST_STATUS");

			// A failed status, or a reply without a list, shows the error view.
			if (success && responseBundle.containsKey(getString(R.string.list))) {
				categoryList = (ArrayList<LayoutModel>) responseBundle
						.getSerializable(getString(R.string.list));
				// Replies carry the config under tag_details, not under the config key used in the
				// arguments.
				if(responseBundle.containsKey(getString(R.string.tag_details))){
					categoryConfig = (CategoryConfigModel) responseBundle.getSerializable(getString(R.string.tag_details));
				}
				// Passes isUpdated true, so the adapter can tell a fresh reply from a list taken
				// from the arguments.
				populateList(true);
			} else {
				showErrorMessage(getString(R.string.no_category_store));
			}

		} catch (Exception e) {
			//Report error
			new ErrorReporter(activity,e, getResources().getString(R.string.app_id),
					getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

		}

	}

	private void sendScreenAnalytics() {
		//Report Analytics
		try {
			// Sends one screen event with the category feature name and the screens action, plus
			// the platform as a super property.
			EventTracker eventTracker = EventTracker.getInstance(getActivity());
			JSONObject properties = new JSONObject();
			String analyticsFeatureName = getString(R.string.tag_analytics_category);
			properties.put(getString(R.string.tag_analytics_feature_name),
					analyticsFeatureName);
			properties.put(getString(R.string.tag_analytics_action),
					getString(R.string.tag_analytics_screens));
			HashMap<String, Object> superProperties = new HashMap<>();
			superProperties.put(
					getString(R.string.tag_analytics_macro_platform),
					getString(R.string.tag_analytics_macro_value_platform));
			eventTracker.trackEvent(superProperties, properties);
		} catch (Exception e) {
            // Unlike handleResponse, this path reports with the app id from AppConfig and an empty
            // key.
            new ErrorReporter(getActivity(), e, AppConfig.settings.getApp_id(), "",
                    getClass().getSimpleName()).execute();
		}
	}

	/**
	 * populate the list of categories
	 */
	private void populateList(boolean isUpdated) {

		LogUtil.log("CtgPg-populateRecyclerViewList");
		// All progress bars and the error view are hidden first, so only the list or the error
		// remains visible.
		errorView.setVisibility(View.GONE);
		loadMoreProgressBar.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.GONE);
		if (categoryList != null && categoryList.size() > 0) {
			categoriesRecyclerView.setVisibility(View.VISIBLE);
			// Each call builds a new adapter and layout manager, replacing any earlier ones rather
			// than updating them.
			categoriesAdapter = new CategoryLayoutAdapter(getActivity(), categoryList, isUpdated, categoryConfig);
			RecyclerView.LayoutManager mlayoutManager = new LinearLayoutManager(getActivity());
			categoriesRecyclerView.setLayoutManager(mlayoutManager);
			categoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());
			categoriesRecyclerView.setAdapter(categoriesAdapter);

		} else {
			// A successful reply whose list is null or empty still ends here with the no-category
			// message.
			showErrorMessage(getString(R.string.no_category_store));
		}
	}

	/**
	 * Shows the Error Message
	 */
	private void showErrorMessage(String errorMessage) {
		LogUtil.log("CtgPg-showErrorIfNoCategories");
		// Touches no views when the fragment is detached.
		if (isAdded()) {
			loadMoreProgressBar.setVisibility(View.GONE);
			errorDescriptionText.setText(errorMessage);
			errorView.setVisibility(View.VISIBLE);
			categoriesRecyclerView.setVisibility(View.GONE);
			loadingProgressBar.setVisibility(View.GONE); // Hide progress bar
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			LogUtil.log("CtgPg-onDestroy");
			//Unregister broadcast receiver
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(initUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering a receiver that was never registered does nothing, so this is also reached
		// on the path that used argument data.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(initUpdateReceiver);
	}

	/**
	 * Sends the same request code as onCreateView but never includes app_feature_id.
	 */
	private BroadcastReceiver initUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			//Send request to activity for initiate update
            Bundle payload = new Bundle();
            payload.putString("TAG", getString(R.string.category_tab));
            payload.putBoolean("send_list", true);
            sendMessageToActivity(34, payload);

		}
	};

}
