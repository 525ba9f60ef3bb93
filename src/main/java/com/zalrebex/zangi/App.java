package com.zalrebex.zangi;

import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.impl.ConfigurationServiceImpl;

/**
 * The engine: the one instance, created by the Application, that holds the core's services.
 */
public class App {
    private static App instance;

    private ConfigurationService configurationService;

    public static App getInstance() {
        return instance;
    }

    /**
     * Created by the Application when the process starts.
     */
    protected App() {
        instance = this;
        configurationService = new ConfigurationServiceImpl(ZangiApplication.getContext());
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }
}
