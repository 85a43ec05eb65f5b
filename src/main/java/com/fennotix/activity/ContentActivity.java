/*
 * Main screen, shown once the model holds app content. onCreate builds one fragment per app
 * feature, sorts them, numbers them by position and attaches each to both the TabHost and the
 * ViewPager, then subscribes to model broadcasts. A description of the features, taken at build
 * time, lets a later content change be compared against what is shown. Any change in features, or
 * newly applied assets, restarts the activity instead of patching its tabs. The options menu jumps
 * to a feature page, and a long-press context menu that fragments register per view offers debug
 * tools outside production.
 */
package com.fennotix.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.fennotix.LaunchActivity;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.adapter.MenuListAdapter;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.DynamicFeatureFragmentComparator;
import com.fennotix.fragment.DynamicFeatureFragmentFactory;
import com.fennotix.location.LocationService;
import com.fennotix.location.RegionMonitoringTests;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.Model;
import com.fennotix.push.ParseSDKHelper;
import com.fennotix.test.TestManager;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the app's feature tabs: a TabHost kept in step with a ViewPager that holds every feature's
 * page, and a menu that lists the features. It is built anew when the features or the assets
 * change.
 */
public class ContentActivity extends FragmentActivity {

	private static final String TAG = ContentActivity.class.getName();

	private static final int MENU_FEATURES = 1;
	private static final int MENU_SHOW_PREFERENCES = 2;
	private static final int MENU_SAVE_PREFERENCES = 3;
	private static final int MENU_SHOW_LOGS = 4;
	private static final int MENU_BUMP_LOYALTY_TIMESTAMPS = 5;
	private static final int MENU_REGION_MONITORING_TESTS = 6;

	/**
	 * Starts empty, so getFeatureFragmentsCount returns 0 rather than failing when onCreate
	 * returns early.
	 */
	private List<DynamicFeatureFragment> featureFragments = new ArrayList<DynamicFeatureFragment>();
	/**
	 * Holds the describeFeatures string of the content this screen was built from, for comparison
	 * when the content changes.
	 */
	private String featuresShown;
	private TabHost tabHost;
	private ViewPager viewPager;

	private final BroadcastReceiver onModelBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onModelBroadcastReceived(intent.getAction());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContent appContent = Model.getAppContent();
		// Without content there is nothing to build, so control goes back to LaunchActivity, which
		// initializes the model and opens this screen again on ready.
		if (appContent == null || appContent.getApp() == null) {
			Log.w(TAG, "The model is not ready, starting over.");
			Utils.startActivity(this, LaunchActivity.class, 0);
			finish();
			return;
		}
		setContentView(R.layout.activity_content);
		// Assets that arrived before this screen, as in the shell app's login, are taken up now.
		Model.applyTemporaryBaseDirPath();

		// The injection runs before describing, as it does in the APP_CONTENT_CHANGED branch, so
		// both descriptions come from content treated the same way and compare equal when nothing
		// changed.
		TestManager.injectDummyLoyaltyIfTheresNoRealOne(appContent);
		featuresShown = describeFeatures(appContent);
		featureFragments = DynamicFeatureFragmentFactory.createInstances(appContent.getApp().getAppFeatures());
		Collections.sort(featureFragments, new DynamicFeatureFragmentComparator());

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// Each fragment learns its position only after the sort, so tab i, page i and
		// featureFragments.get(i) all refer to the same feature.
		for (int i = 0; i < featureFragments.size(); i++) {
			DynamicFeatureFragment featureFragment = featureFragments.get(i);
			featureFragment.setIndexInViewPager(i);
			featureFragment.embedIntoTabHost(this, tabHost);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps every page alive. With 5 features the limit is 5, more than the 4 neighbours any
		// page has, so no page is destroyed while swiping. With no features the limit stays at 1.
		viewPager.setOffscreenPageLimit(Math.max(1, featureFragments.size()));
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The adapter reads the live list, so the list must not change after this point; a
				// feature change rebuilds the whole activity instead.
				return featureFragments.get(position);
			}

