package com.zalrebex.zangi.core.service.impl;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.ConversationService;

/**
 * The notification service: the mute setting of each conversation.
 */
public class ConversationServiceImpl implements ConversationService {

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
}
