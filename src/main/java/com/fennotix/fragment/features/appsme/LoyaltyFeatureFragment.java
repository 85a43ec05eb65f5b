/*
 * Shows a loyalty stamp card in a web view and lets staff add stamps, move a card to a changed
 * scheme, or redeem a full card after typing a security code. Two AppFeature snapshots are cached
 * as JSON: the "new" one most recently taken from the model and the "existing" card the user is
 * collecting on; init compares them to pick a scheme state and dialog type, which are kept in
 * shared preferences. Loyalty links in the HTML template are tagged with a marker so that taps are
 * caught in URL loading, and a correct code opens LoyaltyDialogActivity. That activity edits a
 * copy of the card, renders the modal template with Mustache, and on confirm writes the card back
 * to the cache. The static flags invalidated and dialogVisible are shared between the fragment and
 * the dialog and make the fragment re-render once the dialog closes.
 */
package com.fennotix.fragment.features.appsme;

import static com.fennotix.TinyApplication.DEBUG;
import static com.fennotix.TinyApplication.INFO;
import static com.fennotix.TinyApplication.VERBOSE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.common.base.Throwables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.analytics.DurableAnalyticsService;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.LoyaltyDialogType;
import com.fennotix.model.LoyaltySchemeState;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Stamp;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.Templates;
import com.fennotix.util.Utils;
import com.fennotix.web.TinyWebChromeClient;
import com.fennotix.web.TinyWebView;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoyaltyFeatureFragment extends DynamicFeatureFragment {	
	private static final String PRETTY_NAME = "Loyalty";
	private static final String TAG = "LoyaltyFeature";
	/**
	 * Case-insensitive pattern that captures everything from "<a" up to "href" and its optional
	 * spaces, and requires ="...; group 1 is put back so that only the marker is added after the
	 * opening quote.
	 */
	private static final String PATTERN_OF_HREFS = "(?i)(<a[^>]*?\\shref\\s*)=\"";
	/**
	 * Prefix placed before every link target in the templates; a URL containing it is treated as a
	 * loyalty action instead of a page to load.
	 */
	private static final String LOYALTY_ACTION_MARKER = ":LOYALTY_ACTION_MARKER:";

	/**
	 * Cache keys for the two AppFeature JSON snapshots, and shared preference keys for the scheme
	 * state and dialog type.
	 */
	private static final String NEW_LOYALTY = "com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.NEW_LOYALTY";
	private static final String EXISTING = "com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.EXISTING";
	private static final String SCHEME_STATE = "com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.SCHEME_STATE";
	private static final String DIALOG_TYPE = "com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.DIALOG_TYPE";

	/**
	 * Filled once in the static initialiser and never changed afterwards; it maps underscore
	 * template variable names to the camelCase names used in the render data.
	 */
	private static final Map<String, String> underscoreToCamelCaseMap = new HashMap<String, String>();

	/**
	 * Static so LoyaltyDialogActivity can set it on confirm, which forces the next fragment init
	 * to rebuild the content even if the cached cards would not.
	 */
	private volatile static boolean invalidated = false;

	/**
	 * True from the moment the modal dialog is launched until the fragment resumes; while it is
	 * true, model broadcasts do not re-init and injectToFeatureData keeps the stamps the user has
	 * toggled.
	 */
	private volatile static boolean dialogVisible = false;
	/**
	 * The security code prompt of this fragment instance; null or not showing means a new one may
	 * be built.
	 */
	private volatile AlertDialog codePrompt = null;

	static {
		initTemplateVariablesMap();
	}

	/**
	 * Skips re-initialising while the modal dialog is open so the cached cards and states are not
	 * changed under it; onResume runs init once the dialog has closed.
	 */
	@Override
	protected void onModelChangedBroadcastReceived(Context context, Intent intent) {
		if (!dialogVisible) 
		{
			init();
		}
	}
	
	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	/**
	 * Downloads the reward image before the normal content refresh, preferring the new loyalty's
	 * image over the existing card's. If there is no feature, no data or no image, it falls
	 * straight through to the parent refresh, so the parent refresh runs exactly once in every
	 * branch.
	 */
	@Override
	protected void refreshFeatureContent() {
		AppFeature existingLoyalty = getExistingLoyalty();
		AppFeature newLoyalty = getNewLoyalty();
		AppFeature toUseForImg = newLoyalty != null ? newLoyalty : existingLoyalty;

		if (toUseForImg == null)
		{
			Log.e(TAG, "existingLoyalty is null, cant download reward img.");
			super.refreshFeatureContent();
		}
		else
		{
			FeatureData existingData = toUseForImg.getFeatureData();
			if (existingData == null)
			{
				Log.e(TAG, "existingData is null, cant download reward img.");
				super.refreshFeatureContent();
			}
			else
			{
				String loyaltyRewardImg = existingData.getLoyaltyRewardImg();
				if (loyaltyRewardImg == null)
				{
					super.refreshFeatureContent();
				}
				else
				{
					String saveImageDir = Storage.getSaveImageDir();
					Context context = TinyApplication.getInstance().getApplicationContext();
					// The parent refresh is chained from onPostExecute so the template is loaded
					// only after the image download has finished, whatever its result.
					FileDownloadAsyncTask task = new FileDownloadAsyncTask(context, saveImageDir, null, true)
					{
						@Override
						protected void onPostExecute(Map<String, File> result) 
						{
							super.onPostExecute(result);
							// After the img is downloaded we will continue to
							// the default refreshFeatureContent()
							// to download the rest of the template html etc.
							LoyaltyFeatureFragment.super.refreshFeatureContent();
						}
					};

					if (DEBUG)
						Log.d(TAG, "Converting loyaltyRewardImg: " + loyaltyRewardImg);

					// The stored value may be a relative path; it is turned into a full remote URL
					// before it is downloaded.
					loyaltyRewardImg = ModelUtils.getRemoteResourceUrl(loyaltyRewardImg);

					if (DEBUG)
						Log.d(TAG, "Converted loyaltyRewardImg: " + loyaltyRewardImg);

					if (DEBUG)
						Log.d(TAG, "Downloading loyaltyRewardImg.");

					task.execute(loyaltyRewardImg);
				}


			}
		}
	}

	/**
	 * Reads the existing card first, then caches the model's feature as the new one via
	 * super.getAppFeature(), which bypasses this class's override that would return the existing
	 * card. The local existingLoyalty keeps its value from before any update, so a first run with
	 * no card cached is neither redeemable nor a scheme change.
	 */
	@Override
	protected synchronized void init() 
	{
		AppFeature existingLoyalty = getExistingLoyalty();
		AppFeature newLoyalty = super.getAppFeature();		

		setNewLoyalty(newLoyalty);

		if (existingLoyalty == null ) 
		{
			if (DEBUG) Log.d(TAG, "ExistingLoyalty is null, setting it to the new.");

			// The first card ever seen becomes the card being collected; the content must be built
			// for it.
			setExistingLoyalty(newLoyalty);
			invalidated = true;
		}

		
		// Redeemability is checked before scheme changes, so a full card is offered for redemption
		// even when a newer scheme has arrived.
		if (loyaltyCardIsRedeemable(existingLoyalty))
		{
			if (DEBUG) Log.d(TAG, "Loyalty redeemability detected. New state: redeem.");
			setSchemeState(LoyaltySchemeState.redeem);
			setDialogType(LoyaltyDialogType.redeem);
			
			invalidated=true;
		}
		else if ( loyaltySchemeChanged(existingLoyalty, newLoyalty) ) 
		{
			if (DEBUG) Log.d(TAG, "Loyalty scheme change detected. New state: update.");
			FeatureData existingData = existingLoyalty.getFeatureData();
			// A card with no FeatureData is treated as having no stamps.
			int stamped = existingData == null ? 0 : existingData.getStamped();
			// Only an unstamped card switches to the new scheme right away; a stamped one waits
			// for staff to move its stamps over.
			if (stamped == 0) 
			{
				setExistingLoyalty(newLoyalty);
			}
			else
			{
				setSchemeState(LoyaltySchemeState.update);
				setDialogType(LoyaltyDialogType.update);
			}
			invalidated = true;
		}

		// Content that has never loaded is always rebuilt, even when nothing about the cards has
		// changed.
		invalidated |= isContentLoaded() == false;

		if (invalidated)
		{
			if (DEBUG) Log.d(TAG, "Content is invalidated, reinitialising it now.");
			super.init();
			// Cleared only after the parent init has run, so a flag set by the dialog is used up
			// by exactly one rebuild.
			invalidated=false;
		} 
		else 
		{
			// Nothing changed, so the pull-to-refresh spinner is stopped without reloading.
			pullToRefreshWebView.hideProgressIndicator();
		}
	}

	/**
	 * A card counts as redeemable once its stamp count reaches the scheme's required amount. For
	 * example stamped 10 and amount 10 gives true, and stamped 9 gives false; a card with an
	 * amount of 0 is always redeemable. It is false when the card or its data is missing.
	 */
	private boolean loyaltyCardIsRedeemable(AppFeature existingLoyalty) 
	{
		boolean isRedeemable = false;
		
		if (existingLoyalty != null)
		{
			FeatureData featureData = existingLoyalty.getFeatureData();
			if (featureData != null)
			{
				int stamped = featureData.getStamped();

				int loyaltyStampAmount = featureData.getLoyaltyStampAmount();

				isRedeemable = stamped >= loyaltyStampAmount;
				if (DEBUG) Log.d(TAG, "isRedeemable=" + isRedeemable
						+", stamped="+stamped
						+", loyaltyStampAmount="+loyaltyStampAmount);
			}
		}
		
		return isRedeemable;
	}

	/**
	 * The scheme counts as changed only when both cards exist and the new one was updated later,
	 * or when either update timestamp is missing. The first check compares object references, not
	 * contents. For example existing updated at 10:00 and new at 11:00 gives true; equal times
	 * give false.
	 */
	protected boolean loyaltySchemeChanged( AppFeature existingLoyalty,
			AppFeature newLoyalty) 
	{
		boolean schemeChanged = false;
		
		if (existingLoyalty == newLoyalty)
		{
			if (DEBUG) Log.d(TAG, "Scheme did not change. Existing and new are equal.");
		}
		else if (existingLoyalty == null)
		{
			if (DEBUG) Log.d(TAG, "Scheme did not change. Existing is null.");
		}
		else if (newLoyalty == null)
		{
			if (DEBUG) Log.d(TAG, "Scheme did not change. newLoyalty is null.");
		}
		else 
		{
			Timestamp timestampExisting = existingLoyalty.getTimeLastUpdated();
			Timestamp timestampNew = newLoyalty.getTimeLastUpdated();
			
			if (timestampExisting == null || timestampNew == null)
			{
				if (DEBUG) Log.d(TAG, "Scheme changed, timestamp(s) are null.");
				schemeChanged = true;
			}
			else 
			{
				// Returns true if and only if this instance represents a time
				// after the given argument.
				schemeChanged = timestampNew.after(timestampExisting);
				
				if (DEBUG) Log.d(TAG, "schemeChanged=" + schemeChanged 
						+ timestampNew+", "+timestampExisting);
			}
		}

		return schemeChanged;
	}

	/**
	 * If the dialog was open, a model update is requested, because broadcasts were ignored while
	 * it was visible. The flag is then cleared before init so later broadcasts are handled again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (dialogVisible) Model.updateAsynchronously();
		dialogVisible=false;		
		init();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(TAG, "onLowMemory warning received in LoyaltyFeatureFragment.");
	}

	/**
	 * Dismisses a prompt that is still open, so its window is not left attached to the activity
	 * after this fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (codePrompt!=null)
		{
			codePrompt.dismiss();
			codePrompt = null;
		}
		super.onDestroy();
	}

	/**
	 * The parent's preprocessing runs first; the loyalty fields are then added to its result.
	 */
	@Override
	protected Object preProcessRenderData(Object renderData) {
		return exposedPreProcessRenderData( super.preProcessRenderData(renderData) );
	}
	
	/**
	 * Also used by the LoyaltyDialogActivity when rendering the modal.
	 */
	protected static FeatureData injectToFeatureData( FeatureData featureData ) {
		// Rebuilds the stamp list from the counts when the list is empty or the dialog is not
		// open; while the dialog is open, it keeps the list the user is toggling. It then copies
		// the scheme state and dialog type from shared preferences into the data. Any error is
		// logged and the data is returned as it stands.
		try {
			if (featureData != null) 
			{
				if (DEBUG) Log.d(TAG, "featureData.getStamps().isEmpty()="+featureData.getStamps().isEmpty()
						+", dialogVisible="+dialogVisible);
				if ( featureData.getStamps().isEmpty() || !dialogVisible ) 
				{
					populateStampsCollection(featureData);
				}
				
				featureData.setSchemeState(getSchemeState());
				featureData.setDialogType(getDialogType());
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in injectToFeatureData()", t);
		}
		return featureData;
	}

	/**
	 * Builds one Stamp per required stamp and marks the first stampsAcquired of them. For example
	 * amount 5 and stamped 2 gives indexes 0 and 1 stamped and 2 to 4 unstamped. An amount of 0 or
	 * less gives an empty list, and a stamped count above the amount marks them all.
	 */
	private static void populateStampsCollection(FeatureData featureData) {
		if (featureData == null)
		{
			Log.e(TAG, "Can't populate the stamps. FeatureData is empty.");
		}
		else 
		{
			int stampAmount = featureData.getLoyaltyStampAmount();
			int stampsAcquired = featureData.getStamped();
			List<Stamp> stamps = new ArrayList<Stamp>(stampAmount);
			for (int i = 0; i < stampAmount; i++) 
			{
				Stamp stamp = new Stamp();
				stamp.setIndex(i);
				stamp.setStamped(i<stampsAcquired);
				stamps.add(stamp);
			}
			
			if (DEBUG) Log.d(TAG, "Populating stamps. stamped: "+stampsAcquired+", loyaltyStampAmount: "+stampAmount);
			
			featureData.setStamps(stamps);
		}
	}

	/**
	 * Links without the marker go to the parent handler. Marked links naming a scheme state, or
	 * whose action parses as a number (a stamp), all open the code prompt. Any other marked action
	 * is handed to the parent as well.
	 */
	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient webViewClient) 
	{	
		if (DEBUG) Log.d(TAG, "onShouldOverrideUrlLoadingWebViewClient() url: "+url);
		
		if ( !url.contains(LOYALTY_ACTION_MARKER) ) 
		{	
			return super.onShouldOverrideUrlLoadingWebViewClient(view, url, webViewClient);
		}
		else
		{	
			// all loyalty actions
			String action = extractActionOfUrl(url);
			
			if ( action.equals( LoyaltySchemeState.additive.name() ) ) 
			{
				onAdditiveTapped();
			}
			else if ( action.equals( LoyaltySchemeState.update.name() ) ) 
			{
				onUpdateTapped();
			}
			else if ( action.equals( LoyaltySchemeState.redeem.name() ) ) 
			{
				onRedeemTapped();
			}
			else if (ModelUtils.tryParse(action) != null) 
			{
				onAdditiveTapped();
			}
			else
			{	
				// Not a loyalty action, let the parent handle it.
				return super.onShouldOverrideUrlLoadingWebViewClient(view, url, webViewClient);
			}

			return true;
		}
	}

	protected void onRedeemTapped() {
		showDialogCodePrompt(false);
	}

	/**
	 * Returns the text after the last marker, skipping one more character after it. For example
	 * "...:LOYALTY_ACTION_MARKER:xredeem" gives "redeem". If the marker ends the URL, substring
	 * throws, the error is logged, and the empty string is returned; no known action matches it.
	 */
	protected static String extractActionOfUrl(String url) 
	{
		String action="";

		try {
			int lastIndexOf = url.lastIndexOf(LOYALTY_ACTION_MARKER);
			int startOfSubstring = 1+lastIndexOf+LOYALTY_ACTION_MARKER.length();
			action = url.substring(startOfSubstring);
		} catch (Throwable t) {
			Log.e(TAG, "Error in extractActionOutOfUrl()", t);
		}
		
		if (DEBUG) Log.d(TAG, "Extracted action "+action+" from => "+url);
		
		return action;
	}

	private void onUpdateTapped() {
		showDialogCodePrompt(false);
	}

	private void onAdditiveTapped() {
		showDialogCodePrompt(false);
	}

	/**
	 * Builds and shows a prompt only when none is showing, so repeated taps do not stack dialogs.
	 * It cannot be cancelled by back or outside taps, only through its buttons.
	 */
	protected void showDialogCodePrompt(final boolean showIncorrectCode) 
	{
		if ( codePrompt == null || !codePrompt.isShowing() )
		{
			codePrompt = null;
			
			Context context = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context); 
			builder.setMessage("Hand your phone to an employee.");
			builder.setCancelable(false);
			// The title follows the current scheme state.
			final String dialogtitle = getDialogTitleBySchemeState();

			builder.setTitle(dialogtitle);
			final EditText editTextCode = new EditText(context);

			// Input is limited to 4 characters.
			int maxLength = 4;
			InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);

			editTextCode.setFilters(new InputFilter[]{maxLengthFilter}); 

			// On a retry, the error is shown for 1500 ms and then replaced by the normal hint.
			if (showIncorrectCode)
			{
				editTextCode.setError("Incorrect code!");
				editTextCode.postDelayed(new Runnable() {
					public void run() 
					{
						editTextCode.setError(null);
						editTextCode.setHint("Enter latest security code");
					}
				}, 1500);
			}
			else
			{
				editTextCode.setHint("Enter latest security code");
			}

			String positiveLabel = "OK";
			builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() 
			{

				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed before the check, so a wrong code can build a fresh
					// prompt through the isShowing test above.
					dialog.dismiss();

					Editable editableCodeEntered = editTextCode.getText();

					if ( codeEnteredIsCorrect( editableCodeEntered ) ) 
					{
						onCodeEnteredIsCorrect();
					}
					else
					{
						showDialogCodePrompt(true);
					}
				}
			});
			String negativeLabel = "Cancel";
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			codePrompt = builder.create();

			// Keep the keyboard open while the prompt is shown
			codePrompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			// Asks for a numeric 12-key style keyboard without restricting which characters can be
			// typed.
			editTextCode.setRawInputType(Configuration.KEYBOARD_12KEY);
			codePrompt.setView(editTextCode);
			codePrompt.show();
		}
	}

	/**
	 * Maps the stored scheme state to the prompt title. getSchemeState always returns a value,
	 * falling back to additive, so the switch never sees null; any state not listed keeps "Loyalty
	 * Scheme".
	 */
	protected String getDialogTitleBySchemeState() {
		LoyaltySchemeState currentSchemeState = getSchemeState();
		String title = "Loyalty Scheme";

		switch (currentSchemeState) {
		case additive: title = "Add Stamp"; break;
		case update: title = "Update scheme"; break;
		case redeem: title = "Redeem"; break;
		default: break;
		}

		return title;
	}

	/**
	 * Hashes the typed code and compares it with the stored hash from the new loyalty if one is
	 * cached, otherwise from the existing card. It is false for empty input, a null hash, missing
	 * card data, or a missing stored hash.
	 */
	protected boolean codeEnteredIsCorrect( Editable editableCodeEntered)
	{
		boolean isCorrect = false;

		if ( editableCodeEntered == null ) 
		{
			Log.e(TAG, "codeEnteredIsCorrect: false by Editable is null.");
		}
		else 
		{
			String codeEntered = editableCodeEntered.toString();

			if ( codeEntered == null || codeEntered.length() < 1 )
			{
				Log.e(TAG, "codeEnteredIsCorrect: false by input is null.");
			}
			else 
			{
				String codeEnteredHash = ModelUtils.hashLoyaltyCode(codeEntered);

				if ( codeEnteredHash==null )
				{
					Log.e(TAG, "Hashing the user input resulted in null.");
				}
				else 
				{
					FeatureData newData = null;
					String loyaltySecurityCodeHash = null;

					AppFeature newLoyalty = getNewLoyalty();
					if ( newLoyalty != null )
					{
						newData = newLoyalty.getFeatureData();
						if (newData == null)
						{
							Log.e(TAG, "newData is null. Cant check if code is OK.");
							// When a new loyalty is cached but has no data, this returns false
							// without falling back to the existing card.
							return isCorrect;
						}
						loyaltySecurityCodeHash = newData.getLoyaltySecurityCode();
					}
					else
					{	
						AppFeature existingLoyalty = getExistingLoyalty();
						if (existingLoyalty == null)
						{
							Log.e(TAG, "existingLoyalty is null. Cant check if code is OK.");
							return isCorrect;
						}
						FeatureData existingData = existingLoyalty.getFeatureData();
						if (existingData == null) 
						{
							Log.e(TAG, "existingData is null. Cant check if code is OK.");
							return isCorrect;
						}	
						loyaltySecurityCodeHash = existingData.getLoyaltySecurityCode();
					}

					if (loyaltySecurityCodeHash == null)
					{
						Log.e(TAG, "loyaltySecurityCode is null. Cant check if code is OK.");
					}
					else 
					{
						isCorrect = codeEnteredHash.equals(loyaltySecurityCodeHash);

						if (DEBUG) Log.d(TAG, "codeEnteredIsCorrect:"+isCorrect);
					}
				}
			}
		}

		return isCorrect;
	}

	/**
	 * Errors while launching the dialog are logged, not thrown, because this runs inside the
	 * prompt's click handler.
	 */
	protected void onCodeEnteredIsCorrect( )
	{
		if (INFO) Log.i(TAG, "Code is correct, letting the user through.");
		try {
			showLoyaltyModalDialog();
		} catch (Throwable t) {
			Log.e(TAG, "Error in onCodeEnteredIsCorrect()", t);
		}
	}

	/**
	 * dialogVisible is set before the launch, so a model broadcast that arrives while the activity
	 * starts is already ignored.
	 */
	protected void showLoyaltyModalDialog() 
	{
		dialogVisible = true;
		Context context = TinyApplication.getInstance().getApplicationContext();
		Intent intent = new Intent(context, LoyaltyDialogActivity.class);
		// Required when starting an activity from a non-Activity context
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	/**
	 * Loyalty rewriting runs before the parent's preprocessing. A failure is logged and the parent
	 * still receives the template.
	 */
	@Override
	protected String preProcessTemplateRaw(String templateRaw) 
	{
		try {
			templateRaw = exposedPreProcessTemplateRaw(templateRaw);
		} catch (Throwable t) {
			Log.e(TAG, "Error in preProcessTemplateRaw()", t);
		}
		templateRaw = super.preProcessTemplateRaw(templateRaw);
		return templateRaw;
	}

	/**
	 * Also used by the LoyaltyDialogActivity when rendering the modal template.
	 */
	protected static String exposedPreProcessTemplateRaw(String templateRaw) {
		// Steps run in order on the running value, so if one step throws, the template keeps the
		// changes of the earlier steps. The reward image variable is pointed at the local copy
		// fetched in refreshFeatureContent, variable names are converted to camelCase, and then
		// every link is tagged with the action marker.
		try {
			templateRaw = templateRaw.replace("{{loyaltyRewardImg}}", "{{loyaltyRewardImgLocalUrl}}");
			templateRaw = Templates.replaceVariables(templateRaw, underscoreToCamelCaseMap);
			templateRaw = insertLoyaltyActionMarkersToUrls(templateRaw);
		} catch (Throwable t) {
			Log.e(TAG, "Error in preProcessTemplateRaw()", t);
		}
		return templateRaw;
	}

	/**
	 * Render data that is not FeatureData is returned unchanged; FeatureData is changed in place
	 * and the same object is returned.
	 */
	protected static Object exposedPreProcessRenderData( Object renderData ) 
	{
		if ( !(renderData instanceof FeatureData) ) 
		{
			Log.w(TAG, "RenderData is not FeatureData, preprocessing skipped.");
		}
		else
		{
			FeatureData featureData = (FeatureData) renderData;
			injectToFeatureData(featureData);
		}
		return renderData;
	}

	/**
	 * For example <a class="b" href="confirm"> becomes <a class="b"
	 * href=":LOYALTY_ACTION_MARKER:confirm">. Links where "=" is not directly followed by a double
	 * quote are not changed.
	 */
	private static String insertLoyaltyActionMarkersToUrls(String templateRaw) {
		try {
			templateRaw = templateRaw.replaceAll(PATTERN_OF_HREFS, "$1=\""+LOYALTY_ACTION_MARKER);
		} catch (Throwable t) {
			Log.e(TAG, "Error in insertLoyaltyActionMarkersToUrls()", t);
		}
		return templateRaw;
	}
	
	@Override
	protected void onLoadedFeatureContent() 
	{
		super.onLoadedFeatureContent();

	}
	
	/**
	 * The file name is appended with no separator, so the base directory path must already end
	 * with one.
	 */
	protected static String getModalTemplateFilePath() {
		return Model.getBaseDirPath() + getModalTemplateFileName();
	}
	
	protected static String getModalTemplateFileName() {
		return "loyaltyModal.tpl.html";
	}

	@Override
	protected String getAppFeatureName() {
		return "loyalty";
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_loyalty;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	
	/* **** Cached loyalty feature most recently received from the model **** */
	protected static AppFeature getNewLoyalty() 
	{
	    // Deserialised from the cache on every call, so each call returns a separate object;
	    // changes to it persist only through setNewLoyalty.
	    return ModelUtils.getCachedJsonAsObject(NEW_LOYALTY, AppFeature.class);
	}
	
	protected static void setNewLoyalty( AppFeature appFeature ) 
	{
		ModelUtils.cacheObjectAsJson(NEW_LOYALTY, appFeature);
	}
	
	/* **** Cached loyalty card the user is currently collecting stamps on **** */
	protected static AppFeature getExistingLoyalty() 
	{
	    return ModelUtils.getCachedJsonAsObject(EXISTING, AppFeature.class);
	}

	/**
	 * Logs through appFeature.getFeatureData() when DEBUG is on, so a null argument is not
	 * accepted.
	 */
	protected static void setExistingLoyalty( AppFeature appFeature ) 
	{
		if (DEBUG) Log.d(TAG, "Setting Existing to "+appFeature.getFeatureData());
		
		ModelUtils.cacheObjectAsJson(EXISTING, appFeature);
	}
	
	/**
	 * Actions matched by the dialog's URL handler after the marker is removed.
	 */
	private final static class UserActions {
		public static final String CONFIRM = "confirm";
		public static final String CANCEL = "cancel";
	}

	private static void initTemplateVariablesMap() 
	{
		underscoreToCamelCaseMap.put("loyalty_stamp_amount", "loyaltyStampAmount");
		underscoreToCamelCaseMap.put("loyalty_offer", "loyaltyOffer");
		underscoreToCamelCaseMap.put("loyalty_security_code", "loyaltySecurityCode");
		underscoreToCamelCaseMap.put("loyalty_end_date", "loyaltyEndDate");
		underscoreToCamelCaseMap.put("loyalty_reward_img", "loyaltyRewardImg");
		
		underscoreToCamelCaseMap.put("time_published", "timePublished");
		underscoreToCamelCaseMap.put("time_last_updated", "timeLastUpdated");
		underscoreToCamelCaseMap.put("loyalty_info", "loyaltyInfo");
	}
	
	/**
	 * Defaults to additive when nothing is stored. An unknown stored name makes valueOf throw; the
	 * error is caught and additive is returned.
	 */
	public static synchronized LoyaltyDialogType getDialogType() 
	{
		LoyaltyDialogType loyaltyDialogType = LoyaltyDialogType.additive;
		try {
			SharedPreferences sharedPreferences = getSharedPreferences();
				
			String dialogTypeString = 
					sharedPreferences.getString(
							DIALOG_TYPE, 
							LoyaltyDialogType.additive.name());
			
			loyaltyDialogType = LoyaltyDialogType.valueOf(dialogTypeString);
			
			} catch (Throwable t) {
			Log.e(TAG, "Fail in getDialogType()", t);
		}	
		return loyaltyDialogType;
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the method returns; a failed
	 * write is only logged.
	 */
	public static synchronized void setDialogType(LoyaltyDialogType loyaltyDialogType) {
		try {
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			editor.putString(DIALOG_TYPE, loyaltyDialogType.name());
			boolean commitSuccessful = editor.commit();
			if ( !commitSuccessful ) {
				Log.e(TAG, "Failed to commit dialogType to shared prefs.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setDialogType() dialogType:" + loyaltyDialogType, t);
		}
	}

	/**
	 * Same fallback as getDialogType: a missing or unknown value gives additive.
	 */
	public static synchronized LoyaltySchemeState getSchemeState() {
		LoyaltySchemeState loyaltySchemeState = LoyaltySchemeState.additive;

		try {
			SharedPreferences sharedPreferences = getSharedPreferences();
				
			String schemeStateString = 
					sharedPreferences.getString(
							SCHEME_STATE, 
							LoyaltySchemeState.additive.name());
			
			loyaltySchemeState = LoyaltySchemeState.valueOf(schemeStateString);
			
			} catch (Throwable t) {
			Log.e(TAG, "Fail in getSchemeState()", t);
		}	
		
		return loyaltySchemeState;
	}
	
	public static synchronized void setSchemeState(LoyaltySchemeState schemeState) {
		try {
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			editor.putString(SCHEME_STATE, schemeState.name());
			boolean commitSuccessful = editor.commit();
			if ( !commitSuccessful ) {
				Log.e(TAG, "Failed to commit schemeState to shared prefs.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setSchemeState() schemeState:" + schemeState, t);
		}
	}

	/**
	 * Returns the card being collected when one is cached, so callers of getAppFeature see that
	 * card rather than the model's latest feature; the model's feature is used only before any
	 * card exists.
	 */
	@Override
	protected AppFeature getAppFeature()
	{
		AppFeature appFeature = getExistingLoyalty();
		if ( appFeature == null )
		{	
			if (DEBUG) Log.d(TAG, "Existing is null. Calling super.getAppFeature()");
			appFeature = super.getAppFeature();
		} 
		else if (DEBUG) Log.d(TAG, "ExistingLoyalty is there, using it.");
		return appFeature;
	}

	/**
	 * Full-screen modal where staff toggle stamps and confirm or cancel. It lives only while in
	 * the foreground: onPause discards the edited card and finishes.
	 */
	public static class LoyaltyDialogActivity 
	extends FragmentActivity 
	{
		private static final String TAG = "LoyaltyFeature";
		/**
		 * Static and volatile: written when a render starts and read in onPageFinished to log how
		 * long the page took.
		 */
		private static volatile long renderTimeInMillis = 0;

		private TinyWebView tinyWebViewModal;
		/**
		 * The card being edited; changes reach the cache only on confirm.
		 */
		private AppFeature loyaltyInEdit;
		private boolean isFirstRender = true;
		
		/**
		 * The card is selected before the web view is built, because reloadWebViewContents renders
		 * loyaltyInEdit's data.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);	
			isFirstRender = true;			
			init();
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			tinyWebViewModal = new TinyWebView(this);			
			setupWebView(getApplicationContext(), tinyWebViewModal);	
			setContentView(tinyWebViewModal);
			reloadWebViewContents();
		}
	

		@Override
		protected void onResume() {
			super.onResume();
			init();
		}

		/**
		 * In update state, every call reloads the new loyalty from the cache, copies over the
		 * existing card's stamp count, and rebuilds its stamps. Otherwise the existing card is
		 * loaded only if none is being edited, and its stamps are rebuilt only on the first
		 * render, so toggles survive onResume.
		 */
		private void init() 
		{		
			final LoyaltySchemeState schemeState = getSchemeState();
			
			if ( schemeState == LoyaltySchemeState.update)
			{
				AppFeature newLoyalty = getNewLoyalty();

				if (newLoyalty==null)
				{
					Log.e(TAG, "NewLoyalty is null, cannot update.");
					Utils.showDebugToast("Updating the loyalty card failed.");
				}
				else 
				{
					FeatureData newLoyaltyData = newLoyalty.getFeatureData();

					if (newLoyaltyData == null)
					{	
						Log.e(TAG, "newLoyaltyData is null, cannot update.");
						Utils.showDebugToast("Updating the loyalty card failed.");
					}
					else
					{
						loyaltyInEdit = newLoyalty;
						
						// Carry the stamp count of the existing card over to the new scheme.
						AppFeature existingLoyalty = getExistingLoyalty();
						if (existingLoyalty == null) 
						{
							Log.e(TAG, "existingLoyalty is null in the dialog.");
							Utils.showDebugToast("Updating the loyalty card failed.");
						}
						else
						{
							FeatureData existingLoyaltyData = existingLoyalty.getFeatureData();
							if (existingLoyaltyData == null)
							{
								Log.e(TAG, "existingLoyaltyData is null in the dialog.");
							}
							else 
							{
								int existingsStamped = existingLoyaltyData.getStamped();
								newLoyaltyData.setStamped(existingsStamped);
							}
						}
						
						populateStampsCollection(newLoyaltyData);

					}
				}
			}
			else if ( loyaltyInEdit == null )
			{
				loyaltyInEdit = getExistingLoyalty();
				
				if ( isFirstRender )
				{
					FeatureData existingData = loyaltyInEdit.getFeatureData(); 
					populateStampsCollection(existingData);
					isFirstRender = false;
				}
			}
		}

		/**
		 * Finishing on pause means the dialog never resumes with stale edits; the fragment resumes
		 * instead and runs init.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			loyaltyInEdit=null;
			

			finish();
		}

		/**
		 * The cache is cleared so each dialog loads fresh resources. JavaScript is enabled for the
		 * interface below, which the page reaches by the name "LoyaltyDialogActivity".
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public void setupWebView(Context context, TinyWebView tinyWebView) 
		{
			tinyWebView.clearCache(true);
			tinyWebView.setHorizontalScrollBarEnabled(false);
			tinyWebView.setVerticalScrollBarEnabled(false);
			tinyWebView.setHorizontalScrollbarOverlay(false);

			tinyWebView.getSettings().setJavaScriptEnabled(true);
			tinyWebView.addJavascriptInterface(new Object() 
			{
				@JavascriptInterface
				public void onStampTappedString(String stampIndex) {
					if (INFO) Log.i(TAG, "onStampTappedString("+stampIndex+")");
					if (stampIndex == null) 
					{
						Utils.showDebugToast("Cannot handle the stamp tap event.");
						Log.e(TAG, "StampIndex is null. Cannot handle the tap event.");
					} 
					else 
					{
						try {
							final Integer stampIndexInt = Integer.valueOf(stampIndex);
							// The page calls from its own thread; the card is changed on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onStampTapped( stampIndexInt.intValue() - 1);
								}
							});
						} catch ( NumberFormatException e ) {
							Utils.showDebugToast("Cannot handle the stamp tap event.");
							Log.e(TAG, "StampIndex is not parseable.");
						}
					}
				}
			}, "LoyaltyDialogActivity");

			tinyWebView.setBackgroundColor(Color.BLACK);

			tinyWebView.setWebViewClient(new HelloWebViewClient());

			tinyWebView.setWebChromeClient ( new TinyWebChromeClient() );  
		}

		/**
		 * Chooses the handler from the stored scheme state, not the dialog type. Afterwards it
		 * sets invalidated and finishes, so the fragment rebuilds on resume.
		 */
		private void onConfirmTapped() {
			if (INFO) Log.i(TAG, "onConfirmTapped()");
			
			LoyaltySchemeState schemeState = getSchemeState();

			if ( schemeState == LoyaltySchemeState.redeem ) 
			{
				onRedeemConfirmed();
			} 
			else if ( schemeState == LoyaltySchemeState.update ) 
			{
				onUpdateConfirmed();
			} 
			else if ( schemeState == LoyaltySchemeState.additive ) 
			{
				onAdditiveConfirmed();
			}
			
			invalidated=true;
			finish();
		}

		/**
		 * sendStampAnalytics must run before setExistingLoyalty, because it reads the old stamp
		 * count from the cached existing card.
		 */
		private void onAdditiveConfirmed() {
			
			if (DEBUG) Log.d(TAG, "onAdditiveConfirmed()");
			
			try 
			{
				loyaltyInEdit.updateStampedField();
				sendStampAnalytics();
				setExistingLoyalty(loyaltyInEdit);
			} catch (Throwable t) {
				Log.e(TAG, "Error in onAdditiveConfirmed()", t);
			}
		}

		/**
		 * The edited new-scheme card becomes the card being collected, the new-loyalty cache is
		 * cleared, and both states return to additive.
		 */
		private void onUpdateConfirmed() 
		{
			if (DEBUG) Log.d(TAG, "onUpdateConfirmed()");
			
			try {
				loyaltyInEdit.updateStampedField();
				
				setExistingLoyalty(loyaltyInEdit);
				setNewLoyalty(null);
				
				setSchemeState(LoyaltySchemeState.additive);
				setDialogType(LoyaltyDialogType.additive);

			} catch (Throwable t) {
				Log.e(TAG, "Error in onUpdateConfirmed()", t);
			}
		}

		/**
		 * Clears the stamps, saves the card, returns both states to additive, and then records the
		 * redemption.
		 */
		private void onRedeemConfirmed() {
			if (DEBUG) Log.d(TAG, "onRedeemConfirmed()");
			try 
			{
				resetStampsOfLoyalty(loyaltyInEdit);
				setExistingLoyalty(loyaltyInEdit);
				setSchemeState(LoyaltySchemeState.additive);
				setDialogType(LoyaltyDialogType.additive);
				
				DurableAnalyticsService.get().loyaltyCardRedeemed();
			} catch (Throwable t ) {
				Log.d(TAG, "Fail in onRedeemConfirmed()", t);
			}
		}

		/**
		 * Sets the count to zero and clears each stamp, so the saved card and any list rendered
		 * later agree.
		 */
		private void resetStampsOfLoyalty( AppFeature loyaltyToReset ) 
		{
			if (loyaltyToReset == null)
			{	
				Log.e(TAG, "Blank AppFeature received, can't reset loyalty.");
			}
			else
			{
				FeatureData featureData= loyaltyToReset.getFeatureData();
				if (featureData == null) 
				{
					Log.e(TAG, "Blank FeatureData received, can't reset loyalty.");
				}
				else
				{
					featureData.setStamped(0);
					List<Stamp> stamps = featureData.getStamps();
					for (Stamp stamp : stamps) 
					{
						stamp.setStamped(false);
					}
				}
			}
		}

		private void onCancelTapped() {
			if (DEBUG) Log.d(TAG, "onCancelTapped()");
			
			finish();
		}

		/**
		 * The index is 0-based into the stamp list and must be within it. An out-of-range index
		 * throws; on the URL path the caller's catch absorbs it. Each tap flips one stamp and
		 * re-renders the whole modal.
		 */
		public void onStampTapped(Integer stampIndex) 
		{
			if (INFO) Log.i(TAG, "onStampTapped("+stampIndex+")");

			if (stampIndex == null || loyaltyInEdit == null) 
			{
				Utils.showDebugToast("Cannot handle the stamp tap event.");
				Log.e(TAG, "StampIndex or the card is null. Cannot handle the tap event.");
			} 
			else 
			{
				FeatureData featureData = loyaltyInEdit.getFeatureData();
				List<Stamp> stamps = featureData.getStamps();
				Stamp stamp = stamps.get(stampIndex);
				stamp.setStamped(!stamp.isStamped());

				reloadWebViewContents();
			}
		}
 		
		/**
		 * Compares the edited card's count with the cached card's. For example 3 before and 5
		 * after records 2 added stamps, and if 5 meets an amount of 5, the card is also recorded
		 * as completed. No increase is logged as unchanged. Any error is logged locally and to the
		 * persistent analytics log.
		 */
		protected void sendStampAnalytics() 
		{
			try {
				AppFeature existingLoyalty = getExistingLoyalty();
				FeatureData data = existingLoyalty.getFeatureData();
				int stampedBefore = data.getStamped();
				
				FeatureData featureData = loyaltyInEdit.getFeatureData();
				int stampedAfter = featureData.getStamped();
				
				if ( stampedAfter <= stampedBefore ) 
				{
					Utils.persistentAnalyticsLog("Stamp amount unchanged.");
				}
				else
				{
					int dif = stampedAfter - stampedBefore;
					DurableAnalyticsService.get().loyaltyStampAdded(dif);

					if (stampedAfter >= featureData.getLoyaltyStampAmount()) 
					{
						DurableAnalyticsService.get().loyaltyCardCompleted();
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Fail in sendStampAnalytics()", t);
				Utils.persistentAnalyticsLog("Fail in sendStampAnalytics()"+Throwables.getStackTraceAsString(t));
			}
		}

		/**
		 * WebView calls must happen on the UI thread, and this is reached from the JavaScript
		 * bridge as well as from UI callbacks.
		 */
		private void reloadWebViewContents() 
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					reloadWebViewContentsInternal();
				}
			});
		}

		private void reloadWebViewContentsInternal() 
		{
			// Start time for the render time logged in onPageFinished.
			renderTimeInMillis = SystemClock.elapsedRealtime();

			String modalTemplateFilePath = getModalTemplateFilePath();
			String modalTemplateRaw = Utils.readFile(modalTemplateFilePath);
			if (VERBOSE) Log.v( TAG, "LoyaltyModal->templateRaw: "+modalTemplateRaw );

			FeatureData featureData = loyaltyInEdit.getFeatureData();
			// Set only for this render and cleared at the end, so the flag does not stay in the
			// card data that may later be saved.
			featureData.setLoyaltyModalActive("active");
			
			// dialogVisible is true here, so injectToFeatureData keeps the user's toggled stamps
			// unless the list is empty.
			Object preProcessedRenderData = 
					exposedPreProcessRenderData(featureData);
			modalTemplateRaw = exposedPreProcessTemplateRaw(modalTemplateRaw);

			StringReader stringReader = new StringReader(modalTemplateRaw);

			MustacheFactory mustacheFactory = new DefaultMustacheFactory();
			Mustache mustache = mustacheFactory.compile(stringReader,modalTemplateFilePath);

			if (VERBOSE) Log.v( TAG, "LoyaltyModal->preProcessedRenderData: "+preProcessedRenderData );
			if (VERBOSE) Log.v( TAG, "LoyaltyModal->preProcessedTemplate: "+modalTemplateRaw );
			
			Writer writer = mustache.execute(new StringWriter(), preProcessedRenderData);
			String modalTemplateRendered = writer.toString();

			// Loading with the model's base URL lets relative paths in the template, such as the
			// local reward image, resolve.
			String baseUrl = Model.getBaseDirUrl();

			tinyWebViewModal.loadDataWithBaseURL(baseUrl, modalTemplateRendered , "text/html", "UTF-8", null);
			
			if (VERBOSE) Log.v(TAG, "LoyaltyModal templateRendered:"+modalTemplateRendered);

			// In debug builds the rendered HTML is also written to storage so it can be inspected.
			if (DEBUG) 
			{
				String renderedSavePath = Storage.getSDCardRoot() 
						+ Storage.getSaveDir() 
						+ "templateRendered_" 
						+ getModalTemplateFileName();

				Utils.writeToFile(renderedSavePath, modalTemplateRendered);
			}
			featureData.setLoyaltyModalActive("");
		}

		private class HelloWebViewClient extends WebViewClient 
		{		
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(TAG, "Error received by WebView: "+description +", failingUrl: "+failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				final long renderLength = SystemClock.elapsedRealtime() - renderTimeInMillis;
				
				if (INFO) Log.i(TAG, "Dialog's render time: "+ renderLength +"ms");
			}
			
			/**
			 * A numeric action toggles that stamp with the index used as given (0-based). Confirm
			 * and cancel are dispatched, and any other marked action is left for the WebView.
			 * Errors are logged and reported as handled, so a failed action never navigates away;
			 * URLs without the marker return false and load normally.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				boolean handled = false;
				
				if (DEBUG) Log.d(TAG, "shouldOverrideUrlLoading() url:"+url);	
				
				if ( !url.contains(LOYALTY_ACTION_MARKER) ) 
				{
					if (DEBUG) Log.d(TAG, "Url didn't contain any actions.");
				}
				else
				{
					try {
						String action = extractActionOfUrl(url);
						
						final Integer stampIndex = ModelUtils.tryParse(action);	
						
						if ( stampIndex != null ) 
						{
							onStampTapped(stampIndex.intValue());
							handled=true;
						}
						else if ( action.equals( UserActions.CONFIRM ) ) 
						{
							onConfirmTapped();
							handled=true;
						}
						else if ( action.equals( UserActions.CANCEL ) ) 
						{
							onCancelTapped();
							handled=true;
						}
					} catch (Throwable t) {
						Log.e(TAG, "Fail in shouldOverrideUrlLoading()", t);
						handled=true;
					}	
				}
				
				return handled;
			}
		}		
	}
	

}
