package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;

public interface ConversationService extends BaseService {
    void clearConversations();

    boolean isConversationOpen(Conversation conversation);

    /**
     * canSend takes both the conversation and an Attachment.Type. getAttachmentType returns a
     * value of that same type.
     */
    boolean canSend(Conversation conversation, Attachment.Type type);

    Attachment getAttachment(Conversation conversation);

    void reloadConversations();

    Attachment.Type getAttachmentType(Conversation conversation);

    void markConversationRead(Conversation conversation);
}
