/*
 * Declares the app's local store of contacts and their numbers, favourites, profiles,
 * conversations and messages, groups and members, recents, attachments, settings and password
 * records, started and stopped with the engine as a BaseService. ContactServiceImpl reads the
 * stored contacts through it, deletes those gone from the phone, saves the phone's contacts and
 * marks numbers as the service's users or clears favourites.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.account.PasswordRecord;
import com.zalrebex.zangi.core.enums.ContactType;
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

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public interface StorageService extends BaseService {
    /**
     * Returned as a TreeSet, so order follows the element comparison. Two numbers that compare
     * equal are kept only once.
     */
    TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactType type);

    void deleteConversation(Conversation conv);

    List<Profile> getProfiles();

    void updateMessage(ZangiMessage message);

    /**
     * ContactServiceImpl passes a ZangiFavoriteNumber here when the favourite belongs to no stored
     * contact.
     */
    void deleteNumber(ZangiNumber number);

    /**
     * ContactServiceImpl calls it both for a number returned by getNumberByValue and for one it
     * has just created.
     */
    void saveNumber(ZangiNumber number);

    void deleteMessages(String jid);

    /**
     * isSync is false when ContactServiceImpl updates a contact after clearing a favourite mark;
     * saveContacts gets true when the phone's contacts are reloaded.
     */
    void updateContact(ZangiContact contact, boolean isSync);

    void deleteGroupMember(GroupMember member);

    List<Conversation> getAllConversations();

    RecentItem getRecent(String jid);

    boolean saveRecent(RecentItem recent);

    List<RecentItem> getRecents();

    List<RecentItem> getMissedRecents();

    Conversation getConversationById(Long id);

    Profile getProfile(String number);

    void clearAll();

    void saveProfile(Profile profile, String number);

    /**
     * ContactServiceImpl treats a null result as no stored contact with that id.
     */
    ZangiContact getContactById(Long id);

    void updateGroupMember(GroupMember groupMember);

    List<ZangiNumber> getNumbers(ContactType type);

    /**
     * Takes the whole set of contacts read from the phone in one call.
     */
    void saveContacts(Collection<ZangiContact> contacts, boolean isSync);

    List<Conversation> getActiveConversations();

    int getMessageCount();

    List<ZangiMessage> getUnsentMessages(String receiver);

    int getUnreadCount(String peer);

    void saveContact(ZangiContact contact, boolean isSync);

    Attachment getAttachment(String id);

    ZangiContact getContact(String id);

    List<Attachment> getAttachments();

    Conversation getConversationByJid(String jid);

    Conversation getOrCreateConversation(String chat);

    List<ZangiMessage> getConversation(String jid, int limit, int offset);

    List<ZangiMessage> getConversationFrom(String jid, int limit, int offset, long msgId);

    Conversation getCurrentConversation();

    boolean updateConversation(Conversation conversation);

    void deleteAllConversations();

    boolean updateGroup(GroupInfo group);

    List<GroupMember> getKickedMembers();

    Conversation saveMessage(ZangiMessage message);

    ZangiMessage getMessageByMsgId(String msgId);

    void markChatRead(String jid);

    void markMessageSeen(String chat, String msgId);

    void markMessageSeenDelivered(String chat, String msgId);

    List<ZangiMessage> getUnseenDeliveredMessages(String jid);

    List<ZangiMessage> getFailedMessages();

    int getMessageCountFor(String jid);

    boolean downloadMapSnapshot(ZangiMessage mapMessage);

    void saveSetting(String key, String value);

    boolean getBoolSetting(String key, boolean defValue);

    String getStringSetting(String key, String defValue);

    /**
     * The password state of the account with this full number, or null when the user never set one.
     */
    PasswordRecord getPasswordRecord(String fullNumber);

    List<ZangiContact> searchContacts(String pattern, int type, boolean all);

    List<ZangiMessage> searchMessages(String text);

    /**
     * ContactServiceImpl treats a null result as no stored number with that value and builds a new
     * one.
     */
    ZangiNumber getNumberByValue(String destination);

    void saveProfileValues(Profile profile, String number);

    /**
     * ContactServiceImpl compares these with the phone's contacts by external id to find the ones
     * to delete.
     */
    List<ZangiContact> getContacts();

    /**
     * ContactServiceImpl returns the size of this list as the count of contacts who are the
     * service's users.
     */
    List<ZangiContact> getRegisteredContacts();

    /**
     * Called for each stored contact whose external id no longer appears on the phone.
     */
    void deleteContact(ZangiContact zangiContact);

    /**
     * The unread incoming messages of all chats.
     */
    int getUnreadMessagesCount();


    boolean saveAttachment(Attachment attachment);

    boolean deleteAttachment(Attachment attachment);

    List<ZangiMessage> getFilteredMessages(String jid, boolean onlyAvailable);

    /**
     * The stickers the user sent, each once, the last sent first.
     */
    List<String> getRecentStickers(int limit);
}
