/*
 * Signs a user into a preview of an app. The form takes an app id, sent as a subdomain, and an
 * email; the login button validates both before starting an AppIdFetcher in the background. The
 * fetcher asks up to three service hosts for a PreviewAppStatus, and overrideAppId then either
 * shows an error or stores the returned id as the app id override and bootstraps the model. When
 * the model sends its app-content-changed local broadcast, the activity opens ContentActivity and
 * finishes. One progress dialog is shared by all steps and updated from event bus progress events,
 * and the form fields are saved to preferences on pause and restored on resume.
 */
package com.fennotix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.squareup.otto.Subscribe;
import com.testflightapp.lib.TestFlight;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.PreviewAppStatus;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.ProgressUpdateEvent;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

public final class LoginActivity extends Activity
{
	/**
	 * Preference keys under which the form's app id and email are kept between visits.
	 */
	private static final String INPUT_APP_ID = "INPUT_APP_ID";

	private static final String INPUT_EMAIL = "INPUT_EMAIL";

	public static final String LOGIN_APP_ID = "LOGIN_APP_ID";

	private static final String TAG = null;

	/**
	 * The one indicator in use: a spinner while logging in, then a horizontal bar while content
	 * loads. Hiding keeps the object, so it is null only before the first show and after
	 * onDestroy.
	 */
	private ProgressDialog progressDialog;

