package com.zalrebex.zangi;

import android.app.Application;
import android.content.Context;

import com.zalrebex.wisp.MainApp;

/**
 * The Application: keeps the application context for the core's classes and creates the engine.
 */
public class ZangiApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        new MainApp();
    }
}
