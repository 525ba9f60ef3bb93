/*
 * Provides one storage facade over the app's database stores, together with the external-storage
 * directory layout and a static map snapshot download. Most methods hand their arguments unchanged
 * to one of ten stores built when the object is created, and return what the store returns. A few
 * methods span several stores: saving a message also refreshes its conversation and records the
 * URLs found in its text, and deleting a conversation also removes its group rows, messages and
 * links. start resets per-identity configuration when the signed-in identity differs from the last
 * one seen, and stop closes the shared database helper.
 */
package com.zalrebex.zangi.core.messaging.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.database.dao.AttachmentStore;
import com.zalrebex.zangi.core.database.dao.ContactStore;
import com.zalrebex.zangi.core.database.dao.ConversationStore;
import com.zalrebex.zangi.core.database.dao.GroupMembersDao;
import com.zalrebex.zangi.core.database.dao.GroupsDao;
import com.zalrebex.zangi.core.database.dao.LinkStore;
import com.zalrebex.zangi.core.database.dao.MessageStorage;
import com.zalrebex.zangi.core.database.dao.ProfileStore;
import com.zalrebex.zangi.core.database.dao.RecentStore;
import com.zalrebex.zangi.core.database.dao.SettingStore;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.enums.MessageType;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.model.account.PasswordRecord;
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
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.links.LinkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Storage service registered through BaseManager; state lives in the stores below and in the
 * configuration service, never in this object.
 */
public class DataManager extends BaseManager implements StorageService {
    /**
     * Root of every shared directory below; it is computed once, when the class loads, from the
     * external storage directory.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory() + "/quillchat";
    /**
     * Working area for downloaded map snapshots; downloadMapSnapshot refuses any file path that
     * resolves outside it.
     */
    public static final String tempDir = rootDir + "/.temp/";
    public static final String appFilesDir = rootDir + "/quillchat Files/";
    public static final String stickersDir = rootDir + "/.stickers/";
    public static final String audioRecordDir = rootDir + "/.audiorecord/";

    public static final String linkThumbDir = rootDir + "/.linktumb/";
    public static final String profilePictureDir = rootDir + "/.profilepicture/";

    /**
     * Resolves to the same path as stickersDir.
     */
    public static final String stickerCacheDir = rootDir + "/.stickers/";
    public static final String groupChatDir = rootDir + "/.groupchat/";

    public static final String imagesDir = rootDir + "/.images/";
    public static final String backgroundsDir = imagesDir + ".backgrounds/";
    public static final String imageStickersDir = imagesDir + ".stickers/";

    /**
     * Nested two levels deep: root, then images, then backgrounds, then thumbs.
     */
    public static final String thumbsDir = backgroundsDir + ".thumbs/";

    private static final String TAG = DataManager.class.getCanonicalName();
    /**
     * Parent of the app's private files directory.
     */
    private final String appDataDir = ZangiApplication.getContext().getFilesDir().getParent();

    /**
     * Each store gets the application context; field initializers run after super() and before the
     * constructor body, so every store exists when initialize() is called.
     */
    private ContactStore contactStore = new ContactStore(ZangiApplication.getContext());
    private ProfileStore profileStore = new ProfileStore(ZangiApplication.getContext());
    private LinkStore linkStore = new LinkStore(ZangiApplication.getContext());
    private MessageStorage messageStore = new MessageStorage(ZangiApplication.getContext());
    private ConversationStore conversationStore = new ConversationStore(ZangiApplication.getContext());
    private GroupsDao groupStore = new GroupsDao(ZangiApplication.getContext());
    private RecentStore recentStore = new RecentStore(ZangiApplication.getContext());
    private SettingStore settingStore = new SettingStore(ZangiApplication.getContext());
    private GroupMembersDao memberStore = new GroupMembersDao(ZangiApplication.getContext());
    private AttachmentStore attachmentStore = new AttachmentStore(ZangiApplication.getContext());

    /**
     * Sets the context before initialize() runs AppInitializer.
     */
    public DataManager() {
        super();
        context = ZangiApplication.getContext();
        initialize();
    }


