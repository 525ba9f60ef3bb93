/*
 * Shows one screen fragment in conversation_fragment_holder and gives it a custom action bar title
 * through headerCallback. The fragment is the one named by the intent's
 * "com.zalrebex.wisp.FragmentName" extra, and the rest of the extras become its arguments.
 * onCreate builds the header first, then either shows a screen from the launching intent or, after
 * recreation, re-attaches to the fragment the fragment manager restored. attachScreen is the only
 * place that sets chatFragment and conversationScreen, which getChatFragment and onBackPressed
 * read. sInstance points at the newest created instance until that instance is destroyed.
 */
package com.zalrebex.wisp.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The activity that hosts a chat (ConversationFragment) and the screens opened from it, with the intent's
 * extras as the screen's arguments. The screen is the fragment class the ScreenService names in the extra
 * "com.zalrebex.wisp.FragmentName"; started plainly, it is the chat.
 */
public class ConversationActivity extends AbstractZangiActivity implements ChatHost {
    private static final String TAG = ConversationActivity.class.getCanonicalName();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance created before an older one is destroyed keeps its reference.
     */
    public static ConversationActivity sInstance;

    /**
     * A screen shown here that can close a side pane before the activity closes.
     */
    public interface ConversationScreen {
        boolean closeActionsIfShown();
    }

    /**
     * The title bar of the chat, as the screens shown here set it.
     */
    public interface HeaderCallback {
        View getHeaderView();

        void setTitle(String title);

        void setSubtitle(String subtitle, int color);

        void setSubtitleRes(int subtitleRes, int color);
    }

    private View headerView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Gets the first chance at a back press: for a chat it is whatever
     * ConversationFragment.setCallback returns, otherwise the fragment itself when it implements
     * ConversationScreen.
     */
    private ConversationScreen conversationScreen;
    /**
     * Set only in attachScreen, and only when the attached fragment is a ConversationFragment.
     */
    private ConversationFragment chatFragment;

    /**
     * Bound to the header views inflated in onCreate, so the setters need onCreate to have run
     * first; before that, titleView and subtitleView are null.
     */
    private final HeaderCallback headerCallback = new HeaderCallback() {
        @Override
        public View getHeaderView() {
            return headerView;
        }

        @Override
        public void setTitle(String title) {
            titleView.setText(title);
        }

        @Override
        public void setSubtitle(String subtitle, int color) {
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(color);
            // Collapses the subtitle line for null or empty text: setSubtitle("", c) gives GONE,
            // so the title sits alone, while setSubtitle("online", c) gives VISIBLE.
            subtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setSubtitleRes(int subtitleRes, int color) {
            setSubtitle(getString(subtitleRes), color);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.conversation_activity);

        // Inflated with no parent because the action bar becomes its parent through setCustomView
        // below.
        headerView = LayoutInflater.from(this).inflate(R.layout.conversation_header, null);
        titleView = (TextView) headerView.findViewById(R.id.conversation_header_title);
        subtitleView = (TextView) headerView.findViewById(R.id.conversation_header_subtitle);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null under a theme without an action bar; the header views still
        // exist then, so headerCallback keeps working, but nothing is shown.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(headerView);
        }

        // After recreation the fragment manager has already restored the fragment into the holder,
        // so only the references are re-attached; calling showScreen again would replace the
        // restored fragment with a new one.
        if (savedInstanceState == null) {
            showScreen(getIntent());
        } else {
            attachScreen(getSupportFragmentManager().findFragmentById(R.id.conversation_fragment_holder));
        }
    }

    private void showScreen(Intent intent) {
        Bundle arguments = intent.getExtras();
        // Only a Class value selects the fragment; a missing extra or any other type falls back to
        // the chat screen.
        Object screen = intent.getSerializableExtra("com.zalrebex.wisp.FragmentName");
        String fragmentClass = screen instanceof Class ? ((Class<?>) screen).getName() : ConversationFragment.class.getName();
        // Removes the selector key so the fragment's arguments hold only the screen's own extras.
        if (arguments != null) {
            arguments.remove("com.zalrebex.wisp.FragmentName");
        }
        // A notification extra switches the messaging service's current conversation before the
        // fragment is created and committed.
        MsgNotification notification = intent.getParcelableExtra(AppConstants.unreadMsgAction);
        if (notification != null) {
            MainApp.getInstance().getMessagingService().setCurrentConversation(MainApp.getInstance().getStorageService().getConversationByJid(notification.getJid()));
        }
        Logger.d(TAG, "show " + fragmentClass);
        Fragment fragment = Fragment.instantiate(this, fragmentClass, arguments);
        // Attached before the commit, which runs later, so getChatFragment and back handling see
        // the new screen as soon as showScreen returns, even before its views exist.
        attachScreen(fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.conversation_fragment_holder, fragment).commit();
    }

    private void attachScreen(Fragment fragment) {
        if (fragment instanceof ConversationFragment) {
            chatFragment = (ConversationFragment) fragment;
            conversationScreen = chatFragment.setCallback(headerCallback);
        } else if (fragment instanceof ConversationScreen) {
            conversationScreen = (ConversationScreen) fragment;
        }
    }

    /**
     * Opens the chat a message notification (the MsgNotification extra keyed
     * AppConstants.unreadMsgAction) is about, in the chat screen shown here.
     */
    public void initChatDataFromIntent(Intent intent) {
        // Returns with nothing changed when the intent has no notification, the notification has
        // no jid, or no conversation is stored for that jid.
        MsgNotification notification = intent.getParcelableExtra(AppConstants.unreadMsgAction);
        if (notification == null || notification.getJid() == null) {
            return;
        }
        Conversation conversation = MainApp.getInstance().getStorageService().getConversationByJid(notification.getJid());
        if (conversation == null) {
            Logger.d(TAG, "no chat " + notification.getJid());
            return;
        }
        MainApp.getInstance().getMessagingService().setCurrentConversation(conversation);
        // A chat with a live view is refreshed in place; otherwise an empty Intent is shown, whose
        // missing FragmentName extra selects ConversationFragment and whose null extras give it no
        // arguments.
        if (chatFragment != null && chatFragment.getView() != null) {
            chatFragment.refreshChat();
        } else {
            showScreen(new Intent());
        }
    }

    /**
     * The chat shown here, or null while another screen is shown.
     */
    @Override
    public ConversationFragment getChatFragment() {
        return chatFragment;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed, so an open side pane closes first, just as with
        // the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only when the screen reports that it closed nothing does the activity go back normally.
        if (conversationScreen != null && conversationScreen.closeActionsIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
