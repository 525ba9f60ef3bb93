/*
 * Signs the calling engine in with the account kept in configuration and keeps the outcome in one
 * flag, which isRegistered and isConnected both report. start installs the engine's call callback,
 * logs in, and on success hands the engine's session header to NetworkService as its cookie; stop
 * only clears the flag. It also hands out increasing conversation ids and reports the active
 * network type.
 */
package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.CallEventListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Signs the engine in to the service with the stored account, and tells whether it is.
 */
public class SignallingServiceImpl implements SignallingService {
    private static final String TAG = SignallingServiceImpl.class.getSimpleName();

    /**
     * Volatile so a value written by start or stop is seen by readers on other threads.
     */
    private volatile boolean registered;
    /**
     * Counter behind getConversationId: it starts at 0, so the first id is 1, the next 2, and so
     * on for this instance.
     */
    private final AtomicLong conversationIds = new AtomicLong();

    /**
     * Signs in with the stored credentials; without an account there is nothing to sign in.
     */
    @Override
    public boolean start() {
        ConfigurationService config = App.getInstance().getConfigurationService();
        String username = config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String password = config.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.nullKey);
        // An empty stored username returns false before any engine call and leaves the flag as it
        // was.
        if (username.isEmpty()) {
            return false;
        }
        // The callback is set before login, so call events the engine reports once signed in are
        // passed on to SignalManager.onEngineCallEvent.
        ZangiWrapper.setCallCallBack(new CallEventListener() {
            @Override
            public void onCallEvent(String callId, String event, String remote, boolean video) {
                SignalManager.onEngineCallEvent(callId, event, remote, video);
            }
        });
        registered = ZangiWrapper.login(config.getString(AppConstants.serviceUrlKey, "https://service.example"), username, password);
        Logger.info(TAG, "engine signed in: " + registered);
        if (registered) {
            // the app's HTTP requests go in the engine's session
            NetworkService.getInstance().setCookie(ZangiWrapper.getSessionHeader());
        }
        return registered;
    }

    @Override
    public boolean stop() {
        registered = false;
        return true;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public boolean isConnected() {
        return registered;
    }

    @Override
    public int getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives -1; otherwise the result is a ConnectivityManager type constant
        // such as TYPE_WIFI.
        return info == null ? -1 : info.getType();
    }

    @Override
    public long getConversationId() {
        return conversationIds.incrementAndGet();
    }
}