    /**
     * Every start clears the syncing flag; only an identity change also zeroes the missed-calls
     * count, clears sync-done and records the new identity as the last one.
     */
    @Override
    public boolean start() {
        // An absent display name reads as the default, so two absent names compare equal and the
        // reset branch is skipped.
        String displayName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        // another identity than last time: reset the per-identity state
        if (!displayName.equals(getConfigurationService().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""))) {
            getConfigurationService().putInt(AppConstants.missedCallsCountKey, 0);
            getConfigurationService().putBoolean(AppConstants.syncDoneKey, false, true);
            getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
            getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", displayName, true);
        } else {
            getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
        }

        Logger.info(TAG, "starting...");
        return true;
    }

    /**
     * Closes the database helper singleton shared by the stores; start does not reopen it.
     */
    @Override
    public boolean stop() {
        Logger.info(TAG, "stopping...");
        DatabaseHelper.getInstance(context).close();
        return true;
    }


    @Override
    public List<ZangiContact> getContacts() {
        return contactStore.getContacts();
    }

    public TreeSet<ZangiContact> getContactsByType(int status) {
        return contactStore.getContactsByType(status);
    }


    @Override
    public List<ZangiContact> getRegisteredContacts() {
        return contactStore.getRegisteredContacts();
    }

    @Override
    public List<ZangiContact> searchContacts(String pattern, int type, boolean all) {
        return contactStore.searchContacts(pattern, type, all);
    }

    /**
     * Messages with a word starting with text, ignoring case.
     */
    @Override
    public List<ZangiMessage> searchMessages(String text) {
        return messageStore.searchMessages(text);
    }

    @Override
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactType contactType) {
        return contactStore.getFavoriteNumbers(contactType);
    }

    @Override
    public ZangiContact getContact(String number) {
        return contactStore.getContact(number);
    }

    @Override
    public List<ZangiNumber> getNumbers(ContactType contactType) {
        return contactStore.getNumbers(contactType);
    }


    @Override
    public ZangiContact getContactById(Long id) {
        return contactStore.getContactById(id);
    }

    public ZangiContact getContactByUserId(Long userId) {
        return contactStore.getContactByUserId(userId);
    }

    @Override
    public void saveContacts(Collection<ZangiContact> contacts, boolean isSync) {
        contactStore.saveContacts(contacts, isSync);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean isSync) {
        contactStore.updateContact(contact, isSync);
    }

    @Override
    public void saveContact(ZangiContact contact, boolean isSync) {
        contactStore.saveContact(contact, isSync);
    }

    @Override
    public void saveNumber(ZangiNumber number) {
        contactStore.saveNumber(number);
    }

    @Override
    public void deleteNumber(ZangiNumber number) {
        contactStore.deleteNumber(number);
    }

    @Override
    public ZangiNumber getNumberByValue(String destination) {
        return contactStore.getNumberByValue(destination);

    }

    public void deleteContactByJid(String jid) {
        contactStore.deleteContactByJid(jid);
    }


    @Override
    public void deleteContact(ZangiContact zangiContact) {
        contactStore.deleteContact(zangiContact);
    }

    public void deleteContactById(Long contactId) {
        contactStore.deleteContactById(contactId);
    }

    public void clearContacts() {
        contactStore.clearContacts();
    }


    /**
     * Stores the message in the conversation for its chat and returns that conversation; if the
     * store yields no conversation, nothing is written and null is returned.
     */
    @Override
    public Conversation saveMessage(ZangiMessage message) {
        Conversation conv = null;
        // Group status comes from the message base type here, while saveMessageWithDb asks
        // message.isGroup().
        boolean isGroup = message.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT;
        String chat = message.getChat();
        conv = conversationStore.getConversation(chat, isGroup);
        if (conv == null) {
            return conv;
        }
        // The insert runs before the message's id is read below, so the conversation's
        // last-message id sees the message as the insert left it.
        messageStore.insertMessage(conv, message);
        message.setConvId(conv.getId());
        // These updates make this message the conversation's latest, using the message's own time
        // as the update date.
        conv.setLastMessageId(message.getId());
        conv.setLastUpdateDate(message.getTime());
        conv.setLastMessage(message);
        conversationStore.updateConversation(conv);

        // Link records are saved only after message and conversation are written; a message
        // without URLs adds no rows.
        URLSpan[] urls = LinkUtils.findUrls(message.getMsg());
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                URLSpan url = urls[i];
                MessageLink link = new MessageLink(message.getMsgId(), url.getURL());
                // Each link id combines the message id with the URL's index in the found array, so
                // several links in one message get distinct ids.
                link.setLinkId(message.getMsgId() + i);
                saveLink(link);
            }
        }

        return conv;
    }

    /**
     * Removes only the chat's messages; the conversation row and the links stay.
     */
    @Override
    public void deleteMessages(String jid) {
        messageStore.deleteChatMessages(jid);
    }

    @Override
    public List<ZangiMessage> getUnsentMessages(String receiver) {
        return messageStore.getUndeliveredMessages(receiver);
    }

    /**
     * Same count as getUnreadMessagesCount: unread incoming messages over all chats.
     */
    @Override
    public int getMessageCount() {
        return messageStore.countUnreadIncoming();
    }

    /**
     * Removes the chat's messages and its links but keeps the conversation row, unlike
     * deleteConversation.
     */
    public void deleteChat(String jid) {
        messageStore.deleteChatMessages(jid);
        deleteLink(jid);

    }

    /**
     * Empties the conversation, group and message stores; links, group members, contacts and
     * recents are not touched.
     */
    @Override
    public void clearAll() {
        conversationStore.deleteAll();
        groupStore.deleteAll();
        messageStore.deleteAllMessages();
    }

    /**
     * Goes through deleteConversation for each conversation so that group members, group rows and
     * links are removed along with the messages.
     */
    @Override
    public void deleteAllConversations() {
        List<Conversation> convList = getAllConversations();
        for (Conversation conversation : convList) {
            deleteConversation(conversation);
        }
    }


    @Override
    public List<ZangiMessage> getConversation(String jid, int limit, int offset) {
        Logger.debug(TAG, "!!!!!getConversation jid="+jid);
        return messageStore.getChatMessages(jid, limit, offset);
    }

    @Override
    public List<ZangiMessage> getConversationFrom(String jid, int limit, int offset, long msgId) {
        Logger.debug(TAG, "!!!!!getConversation jid="+jid+" msgId = "+msgId);
        return messageStore.getChatMessagesSince(jid, limit, offset, msgId);
    }

    @Override
    public List<ZangiMessage> getFilteredMessages(String jid, boolean onlyAvailable) {
        return messageStore.getChatMediaMessages(jid, onlyAvailable);
    }

    public List<ZangiMessage> getMessagesByType(String jid, String criteria, MessageType type) {
        return messageStore.getMessagesByCategory(jid, criteria, type);
    }

    @Override
    public List<String> getRecentStickers(int limit) {
        return messageStore.getRecentStickers(limit);
    }

    @Override
    public int getUnreadCount(String jid) {
        return messageStore.countUnreadInChat(jid);
    }


    @Override
    public Conversation getCurrentConversation() {
        return conversationStore.getLastConversation();
    }

    @Override
    public boolean saveRecent(RecentItem recent) {
        return recentStore.saveRecent(recent);
    }


    public void deleteRecent(String receiver) {
        recentStore.deleteRecent(receiver);
    }

    public void clearRecents() {
        recentStore.clearRecents();
    }

    @Override
    public List<RecentItem> getRecents() {
        return recentStore.getRecents();
    }

    @Override
    public List<RecentItem> getMissedRecents() {
        return recentStore.getMissedRecents();
    }

    @Override
    public RecentItem getRecent(String jid) {
        return recentStore.getRecent(jid);
    }


    @Override
    public ZangiMessage getMessageByMsgId(String msgId) {
        return messageStore.getMessageByMsgId(msgId);


    }

    @Override
    public void markChatRead(String jid) {
        messageStore.markChatRead(jid);
    }

    @Override
    public void markMessageSeen(String chat, String msgId) {
        messageStore.markMessageSeen(chat, msgId);
    }

    @Override
    public void markMessageSeenDelivered(String chat, String msgId) {
        messageStore.markMessageSeenDelivered(chat, msgId);
    }

    @Override
    public List<ZangiMessage> getUnseenDeliveredMessages(String jid) {
        return messageStore.getUnseenDeliveredMessages(jid);
    }

    @Override
    public List<ZangiMessage> getFailedMessages() {
        return messageStore.getFailedMessages();
    }

    @Override
    public List<GroupMember> getKickedMembers() {
        return memberStore.getKickedMembers();
    }

    @Override
    public void deleteGroupMember(GroupMember member) {
        memberStore.delete(member);
    }

    /**
     * Returns true only when a new snapshot file was written; an existing file, a path outside
     * tempDir, missing coordinates or an I/O failure all yield false.
     */
    @Override
    public boolean downloadMapSnapshot(ZangiMessage mapMessage) {
        // The file name comes from the message id, so one snapshot belongs to each message.
        String mapFilePath = tempDir + mapMessage.getMsgId() + ".png";
        File mapFile = new File(mapFilePath);

        // Checked before any network work, so a message id containing path segments such as "../"
        // cannot place a file outside tempDir.
        if (!isInsideDir(mapFile, tempDir)) {
            return false;
        }

        // An existing snapshot is kept and not fetched again, which also reports false.
        if (mapFile.exists()) {
            return false;
        }

        // msgInfo holds the two coordinates separated by '*'; without one there is no place to fetch
        if (mapMessage.getMsgInfo().lastIndexOf("*") < 0) {
            return false;
        }

        try {
            // The base address comes from configuration, with the static map service as the
            // default when the key is unset.
            StringBuffer mapPath = new StringBuffer(getConfigurationService().getString(AppConstants.mapUrlKey, "http://maps.googleapis.com") + "/maps/api/staticmap?markers=");
            // The split is at the last '*', so "40.1*44.5" becomes markers=40.1,44.5 and "a*b*c"
            // becomes "a*b" and "c".
            mapPath.append(mapMessage.getMsgInfo().substring(0, mapMessage.getMsgInfo().lastIndexOf("*")));
            mapPath.append("," + mapMessage.getMsgInfo().substring(mapMessage.getMsgInfo().lastIndexOf("*") + 1));
            // A fixed zoom of 13 and a 200 by 200 image; only the marker position varies per
            // message.
            mapPath.append("&zoom=13&size=200x200&sensor=false");

            URL imageUrl = new URL(mapPath.toString());
            URLConnection yc = imageUrl.openConnection();
            InputStream is = yc.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // The initial capacity of 50 is only a starting size; the buffer grows as bytes are
            // appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            try {
                // The whole response is read into memory before any file is created, so a failed
                // download creates no file.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }

            // The file is created only now, after the full read.
            mapFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(mapFilePath);
            try {
                fos.write(baf.toByteArray());
            } finally {
                fos.close();
            }

            return true;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. Example:
     * for tempDir "root/.temp/", the file "root/.temp/../x.png" becomes "root/x.png" and fails the
     * test.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator means the directory itself, and a sibling such as
            // "root/.temp2", do not count as inside. A canonicalization error counts as outside.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        messageStore.updateMessageStatus(message);
    }

    /**
     * Counts the chat's media messages, not all of its messages.
     */
    @Override
    public int getMessageCountFor(String jid) {
        return messageStore.countMediaMessages(jid);
    }


    /**
     * Acts as an upsert: a present value (non-null) is overwritten and an absent one is inserted,
     * so a key holds at most one row through this method.
     */
    @Override
    public void saveSetting(String key, String value) {
        if (settingStore.getValue(key) != null) {
            settingStore.updateValue(key, value);
        } else {
            settingStore.insertValue(key, value);
        }
    }

    @Override
    public boolean getBoolSetting(String key, boolean defValue) {
        String value = settingStore.getValue(key);
        if (value != null) {
            // parseBoolean gives true only for "true" in any letter case; any other stored text
            // gives false rather than defValue.
            return Boolean.parseBoolean(value);
        }
        return defValue;
    }

    @Override
    public String getStringSetting(String key, String defValue) {
        String value = settingStore.getValue(key);
        if (value != null) {
            // Only a missing value falls back to defValue; any stored string, empty ones included,
            // is returned as stored.
            return value;
        }
        return defValue;
    }

    @Override
    public PasswordRecord getPasswordRecord(String fullNumber) {
        // The setting key is the password status key with the full number appended, so each number
        // has its own record.
        String status = getStringSetting(AppConstants.passwordStatusKey + fullNumber, null);
        // The stored status must be a decimal integer; other text makes parseInt throw
        // NumberFormatException, which is not caught here.
        return status == null ? null : new PasswordRecord(Integer.parseInt(status));
    }

    public void initialize() {
        AppInitializer.initialize();
    }

    /**
     * getProfile, saveProfile and saveProfileValues lock this instance, so these three calls never
     * overlap with each other.
     */
    @Override
    public synchronized Profile getProfile(String number) {
        return profileStore.getProfile(number);
    }

    @Override
    public synchronized void saveProfile(Profile profile, String number) {
        profileStore.saveProfile(profile, number);
    }

    @Override
    public synchronized void saveProfileValues(Profile profile, String number) {
        Logger.info(TAG, "PROF_ILE saveUserProfileValues = " + number);
        profileStore.saveProfileValues(profile, number);
    }

    /**
     * Not synchronized, unlike the single-profile methods above, so it can run while one of them
     * is in progress.
     */
    @Override
    public List<Profile> getProfiles() {
        return profileStore.getProfiles();
    }

    public Map<Long, Profile> getProfilesMap(String number) {
        return profileStore.getProfilesMap(number);
    }

    /**
     * Writes through the caller's database handle instead of the stores' own, and returns nothing
     * if no conversation is found. Unlike saveMessage, it neither sets the message's conversation
     * id nor records links.
     */
    public void saveMessageWithDb(ZangiMessage message, SQLiteDatabase db) {
        boolean isGroup = message.isGroup();
        String chat = message.getChat();
        Conversation conv = conversationStore.getConversation(chat, isGroup, db);
        if (conv == null) {
            return;
        }
        // As in saveMessage, the insert comes before the message's id is read for the
        // conversation.
        messageStore.insertMessageInto(conv, message, db);

        conv.setLastMessageId(message.getId());
        conv.setLastUpdateDate(message.getTime());
        conv.setLastMessage(message);
        conversationStore.updateConversation(conv, db);

    }


    public List<ZangiMessage> getMessagesFromDb(SQLiteDatabase db) {
        return messageStore.getChatHistory(db);
    }

    @Override
    public List<Conversation> getActiveConversations() {
        return conversationStore.getActiveConversations();
    }

    @Override
    public Conversation getConversationByJid(String jid) {
        return conversationStore.getConversationByJid(jid);
    }

    /**
     * Always passes true for isGroup, so the store treats the chat as a group chat whatever it is.
     */
    @Override
    public Conversation getOrCreateConversation(String chat) {
        return conversationStore.getConversation(chat, true);
    }


    @Override
    public boolean updateGroup(GroupInfo group) {
        return groupStore.update(group);
    }


    @Override
    public boolean updateConversation(Conversation conversation) {
        return conversationStore.updateConversation(conversation);
    }

    public void saveGroupMember(GroupMember member) {
        memberStore.insert(member);
    }

    @Override
    public void updateGroupMember(GroupMember member) {
        memberStore.update(member);
    }

    @Override
    public List<Conversation> getAllConversations() {
        return conversationStore.getAllConversations();
    }

    @Override
    public Conversation getConversationById(Long id) {
        return conversationStore.getConversationById(id);
    }

    /**
     * For a group conversation, members are removed before the group row, both by group id.
     * Messages, the conversation row and links are then removed by jid.
     */
    @Override
    public void deleteConversation(Conversation conv) {
        if (conv.isGroup())

        {
            memberStore.deleteByGroupId(conv.getGroupId());
            groupStore.deleteById(conv.getGroupId());
        }
        messageStore.deleteChatMessages(conv.getJid());
        conversationStore.deleteConversation(conv.getJid());
        deleteLink(conv.getJid());
    }

    /**
     * Reads a link by the message id it was saved under.
     */
    public MessageLink getLinkByMsgId(String msgId) {
        return linkStore.getLink(msgId);
    }

    /**
     * The argument here is a chat jid, while removeLinks takes a message id.
     */
    public void deleteLink(String chat) {
        linkStore.deleteLinks(chat);
    }

    public void removeLinks(String msgId) {
        linkStore.removeLinks(msgId);
    }

    public void saveLink(MessageLink link) {
        linkStore.saveLink(link);
    }

    public void updateLink(MessageLink link) {
        linkStore.updateLink(link);
    }

    @Override
    public boolean saveAttachment(Attachment attachment) {
        return attachmentStore.saveAttachment(attachment);
    }

    @Override
    public boolean deleteAttachment(Attachment attachment) {
        return attachmentStore.deleteAttachment(attachment);
    }

    @Override
    public Attachment getAttachment(String msgId) {
        return attachmentStore.getAttachment(msgId);
    }

    @Override
    public List<Attachment> getAttachments() {
        return attachmentStore.getAttachments();
    }

    /**
     * Delegates to the same store count as getMessageCount.
     */
    @Override
    public int getUnreadMessagesCount() {
        return messageStore.countUnreadIncoming();
    }
}
