package com.zalrebex.zangi.core.service;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.enums.MessageType;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.link.MessageLink;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public interface ContactMessageDao extends BaseService {
    List<ZangiMessage> getAllMessages();

    Conversation getConversationFor(String key);

    /**
     * Returned as a TreeSet, so order follows the element comparison. Two numbers that compare
     * equal are kept only once.
     */
    TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactType type);

    void deleteConversation(Conversation conv);

    void removeFromGroup(String groupId, String key);

    List<Profile> getProfiles();

    void updateMessage(ZangiMessage message);

    List<ZangiContact> getAllContacts();

    int countMessages(String conversationKey);

    void deleteNumber(ZangiNumber number);

    boolean removeMessage(ZangiMessage message);

    ZangiNumber getNumber(String raw);

    void removeRecentFor(String peer);

    String getDisplayName(String number, String fallback);

    void saveNumber(ZangiNumber number);

    ZangiMessage getLastMessage(String conversationKey);

    /**
     * getConversation also has a String overload; a bare null must be cast to pick one.
     */
    Conversation getConversation(ZangiMessage message);

    List<ZangiMessage> getPendingMessages(String conversationKey);

    /**
     * The same TreeSet rule as getFavoriteNumbers applies: contacts that compare equal appear only
     * once.
     */
    TreeSet<ZangiContact> getSortedContacts(int mode);

    void saveContact(ZangiContact contact);

    void updateContactName(String conversationKey, String name);

    void deleteMessages(String messageId);

    void updateContact(ZangiContact contact, boolean flag);

    void deleteGroupMember(GroupMember member);

    List<ZangiContact> getContacts(String conversationKey, int type, boolean registered);

    List<Conversation> getAllConversations();

    void updateLastSeen(String messageKey);

    Map<Long, Profile> getProfileMap(String raw);

    /**
     * getMessages has five overloads. A bare null as the only argument matches both the String and
     * SQLiteDatabase forms and needs a cast.
     */
    List<ZangiMessage> getMessages(String messageId);

    void resetCache();

    RecentItem getRecent(String id);

    /**
     * deleteContact takes a String or a Long. deleteContact(5L) boxes to Long, deleteContact(5)
     * matches neither, and null needs a cast.
     */
    void deleteContact(String ids);

    void closeDatabase();

    void markDeleted(String messageId);

    void saveMessage(ZangiMessage message, SQLiteDatabase db);

    void deleteContact(Long messageId);

    Conversation getConversationById(Long id);

    Conversation getLastConversation();

    Profile getProfile(String number);

    void clearAll();

    void saveProfile(Profile profile, String conversationKey);

    List<ZangiMessage> getMessagesSince(String conversationKey, int offset, int limit, long since);

    List<ZangiContact> getFavoriteContacts();

    ZangiContact getContactById(Long id);

    boolean setMuted(String id, boolean muted);

    void saveGroupMember(GroupMember groupMember);

    List<ZangiNumber> getNumbers(ContactType type);

    List<RecentItem> getRecentItems();

    void saveContacts(Collection<ZangiContact> contacts, boolean replace);

    List<GroupMember> getGroupMembers();

    boolean hasConversation(Conversation conv);

    void saveMessageLink(MessageLink messageLink);

    MessageLink getMessageLink(String id);

    void updateStatus(String messageId, String status);

    List<ZangiMessage> getMessages(String messageId, String direction, MessageType type);

    List<ZangiMessage> getMessages(String conversationKey, boolean flag);

    List<RecentItem> getAllRecent();

    List<Conversation> getActiveConversations();

    List<Conversation> getConversationList();

    List<ZangiMessage> getMessages(SQLiteDatabase context);

    int getMessageCount();

    boolean removeGroupInfo(GroupInfo groupInfo);

    boolean removeAttachment(Attachment attachment);

    boolean hasRecent(RecentItem recentItem);

    Conversation getConversation(String id);

    List<ZangiMessage> getFailedMessages(String conversationKey);

    void updateProfile(Profile messageId, String profile);

    List<ZangiMessage> getUnsentMessages(String id);

    boolean hasGroupInfo(GroupInfo groupInfo);

    boolean hasAttachment(Attachment attachment);

    ZangiMessage getMessage(String messageId);

    List<ZangiMessage> getMessages(String messageId, int offset, int limit);

    int getUnreadCount(String peer);

    /**
     * The one-argument saveContact is a separate method, not a default for flag, so each
     * implementation must define both.
     */
    void saveContact(ZangiContact contact, boolean flag);

    void reloadContacts();

    Attachment getAttachment(String id);

    /**
     * This follows the same overload rule as deleteContact: a Long argument picks
     * getContact(Long), and a String picks this one.
     */
    ZangiContact getContact(String id);

    List<Attachment> getAttachments();

    ZangiContact getContact(Long number);
}
