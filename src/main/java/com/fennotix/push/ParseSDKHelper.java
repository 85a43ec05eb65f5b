package com.fennotix.push;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.parse.Parse;
import com.parse.PushService;
import com.fennotix.LaunchActivity;
import com.fennotix.TinyApplication;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.Model;
import com.fennotix.model.PushConfig;
import com.fennotix.service.AsyncTaskV2;

import java.util.List;
import java.util.Set;

/**
 * This class is responsible for managing the Parse Push-related configuration
 * of the application. Activation and deactivation of the Parse service is done
 * through enabling and disabling the broadcast receiver and the service itself.
 */
public abstract class ParseSDKHelper {
    /**
     * The class name of the Parse Broadcast Receiver that needs to be enabled/disabled. This class is in a library
     * and we can't reference it directly.
     */
    public static final String BROADCAST_RECEIVER = "com.parse.ParseBroadcastReceiver";
    /**
     * The class name of the Parse Service that needs to be enabled/disabled. This class is in a library
     * and we can't reference it directly.
     */
    public static final String SERVICE = "com.parse.PushService";
    /**
     * Entries are logged under the application class's simple name, not under this helper's name.
     */
    private static final String TAG = TinyApplication.class.getSimpleName();

    /**
     * A push configuration might already have been cached, if there is a cached config, use it.
     */
    public static void initParseIfThereIsACachedConfig() {
        if (Model.hasCachedPushConfig()) {
            final PushConfig pushConfig = Model.getCachedPushConfig();
            if (TinyApplication.INFO)
                Log.i(TAG, "Push: using cached config: " + pushConfig);

            final Context context = TinyApplication.getInstance().getApplicationContext();
            final String appId = pushConfig.getAppId();
            final String clientKey = pushConfig.getClientKey();
            // The components are enabled before Parse.initialize runs. If initialize throws, the
            // error is only logged and the components stay enabled.
            try {
                // Start the service
                startParsePushService();
                Parse.initialize(context, appId, clientKey);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to initialize Parse with cached config", t);
            }
        } else { // we don't have a cached config, so we won't use the Parse service

            if (TinyApplication.INFO) Log.i(TAG, "Push: no cached config found.");
            // Without a cached config the receiver and service are disabled, so no push is handled
            // until a valid config has been cached.
            stopParsePushService();
        }
    }

    /**
     * Performs the Parse initialization off the UI thread.
     *
     * @param activity the activity used for the channel subscriptions
     */
    public static final void initParseSDKInBackground(final Activity activity) {
        // initParseSDK reads the model and talks to Parse, so it runs on the AsyncTaskV2
        // background thread rather than the caller's thread.
        new AsyncTaskV2<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initParseSDK(activity);
                return null;
            }
        }.execute();
    }

    /**
     * Stops the Parse service by disabling its broadcast receiver and service components.
     */
    public final static void stopParsePushService() {
        if (TinyApplication.INFO)
            Log.i(TAG, "Push: Stopping the Parse service...");
        // stopping the Parse Push Service
        final TinyApplication app = TinyApplication.getInstance();
        app.disableComponent(BROADCAST_RECEIVER);
        app.disableComponent(SERVICE);
    }

    /**
     * Starts the Parse service by enabling its broadcast receiver and service components.
     */
    public final static void startParsePushService() {
        if (TinyApplication.INFO)
            Log.i(TAG, "Push: Starting the Parse service...");
        // start the Parse Push Service
        final TinyApplication app = TinyApplication.getInstance();
        app.enableComponent(BROADCAST_RECEIVER);
        app.enableComponent(SERVICE);
    }

    private static void initParseSDK(final Activity activity) {
        // A null activity or a shell app returns early and leaves both the components and the
        // cached config as they were.
        if (activity == null) {
            Log.e(TAG, "Activity is null, can't init the Parse SDK.");
            return;
        } else if (TinyApplication.isShellApp()) {
            if (TinyApplication.INFO) Log.i(TAG, "Push: Parse init skipped because we are shell.");
            return;
        }

        if (TinyApplication.INFO)
            Log.i(TAG, "Push: Initializing the Parse SDK to enable Push.");

        final TinyApplication application = TinyApplication.getInstance();

        // Throwable is caught so that missing app content or a Parse failure is logged instead of
        // ending the background task with an exception.
        try {
            final Context ctx = application.getApplicationContext();

            final AppContent appContent = Model.getAppContent();
            final App app = appContent.getApp();
            PushConfig pushConfig = app.getPushConfig();

            if (!Model.pushConfigValid(pushConfig)) {
                Log.i(TAG, "Push: Config is not valid, unsubscribing.");

                // only unsubscribe when an earlier config was in use
                if (Model.hasCachedPushConfig()) {
                    PushService.setDefaultPushCallback(ctx, null);

                    Set<String> channels = PushService.getSubscriptions(ctx);
                    for (String channel : channels) {
                        if (TinyApplication.INFO)
                            Log.i(TAG, "Push: UnSubscribing from: " + channel);
                        PushService.unsubscribe(ctx, channel);
                    }
                }

                // An invalid config replaces the cached one, so the next start-up check reads this
                // empty config instead of the earlier one.
                Model.cachePushConfig(new PushConfig()); // will override existing with an empty config
                stopParsePushService();
                return;
            }  // else config is present


            if (TinyApplication.INFO)
                Log.i(TAG, "Push: Config is present, using it for Parse init.");

            final String appId = pushConfig.getAppId();
            final String clientKey = pushConfig.getClientKey();

            startParsePushService();

            Parse.initialize(ctx, appId, clientKey);
            // The config is cached only after Parse.initialize returns. If initialize throws, the
            // previously cached config is kept.
            Model.cachePushConfig(pushConfig);

            if (TinyApplication.INFO)
                Log.i(TAG, "Push: ID: " + appId);

            List<String> channels = pushConfig.getChannels();
            for (String channel : channels) {
                if (TinyApplication.INFO)
                    Log.i(TAG, "Push: Subscribing to Parse channel: " + channel);
                // Channel subscriptions take the activity, while the other Parse calls use the
                // application context. Each channel opens LaunchActivity.
                PushService.subscribe(activity, channel, LaunchActivity.class);
            }

            PushService.setDefaultPushCallback(ctx, LaunchActivity.class);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize the Parse SDK.", t);
        }
    }
}
