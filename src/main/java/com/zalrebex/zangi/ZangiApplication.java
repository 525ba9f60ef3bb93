package com.zalrebex.zangi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: keeps the application context for the core's classes and creates the engine.
 */
public class ZangiApplication extends Application {
    private static final String TAG = ZangiApplication.class.getCanonicalName();
    /**
     * The request codes of the permission requests, by what is asked.
     */
    public static final int REQUEST_MIC_PERMISSION = 1;
    public static final int REQUEST_CONTACTS_PERMISSION = 2;
    public static final int REQUEST_CAMERA_AND_STORAGE_PERMISSION = 3;
    public static final int REQUEST_LOCATION_PERMISSION = 4;

    private static Context context;
    private static PowerManager.WakeLock powerLock;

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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ZangiNativeService.onScreenResumed();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            /**
             * A screen out of sight is no longer the current one, unless another took its place.
             */
            @Override
            public void onActivityStopped(Activity activity) {
                if (App.getInstance().getCurrentActivity() == activity) {
                    App.getInstance().setCurrentActivity(null);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Whether the app may record from the microphone; when not, and request is set, the activity
     * asks the user.
     */
    public static boolean haveMicPermission(Activity activity, boolean request) {
        return havePermissions(activity, request, REQUEST_MIC_PERMISSION, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Whether the app may read the phone's contacts; when not, and request is set, the activity asks
     * the user.
     */
    public static boolean haveContactsPermission(Activity activity, boolean request) {
        return havePermissions(activity, request, REQUEST_CONTACTS_PERMISSION, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Whether the app may take pictures and write them to the shared storage; when not, and request
     * is set, the activity asks the user for what is missing.
     */
    public static boolean haveCameraAndStoragePermission(Activity activity, boolean request) {
        return havePermissions(activity, request, REQUEST_CAMERA_AND_STORAGE_PERMISSION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Whether the app may know the device's location; when not, and request is set, the activity asks
     * the user.
     */
    public static boolean haveLocationPermission(Activity activity, boolean request) {
        return havePermissions(activity, request, REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean havePermissions(Activity activity, boolean request, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request && activity != null) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
        return false;
    }

    /**
     * Opens the system's settings of this app, where the user grants the permissions it lacks.
     */
    public static void startAppPermissionActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The user answered a permission request. A permission refused for good (the system will not
     * ask again) is explained, with a way to the app's settings.
     */
    public static void onPermissionActivityResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Logger.i(TAG, "permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " refused"));
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.titel_zangi)
                        .setMessage(R.string.permission_needed_text)
                        .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startAppPermissionActivity(activity);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
        }
    }

    /**
     * Keeps the processor awake, for a call, until releasePowerLock.
     */
    public static synchronized void acquirePowerLock() {
        if (powerLock == null) {
            powerLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wisp:call");
            powerLock.setReferenceCounted(false);
        }
        if (!powerLock.isHeld()) {
            powerLock.acquire();
        }
    }

    public static synchronized void releasePowerLock() {
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }
}
