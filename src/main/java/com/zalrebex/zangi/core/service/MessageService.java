package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

public interface MessageService extends BaseService {
    int insertMessage(ZangiMessage msg);

    ZangiMessage createMessage(String peer, String text, boolean isGroup);

    ZangiMessage createMessage(String peer, String text, boolean isGroup, String subject);

    /**
     * This form puts the boolean second, so it cannot be mixed up with the (peer, text, isGroup)
     * form.
     */
    ZangiMessage createMessage(String peer, boolean isGroup, String subject);

    void clearMessages();

    /**
     * updateConversation has String, GroupMember and boolean overloads for the second argument. A
     * bare null matches both String and GroupMember, so it needs a cast to compile.
     */
    void updateConversation(Conversation conv);

    void updateConversation(Conversation conv, String last);

    void setNotifyEnabled(boolean enabled);

    ZangiMessage createIncomingMessage(String from, String text, boolean isGroup);

    void reloadMessages();

    void updateMessage(ZangiMessage msg);

    void removeMessage(String msgId);

    void retryMessage(ZangiMessage msg);

    void addConversation(Conversation conv);

    void removeConversation(Conversation conv, GroupMember member);

    void setReadState(String peer, boolean read, boolean notify);

    void updateConversation(Conversation conv, GroupMember member);

    void resendMessage(ZangiMessage msg);

    void clearCache();

    String getCurrentJid();

    void updateConversation(Conversation conv, boolean flag);

    void setSyncEnabled(boolean enabled);

    void saveMessage(ZangiMessage msg);

    void setSilent(boolean silent);

    void deliverMessage(ZangiMessage msg);

    void removeConversation(Conversation conv);

    void deleteMessage(String msgId);

    void cancelMessage(ZangiMessage msg);

    void markRead(String peer);

    Conversation getCurrentConversation();
}
