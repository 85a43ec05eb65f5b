/*
 * Entry screen that decides where the app starts. In the shell app it goes straight to login and
 * skips everything else. In a client app it runs the first-launch work once, then listens on the
 * local broadcast bus for the model's ready or failed event and starts Model.init(). The receiver
 * opens the content screen on ready, shows a toast otherwise, and finishes this screen either way.
 * It is unregistered in onDestroy, which also runs when init returns false and the screen closes
 * early.
 */
package com.fennotix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.LoginActivity;
import com.fennotix.contacts.ContactsApiDriver;
import com.fennotix.model.Model;
import com.fennotix.push.ParseSDKHelper;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

/**
 * The start: the shell app asks for an app to preview; the client app does its first-launch work,
 * then opens the content once the model is ready.
 */
public class LaunchActivity extends Activity {

	private static final String TAG = LaunchActivity.class.getName();

	/**
	 * The filter built in onCreate holds only two actions, so any action other than MODEL_READY
	 * reaching this method is MODEL_INIT_FAILED.
	 */
	private final BroadcastReceiver onModelBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Model.Events.MODEL_READY.equals(intent.getAction())) {
				Utils.startActivity(LaunchActivity.this, ContentActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				Utils.showToast(getString(R.string.activity_launch_model_init_failed), Gravity.CENTER, Toast.LENGTH_LONG);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parse is set up from a cached config, if there is one, before the shell-app branch, so
		// both the shell and the client app get it.
		ParseSDKHelper.initParseIfThereIsACachedConfig();

		if (TinyApplication.isShellApp()) {
			Utils.startActivity(this, LoginActivity.class, 0);
			finish();
			return;
		}

		TinyApplication application = TinyApplication.getInstance();
		// The flag is cleared only after the tracking and contact calls return, so a process that
		// dies during them runs the first-launch work again on the next start.
		if (application.isFirstLaunch()) {
			if (TinyApplication.INFO) Log.i(TAG, "First launch.");
			TrackingUtils.sendInstallTrackEvent();
			if (TinyApplication.productionBuild) {
				TrackingUtils.sendInstallInHouse();
			}
			new ContactsApiDriver.Builder(this).build().createContactIfNotExists();
			application.setIsFirstLaunch(false);
		}

		// The receiver is registered before Model.init() is called, so an event sent while init
		// runs still reaches it.
		IntentFilter intentFilter = new IntentFilter(Model.Events.MODEL_READY);
		intentFilter.addAction(Model.Events.MODEL_INIT_FAILED);
		LocalBroadcastManager.getInstance(this).registerReceiver(onModelBroadcastReceiver, intentFilter);

		// On a false return the screen shows a toast and closes without waiting for an event;
		// onDestroy then unregisters the receiver.
		if (!Model.init()) {
			Utils.showToast(getString(R.string.activity_launch_no_content_no_network), Gravity.CENTER, Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onModelBroadcastReceiver);
	}
}
