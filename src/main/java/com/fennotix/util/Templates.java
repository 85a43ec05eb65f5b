/*
 * Keeps a fixed list of mustache tag patterns and uses it to rename a variable inside template
 * text, rewriting each tag form of an old name into the same tag form of a new name. The tag text
 * is changed, but no values are substituted into it. replaceVariables walks a map of old-to-new
 * names and feeds each pair through replace, so both methods share the static pattern list filled
 * when the class loads.
 */
package com.fennotix.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of generic functions for easy manipulating 
 * mustache templates & similar in plain Java applications.
 */
public final class Templates {

	private static final String TAG = Templates.class.getName();
	/**
	 * Filled once by the static block with 24 patterns: triple-brace forms, then double-brace
	 * forms, each with no prefix or a !, ^, /, # or > prefix, then the same twelve with a trailing
	 * ?. %s marks where the name goes.
	 */
	public static List<String> mustacheTagFormats = new ArrayList<String>();
	static {
		initMustacheTagFormats();
	}
	
	private static void initMustacheTagFormats() {
		mustacheTagFormats.add("{{{%s}}}");
		mustacheTagFormats.add("{{{!%s}}}");
		mustacheTagFormats.add("{{{^%s}}}");
		mustacheTagFormats.add("{{{/%s}}}");
		mustacheTagFormats.add("{{{#%s}}}");
		mustacheTagFormats.add("{{{>%s}}}");

		mustacheTagFormats.add("{{%s}}");
		mustacheTagFormats.add("{{!%s}}");
		mustacheTagFormats.add("{{^%s}}");
		mustacheTagFormats.add("{{/%s}}");
		mustacheTagFormats.add("{{#%s}}");
		mustacheTagFormats.add("{{>%s}}");

		mustacheTagFormats.add("{{{%s?}}}");
		mustacheTagFormats.add("{{{!%s?}}}");
		mustacheTagFormats.add("{{{^%s?}}}");
		mustacheTagFormats.add("{{{/%s?}}}");
		mustacheTagFormats.add("{{{#%s?}}}");
		mustacheTagFormats.add("{{{>%s?}}}");

		mustacheTagFormats.add("{{%s?}}");
		mustacheTagFormats.add("{{!%s?}}");
		mustacheTagFormats.add("{{^%s?}}");
		mustacheTagFormats.add("{{/%s?}}");
		mustacheTagFormats.add("{{#%s?}}");
		mustacheTagFormats.add("{{>%s?}}");
	}

	/**
	 * Replace variables in mustache templates
	 */
	public static final String replace(String inputText,
			String variableUnderscore, String variableCamelCase) {
		// For example, replace("{{#user_name}}x{{/user_name}}", "user_name", "userName") gives
		// "{{#userName}}x{{/userName}}".
		try {
			for (String tagFormat : mustacheTagFormats) {
				String tagUnderscore = String.format(tagFormat,
						variableUnderscore);
				String tagCamelCase = String.format(tagFormat,
						variableCamelCase);

				// String.replace swaps every literal occurrence, with no regex, so names holding
				// regex symbols need no escaping.
				inputText = inputText.replace(tagUnderscore, tagCamelCase);
			}
		} catch (Throwable t) {
            // A failure, such as a null inputText, is logged and the text is returned with only
            // the patterns handled before the failure replaced.
            Log.e(TAG, "Error in replaceTemplateVariable()", t);
		}
		return inputText;
	}

	public static String replaceVariables(String templateContent,
			Map<String, String> replaceMap) {
		// A null map is not checked here and throws before any try block.
		if (replaceMap.isEmpty()) {
            Log.w(TAG, "replaceMap is empty.");
		} else {
			Set<String> keyset = replaceMap.keySet();
			if (!keyset.isEmpty()) {
				try {
					// The map's iteration order sets the order of renames, so chained pairs such
					// as a→b and b→c can give different results.
					for (String key : keyset) {
						String value = replaceMap.get(key);
						templateContent = Templates.replace(templateContent,
								key, value);
					}
				} catch (Throwable t) {
                    Log.e(TAG, "Error in replaceVariables()", t);
				}
			}
		}
		return templateContent;
	}
}
