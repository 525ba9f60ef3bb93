/*
 * Exercises the contact info screen reached from the contacts tab and from a chat's title, using
 * ContactsFragmentTest's helpers and its ANNA and ME constants. The main test walks one screen
 * through its actions in order, so each step starts from the state the previous step left, such as
 * the credit set for call back or a block that is lifted again. Calls are checked and removed one
 * at a time through assertCallTo. The other tests cover inviting a contact off the service by SMS
 * and muting a chat.
 */
package com.zalrebex.wisp.screens.contacts;

import static com.zalrebex.wisp.screens.contacts.ContactsFragmentTest.ANNA;
import static com.zalrebex.wisp.screens.contacts.ContactsFragmentTest.ME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A contact's info, opened from the contacts tab: what it shows, and each of its actions as the user
 * takes it, with the other user played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoScreenTest {
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Removes whatever session the stored id still names, for tests that leave one.
        SignalManager.removeSession(call());
        start.stopServer();
    }

    @Test
    public void showsTheContactAndRunsItsActions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions and a camera feature are set up front, so the call and video buttons find
        // them present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ContactsFragment tab = ContactsFragmentTest.openContactsTab(start);
        // Anna has written to the user
        start.getServer().sendText(ANNA, ME, "hi");
        // The conversation must be stored before the screen opens, because the later checks on the
        // chat background and shared media rows expect it.
        TestServer.await(() -> App.getInstance().getStorageService().getConversationByJid(ANNA) != null);
        View screen = open(tab, "Anna").getWindow().getDecorView();

        assertEquals("Anna", ((TextView) screen.findViewById(R.id.contact_name)).getText().toString());
        ListView numbers = (ListView) screen.findViewById(R.id.contact_numbers_list_info);
        // The row shows the number in the formatted form asserted here, while other extras below
        // carry the raw number.
        assertEquals("099 000222", ((TextView) numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.number_text)).getText().toString());
        // Anna comes online; the screen, watching her status, shows it
        start.getServer().pollAs(ANNA);
        // Polling as ANNA first and then sending a status event with shown set to true turns the
        // screen's status text to online.
        start.getServer().sendAsUser(ANNA, "status", "{\"shown\":true}");
        TestServer.await(() -> "online".equals(((TextView) screen.findViewById(R.id.status)).getText().toString()));

        // free call, video call, call out: each reaches the call screen with its call to Anna
        screen.findViewById(R.id.call_button_layout_id).performClick();
        assertCallTo(ANNA);
        screen.findViewById(R.id.contact_info_video_call_layout).performClick();
        assertCallTo(ANNA);
        screen.findViewById(R.id.contact_info_call_out_layout_zangi).performClick();
        assertCallTo(ANNA);
        // The call-out action also leaves CALL_OUT_ACTION set in the configuration.
        assertTrue(App.getInstance().getConfigurationService().getBoolean("CALL_OUT_ACTION", false));
        // call back, priced by the server for Anna's number: refused for want of credit, the user told; with credit
        // the server takes Anna's number
        TextView callBack = (TextView) screen.findViewById(R.id.contact_info_call_back_text);
        // The price text comes from the server's rate for the number, so it is awaited.
        TestServer.await(() -> "Call back (Armenia: 0.10 USD a minute)".equals(callBack.getText().toString()));
        screen.findViewById(R.id.contact_info_call_back_layout).performClick();
        // With no balance the call back fails and the generic error toast appears.
        TestServer.await(() -> app.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        start.getServer().setBalance(ME, 1);
        screen.findViewById(R.id.contact_info_call_back_layout).performClick();
        // A balance of 1 lets the repeated request reach the server's callback list for ME.
        TestServer.await(() -> start.getServer().callbacks(ME).contains(ANNA));

        screen.findViewById(R.id.message_button_layout_id).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets the contact's raw number as its current-conversation extra.
        assertEquals(ANNA, chat.getStringExtra("com.zalrebex.wisp.CURRENT_CONVERSATION"));

        // block, then unblock: the server's list and the local table
        TextView block = (TextView) screen.findViewById(R.id.block_contact_text);
        // Each tap toggles the block, so the waits check both the server list and the local table,
        // and the label flips between the two texts.
        screen.findViewById(R.id.block_contact).performClick();
        TestServer.await(() -> start.getServer().blockList(ME).contains(ANNA)
                && MainApp.getInstance().getBlockListService().getBlockedNumber(ANNA) != null);
        assertEquals("Unblock contact", block.getText().toString());
        screen.findViewById(R.id.block_contact).performClick();
        TestServer.await(() -> start.getServer().blockList(ME).isEmpty()
                && MainApp.getInstance().getBlockListService().getBlockedNumber(ANNA) == null);
        assertEquals("Block contact", block.getText().toString());

        screen.findViewById(R.id.add_to_favorite).performClick();
        assertEquals(ANNA, App.getInstance().getStorageService().getFavoriteNumbers(ContactType.ALL).first().getFullNumber());
        // Adding a favourite stores the full number and hides the button, and the tab then finds a
        // row with a favourite object at a non-negative index.
        assertEquals(View.GONE, screen.findViewById(R.id.add_to_favorite).getVisibility());
        // the contacts tab shows it among the favourites
        TestServer.await(() -> ContactsFragmentTest.rowOf(tab, r -> r.getFavoriteObj() != null) >= 0);

        // the chat's background and its shared media
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_background_holder).getVisibility());
        screen.findViewById(R.id.chat_background_holder).performClick();
        Intent background = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenChooseBackground.class.getName(), background.getComponent().getClassName());
        // The background screen gets the number in its displayed form, while shared media gets the
        // raw number in an array.
        assertEquals("099 000222", background.getStringExtra(AppConstants.CHAT_BACKGROUND_NUMBER));
        screen.findViewById(R.id.shared_media_holder).performClick();
        Intent media = shadowOf(app).getNextStartedActivity();
        assertEquals(SharedMediaFragmentActivity.class.getName(), media.getComponent().getClassName());
        assertArrayEquals(new String[]{ANNA}, media.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey));
    }

    @Test
    public void aContactOffTheServiceIsInvitedBySms() throws Exception {
        ContactsFragment tab = ContactsFragmentTest.openContactsTab(start);
        tab.reloadContacts();
        // After reloading, the test waits for Bob's row before opening it.
        TestServer.await(() -> ContactsFragmentTest.rowOf(tab, "Bob") >= 0);
        FragmentActivity info = (FragmentActivity) open(tab, "Bob");
        View screen = info.getWindow().getDecorView();
        // The block of buttons for contacts off the service is visible for Bob.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_bottons_non_zangi).getVisibility());

        // Bob has two numbers: the sheet asks which, and the SMS app opens with the invitation
        screen.findViewById(R.id.invite_long_button).performClick();
        // The sheet is a fragment, found by its tag once it has been added.
        TestServer.await(() -> info.getSupportFragmentManager().findFragmentByTag("Numbers Bottom Sheet") != null);
        NumbersBottomSheet sheet = (NumbersBottomSheet) info.getSupportFragmentManager().findFragmentByTag("Numbers Bottom Sheet");
        ListView numbers = (ListView) sheet.getView().findViewById(R.id.numbers_list);
        // Row 1 is Bob's second number, and the SMS intent targets it with the invite text from
        // resources.
        numbers.performItemClick(null, 1, 1);
        Intent sms = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 202 555 0100", sms.getData().toString());
        assertEquals(info.getString(R.string.invite_message_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void aContactsInfoFromTheChatsTitleMutesTheChat() throws Exception {
        ContactsFragmentTest.openContactsTab(start);
        start.getServer().sendText(ANNA, ME, "hi");
        TestServer.await(() -> App.getInstance().getStorageService().getConversationByJid(ANNA) != null);
        Conversation chat = App.getInstance().getStorageService().getConversationByJid(ANNA);
        App.getInstance().getMessagingService().setCurrentConversation(chat);
        BaseScreenFragment.getScreenService().showFragment(ConversationFragment.class, new Bundle());
        ConversationActivity chatScreen = (ConversationActivity) start.followNext();
        // The chat is opened with the stored conversation as current, and the wait for a contact
        // id lets the title tap below lead to the contact's info.
        TestServer.await(() -> chatScreen.getChatFragment().getContactId() != null);

        // The action bar's custom title view opens the contact info screen.
        chatScreen.getSupportActionBar().getCustomView().performClick();
        View info = start.followNext().getWindow().getDecorView();
        assertEquals("Anna", ((TextView) info.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.mute_layout).getVisibility());
        // The mute row opens a list, where item 2 gives the Muted label and the MUTED type on the
        // notification service's attachment.
        info.findViewById(R.id.mute_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestServer.await(() -> "Muted".equals(((TextView) info.findViewById(R.id.mute_layout_till_text)).getText().toString()));
        assertEquals(Attachment.MuteChangeType.MUTED, MainApp.getInstance().getNotificationService().getAttachment(chat).getMuteType());
    }

    /**
     * Taps the contact's row on the tab and returns the screen its info opens in.
     */
    private Activity open(ContactsFragment tab, String name) throws Exception {
        ListView list = (ListView) tab.getView().findViewById(R.id.contact_list_view);
        int row = ContactsFragmentTest.rowOf(tab, name);
        // The row view is built through the adapter's getView and passed to performItemClick, so
        // the click does not need a laid-out child.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return start.followNext();
    }

    private static SignalManager call() {
        // The same lookup as in tearDown, by the session id stored in MainZangiActivity's
        // arguments.
        return SignalManager.getSession(MainZangiActivity.getArguments().getString("com.zalrebex.wisp.AV_SESSION_ID"));
    }

    /**
     * The call screen was opened for a call to the user; the call then ends.
     */
    private static void assertCallTo(String user) {
        Intent screen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), screen.getComponent().getClassName());
        SignalManager call = call();
        assertEquals("+" + user, call.getRemoteNumber());
        // The session is removed after each check, so the next button's call is the only one
        // looked up.
        SignalManager.removeSession(call);
    }
}