	private View.OnClickListener onClickListenerButtonLogIn = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			onClickButtonLogIn(v);
		}
	};

    /**
     * Handle a broadcast that the app content has changed.
     */
    private final BroadcastReceiver onModelChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity.this.onModelChangedBroadcastReceived(context, intent);
        }
    };

    /**
     * Runs for each APP_CONTENT_CHANGED broadcast received while registered, from onCreate until
     * onDestroy. Any failure, including one after finish(), is only logged.
     */
    protected void onModelChangedBroadcastReceived(Context context, Intent intent)
    {
        try
        {
            Utils.startActivity(this, ContentActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Finished first: staying subscribed would open the content again on every later
            // update, and the progress dialog is null when no login started this update.
            finish();
            progressDialog.setProgress(100);
            hideActivityIndicator();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Error in onModelChangedBroadcastReceived()");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView adds content, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Each registration made here is undone in onDestroy, so the receiver and the event bus
        // subscription last exactly as long as this instance.
        bindEvents();
        subscribeToModelEvents();
        TinyApplication.EVENT_BUS.register(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        TestFlight.passCheckpoint(TrackingUtils.TF_LOGIN_OPENED);
        // Runs on every resume and refills the fields from what onPause saved, with empty text
        // when nothing was saved.
        restoreFormData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        cacheFormData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unSubscribeFromModelEvents();
        TinyApplication.EVENT_BUS.unregister(this);
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	protected void restoreFormData()
	{
		try
		{
			SharedPreferences prefs = TinyApplication.getPrefs();
			String email = prefs.getString(INPUT_EMAIL, "");
			setValueOfEditText(R.id.editTextEmail, email);

			String appId = prefs.getString(INPUT_APP_ID, "");
			setValueOfEditText(R.id.editTextAppId, appId);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in restoreFormData()", t);
		}
	}

	protected void cacheFormData()
	{
		try
		{
			SharedPreferences.Editor editor = TinyApplication.getPrefsEditor();

			String email = getValueOfEditText(R.id.editTextEmail);
			editor.putString(INPUT_EMAIL, email);

			String appId = getValueOfEditText(R.id.editTextAppId);
			editor.putString(INPUT_APP_ID, appId);

			// commit writes synchronously, so the values are stored before onPause returns.
			editor.commit();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in cacheFormData()", t);
		}
	}

    /**
     * Update the progress
     *
     * @param event The {@link ProgressUpdateEvent}
     */
	@Subscribe
	public void onProgressUpdate(ProgressUpdateEvent event)
	{
		// Progress events that arrive when no dialog exists are dropped; otherwise the value is
		// passed unchanged to the current dialog.
		if(progressDialog != null && event != null)
		{
			progressDialog.setProgress(event.getProgress());
		}
	}

	/**
	 * Handler bound in {@link #bindEvents()}
	 *
	 * @param view
	 */
	protected void onClickButtonLogIn(View view)
	{
		// The app id field is sent as the subdomain. The checks run in order, so an empty app id
		// is reported even when the email is also invalid, and only one toast is shown.
		String subdomain = getValueOfEditText(R.id.editTextAppId);
		if (Strings.isNullOrEmpty(subdomain))
		{
			Utils.showToast(getString(R.string.activity_login_no_app_id_error));
		}
		else if (!emailAddressIsValid())
		{
			Utils.showToast(getString(R.string.activity_login_email_invalid));
		}
		else
		{
			int titleId = R.string.activity_login_label_authenticating;
			try
			{
				// The spinner is shown before the fetch starts. It stays until overrideAppId hides
				// or replaces it, or until the content broadcast arrives.
				showActivityIndicator(titleId, ProgressDialog.STYLE_SPINNER);
				String email = getValueOfEditText(R.id.editTextEmail);
				// The subdomain and email are passed in the order AppIdFetcher reads them, and its
				// result goes to overrideAppId when the task finishes.
				new AppIdFetcher()
				{
					@Override
					protected void onPostExecute(Optional<PreviewAppStatus> previewAppStatus)
					{
						super.onPostExecute(previewAppStatus);
						overrideAppId(previewAppStatus);
					}
				}.execute(subdomain, email);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Fail in onClickButtonLogIn()", t);
				Utils.showToast(getString(R.string.activity_login_logging_in_error));
			}
		}
	}

	/**
	 * Check that the email address text field in this {@link Activity} contains
	 * a valid email address.
	 *
	 * @return {@code true} if and only if the email address is deemed to be
	 *         valid; {@code false} otherwise.
	 */
	private boolean emailAddressIsValid()
	{
		// Any failure while reading or checking the field counts as invalid.
		boolean isValid = false;
		try
		{
			String email = getValueOfEditText(R.id.editTextEmail);
			isValid = Utils.isValidEmail(email);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in emailAddressIsValid()", t);
		}

		return isValid;
	}


	/**
	 * Display an activity indicator to inform the user that something is
	 * happening.
	 *
	 * @param messageTitleId The message body to display to the user. This must
	 * be a valid ID from {@link R.string}.
	 * @param style The style to use. E.g., {@link ProgressDialog#STYLE_SPINNER}.
	 */
	private void showActivityIndicator(final int messageTitleId, int style)
	{
		try
		{
			String message = getString(messageTitleId);

			// One indicator at a time: the one shown before, such as the login spinner, goes.
			if (progressDialog != null)
			{
				// Dismissing the old dialog before creating a new one keeps only one on screen.
				// The new dialog can't be cancelled with the back key, so it stays until code
				// hides it.
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(style);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in showActivityIndicator()", t);
		}
	}

	private void hideActivityIndicator()
	{
		try
		{
			// Uses hide rather than dismiss, so later progress events still reach the dialog. When
			// no dialog exists yet, the exception is caught and logged.
			progressDialog.hide();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in hideActivityIndicator()", t);
		}
	}

	/**
	 * @param previewAppStatus The preview app status
	 */
	private void overrideAppId(final Optional<PreviewAppStatus> previewAppStatus)
	{
		// An absent status means no host gave an answer. A present but not previewable status
		// shows the server's message, or a generic error when that message is blank. Only a
		// previewable status moves on to loading.
		if (!previewAppStatus.isPresent())
		{
			hideActivityIndicator();
			Utils.showToast(getString(R.string.activity_login_conection_fail));
			TestFlight.passCheckpoint(TrackingUtils.TF_LOGIN_FAILED);
		}
        else if (previewAppStatus.isPresent())
		{
            // The success checkpoint is passed for any present status, previewable or not.
            TestFlight.passCheckpoint(TrackingUtils.TF_LOGIN_SUCCESSFUL);
			try
			{
				PreviewAppStatus paStatus = previewAppStatus.get();
				if (!paStatus.isPreviewable())
				{
					String message = paStatus.getErrorMessage();
					if (Strings.isNullOrEmpty(message))
					{
						message = getString(R.string.activity_login_logging_in_error);
					}
					Utils.showToast(message, Gravity.BOTTOM, Toast.LENGTH_LONG);
					hideActivityIndicator();
				}
				else
				{
					// If we got here, we need to initialise the application as the
					// shell app.
					String newAppId = paStatus.getId();
					Log.d(TAG, "Overriding app id with " + newAppId);
					int messageTitleId = R.string.activity_login_loading_indicator_label;
					int style = ProgressDialog.STYLE_HORIZONTAL;
					// The login spinner is swapped for a horizontal bar, which progress events
					// fill while the app loads under the new id.
					showActivityIndicator(messageTitleId, style);
					// The override must be set before initAsShellApp, which reads it back.
					TinyApplication.setAppIdOverride(newAppId);
					initAsShellApp();
				}
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Fail in overrideAppId()", t);
				Utils.showToast(getString(R.string.activity_launch_app_id_override_failed));
			}
		}
	}

    /**
	 * Finish initialising the application as the shell app.
	 */
	private void initAsShellApp()
	{
		Log.d(TAG, "Initialising as shell app.");
		Model.bootstrap();
		if (TinyApplication.productionBuild)
		{
			TrackingUtils.sendInstallInHouse();
		}
        // When an id from an earlier login is stored and differs from the new one, the app is
        // reset; when none is stored, the new id is recorded. A matching id changes nothing. For
        // example, with stored a and new b, resetApp runs and the stored id stays a.
        String newAppId = TinyApplication.getAppIdOverride();
		String lastId = TinyApplication.getLastShellAppId();
        if (!Strings.isNullOrEmpty(lastId))
		{
			if (!lastId.equals(newAppId))
			{
				TinyApplication.resetApp();
			}
		}
		else
		{
			TinyApplication.setLastShellAppId(newAppId);
		}
		TinyApplication.getInstance().setIsFirstLaunch(false);
	}

	protected String getValueOfEditText(int widgetId)
	{
		// Returns null when the view is missing or isn't an EditText, because the resulting
		// exception is caught. Strings.isNullOrEmpty in the login check treats that null like
		// empty text.
		String value = null;

		try
		{
			EditText editText = (EditText) findViewById(widgetId);
			value = editText.getText().toString();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in getValueOfEditText()", t);
		}

		return value;
	}

	protected void setValueOfEditText(int widgetId, CharSequence str)
	{
		try
		{
			EditText editText = (EditText) findViewById(widgetId);
			editText.getText().clear();
			editText.setText(str);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in setValueOfEditText()", t);
		}
	}

	protected void bindEvents()
	{
		try
		{
			View v = findViewById(R.id.buttonLogIn);
			v.setOnClickListener(onClickListenerButtonLogIn);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Fail in bindEvents()", t);
		}
	}

	private void subscribeToModelEvents()
	{
		// Subscribe to model.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// LocalBroadcastManager delivers only broadcasts sent inside this process, and this filter
		// matches only APP_CONTENT_CHANGED.
		IntentFilter intentFilterAppContentChanged = new IntentFilter(Model.Events.APP_CONTENT_CHANGED);
		localBroadcastManager.registerReceiver(onModelChangedBroadcastReceiver, intentFilterAppContentChanged);
    }

    /**
	 * Stops the {@link LoginActivity} from subscribing to Model events.
	 */
    private void unSubscribeFromModelEvents() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        localBroadcastManager
                .unregisterReceiver(onModelChangedBroadcastReceiver);
    }

    /**
     * Fetches the {@link PreviewAppStatus}. The first parameter passed to
     * execute is the subdomain and the second is the email address.
     */
    private class AppIdFetcher extends AsyncTaskV2<String, Void, Optional<PreviewAppStatus>>
    {
        /**
         * Blank arguments are rejected by checkArgument outside the try, so they throw
         * IllegalArgumentException instead of giving an absent result. Any failure during the
         * query itself becomes absent.
         */
        @Override
        protected Optional<PreviewAppStatus> doInBackground(String... params)
		{
            Optional<PreviewAppStatus> paStatus;
			String subdomain = params[0];
			Preconditions.checkArgument(!Strings.isNullOrEmpty(subdomain), "subdomain blank");
			String email = params[1];
			Preconditions.checkArgument(!Strings.isNullOrEmpty(email), "email blank");
			try
			{
				paStatus = getPreviewAppStatus(subdomain, email);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Fail in AppIdFetcher#doInBackground()", t);
				paStatus = Optional.absent();
			}

			return paStatus;
		}

        /**
		 * Queries each service host in turn until one reports the app as previewable.
		 *
		 * @param subdomain the subdomain
		 * @param email the email address
		 * @return the preview app status of the last host queried
		 */
		private Optional<PreviewAppStatus> getPreviewAppStatus(
                String subdomain, String email)
        {
            // Builds /PreviewAppStatus?subdomain=..&email=.. over http and changes only the host
            // between attempts. Each attempt first sets the app's domain override to its host, so
            // afterwards the override names the host whose answer is returned. For example, if the
            // first host returns absent and the second returns previewable, the third is never
            // queried and the override stays on the second. If all three fail, the third host's
            // result, possibly absent, is returned.
            Optional<PreviewAppStatus> paStatus;
			Class<PreviewAppStatus> clazz = PreviewAppStatus.class;
			Uri.Builder builder = new Uri.Builder();
			builder.appendPath("PreviewAppStatus");
			builder.appendQueryParameter("subdomain", subdomain);
			builder.appendQueryParameter("email", email);
			TinyApplication.setDomainOverride("http://primary.example");
			builder.encodedAuthority("primary.example");

            builder.scheme("http");
			paStatus = ModelUtils.serviceResponse(builder.build(), clazz);

            if (!paStatus.isPresent() || !paStatus.get().isPreviewable())
            {
				TinyApplication.setDomainOverride("http://secondary.example");
				builder.encodedAuthority("secondary.example");
				paStatus = ModelUtils.serviceResponse(builder.build(), clazz);
			}
            if (!paStatus.isPresent() || !paStatus.get().isPreviewable())
            {
				TinyApplication.setDomainOverride("http://test.primary.example");
				builder.encodedAuthority("test.primary.example");
				paStatus = ModelUtils.serviceResponse(builder.build(), clazz);
			}
            return paStatus;
        }
    }
}
