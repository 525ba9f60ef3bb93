/*
 * Shows one received message in a small window that can appear over the lock screen, and offers
 * three actions: reply, open the chat, or close. showMessage loads the message by id from storage,
 * works out a display name and records the chat's jid in the configuration. onNewIntent repeats
 * this in the same window for a later message. The jid is cleared only when the activity is really
 * finishing. Both reply and open end in finish, so onDestroy clears the jid after either action.
 */
package com.zalrebex.wisp.screens.sms;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

/**
 * A small window, shown over the lock screen or another app, with a message just received (its id in the
 * QUICK_SMS_VALUE extra): the user replies in place, opens the chat or closes it. While it shows a chat, that
 * chat's jid is kept under AppConstants.currentJidFromQuickChatKey so NativeService brings no other chat over it.
 */
public class QuickChatActivity extends AppCompatActivity {
    private static final String TAG = QuickChatActivity.class.getCanonicalName();
    /**
     * Intent extra that carries the id of the message to show; it is read in showMessage.
     */
    private static final String EXTRA_MESSAGE_ID = "com.zalrebex.wisp.QUICK_SMS_VALUE";

    private TextView nameView;
    private TextView textView;
    private EditText replyInput;
    private ZangiMessage message;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity methods are used; older releases take the equivalent window
        // flags. Both paths run before setContentView, so the window is marked before it first
        // shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.quick_chat_activity);
        nameView = (TextView) findViewById(R.id.quick_chat_name);
        textView = (TextView) findViewById(R.id.quick_chat_text);
        replyInput = (EditText) findViewById(R.id.quick_chat_reply);

        findViewById(R.id.quick_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });
        findViewById(R.id.quick_chat_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
        findViewById(R.id.quick_chat_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // If the intent names no stored message, showMessage closes the window, because nothing
        // has been shown yet.
        showMessage(getIntent());
    }

    /**
     * A newer message of the same chat replaces the one shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns the newest message id and not
        // the first one.
        setIntent(intent);
        showMessage(intent);
    }

    @Override
    protected void onDestroy() {
        // A destroy that only recreates the activity, such as on rotation, leaves the jid in
        // place, because the same chat comes back.
        if (isFinishing()) {
            MainApp.getInstance().getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, "", true);
        }
        super.onDestroy();
    }

    private void showMessage(Intent intent) {
        String msgId = intent.getStringExtra(EXTRA_MESSAGE_ID);
        ZangiMessage received = msgId == null ? null : MainApp.getInstance().getStorageService().getMessageByMsgId(msgId);
        // An unknown id keeps the message already on screen; only when nothing is shown yet does
        // the window close.
        if (received == null) {
            Logger.w(TAG, "no message " + msgId);
            if (message == null) {
                finish();
            }
            return;
        }
        message = received;
        name = senderName(received);
        nameView.setText(name);
        textView.setText(received.getMsg());
        MainApp.getInstance().getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, received.getChat(), true);
    }

    /**
     * The group's or the contact's name, else the sender's number with a plus.
     */
    private String senderName(ZangiMessage received) {
        Conversation conversation = MainApp.getInstance().getStorageService().getConversationByJid(received.getChat());
        // Tries the conversation's display name first, then the contact's name for the sender's
        // number, then the bare number with "+" in front; empty or null names fall through to the
        // next step.
        if (conversation != null && conversation.getDisplayName() != null && !conversation.getDisplayName().isEmpty()) {
            return conversation.getDisplayName();
        }
        String number = PhoneNumbers.stripMsgDomain(received.getFrom());
        ZangiContact contact = MainApp.getInstance().getStorageService().getContact(number);
        if (contact != null && contact.getName() != null && !contact.getName().isEmpty()) {
            return contact.getName();
        }
        return "+" + number;
    }

    /**
     * Sends the typed text to the chat, which counts as read, and closes.
     */
    private void sendReply() {
        String text = replyInput.getText().toString().trim();
        // Input that is empty or only whitespace does nothing, and the window stays open.
        if (text.isEmpty() || message == null) {
            return;
        }
        MainApp.getInstance().getMessagingService().createTextMessage(message.getChat(), text, message.isGroup());
        // The chat is marked read after the reply is created.
        MainApp.getInstance().getStorageService().markChatRead(message.getChat());
        finish();
    }

    /**
     * Opens the chat in the app, as the message notification does.
     */
    private void openChat() {
        if (message != null) {
            // Built from the shown message and the name already resolved for it, so the main
            // activity opens the same chat that was shown here.
            MsgNotification notification = new MsgNotification();
            notification.setJid(message.getChat());
            notification.setUsername(PhoneNumbers.stripMsgDomain(message.getFrom()));
            notification.setName(name);
            notification.setText(message.getMsg());
            notification.setGroup(message.isGroup());
            Intent intent = new Intent(this, MainZangiActivity.class);
            // NEW_TASK and SINGLE_TOP are set on the intent, and the ACTION_SHOW_SMS action plus
            // the notification object travel as extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("action", MainZangiActivity.ACTION_SHOW_SMS);
            intent.putExtra(AppConstants.unreadMsgAction, notification);
            startActivity(intent);
        }
        // The window closes even when no message was loaded.
        finish();
    }
}
