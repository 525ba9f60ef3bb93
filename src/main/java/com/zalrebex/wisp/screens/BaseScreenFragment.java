package com.zalrebex.wisp.screens;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.UnreadCountService;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The base of every screen fragment: its type and tag, and the engine's services as the screens reach them.
 */
public abstract class BaseScreenFragment extends Fragment {

    public enum ScreenType {
        HOME_T1, AV_T, TAB_SMS_T, TAB_CONTACTS, TAB_INFO_T, CONVERSATION_T, BALANCE_FRAGMENT, FILE_TANS_FRAGMENT,
        IMAGE_SEND_FRAGMENT, SMILE_GRID, THUMBNAIL_GALLERRY_FRAGMENT, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, OUTGOING_CALL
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

    /**
     * Opens the conversation in the chat screen, scrolled to the message with that id (-1 for
     * none).
     */
    protected void openChat(Conversation conversation, long messageId) {
        getMessagingService().setCurrentConversation(conversation);
        Intent intent = new Intent();
        if (messageId >= 0) {
            intent.putExtra("com.zalrebex.wisp.SCROLL_TO_MESSAGE", messageId);
        }
        getScreenService().showActivity(ConversationFragment.class, intent, null, false);
    }

    /**
     * Stores the conversation as read, updates the unread badge and opens it.
     */
    protected void updateChatRead(Conversation conversation) {
        getStorageService().markChatRead(conversation.getJid());
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
        }
        openChat(conversation, -1);
    }

    /**
     * Opens the contact's info screen.
     */
    protected void openContact(ZangiContact contact) {
        Intent intent = new Intent().putExtra("com.zalrebex.wisp.selectedcontactextid", contact.getExtId());
        getScreenService().showActivity(ContactInfoScreen.class, intent, getActivity(), false);
    }

    private ScreenTracker screenTracker;

    /**
     * Tracks how long this screen is shown.
     */
    protected ScreenTracker getScreenTracker() {
        if (screenTracker == null) {
            screenTracker = new ScreenTracker(getClass().getSimpleName());
        }
        return screenTracker;
    }

    /**
     * Logs a screen's showing: start when it comes to the front, stop when it leaves, with the time
     * it was shown.
     */
    public static class ScreenTracker {
        private final String screenName;
        private long startTime;

        public ScreenTracker(String screenName) {
            this.screenName = screenName;
        }

        public void start() {
            startTime = System.currentTimeMillis();
            Logger.i(BaseScreenFragment.class.getSimpleName(), "screen " + screenName + " shown");
        }

        public void stop() {
            if (startTime == 0) {
                return;
            }
            Logger.i(BaseScreenFragment.class.getSimpleName(), "screen " + screenName + " left after " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = 0;
        }
    }
}
