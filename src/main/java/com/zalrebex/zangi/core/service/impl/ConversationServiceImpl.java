package com.zalrebex.zangi.core.service.impl;

import android.content.Intent;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.ConversationService;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The notification service: the mute setting of each conversation.
 */
public class ConversationServiceImpl implements ConversationService {
    private static final String TAG = ConversationServiceImpl.class.getSimpleName();

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * The conversation's mute setting, or null when it was never muted.
     */
    @Override
    public Attachment getAttachment(Conversation conversation) {
        return conversation == null ? null : App.getInstance().getStorageService().getAttachment(conversation.getJid());
    }

    private Conversation currentConversation;

    /**
     * Stores the conversation's mute setting (muteTill 0: until unmuted) and announces it with the
     * "com.zalrebex.wisp.MUTE_CHANGED" broadcast. NOT_MUTED removes the setting.
     */
    @Override
    public void setMute(Conversation conversation, Attachment.MuteChangeType type, long muteTill) {
        if (conversation == null || conversation.getJid() == null) {
            return;
        }
        Attachment attachment = new Attachment();
        attachment.setStrid(conversation.getJid());
        attachment.setMuteType(type);
        attachment.setMuteTill(muteTill);
        if (type == Attachment.MuteChangeType.MUTED) {
            App.getInstance().getStorageService().saveAttachment(attachment);
        } else {
            App.getInstance().getStorageService().deleteAttachment(attachment);
        }
        Logger.d(TAG, "mute " + conversation.getJid() + " " + type + " till " + muteTill);
        Intent intent = new Intent("com.zalrebex.wisp.MUTE_CHANGED");
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_TYPE", type);
        intent.putExtra("com.zalrebex.wisp.MUTE_CHANGED_TILL_WHEN", muteTill);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * The conversation whose screen the user has open, or null.
     */
    @Override
    public void setCurrentConversation(Conversation conversation) {
        currentConversation = conversation;
    }

    @Override
    public void clearCurrentConversation() {
        currentConversation = null;
    }
}
