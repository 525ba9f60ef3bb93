/*
 * Declares conversation-level operations: reading a conversation's Attachment, changing its mute
 * setting with a type and a muteTill value, and setting or clearing the current conversation.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;

public interface ConversationService extends BaseService {

    Attachment getAttachment(Conversation conversation);

    void setMute(Conversation conversation, Attachment.MuteChangeType type, long muteTill);

    void setCurrentConversation(Conversation conversation);

    void clearCurrentConversation();
}
