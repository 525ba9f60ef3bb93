package com.zalrebex.zangi.core.messaging.service;

import android.content.Context;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;

/**
 * The base of the core's services: their context and the other services of the engine they use.
 */
public abstract class BaseManager {
    protected Context context;

    protected ConfigurationService getConfigurationService() {
        return App.getInstance().getConfigurationService();
    }

    protected StorageService getStorageService() {
        return App.getInstance().getStorageService();
    }

    protected SignallingService getSignallingService() {
        return App.getInstance().getSignallingService();
    }
}
