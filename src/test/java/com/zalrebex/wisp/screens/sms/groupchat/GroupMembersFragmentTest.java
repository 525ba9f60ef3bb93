/*
 * Drives group chats end to end through the app's screens: a group is built from picked contacts,
 * and existing groups are opened, renamed, trimmed, extended, muted and left through the group
 * info screen. setUp starts the server through Start, registers the app's user and two others,
 * grants the screens' permissions and installs a two-row address book whose numbers belong to the
 * two other users. The other members act through server.sendAsUser, and what they would receive is
 * read with awaitEvent. Most tests follow a fixed order: launch, wait for the contacts sync, open
 * a screen, then take each newly started activity with start.followNext.
 */
package com.zalrebex.wisp.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.GroupMembersActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.impl.ContactServiceImplTest.PhoneContactsProvider;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ReplacementServer;

/**
 * Groups from the screens: created from contacts picked in a new chat, then shown, changed and left
 * through GroupMembersActivity; the other members are played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersFragmentTest {
    /**
     * ME is the app's own account; the address book maps Anna to PEER and Bob to THIRD, e.g. "+374
     * 99 000222" becomes PEER's 37499000222.
     */
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";
    private static final String THIRD = "37499000333";

    private final Start start = new Start();
    private ReplacementServer server;
    /**
     * Holds each user's events across waits; events taken from the server by an earlier awaitEvent
     * are still searched by a later one.
     */
    private final Map<String, List<String>> events = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(ME, "secret");
        server.registerUser(PEER, "secret2");
        server.registerUser(THIRD, "secret3");
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
        // Covers contacts for the picker, storage for photo files and the camera for the avatar
        // test.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both rows carry numbers of registered users, so a finished sync should count two app
        // contacts.
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "+374 99 000222"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "+374 99 000333"});
        // The rows are served under the contacts authority, so the app's address-book queries
        // reach them.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
    }

    @After
    public void tearDown() throws Exception {
        // The rows list is static and shared between tests, so it is emptied here before the next
        // test adds its own.
        PhoneContactsProvider.rows.clear();
        start.stopServer();
    }

    /**
     * Waits until the user's events, gathered from the server, hold one containing all the parts.
     */
    private void awaitEvent(String user, String... parts) throws InterruptedException {
        // Creates the user's list on the first wait and reuses it afterwards.
        TestServer.awaitEvent(server, user, events.computeIfAbsent(user, key -> new ArrayList<>()), parts);
    }

    /**
     * Waits for the contacts check the home screen makes once the engine has signed in.
     */
    private static void awaitContactsSynced() throws InterruptedException {
        // Two means both Anna and Bob have been matched to their server accounts.
        TestServer.await(() -> App.getInstance().getContactService().getZangiContactsCount() == 2);
    }

    private static void confirm(Activity screen) {
        // Fails the test if the confirm item is hidden, so each call matches a tap a user could
        // make; the same item both enters edit mode and saves.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.confirm_button).isVisible());
        menu.performIdentifierAction(R.id.confirm_button, 0);
    }

    private static void pick(ListView contacts, String name) throws InterruptedException {
        // A one-element array lets the lambda pass the found index out; a plain local would have
        // to be effectively final.
        int[] row = {-1};
        // Polls until the adapter has loaded a row for the name; rows whose contact object is null
        // are skipped.
        TestServer.await(() -> {
            for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
                ContactWrapper item = (ContactWrapper) contacts.getAdapter().getItem(i);
                if (item.getContactObj() != null && name.equals(item.getContactObj().getName())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // a pick is ignored while the members' strip slides
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row index is passed as both the position and the id, with no view.
        contacts.performItemClick(null, row[0], row[0]);
    }

    @Test
    public void aGroupOfContactsPickedInANewChatIsNamedGivenAGalleryPhotoCreatedAndItsChatOpens() throws Exception {
        HomeActivity home = (HomeActivity) start.launch();
        awaitContactsSynced();

        HomeActivity.tabLayout.getTabAt(0).select();
        // The floating button on the chats tab opens the new-chat screen with its contact picker.
        home.findViewById(R.id.fabButton).performClick();
        ConversationActivity chat = (ConversationActivity) start.followNext();
        Fragment picker = chat.getSupportFragmentManager().findFragmentById(R.id.list_layout);
        ListView contacts = (ListView) picker.getView().findViewById(R.id.contact_list_view);
        pick(contacts, "Anna");
        pick(contacts, "Bob");
        // With two contacts picked, confirming opens group creation instead of a one-to-one chat.
        confirm(chat);

        GroupMembersActivity create = (GroupMembersActivity) start.followNext();
        // The member count shows the two picked contacts.
        assertEquals("2", ((TextView) create.findViewById(R.id.member_size)).getText().toString());
        ((EditText) create.findViewById(R.id.group_name_edit)).setText("Friends");
        create.findViewById(R.id.edit_photo).performClick();
        // Item 1 of the photo dialog asks for the gallery; item 0 asks for the camera.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
        // The same start is also recorded in the plain started list; it is taken off here so the
        // gallery request does not come up when later starts are followed.
        shadowOf(create).getNextStartedActivity(); // the gallery answers below
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        // Saves a blank 300 by 300 bitmap as the gallery's chosen photo.
        AppInitializer.saveBitmap(photo.getPath(), Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        // The result hands back the photo's file path under the extra key the screen reads.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("com.zalrebex.wisp.PHOTO_URI", photo.getPath()));
        confirm(create);

        // Saving creates the group, opens its chat and finishes the creation screen.
        assertTrue(start.followNext() instanceof ConversationActivity);
        assertTrue(create.isFinishing());
        Conversation group = App.getInstance().getMessagingService().getCurrentConversation();
        assertTrue(group.isGroup());
        assertEquals("Friends", group.getGroupInfo().getTitle());
        // Each other member must receive a GROUP_CREATE carrying the new group's jid.
        awaitEvent(PEER, "\"msgType\":\"GROUP_CREATE\"", group.getJid());
        awaitEvent(THIRD, "\"msgType\":\"GROUP_CREATE\"", group.getJid());
        // The avatar upload runs on its own, so the object at the group's avatar key is polled;
        // IOException is rethrown unchecked because BooleanSupplier cannot throw checked
        // exceptions.
        TestServer.await(() -> {
            try {
                return server.getObject("whitel/wisp/wispgroupfiletransfer/" + group.getJid() + "/profile/avatar") != null;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * PEER's group with the app's user and THIRD, opened from the chats as the chat list opens it; returns the chat.
     */
    private ConversationActivity openGroupChat(String roomUid) throws Exception {
        start.launch();
        // The group is created by PEER, so it arrives at the app the way an invitation from
        // another member would.
        server.sendAsUser(PEER, "groupCreate", "{\"roomUid\":\"" + roomUid + "\",\"title\":\"Team\",\"members\":[\"" + ME + "\",\"" + THIRD + "\"]}");
        // Waits for both the stored conversation and its title, since the chat is opened from the
        // stored record.
        TestServer.await(() -> App.getInstance().getStorageService().getConversationByJid(roomUid) != null
                && "Team".equals(App.getInstance().getStorageService().getConversationByJid(roomUid).getGroupInfo().getTitle()));
        // Makes the group the current conversation before the chat fragment is shown, the order
        // the class comment gives for the chat list.
        App.getInstance().getMessagingService().setCurrentConversation(App.getInstance().getStorageService().getConversationByJid(roomUid));
        BaseScreenFragment.getScreenService().showFragment(ConversationFragment.class, new Bundle());
        return (ConversationActivity) start.followNext();
    }

    /**
     * Matches on the text at the second child of the second child of each member row; returns null
     * when no row shows the name.
     */
    private static View row(Activity info, String name) {
        LinearLayout rows = (LinearLayout) info.findViewById(R.id.group_contacts_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View text = ((LinearLayout) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).getChildAt(1);
            if (name.equals(((TextView) text).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static int rows(Activity info) {
        return ((LinearLayout) info.findViewById(R.id.group_contacts_layout)).getChildCount();
    }

    @Test
    public void groupInfoFromTheChatRenamesKicksAddsThroughThePickerOpensAMembersChatAndLeaves() throws Exception {
        ConversationActivity chat = openGroupChat("room1");
        awaitContactsSynced();
        chat.getSupportActionBar().getCustomView().performClick();
        GroupMembersActivity info = (GroupMembersActivity) start.followNext();
        assertEquals("Team", ((TextView) info.findViewById(R.id.group_name)).getText().toString());
        // Three rows: the app's user, PEER and THIRD.
        assertEquals(3, rows(info));

        // The first confirm switches to edit mode and the second saves the new name.
        confirm(info); // edit
        ((EditText) info.findViewById(R.id.group_name_edit)).setText("Dream team");
        confirm(info);
        awaitEvent(PEER, "\"msgType\":\"GROUP_RENAME\"", "Dream team");
        // The rename is settled once NAME_CHANGED is no longer among the group's pending changes.
        TestServer.await(() -> !App.getInstance().getStorageService().getConversationByJid("room1").getGroupInfo()
                .getPendingChanges().contains(GroupInfo.ChangeType.NAME_CHANGED));

        // A long press asks whether to remove the member; this dialog is a support-library
        // AlertDialog, so it is fetched through ShadowDialog rather than ShadowAlertDialog.
        row(info, "Bob").performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bob is THIRD, so the kick PEER hears must name THIRD.
        awaitEvent(PEER, "\"msgType\":\"GROUP_KICK\"", THIRD);
        TestServer.await(() -> rows(info) == 2);

        info.findViewById(R.id.add_group_member).performClick();
        // Lets the picker fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = info.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        pick((ListView) picker.getView().findViewById(R.id.contact_list_view), "Bob");
        confirm(info);
        awaitEvent(PEER, "\"msgType\":\"GROUP_ADD\"", THIRD);
        // The null check keeps the lambda from throwing while the members layout is not found, so
        // the wait simply keeps polling.
        TestServer.await(() -> info.findViewById(R.id.group_contacts_layout) != null && rows(info) == 3);

        // Tapping a member opens a one-to-one chat; Anna is PEER, whose jid here is the bare
        // number.
        row(info, "Anna").performClick();
        Intent memberChat = shadowOf(info).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), memberChat.getComponent().getClassName());
        assertEquals(PEER, App.getInstance().getMessagingService().getCurrentConversation().getJid());

        info.findViewById(R.id.mute_layout).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestServer.await(() -> "Muted".equals(((TextView) info.findViewById(R.id.mute_layout_till_text)).getText().toString()));

        info.findViewById(R.id.leave_group_layout).performClick();
        // Leaving sends GROUP_LEAVE naming the app's user and closes the info screen.
        awaitEvent(PEER, "\"msgType\":\"GROUP_LEAVE\"", ME);
        assertTrue(info.isFinishing());
    }

    private static void touch(View view, int action) {
        // Builds an event at (1, 1) with down and event times of 0 and no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void aMemberPressedLongIsOfferedTheKickWithoutTheirChatOpening() throws Exception {
        ConversationActivity chat = openGroupChat("room5");
        awaitContactsSynced();
        chat.getSupportActionBar().getCustomView().performClick();
        GroupMembersActivity info = (GroupMembersActivity) start.followNext();
        // Saved first so a new dialog can be told apart from one that was already open.
        Dialog before = ShadowDialog.getLatestDialog();
        View bob = row(info, "Bob");
        touch(bob, MotionEvent.ACTION_DOWN);
        // Two seconds of looper time held down is well past the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // held
        touch(bob, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // No activity started means the release after the long press did not also count as a tap
        // that opens the member's chat.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void groupInfoListsTheGroupsSharedMedia() throws Exception {
        ConversationActivity chat = openGroupChat("room3");
        // PEER sends a photo to the group; the app downloads it
        File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.png");
        AppInitializer.saveBitmap(sent.getPath(), Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        byte[] photo = Files.readAllBytes(sent.toPath());
        // The file is stored under the room, the sender and the message id, the path the app
        // downloads from.
        server.putObject("whitel/wisp/wispgroupfiletransfer/room3/" + PEER + "/img3", photo);
        // fileSize is given as the real byte count of the stored photo.
        server.sendAsUser(PEER, "message", "{\"msgId\":\"img3\",\"to\":\"room3\",\"msgType\":\"IMAGE\","
                + "\"baseType\":\"GROUP_CHAT\",\"fileSize\":" + photo.length + ",\"msgInfo\":\"\"}");
        TestServer.await(() -> App.getInstance().getStorageService().getMessageByMsgId("img3") != null);
        start.settle();
        // Waits until the message reaches STATUS_USER_RECEIVED before the shared media are listed.
        TestServer.await(() -> App.getInstance().getStorageService().getMessageByMsgId("img3").getMsgStatus() == ZangiMessage.STATUS_USER_RECEIVED);

        chat.getSupportActionBar().getCustomView().performClick();
        GroupMembersActivity info = (GroupMembersActivity) start.followNext();
        info.findViewById(R.id.shared_media_holder).performClick();
        GridView media = (GridView) start.followNext().findViewById(R.id.shared_media_grid);
        // Only the one photo PEER sent appears in the group's shared media.
        assertEquals(1, media.getAdapter().getCount());
        assertEquals("img3", ((ZangiMessage) media.getAdapter().getItem(0)).getMsgId());
    }

    @Test
    public void groupInfoTakesTheAvatarFromTheCameraAndUploadsIt() throws Exception {
        // the app's folders are fixed when DataManager is first loaded: the storage (the file provider's root) stays there
        File storage = new File(DataManager.rootDir).getParentFile();
        // The directory is created and set as external storage so the camera's output path
        // resolves to a real folder.
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ConversationActivity chat = openGroupChat("room4");
        chat.getSupportActionBar().getCustomView().performClick();
        GroupMembersActivity info = (GroupMembersActivity) start.followNext();
        confirm(info); // edit
        info.findViewById(R.id.edit_photo).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        // Item 0 of the photo dialog must start an image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its photo where the app's file provider (external storage under "external") points
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the "/external/" prefix of the URI path, e.g. "/external/a/b.jpg" becomes a/b.jpg
        // under external storage.
        File taken = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        AppInitializer.saveBitmap(taken.getPath(), Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        // No data is returned, because the camera writes its photo to the EXTRA_OUTPUT location.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        confirm(info);
        start.settle();
        // Saving the new avatar is announced to PEER with GROUP_AVATAR for room4.
        awaitEvent(PEER, "\"msgType\":\"GROUP_AVATAR\"", "room4");
        assertTrue(server.getObject("whitel/wisp/wispgroupfiletransfer/room4/profile/avatar").length > 0);
    }

    @Test
    public void groupInfoFollowsTheChangesOtherMembersMake() throws Exception {
        ConversationActivity chat = openGroupChat("room2");
        chat.getSupportActionBar().getCustomView().performClick();
        GroupMembersActivity info = (GroupMembersActivity) start.followNext();
        TextView name = (TextView) info.findViewById(R.id.group_name);

        server.sendAsUser(PEER, "groupName", "{\"roomUid\":\"room2\",\"title\":\"Crew\"}");
        // The info screen updates while open; no reload is triggered.
        TestServer.await(() -> "Crew".equals(name.getText().toString()));
        server.sendAsUser(PEER, "groupKick", "{\"roomUid\":\"room2\",\"members\":[\"" + ME + "\"]}");
        // Removing the app's user leaves two member rows.
        TestServer.await(() -> rows(info) == 2);
        // renamed while the app's user is out: the group's details come again when PEER adds the user back
        server.sendAsUser(PEER, "groupName", "{\"roomUid\":\"room2\",\"title\":\"New crew\"}");
        server.sendAsUser(PEER, "groupInvite", "{\"roomUid\":\"room2\",\"members\":[\"" + ME + "\"]}");
        TestServer.await(() -> "New crew".equals(name.getText().toString()));
        // After the re-invite the screen again shows all three members along with the newer title.
        assertEquals(3, rows(info));
    }
}
