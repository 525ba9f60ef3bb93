package com.zalrebex.wisp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.wisp.service.AppServiceStarter;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The engine as the screens use it: the core's services of App, and what the screens share.
 */
public class MainApp extends App {

    private ScreenService screenService;

    public ScreenService getScreenService() {
        if (screenService == null) {
            screenService = new ScreenService(ZangiApplication.getContext());
        }
        return screenService;
    }

    /**
     * The id NativeService shows its call notification under.
     */
    public static final int CALL_NOTIFICATION_ID = 19833892;
    /**
     * The broadcast telling of a change of the engine's sign-in, with a ZangiRegistrationEventArgs.
     */
    public static final String ACTION_REGISTRATION_CHANGED = "com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED";

    private volatile boolean started;
    private volatile boolean inBackground = true;
    private Activity mainActivity;

    /**
     * The launcher activity (MainZangiActivity) while it lives, else null.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the engine: the native service that carries the engine's events, and the sign-in with
     * the stored account on a thread of its own. The outcome goes out as an ACTION_REGISTRATION_CHANGED
     * broadcast: REGISTRATION_OK, REGISTRATION_NOK when the service refused the account, CONNECTION_NOK
     * when it could not be reached. Without an account (before registration) nothing is signed in.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        Logger.i(TAG, "engine start");
        AppServiceStarter.start(ZangiApplication.getContext());
        if (getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegistrationState state = RegistrationState.REGISTRATION_OK;
                if (!getSignallingService().start()) {
                    // the service's account check tells a refused account from a service out of reach
                    ServiceResult<LoginResultItem> check = NetworkService.getInstance().register(
                            getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""),
                            getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.nullKey),
                            "4.0.2");
                    state = check != null && !check.isOk() ? RegistrationState.REGISTRATION_NOK : RegistrationState.CONNECTION_NOK;
                }
                Logger.i(TAG, "engine sign-in: " + state);
                if (started) {
                    Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
                    intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiRegistrationEventArgs(state));
                    ZangiApplication.getContext().sendBroadcast(intent);
                }
            }
        }, "engine sign-in").start();
    }

    /**
     * Stops the engine (sign-out or a refused account): messaging, profiles and the sign-in end.
     */
    public void stop() {
        Logger.i(TAG, "engine stop");
        started = false;
        getMessagingService().stopService();
        getProfileService().stopService();
        getSignallingService().stop();
    }

    /**
     * The messaging service started for the signed-up account ("com.zalrebex.wisp.Login"): the
     * profile service starts and finishes the profile work left pending.
     */
    public void handleLogin() {
        Logger.i(TAG, "login");
        getProfileService().startService();
    }

    /**
     * Forgets the signed-out user's session: the open chat and the user's notifications.
     */
    public void clearSession() {
        getMessagingService().setCurrentConversation(null);
        ((NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Whether the app's screens are out of sight; the messaging service notifies of messages then.
     */
    public void setAppInBackground(boolean background) {
        inBackground = background;
        getMessagingService().setInBackground(background);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * The contacts tab was opened for a contact-share notice: the contacts are read again so the
     * shared ones show.
     */
    public void onContactShareScreenShown() {
        getContactService().reloadContacts();
    }

    /**
     * Takes the call notification away.
     */
    public void hideCallNotification() {
        ((NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION_ID);
    }
}
