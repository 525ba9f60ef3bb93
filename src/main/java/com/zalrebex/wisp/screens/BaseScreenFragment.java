package com.zalrebex.wisp.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.ConversationService;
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
     * The notification service: the conversations' mute settings.
     */
    protected static ConversationService getNotificationService() {
        return getEngine().getNotificationService();
    }

    /**
     * The user's own number (the registered username), as the group members' jids hold it.
     */
    protected String getOwnNumber() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    /**
     * The country calling code the user registered with, for numbers typed without one.
     */
    protected String getCountryCode() {
        return getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    /**
     * Leaves this screen: back to the screen under it in the host's stack, or closes the host.
     */
    protected void closeScreen() {
        if (getActivity() == null) {
            return;
        }
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Shows how long the conversation stays muted: until when, "muted" with no end, or nothing
     * when it is not muted (or the mute has run out).
     */
    protected void updateMuteText(Attachment.MuteChangeType type, long muteTill, TextView text) {
        if (text == null) {
            return;
        }
        if (type != Attachment.MuteChangeType.MUTED || (muteTill != 0 && muteTill <= System.currentTimeMillis())) {
            text.setText("");
        } else if (muteTill == 0) {
            text.setText(R.string.muted_forever);
        } else {
            String till = DateFormat.getDateFormat(getActivity()).format(muteTill) + " "
                    + DateFormat.getTimeFormat(getActivity()).format(muteTill);
            text.setText(getString(R.string.muted_till, till));
        }
    }

    /**
     * Asks how long to mute the conversation (an hour, a day, until unmuted) or unmutes it; the
     * choice is stored and announced with the "com.zalrebex.wisp.MUTE_CHANGED" broadcast.
     */
    protected void showMuteOptions(final Conversation conversation) {
        if (conversation == null || conversation.getJid() == null) {
            return;
        }
        CharSequence[] options = {getString(R.string.mute_one_hour), getString(R.string.mute_one_day),
                getString(R.string.mute_forever), getString(R.string.unmute)};
        AlertDialogs.createBuilder(getActivity())
                .setTitle(R.string.mute_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long now = System.currentTimeMillis();
                        switch (which) {
                            case 0:
                                saveMute(conversation, Attachment.MuteChangeType.MUTED, now + 60 * 60 * 1000L);
                                break;
                            case 1:
                                saveMute(conversation, Attachment.MuteChangeType.MUTED, now + 24 * 60 * 60 * 1000L);
                                break;
                            case 2:
                                saveMute(conversation, Attachment.MuteChangeType.MUTED, 0);
                                break;
                            default:
                                saveMute(conversation, Attachment.MuteChangeType.NOT_MUTED, 0);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void saveMute(Conversation conversation, Attachment.MuteChangeType type, long muteTill) {
        Attachment mute = new Attachment();
        mute.setStrid(conversation.getJid());
        mute.setMuteType(type);
        mute.setMuteTill(muteTill);
        if (type == Attachment.MuteChangeType.MUTED) {
            getStorageService().saveAttachment(mute);
        } else {
            getStorageService().deleteAttachment(mute);
        }
        Logger.i(BaseScreenFragment.class.getSimpleName(), "mute of " + conversation.getJid() + ": " + type + " till " + muteTill);
        Intent intent = new Intent("com.zalrebex.wisp.MUTE_CHANGED");
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_TYPE", type);
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_CONVID", conversation.getId() == null ? 0 : conversation.getId());
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_STRID", conversation.getJid());
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_TILL_WHEN", muteTill);
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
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
        getScreenService().showScreen(ConversationFragment.class, intent, null, false);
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
        getScreenService().showScreen(ContactInfoScreen.class, intent, getActivity(), true);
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
