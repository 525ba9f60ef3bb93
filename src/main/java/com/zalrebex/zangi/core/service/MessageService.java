/*
 * Declares the chat messaging contract. It covers tracking the current conversation and its jid,
 * and creating, storing, sending and resending messages: text, location, audio, image and video.
 * It also covers typing, seen and online status, and group creation, membership, naming and
 * avatar. Unlike the other services here it does not extend BaseService, and has its own
 * startService and stopService instead.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

public interface MessageService {

    boolean startService();

    void resumeResending();

    void setCurrentConversation(Conversation conversation);

    Conversation getCurrentConversation();

    String getCurrentJid();

    void saveMessageLocally(ZangiMessage message);

    int sendMessage(ZangiMessage msg);

    void resendMessage(ZangiMessage message);

    void sendTypingStatus(boolean typing);

    void markMessagesSeen(String jid, boolean whenBackground, boolean lastOne);

    void requestCurrentUserStatus();

    void requestUserStatus(String jid);

    ZangiMessage createLocationMessage(String to, String msgInfo, boolean ischat, String status);

    void sendAudioFile(ZangiMessage outmsg);

    void sendImage(ZangiMessage outmsg);

    void sendVideoFile(ZangiMessage outmsg);

    void createGroup(Conversation conv);

    void addMember(Conversation conv, GroupMember member);

    void kickMember(Conversation conv, GroupMember member);

    void leaveGroup(Conversation conv);

    void changeGroupName(Conversation conv, String groupName);

    void uploadGroupAvatar(Conversation conv, boolean fromGroupChange);

    /**
     * A text message to jid, stored, sent and announced; ischat marks a group chat.
     */
    ZangiMessage createTextMessage(String jid, String messageText, boolean ischat);


    void sendOnlineStatus();


    boolean stopService();

    /**
     * Whether the app's screens are out of sight, so a message that comes in is notified.
     */
    void setInBackground(boolean in);
}
