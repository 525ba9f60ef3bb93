package com.zalrebex.wisp.service;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.wisp.NativeService;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Starts the app's background service, NativeService; when it runs already, has it sign the engine in again if
 * the engine is signed out (as after the first registration).
 */
public class AppServiceStarter {
    private static final String TAG = AppServiceStarter.class.getCanonicalName();

    public static void start(Context context) {
        if (ZangiNativeService.isRunning()) {
            ZangiNativeService.requestSignIn();
            return;
        }
        try {
            context.startService(new Intent(context, NativeService.class));
            Logger.i(TAG, "native service started");
        } catch (IllegalStateException e) {
            // Android 8 and later refuse a service start while the app is in the background; the next start from
            // the screens or the alarm starts it
            Logger.w(TAG, "native service not started: " + e.getMessage());
        }
    }
}
