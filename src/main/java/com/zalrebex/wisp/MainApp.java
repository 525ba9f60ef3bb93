package com.zalrebex.wisp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.zalrebex.wisp.service.AppServiceStarter;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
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
     * Starts the engine: the native service, which signs the stored account in (and, running already,
     * signs it in again if it is signed out, as after the first registration), and the account's
     * messaging and profiles. The engine counts as started once it runs for an account; before the
     * registration only the service runs.
     */
    public void start() {
        Logger.i(TAG, "engine start");
        AppServiceStarter.start(ZangiApplication.getContext());
        started = getConfigurationService().getBoolean("continue", false);
        if (started) {
            getProfileService().startService();
            getMessagingService().startService();
        }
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
     * The messaging service started for the signed-up account ("com.zalrebex.wisp.Login"): the login
     * is marked as done; a sign-out clears the mark.
     */
    public void handleLogin() {
        Logger.i(TAG, "login");
        getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, true);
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
