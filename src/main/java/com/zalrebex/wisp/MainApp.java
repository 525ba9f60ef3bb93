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
     * The id of the new-message notification.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 19833890;

    /**
     * The chat with this jid is read: its new-message notification goes away.
     */
    public void cancelNotification(String jid) {
        NotificationManager manager = (NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(MESSAGE_NOTIFICATION_ID);
        }
    }
}
