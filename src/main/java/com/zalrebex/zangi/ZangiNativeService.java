package com.zalrebex.zangi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The engine's Android service: while it runs it signs the stored account in to the service and sends the
 * engine's events on as broadcasts, the sign-in as ACTION_REGISTRATION_CHANGED and each network change as
 * ACTION_NETWORK_CHANGED, both carrying their core.events args under ZangiEventArgs.EXTRA_EVENT_ARGS.
 */
public class ZangiNativeService extends Service {
    private static final String TAG = ZangiNativeService.class.getCanonicalName();
    private static final String ACTION_REGISTRATION_CHANGED = "com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED";

    private static volatile ZangiNativeService instance;

    private static volatile boolean signInAfterResume;

    private BroadcastReceiver connectivityReceiver;
    private volatile boolean signingIn;

    /**
     * True from the service's creation until it is destroyed.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Has the running service sign the engine in unless it is signed in; nothing while the service is not running.
     */
    public static void requestSignIn() {
        ZangiNativeService service = instance;
        if (service != null) {
            service.signIn();
        }
    }

    /**
     * The engine is started from a screen: its sign-in waits until the screen that the launch opens has resumed, so
     * that the screens listening from their onResume (the home screen) hear it.
     */
    public static void signInAfterNextResume() {
        signInAfterResume = true;
    }

    /**
     * A screen has resumed: a sign-in that waits for it begins once the resume is over.
     */
    static void onScreenResumed() {
        if (signInAfterResume) {
            signInAfterResume = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requestSignIn();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "network changed, connected: " + ZangiApplication.isNetworkConnected());
                Intent changed = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED);
                changed.setPackage(getPackageName());
                changed.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiNetworkChangeEventArgs());
                sendBroadcast(changed);
                signIn();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // system broadcasts reach a receiver that is not exported
            registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Each start signs the engine in again unless it is signed in.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        signIn();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Signs the stored account in on a thread of its own, telling the start and the result: CONNECTION_NOK
     * without a network, else REGISTRATION_OK or REGISTRATION_NOK. Nothing happens while the engine is signed in
     * or signing in, or when no account has been set up (the "continue" setting the registration sets), nor while the
     * sign-in waits for a screen's resume.
     */
    private synchronized void signIn() {
        if (signingIn || signInAfterResume || App.getInstance().getSignallingService().isRegistered()
                || !App.getInstance().getConfigurationService().getBoolean("continue", false)) {
            return;
        }
        signingIn = true;
        new Thread("ZangiNativeService sign-in") {
            @Override
            public void run() {
                try {
                    if (!ZangiApplication.isNetworkConnected()) {
                        broadcastRegistration(RegistrationState.CONNECTION_NOK);
                        return;
                    }
                    broadcastRegistration(RegistrationState.REGISTRATION_INPROGRESS);
                    boolean registered = App.getInstance().getSignallingService().start();
                    broadcastRegistration(registered ? RegistrationState.REGISTRATION_OK : RegistrationState.REGISTRATION_NOK);
                } finally {
                    signingIn = false;
                }
            }
        }.start();
    }

    private void broadcastRegistration(RegistrationState state) {
        Logger.i(TAG, "registration " + state);
        Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiRegistrationEventArgs(state));
        sendBroadcast(intent);
    }
}
