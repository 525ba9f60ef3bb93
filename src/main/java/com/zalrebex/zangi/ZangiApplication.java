package com.zalrebex.zangi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zalrebex.wisp.MainApp;

/**
 * The Application: keeps the application context for the core's classes and creates the engine.
 */
public class ZangiApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static boolean isDeviceScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * The app is in the background while none of its screens is the current one.
     */
    public static boolean isAppInBackground() {
        return App.getInstance().getCurrentActivity() == null;
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the app may write the shared storage; when not, and request is set, the activity asks
     * the user.
     */
    public static boolean haveStoragePermission(Activity activity, boolean request) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        new MainApp();
    }
}
