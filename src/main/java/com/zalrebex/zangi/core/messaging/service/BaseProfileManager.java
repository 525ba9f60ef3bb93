package com.zalrebex.zangi.core.messaging.service;

import android.content.Context;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;

/**
 * The base of the core's services: their context and the other services of the engine they use.
 */
public abstract class BaseProfileManager {
    protected Context context;

    protected ConfigurationService getConfigurationService() {
        return App.getInstance().getConfigurationService();
    }

    protected ContactMessageDao getStorageService() {
        return App.getInstance().getStorageService();
    }

    protected CallStatusService getSignallingService() {
        return App.getInstance().getSignallingService();
    }
}
