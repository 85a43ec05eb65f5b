/*
 * Stand-in for the Parse SDK's ParseBroadcastReceiver, which would start the PushService on boot
 * and on connectivity changes. The stand-in PushService receives no pushes, so this only logs.
 */
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ParseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ParseBroadcastReceiver", "Received " + intent.getAction());
    }
}
