package com.zalrebex.wisp;

import android.app.NotificationManager;
import android.content.Context;

import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;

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
     * The id under which the missed-calls notification is shown.
     */
    public static final int MISSED_CALLS_NOTIFICATION_ID = 2;

    /**
     * Takes the missed-calls notification away (the user has seen the recent calls).
     */
    public void clearMissedCallsNotification() {
        NotificationManager manager = (NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(MISSED_CALLS_NOTIFICATION_ID);
        }
    }

    /**
     * Starts the engine's local services, those that need no sign-in: the storage (which resets
     * its per-account state when the account changed), the contacts, the recent calls, the
     * notifications, the sounds, the audio route, the stickers and the block list.
     */
    public void initServices() {
        getStorageService().start();
        getContactService().start();
        getRecentService().start();
        getNotificationService().start();
        getSoundService().start();
        getAudioService().start();
        getStickerService().start();
        getBlockListService().start();
    }
}
