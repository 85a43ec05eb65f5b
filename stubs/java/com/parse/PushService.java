/*
 * Stand-in for the Parse SDK's PushService (the served Parse releases lack subscribe,
 * unsubscribe, getSubscriptions and setDefaultPushCallback). It receives no pushes; it keeps the
 * channel subscriptions and the activities that pushes would open in the "com.parse.PushService"
 * preferences file.
 */
package com.parse;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's service keeps a connection open for pushes, but this service has no start handling and
 * never connects.
 */
public class PushService extends Service {

    private static final String SUBSCRIPTIONS = "subscriptions";
    private static final String DEFAULT_CALLBACK = "defaultCallback";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.parse.PushService", Context.MODE_PRIVATE);
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        Set<String> subscriptions = getSubscriptions(context);
        subscriptions.add(channel);
        getPrefs(context).edit().putStringSet(SUBSCRIPTIONS, subscriptions).putString("callback_" + channel, cls.getName())
                .commit();
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        Set<String> subscriptions = getSubscriptions(context);
        subscriptions.remove(channel);
        getPrefs(context).edit().putStringSet(SUBSCRIPTIONS, subscriptions).remove("callback_" + channel).commit();
    }

    public static synchronized Set<String> getSubscriptions(Context context) {
        return new HashSet<String>(getPrefs(context).getStringSet(SUBSCRIPTIONS, Collections.<String>emptySet()));
    }

    public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        getPrefs(context).edit().putString(DEFAULT_CALLBACK, cls == null ? null : cls.getName()).commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
