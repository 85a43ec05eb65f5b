/*
 * Stand-in for the Parse SDK's Parse class: the served Parse releases lack the PushService members
 * this app calls. initialize() keeps the keys it is given in the "com.parse" preferences file.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {

    private static final String TAG = "Parse";

    public static void initialize(Context context, String applicationId, String clientKey) {
        // Only the keys are stored, with no server setup or key checking, unlike the SDK.
        context.getApplicationContext().getSharedPreferences("com.parse", Context.MODE_PRIVATE).edit()
                .putString("applicationId", applicationId).putString("clientKey", clientKey).commit();
        Log.i(TAG, "Initialized for application " + applicationId);
    }
}
