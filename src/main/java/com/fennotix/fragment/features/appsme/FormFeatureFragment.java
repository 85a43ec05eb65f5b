/*
 * Configures the form page's web view and adapts its data and template before rendering.
 * initTinyWebView runs the base setup and then turns on JavaScript and DOM storage. On API 16 and
 * above it also allows universal access from file URLs. preProcessRenderData stamps the
 * application id onto FeatureData. preProcessTemplateRaw renames snake_case placeholders to
 * camelCase keys through Templates.replace, and the icon, tag and the feature name "form" tie the
 * fragment to its tab.
 */
package com.fennotix.fragment.features.appsme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.FeatureData;
import com.fennotix.util.Templates;

public class FormFeatureFragment extends DynamicFeatureFragment
{
	@SuppressWarnings("unused")
	private static final String PRETTY_NAME = "Form";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initTinyWebView()
	{
    	// The base setup is called first, and the settings below are then applied to the
    	// tinyWebView field.
    	super.initTinyWebView();
		
		WebSettings webSettings = tinyWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

        // setAllowUniversalAccessFromFileURLs exists only from API 16 (Jelly Bean), so older
        // devices skip the call and it lives in a nested class annotated for that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Level16Apis.enableUniversalAccess(webSettings);
        }
	}

	@Override
	protected Object preProcessRenderData(Object renderData)
	{
		// Anything that is not FeatureData, including null, passes through unchanged; the same
		// object is returned either way, because the app id is set on it in place.
		if(renderData instanceof FeatureData)
		{
			FeatureData castedRenderData = ((FeatureData)renderData);
			castedRenderData.setAppId(TinyApplication.getAppId());
		}

		return renderData;
	}
	
	@Override
	protected String preProcessTemplateRaw(String raw)
	{
		String result = raw;
		
		// Each call rewrites one snake_case key into its camelCase name, feeding the previous
		// result into the next, so all thirteen renames apply to the one string.
		result = Templates.replace(result, "form_field_name_label", "formFieldNameLabel");
		result = Templates.replace(result, "form_field_contact_label", "formFieldContactLabel");
		result = Templates.replace(result, "form_field_phone_label", "formFieldPhoneLabel");
		result = Templates.replace(result, "form_field_email_label", "formFieldEmailLabel");
		result = Templates.replace(result, "form_field_details_label", "formFieldDetailsLabel");
		result = Templates.replace(result, "form_error_contact_missing", "formErrorContactMissing");
		result = Templates.replace(result, "form_error_invalid_contact", "formErrorInvalidContact");
		result = Templates.replace(result, "form_error_name_missing", "formErrorNameMissing");
		result = Templates.replace(result, "form_send_button", "formSendButton");
		result = Templates.replace(result, "form_submit_success", "formSubmitSuccess");
		result = Templates.replace(result, "form_done_button", "formDoneButton");
		result = Templates.replace(result, "form_error_server", "formErrorServer");
		result = Templates.replace(result, "form_error_no_internet", "formErrorNoInternet");
		
		return result;
	}

    @Override
    protected String getAppFeatureName() {
        return "form";
    }

    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_form;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class Level16Apis {
        static void enableUniversalAccess(WebSettings webSettings) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
    }
}