			@Override
			public int getCount() {
				return featureFragments.size();
			}
		});
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The tab and page listeners mirror each other by index, which relies on both
				// being numbered in the same order above.
				viewPager.setCurrentItem(tabHost.getCurrentTab());
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabHost.setCurrentTab(position);
				// onSelected runs on every page change, including one started by a tab tap through
				// setCurrentItem.
				featureFragments.get(position).onSelected();
			}
		});

		// These are the four actions that onModelBroadcastReceived handles; the registration is
		// undone in onDestroy.
		IntentFilter intentFilter = new IntentFilter(Model.Events.ASSETS_CHANGED);
		intentFilter.addAction(Model.Events.APP_CONTENT_CHANGED);
		intentFilter.addAction(Model.Events.APK_UPDATE_AVAILABLE);
		intentFilter.addAction(Model.Events.MODEL_INIT_FAILED);
		LocalBroadcastManager.getInstance(this).registerReceiver(onModelBroadcastReceiver, intentFilter);

		LocationService.getInstance().synchronizeMonitoring();
		ParseSDKHelper.initParseSDKInBackground(this);
	}

	/**
	 * Names, indexes and display names of the features, so that a change of any shows.
	 */
	private static String describeFeatures(AppContent appContent) {
		List<String> features = new ArrayList<String>();
		for (AppFeature appFeature : appContent.getApp().getAppFeatures()) {
			// Example: a feature named "news" at index 2 and shown as "News" gives "news/2/News";
			// changing any of the three changes the string.
			features.add(appFeature.getName() + "/" + appFeature.getFeatureIndex() + "/" + appFeature.getDisplayName());
		}
		// The features come from a HashSet with no fixed order, so sorting makes equal feature
		// sets always give equal strings.
		Collections.sort(features);
		return features.toString();
	}

	protected void onModelBroadcastReceived(String action) {
		if (Model.Events.ASSETS_CHANGED.equals(action)) {
			// Rebuilds only when applyTemporaryBaseDirPath returns true; on false the screen stays
			// as it is.
			if (Model.applyTemporaryBaseDirPath()) {
				rebuild();
			}
		} else if (Model.Events.APP_CONTENT_CHANGED.equals(action)) {
			AppContent appContent = Model.getAppContent();
			TestManager.injectDummyLoyaltyIfTheresNoRealOne(appContent);
			// Only a change in names, indexes or display names rebuilds. Other content changes
			// leave the tabs as they are, yet monitoring and Parse are refreshed on every content
			// change.
			if (!describeFeatures(appContent).equals(featuresShown)) {
				rebuild();
			}
			LocationService.getInstance().synchronizeMonitoring();
			ParseSDKHelper.initParseSDKInBackground(this);
		} else if (Model.Events.APK_UPDATE_AVAILABLE.equals(action)) {
			Utils.showToast(getString(R.string.activity_content_apk_update_available), Gravity.CENTER, Toast.LENGTH_LONG);
		} else if (Model.Events.MODEL_INIT_FAILED.equals(action)) {
			Utils.showToast(getString(R.string.activity_launch_model_init_failed), Gravity.CENTER, Toast.LENGTH_LONG);
		}
	}

	private void rebuild() {
		if (TinyApplication.INFO) Log.i(TAG, "Rebuilding the feature tabs.");
		// Starts a fresh instance before finishing this one, so onCreate runs again on the current
		// model; the old instance's onDestroy unregisters its receiver.
		startActivity(new Intent(this, ContentActivity.class));
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tracking is synced every time the screen leaves the foreground and stopped only in
		// onDestroy.
		TrackingUtils.syncTracking(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onModelBroadcastReceiver);
		TrackingUtils.stopTracking(this);
	}

	public int getFeatureFragmentsCount() {
		return featureFragments.size();
	}

	/**
	 * Nudges the pager by the given pixels and back, which has it draw its pages again.
	 */
	public void scrollViewPagerBy(int pixels) {
		if (viewPager != null) {
			viewPager.scrollBy(pixels, 0);
			viewPager.scrollBy(-pixels, 0);
		}
	}

	public void enableContextMenuForView(View view) {
		// Fragments call this for views whose long press should open the debug context menu below.
		registerForContextMenu(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FEATURES, Menu.NONE, R.string.activity_content_menu_features);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_FEATURES) {
			return super.onOptionsItemSelected(item);
		}
		// The dialog shows the same list as the pager, in the same order, so the tapped row index
		// is the page index passed to setCurrentItem.
		new AlertDialog.Builder(this).setAdapter(new MenuListAdapter(this, featureFragments), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewPager.setCurrentItem(which);
			}
		}).show();
		return true;
	}

	/**
	 * The debug tools, in non-production builds only.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// In production builds nothing is added here, so a long press shows none of this
		// activity's own items.
		if (!TinyApplication.productionBuild) {
			menu.add(Menu.NONE, MENU_SHOW_PREFERENCES, Menu.NONE, "Show preferences");
			menu.add(Menu.NONE, MENU_SAVE_PREFERENCES, Menu.NONE, "Save preferences to Downloads");
			menu.add(Menu.NONE, MENU_SHOW_LOGS, Menu.NONE, "Show logs");
			menu.add(Menu.NONE, MENU_BUMP_LOYALTY_TIMESTAMPS, Menu.NONE, "Bump loyalty timestamps");
			menu.add(Menu.NONE, MENU_REGION_MONITORING_TESTS, Menu.NONE, "Run region monitoring tests");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SHOW_PREFERENCES:
				TestManager.showShardPreferences(this);
				return true;
			case MENU_SAVE_PREFERENCES:
				TestManager.saveSharedPreferences();
				return true;
			case MENU_SHOW_LOGS:
				TestManager.showLogs(this);
				return true;
			case MENU_BUMP_LOYALTY_TIMESTAMPS:
				TestManager.bumpDummyLoyaltyTimestamp();
				// Bumps both the dummy and the real loyalty timestamps.
				TestManager.bumpLoyaltyTimestamp();
				return true;
			case MENU_REGION_MONITORING_TESTS:
				try {
					RegionMonitoringTests.run();
					Utils.showToast("Region monitoring tests passed.");
				} catch (Throwable t) {
					Log.e(TAG, "Region monitoring tests failed.", t);
					Utils.showToast("Region monitoring tests failed: " + t.getMessage());
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
}
