package com.zalrebex.wisp.screens;

import android.support.v4.app.Fragment;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.UnreadCountService;

/**
 * The base of every screen fragment: its type and tag, and the engine's services as the screens reach them.
 */
public abstract class BaseScreenFragment extends Fragment {

    public enum ScreenType {
        HOME_T1, AV_T, TAB_SMS_T, TAB_CONTACTS, TAB_INFO_T, CONVERSATION_T, BALANCE_FRAGMENT, FILE_TANS_FRAGMENT,
        IMAGE_SEND_FRAGMENT, SMILE_GRID, THUMBNAIL_GALLERRY_FRAGMENT, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, OUTGOING_CALL,
        SETUPSPLASH_T
    }

    private static ScreenType currentScreenType;

    private ScreenType screenType;
    private String screenTag;

    public static ScreenType getCurrentScreenType() {
        return currentScreenType;
    }

    public void setScreenType(ScreenType type) {
        screenType = type;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenTag(String tag) {
        screenTag = tag;
    }

    public String getScreenTag() {
        return screenTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (screenType != null) {
            currentScreenType = screenType;
        }
    }

    protected static MainApp getEngine() {
        return (MainApp) MainApp.getInstance();
    }

    public static ScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected static ConfigurationService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    public static ContactMessageDao getStorageService() {
        return getEngine().getStorageService();
    }

    protected static CallStatusService getSignallingService() {
        return getEngine().getSignallingService();
    }

    protected static ContactService getContactService() {
        return getEngine().getContactService();
    }

    protected static RecentService getRecentService() {
        return getEngine().getRecentService();
    }

    protected static MessageService getMessagingService() {
        return getEngine().getMessagingService();
    }

    protected static UnreadCountService getSoundService() {
        return getEngine().getSoundService();
    }
}
