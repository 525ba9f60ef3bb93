/*
 * Registers the device for push messages. When Play services are available, it starts a background
 * thread that takes the registration id stored in the configuration. It asks Google Cloud
 * Messaging for an id only when none is stored, saves it, then sends the id to the network
 * service. Nothing is returned to the caller; success, refusal and failure only reach the log.
 */
package com.zalrebex.wisp.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;

/**
 * Push registration after login: gets the device's registration id from Play services (kept under
 * PreferenceKeys.registrationIdKey) and registers it with the service, off the main thread.
 */
public class PlayServicesHelper {

    private static final String TAG = PlayServicesHelper.class.getCanonicalName();

    public static void init(final Context context) {
        // Any status other than SUCCESS, such as missing or outdated Play services, skips
        // registration entirely.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Logger.i(TAG, "Play services not available, no push registration");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigurationService config = App.getInstance().getConfigurationService();
                String registrationId = config.getString(PreferenceKeys.registrationIdKey, "");
                try {
                    // The empty default marks that no id is stored, so the blocking register call
                    // happens only the first time or after the key is emptied.
                    if (registrationId.isEmpty()) {
                        registrationId = GoogleCloudMessaging.getInstance(context).register(AppConstants.gcmSenderId);
                        // The id is saved before the server call, so after a refused or failed
                        // registration a later init reuses this id instead of asking Play services
                        // again.
                        config.putString(PreferenceKeys.registrationIdKey, registrationId, true);
                    }
                    ServiceResult<String> result = NetworkService.getInstance().registerPushNotification(registrationId);
                    if (result == null || !result.isOk()) {
                        Logger.e(TAG, "push registration refused: " + (result == null ? "no answer" : result.getMessage()));
                    } else {
                        Logger.i(TAG, "push registration done");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "push registration failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
