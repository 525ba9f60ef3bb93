/*
 * Runs the messaging service against a stub server with three registered users, signed in as the
 * first. Messages go out through saveMessageLocally then sendMessage, and the tests watch the
 * peer's events on the server, the stored status of each message and the broadcasts the app sends.
 * File transfers are queued to TransferService, so tests that upload or download run those service
 * starts by hand with runTransferService. Group tests create a room, wait for the peer to hear of
 * it and then follow each change through stored members, system messages and the server's
 * confirmation.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * ME is signed in for every test; PEER and THIRD are registered users who receive or send
     * through the server.
     */
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";
    private static final String THIRD = "37499000333";

    private ReplacementServer server;
    private MessageService messaging;
    private StorageService storage;
    /**
     * PEER's events are kept across awaitEvent calls, so events fetched while waiting for one
     * match stay available to later waits; other users get a fresh list each time.
     */
    private final List<String> peerEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser(ME, "secret");
        server.registerUser(PEER, "secret2");
        server.registerUser(THIRD, "secret3");
        signIn(ME, "secret");
        // External storage is reported as mounted and writable, which the image and voice tests
        // need for their files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppInitializer.initialize();
        messaging = App.getInstance().getMessagingService();
        storage = App.getInstance().getStorageService();
        // Services are fetched after AppInitializer.initialize and then started; the tests call
        // them directly.
        messaging.startService();
    }

    /**
     * The service's loops end and nothing more is sent before the server goes: a request reaching
     * a server half-way through stopping could hold the engine's sending thread for the next test.
     */
    @After
    public void tearDown() throws Exception {
        ((MessagingService) messaging).stopService();
        App.getInstance().getSignallingService().stop();
        server.stop();
        TestDatabase.reset();
    }

    private static void signIn(String user, String password) {
        ConfigurationService config = App.getInstance().getConfigurationService();
        // The sign-in goes in as plain configuration values under these keys; start must return
        // true or the test stops here.
        config.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", user, true);
        config.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true);
        assertTrue(App.getInstance().getSignallingService().start());
    }

    /**
     * Waits until the user's events, gathered from the server, hold one containing all the parts.
     */
    private String awaitEvent(String user, String... parts) throws InterruptedException {
        return TestServer.awaitEvent(server, user, user.equals(PEER) ? peerEvents : new ArrayList<String>(), parts);
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Keeps the order in which broadcasts were sent, so index 0 is the earliest with that
        // action.
        for (Intent intent : new ArrayList<>(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Waits until an incoming message is stored: its delivered reply goes out before it is saved.
     */
    private ZangiMessage awaitStored(String msgId) throws InterruptedException {
        TestServer.await(() -> storage.getMessageByMsgId(msgId) != null);
        return storage.getMessageByMsgId(msgId);
    }

    private void awaitStatus(String msgId, int status) throws InterruptedException {
        // The message is read again on every poll, so the status seen is the latest stored.
        TestServer.await(() -> storage.getMessageByMsgId(msgId) != null && storage.getMessageByMsgId(msgId).getMsgStatus() == status);
    }

    /**
     * Runs the transfers TransferUtility asked its service for, as Android would start the service.
     */
    private static void runTransferService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until at least one service start is queued, then drains the queue, creating a
        // TransferService for each intent and running its start command.
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
        }
    }

    private boolean hasObject(String path) {
        try {
            return server.getObject(path) != null;
        } catch (IOException e) {
            // await conditions cannot throw checked exceptions, so the IOException is rethrown
            // unchecked.
            throw new AssertionError(e);
        }
    }

    /**
     * An outgoing message from ME whose chat is the recipient, stamped with the current time; text
     * may be null for media messages.
     */
    private ZangiMessage text(String msgId, String to, String text) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setFrom(ME);
        message.setTo(to);
        message.setChat(to);
        message.setMsg(text);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    @Test
    public void sendsATextThatTheOtherUserGetsAndConfirms() throws Exception {
        ZangiMessage message = text("m1", PEER, "Hello");
        messaging.saveMessageLocally(message);
        messaging.sendMessage(message);

        awaitEvent(PEER, "TXT_MESSAGE", "\"msgId\":\"m1\"", "\"msg\":\"Hello\"", "\"from\":\"" + ME);
        // SERVER_DELIVERED follows the server's acknowledgement; the delivery event sent as PEER
        // then moves the status to USER_DELIVERED.
        awaitStatus("m1", ZangiMessage.STATUS_SERVER_DELIVERED);
        server.sendAsUser(PEER, "delivery", "{\"msgId\":\"m1\",\"from\":\"" + ME + "\"}");
        awaitStatus("m1", ZangiMessage.STATUS_USER_DELIVERED);
    }

    @Test
    public void resendsAMessageTheServerLacksAfterAStatusCheck() throws Exception {
        // Signalling is stopped first, so the send cannot reach the server until sign-in is done
        // again and resumeResending runs.
        App.getInstance().getSignallingService().stop();
        ZangiMessage message = text("m2", PEER, "Later");
        messaging.saveMessageLocally(message);
        messaging.sendMessage(message);
        signIn(ME, "secret");
        messaging.resumeResending();

        awaitEvent(PEER, "TXT_MESSAGE", "\"msgId\":\"m2\"");
        awaitStatus("m2", ZangiMessage.STATUS_SERVER_DELIVERED);
    }

    @Test
    public void receivesATextAndConfirmsAndAnnouncesIt() throws Exception {
        String msgId = server.sendText(PEER, ME, "Hi there");

        // The delivered reply reaches PEER before the message is stored, so the stored copy is
        // awaited separately.
        awaitEvent(PEER, "TXT_MSG_DELIVERED", msgId);
        ZangiMessage stored = awaitStored(msgId);
        assertEquals("Hi there", stored.getMsg());
        assertEquals(PEER, stored.getChat());
        assertTrue(stored.isIncoming());
        assertEquals(stored.getConvId(), storage.getConversationByJid(PEER).getId());
        // Exactly one unread notification and one received broadcast are expected; the
        // notification carries the text and sender, and its extra holds the message id.
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG").size() == 1);
        assertEquals(1, broadcasts("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED").size());
        Intent unread = broadcasts("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG").get(0);
        MsgNotification notification = unread.getParcelableExtra("com.zalrebex.wisp.UNREAD_MSG");
        assertEquals("Hi there", notification.getText());
        assertEquals(PEER, notification.getJid());
        assertEquals(msgId, unread.getStringExtra("com.zalrebex.wisp.QUICK_SMS_VALUE_SERIALIZABLE"));
    }

    @Test
    public void ignoresAMessageItAlreadyHas() throws Exception {
        String msgId = server.sendText(PEER, ME, "Once");
        awaitEvent(PEER, "TXT_MSG_DELIVERED", msgId);
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG").size() == 1);

        String again = "{\"msgId\":\"" + msgId + "\",\"from\":\"" + PEER + "\",\"to\":\"" + ME
                + "\",\"msg\":\"Once\",\"msgType\":\"TEXT\",\"baseType\":\"SINGLE_CHAT\"}";
        ((MessagingService) messaging).onMessageEvent(new com.zalrebex.zangi.core.MessageEvent(
                com.zalrebex.zangi.core.MessageEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, again));
        assertEquals(1, broadcasts("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED").size());
        assertEquals(1, broadcasts("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG").size());
        assertEquals(1, storage.getConversation(PEER, 10, 0).size());
    }

    @Test
    public void sendsAndReceivesSeenReceipts() throws Exception {
        String msgId = server.sendText(PEER, ME, "Read me");
        awaitStored(msgId);
        // Marking PEER's chat seen sends a seen receipt with the message id, and the stored
        // incoming message is then flagged seen-delivered.
        messaging.markMessagesSeen(PEER, false, false);
        awaitEvent(PEER, "ZLMessage_SEEN", msgId);
        TestServer.await(() -> storage.getMessageByMsgId(msgId).isSeenDelivered());

        ZangiMessage mine = text("m3", PEER, "Did you read it?");
        messaging.saveMessageLocally(mine);
        messaging.sendMessage(mine);
        awaitEvent(PEER, "\"msgId\":\"m3\"");
        // PEER's seen receipt for m3 produces an INST_SEEN broadcast and marks the stored message
        // seen.
        server.sendAsUser(PEER, "seen", "{\"from\":\"" + ME + "\",\"msgId\":\"m3\"}");
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.INST_SEEN").size() == 1);
        assertTrue(storage.getMessageByMsgId("m3").isSeen());
    }

    @Test
    public void tellsTypingBothWaysAndAsksOnlineStatus() throws Exception {
        // sendTypingStatus takes no recipient, so the current conversation is set first to PEER's.
        messaging.setCurrentConversation(storage.getOrCreateConversation(PEER));
        messaging.sendTypingStatus(true);
        awaitEvent(PEER, "ZLMessage_COMPOSING", "\"from\":\"" + ME);

        server.sendAsUser(PEER, "composing", "{\"jid\":\"" + ME + "\"}");
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.INST_MESSAGES_RECEIVED").size() == 1);
        // A composing event from PEER arrives as a received broadcast whose typing extra is 1.
        assertEquals(1, broadcasts("com.zalrebex.wisp.INST_MESSAGES_RECEIVED").get(0).getIntExtra("com.zalrebex.wisp.typing", -1));

        messaging.requestUserStatus(PEER);
        // The status reply is the second received broadcast, carrying an InstantMessage from PEER.
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.INST_MESSAGES_RECEIVED").size() == 2);
        InstantMessage status = (InstantMessage) broadcasts("com.zalrebex.wisp.INST_MESSAGES_RECEIVED").get(1)
                .getSerializableExtra("com.zalrebex.wisp.INST_MESSAGE_OBJECT");
        assertEquals(PEER, status.getFrom());
    }

    @Test
    public void sendsALocationAndASticker() throws Exception {
        // createLocationMessage sends the message itself, with no sendMessage call; the
        // coordinates are joined by "*".
        ZangiMessage location = messaging.createLocationMessage(PEER, "40.18*44.51", false, "");
        awaitEvent(PEER, "\"msgType\":\"LOCATION\"", "40.18*44.51", location.getMsgId());
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.XMPP_MESSAGES_SEND").size() == 1);

        // Stickers are sent the same way and reach SERVER_DELIVERED like text.
        ZangiMessage sticker = ((MessagingService) messaging).createStickerMessage(PEER, "smileys/3", false);
        awaitEvent(PEER, "\"msgType\":\"STICKER\"", "smileys/3");
        awaitStatus(sticker.getMsgId(), ZangiMessage.STATUS_SERVER_DELIVERED);
    }

    @Test
    public void sendsAnImageThroughS3() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // A 64 by 48 bitmap written to a real file serves as the image to upload; the message text
        // stays null.
        AppInitializer.saveBitmap(picture.getPath(), bitmap);
        ZangiMessage image = text("img1", PEER, null);
        image.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal());
        image.setFilePath(picture.getPath());
        ((MessagingService) messaging).sendImage(image);

        // The upload runs only once the queued transfer service is started; the message to PEER
        // then carries the remote path ME/img1.
        runTransferService();
        awaitEvent(PEER, "\"msgId\":\"img1\"", "\"msgType\":\"IMAGE\"", "\"fileRemotePath\":\"" + ME + "/img1\"");
        awaitStatus("img1", ZangiMessage.STATUS_SERVER_DELIVERED);
        // The object on the server under the sender's folder is exactly the size stored for the
        // message.
        assertEquals(storage.getMessageByMsgId("img1").getFileSize(), server.getObject("whitel/wisp/wispfiletransfer/" + ME + "/img1").length);
    }

    @Test
    public void receivesAnImageThroughS3() throws Exception {
        // Gives the external storage directory StatFs figures of 1000 blocks total, free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.png");
        AppInitializer.saveBitmap(sent.getPath(), android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888));
        byte[] photo = Files.readAllBytes(sent.toPath());
        // The image is put on the server first, under PEER's folder and the message id, then
        // announced by a message event with its byte size.
        server.putObject("whitel/wisp/wispfiletransfer/" + PEER + "/img2", photo);
        server.sendAsUser(PEER, "message", "{\"msgId\":\"img2\",\"to\":\"" + ME + "\",\"msgType\":\"IMAGE\","
                + "\"baseType\":\"SINGLE_CHAT\",\"fileSize\":" + photo.length + ",\"msgInfo\":\"\"}");

        awaitStored("img2");
        // The message is stored before the download is run; the transfer then moves its status to
        // USER_RECEIVED.
        runTransferService();
        awaitStatus("img2", ZangiMessage.STATUS_USER_RECEIVED);
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD").stream().anyMatch(intent -> intent
                .getSerializableExtra("com.zalrebex.wisp.MEDIA_FILE_STATE") == MessagingService.MediaFileState.DOWNLOADED));
        // The first download broadcast reports DOWNLOADING and a later one DOWNLOADED.
        assertEquals(MessagingService.MediaFileState.DOWNLOADING, broadcasts("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD").get(0)
                .getSerializableExtra("com.zalrebex.wisp.MEDIA_FILE_STATE"));
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(DataManager.appFilesDir, "img2.jpg").toPath())));
        // The downloaded file is saved as the message id with a ".jpg" name in the app files
        // folder, and the server object is removed afterwards.
        TestServer.await(() -> !hasObject("whitel/wisp/wispfiletransfer/" + PEER + "/img2"));
    }

    /**
     * Creates the group with the app's user as owner and the others as members, and waits until PEER hears of it.
     */
    private Conversation createGroup(String roomUid, String... members) throws InterruptedException {
        // ME is added first as owner, then the others in the given order, which fixes the member
        // order later assertions rely on; PEER must be among the members or the wait for its event
        // never ends.
        Conversation group = storage.getOrCreateConversation(roomUid);
        group.getGroupInfo().setTitle("Friends");
        group.getGroupInfo().addMember(new GroupMember(ME, GroupMember.Role.GROUP_OWNER));
        for (String member : members) {
            group.getGroupInfo().addMember(new GroupMember(member, GroupMember.Role.GROUP_USER));
        }
        // The group info is stored before createGroup sends it.
        storage.updateGroup(group.getGroupInfo());
        messaging.createGroup(group);
        awaitEvent(PEER, "\"msgType\":\"GROUP_CREATE\"", roomUid);
        return group;
    }

    private List<String> members(String roomUid) {
        List<String> jids = new ArrayList<>();
        // Members are listed in stored order, read from the conversation each time.
        for (GroupMember member : storage.getConversationByJid(roomUid).getGroupInfo().getMembers()) {
            jids.add(member.getMemberJid());
        }
        return jids;
    }

    /**
     * Waits for the server's confirmation of the change: handling it stores the members again, under new row ids.
     */
    private void awaitConfirmed(String roomUid, GroupInfo.ChangeType change) throws InterruptedException {
        TestServer.await(() -> !storage.getConversationByJid(roomUid).getGroupInfo().getPendingChanges().contains(change));
    }

    private void awaitLastMessage(String jid, String text) throws InterruptedException {
        // A page of one from offset 0 holds just the newest message of the chat.
        TestServer.await(() -> !storage.getConversation(jid, 1, 0).isEmpty() && text.equals(storage.getConversation(jid, 1, 0).get(0).getMsg()));
    }

    @Test
    public void createsAGroupAndRenamesIt() throws Exception {
        Conversation group = createGroup("room1", PEER);
        assertEquals(1, broadcasts("com.zalrebex.wisp.GROUP_CHAT_CREATED").size());

        messaging.changeGroupName(group, "Best friends");
        awaitEvent(PEER, "\"msgType\":\"GROUP_RENAME\"", "Best friends");
        // The rename adds one system message, the only one in the room, and stores the new title.
        TestServer.await(() -> storage.getConversation("room1", 10, 0).size() == 1
                && "You changed the group name".equals(storage.getConversation("room1", 10, 0).get(0).getMsg()));
        assertEquals("Best friends", storage.getConversationByJid("room1").getGroupInfo().getTitle());
    }

    @Test
    public void addsAndKicksAMemberChangesTheAvatarAndLeavesAGroup() throws Exception {
        // registerUser returns the jid used for the new member.
        String fourth = server.registerUser("37499000444", "secret4");
        Conversation group = createGroup("room2", PEER, THIRD);

        messaging.addMember(group, new GroupMember(fourth, GroupMember.Role.GROUP_USER));
        awaitEvent(PEER, "\"msgType\":\"GROUP_ADD\"", fourth);
        awaitLastMessage("room2", "You added +" + fourth);
        awaitConfirmed("room2", GroupInfo.ChangeType.MEMBER_ADDED);
        assertTrue(members("room2").contains(fourth));
        // After the add is confirmed, members are stored anew, so the member to kick is read back
        // rather than reused; index 3 follows ME, PEER and THIRD.
        GroupMember added = storage.getConversationByJid("room2").getGroupInfo().getMembers().get(3);
        messaging.kickMember(group, added);
        awaitEvent(PEER, "\"msgType\":\"GROUP_KICK\"", fourth);
        awaitLastMessage("room2", "You removed +" + fourth);
        TestServer.await(() -> !members("room2").contains(fourth));

        // The avatar must already sit at the group's folder under groupChatDir before
        // uploadGroupAvatar runs.
        File avatar = new File(DataManager.groupChatDir + "room2/avatar.png");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        messaging.uploadGroupAvatar(group, false);
        runTransferService();
        awaitEvent(PEER, "\"msgType\":\"GROUP_AVATAR\"", "room2");
        awaitLastMessage("room2", "You changed the group photo");
        awaitConfirmed("room2", GroupInfo.ChangeType.AVATAR_CHANGED);
        // The uploaded avatar lands under the room's profile path on the server with the same
        // three bytes.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, server.getObject("whitel/wisp/wispgroupfiletransfer/room2/profile/avatar")));

        messaging.leaveGroup(group);
        // The leave event names the sender and room as ME/room2.
        awaitEvent(PEER, "\"msgType\":\"GROUP_LEAVE\"", ME + "/room2");
        awaitLastMessage("room2", "You left");
        awaitConfirmed("room2", GroupInfo.ChangeType.MEMBER_REMOVED);
        // With ME gone and the fourth user kicked, PEER and THIRD are left.
        assertEquals(Arrays.asList(PEER, THIRD), members("room2"));
    }

    @Test
    public void takesInTheChangesOtherMembersMakeToAGroup() throws Exception {
        String fourth = server.registerUser("37499000444", "secret4");
        // The group is created by PEER for ME and THIRD.
        server.sendAsUser(PEER, "groupCreate", "{\"roomUid\":\"room3\",\"title\":\"Team\",\"members\":[\"" + ME + "\",\"" + THIRD + "\"]}");
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.GROUP_CHAT_UPDATED").size() == 1);
        runTransferService(); // the group has no avatar yet
        assertEquals("Team", storage.getConversationByJid("room3").getGroupInfo().getTitle());
        // The stored members are the listed ones followed by the creator PEER.
        assertEquals(Arrays.asList(ME, THIRD, PEER), members("room3"));

        server.sendAsUser(PEER, "groupName", "{\"roomUid\":\"room3\",\"title\":\"Dream team\"}");
        // Each change adds a system message naming PEER; waiting for each before sending the next
        // keeps the events in order.
        awaitLastMessage("room3", "+" + PEER + " changed the group name");
        server.sendAsUser(PEER, "groupInvite", "{\"roomUid\":\"room3\",\"members\":[\"" + fourth + "\"]}");
        awaitLastMessage("room3", "+" + PEER + " added +" + fourth);
        server.sendAsUser(PEER, "groupKick", "{\"roomUid\":\"room3\",\"members\":[\"" + THIRD + "\"]}");
        awaitLastMessage("room3", "+" + PEER + " removed +" + THIRD);
        server.putObject("whitel/wisp/wispgroupfiletransfer/room3/profile/avatar", new byte[] {4, 5, 6});
        // The avatar is put on the server before the event that announces it, which gives its size
        // of 3 bytes.
        server.sendAsUser(PEER, "groupAvatar", "{\"roomUid\":\"room3\",\"avatarSize\":3}");
        awaitLastMessage("room3", "+" + PEER + " changed the group photo");
        server.sendAsUser(PEER, "groupLeave", "{\"roomUid\":\"room3\"}");
        awaitLastMessage("room3", "+" + PEER + " left");

        assertEquals("Dream team", storage.getConversationByJid("room3").getGroupInfo().getTitle());
        // THIRD was kicked and PEER left, so ME and the fourth user remain.
        assertEquals(Arrays.asList(ME, fourth), members("room3"));
        for (String action : new String[] {"CHANGE_ROOM", "JOIN_ROOM", "KICK_USER", "LEAVE_ROOM"}) {
            // The first broadcast of each kind carries the room id.
            assertEquals("room3", broadcasts("com.zalrebex.wisp.GROUP_CHAT_" + action).get(0).getStringExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID"));
        }
        // The new avatar is fetched by the transfer service, after which a CHANGE_ROOM_AVA
        // broadcast follows and the file holds the server's bytes.
        runTransferService();
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA").size() == 1);
        assertTrue(Arrays.equals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(DataManager.groupChatDir + "room3/avatar.png").toPath())));
    }

    @Test
    public void aMessageToABlockerOrANonUserIsNotDeliveredAndAFailedUploadFails() throws Exception {
        // PEER blocks ME's number written with a leading "+".
        server.block(PEER, "+" + ME);
        // b1 goes to PEER, who blocks ME; b2 goes to a number that was never registered.
        for (ZangiMessage message : new ZangiMessage[] {text("b1", PEER, "Are you there?"), text("b2", "37499000999", "Join me")}) {
            messaging.saveMessageLocally(message);
            messaging.sendMessage(message);
        }
        // Only the unregistered recipient is reported as not a user, and the broadcast carries its
        // message.
        TestServer.await(() -> broadcasts("com.zalrebex.wisp.NOT_ZANGI_USER").size() == 1);
        assertEquals("37499000999", ((ZangiMessage) broadcasts("com.zalrebex.wisp.NOT_ZANGI_USER").get(0)
                .getSerializableExtra("com.zalrebex.wisp.SERIALIZABLE_OBJECT")).getTo());
        awaitStatus("b1", ZangiMessage.STATUS_SERVER_DELIVERED);
        // The server still acknowledges the message to the blocker, yet nothing is queued for
        // PEER.
        assertTrue(server.pollAs(PEER).isEmpty());

        // a file where the sender's folder would be: the server cannot store the upload
        server.putObject("whitel/wisp/wispfiletransfer/" + ME, new byte[1]);
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.m4a");
        Files.write(voice.toPath(), new byte[100]);
        ZangiMessage message = text("voice1", PEER, null);
        message.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.ordinal());
        message.setFilePath(voice.getPath());
        ((MessagingService) messaging).sendAudioFile(message);
        runTransferService();
        // A 100-byte voice file whose upload cannot be stored ends with status FAILED once the
        // transfer runs.
        awaitStatus("voice1", ZangiMessage.STATUS_FAILED);
    }
}
