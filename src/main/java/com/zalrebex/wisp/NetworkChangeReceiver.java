/*
 * Responds to every broadcast it receives, whatever its action, by waiting 2000 ms on a Handler
 * for the receiving thread. It then sends two heartbeat intents through the given context and logs
 * that they were sent.
 */
package com.zalrebex.wisp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

                Logger.d(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
    }
}
