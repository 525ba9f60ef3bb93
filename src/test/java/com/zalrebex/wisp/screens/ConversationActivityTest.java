/*
 * Drives the chat screen end to end under Robolectric. Each test launches the app as ME, opens a
 * chat through the screen service, and works real views with taps, touches and menu clicks. It
 * then waits on the replacement server or the UI. setUp registers only PEER, tests register THIRD
 * when they need it, and NOT_USER is never registered, so it stands for a number off the service.
 * Outgoing traffic is read through awaitEvent into the shared events list, so a count over that
 * list covers everything polled so far in the test.
 */
package com.zalrebex.wisp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.extended.EmoticonSpan;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * The chat (ConversationFragment in its activity) as the user works it from the home screen the app starts
 * on, with the other user played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * Numbers are in full international form without a plus, and the call test expects the remote
     * number with a leading plus.
     */
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";
    private static final String NOT_USER = "37499000444";
    private static final String THIRD = "37499000333";
    private final Start start = new Start();
    /**
     * Kept for the whole test and handed to every awaitEvent call, so later checks, such as the
     * single VOICE event or the two 2/201 sends, also see what earlier waits polled.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser(PEER, "secret2");
        // Granted before any screen opens, so the tests that record voice or write files already
        // have these permissions.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the call session named by the id stored in MainZangiActivity's arguments, so a
        // call started by the menu test does not carry into the next test.
        SignalManager.removeSession(SignalManager.getSession(MainZangiActivity.getArguments().getString("com.zalrebex.wisp.AV_SESSION_ID")));
        start.stopServer();
    }

    /**
     * Starts the app with the user's account on its home screen and opens the chat with the number, as the
     * app opens a chat (ScreenService) for a number it has no chat with yet.
     */
    private ConversationFragment openChat(String number) throws Exception {
        return openChat(start.launchRegistered(ME, "secret"), number);
    }

    private ConversationFragment openChat(Activity home, String number) throws Exception {
        assertTrue(home instanceof HomeActivity);
        // a chat not yet in storage, as the chat screen makes one for a number
        Conversation conversation = new Conversation();
        conversation.setNumber(number);
        // Set before the screen is shown because showActivity gets no arguments (null), so the
        // chat can only learn its number from the messaging service's current conversation.
        MainApp.getInstance().getMessagingService().setCurrentConversation(conversation);
        MainApp.getInstance().getScreenService().showActivity(ConversationFragment.class, null, home, false);
        // followNext brings up the activity that the home screen started, and the chat fragment is
        // taken from it.
        return ((ConversationActivity) start.followNext()).getChatFragment();
    }

    private void send(ConversationFragment chat, String text) {
        // Fills the input and taps the real send button, so whatever the button's handler checks
        // first, such as a block or a non-user, applies as it would for a user.
        chat.messageInput.setText(text);
        chat.getView().findViewById(R.id.sendButton).performClick();
    }

    /**
     * Waits until the user's events from the server hold one with the text.
     */
    private void awaitEvent(String user, String text) throws InterruptedException {
        // Passes the test's shared events list, so whatever is polled stays there for later
        // counts.
        TestServer.awaitEvent(start.getServer(), user, events, text);
    }

    /**
     * The chat's message list (MessageListFragment's view, in the layout's message holder).
     */
    private static RecyclerView messageList(ConversationFragment chat) {
        ViewGroup holder = (ViewGroup) chat.getView().findViewById(R.id.conversationLinear2);
        // Takes the holder's last child as the list, which relies on the message list's view being
        // added after the layout's own children.
        return (RecyclerView) holder.getChildAt(holder.getChildCount() - 1);
    }

    /**
     * The dialog shown after the one given (null for any).
     */
    private static AlertDialog awaitDialog(Dialog before) throws InterruptedException {
        // Comparing identity with the earlier dialog tells a new prompt from the one already
        // handled, and isShowing skips a dialog that exists but was dismissed.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void menuCallsThePeerAndOpensTheContactEditor() throws Exception {
        ConversationFragment chat = openChat(PEER);
        Activity screen = chat.getActivity();

        // clickMenuItem runs the options handler directly, and the call that results must be the
        // only active one.
        shadowOf(screen).clickMenuItem(R.id.contact_call_button);
        assertEquals(1, SignalManager.getActiveCallCount());
        // The session is found by the id the app stores in MainZangiActivity's arguments, and its
        // remote number carries a leading plus.
        SignalManager call = SignalManager.getSession(MainZangiActivity.getArguments().getString("com.zalrebex.wisp.AV_SESSION_ID"));
        assertEquals("+" + PEER, call.getRemoteNumber());
        assertEquals(CallingFragmentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The contact editor is reached through a system insert intent that carries the number as
        // given, without the plus.
        shadowOf(screen).clickMenuItem(R.id.add_contact_button);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(PEER, editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aBlockedPeerIsOfferedUnblockingBeforeTheMessageGoes() throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        MainApp.getInstance().getBlockListService().addNumbers(Collections.singletonList(PEER), "374");
        // Blocking completes later, so the test waits for the local block table before opening the
        // chat; otherwise the send could find PEER unblocked.
        TestServer.await(() -> MainApp.getInstance().getBlockListService().getBlockedNumber(PEER) != null);
        ConversationFragment chat = openChat(home, PEER);

        send(chat, "hello there");
        // The unblock prompt comes instead of the send, and the input keeps the typed text so
        // nothing is lost.
        AlertDialog unblock = awaitDialog(null);
        assertEquals("hello there", chat.messageInput.getText().toString());
        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the unblock, and the removal is awaited before sending again.
        TestServer.await(() -> MainApp.getInstance().getBlockListService().getBlockedNumber(PEER) == null);

        send(chat, "hello there");
        awaitEvent(PEER, "hello there");
        // Once PEER is unblocked, the same text reaches the server and the input is cleared.
        assertEquals("", chat.messageInput.getText().toString());
    }

    @Test
    public void aNonUserGetsAPaidSmsOrAnInvite() throws Exception {
        ConversationFragment chat = openChat(NOT_USER);
        send(chat, "are you there");
        // ME has no balance set yet, so accepting the paid-SMS offer leads to a follow-up dialog,
        // and the outbox stays empty.
        AlertDialog offer = awaitDialog(null);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(offer).dismiss();
        assertTrue(start.getServer().smsOutbox(NOT_USER).isEmpty());

        // A balance of 1.0 lets the same offer go through, so the exact text becomes the first
        // entry in NOT_USER's outbox.
        start.getServer().setBalance(ME, 1.0);
        send(chat, "are you there now");
        offer = awaitDialog(offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !start.getServer().smsOutbox(NOT_USER).isEmpty());
        assertEquals("are you there now", start.getServer().smsOutbox(NOT_USER).get(0));

        send(chat, "join me");
        // The neutral button on a fresh offer takes the invite path instead of a paid SMS.
        awaitDialog(offer).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The invite can start after the click returns, so the test waits with peek, which leaves
        // the intent queued for the get that follows.
        TestServer.await(() -> shadowOf(chat.getActivity()).peekNextStartedActivity() != null);
        Intent invite = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto:" + NOT_USER, invite.getDataString());
    }

    @Test
    public void theSideDrawerListsTheChatsAndSwitchesTheChat() throws Exception {
        start.getServer().registerUser(THIRD, "secret3");
        Activity home = start.launchRegistered(ME, "secret");
        start.getServer().sendText(THIRD, ME, "from the third");
        // THIRD's message creates the only stored conversation, and PEER's chat opened next is
        // never saved, so the drawer is expected to list just THIRD.
        TestServer.await(() -> MainApp.getInstance().getStorageService().getAllConversations().size() == 1);
        ConversationFragment chat = openChat(home, PEER);

        ActionsContentView drawer = (ActionsContentView) chat.getView().findViewById(R.id.chat_with_members_conteiner);
        // toggleActions opens the side drawer, whose history list is a recycler view with exactly
        // one row once loaded.
        drawer.toggleActions();
        RecyclerView chats = (RecyclerView) chat.getView().findViewById(R.id.msg_history_list_holder).findViewById(R.id.tab_sms_recycler_view);
        TestServer.await(() -> chats.getChildCount() == 1);

        // Tapping the row switches the same fragment to THIRD without reopening the screen,
        // updates the service's current conversation and closes the drawer.
        chats.getChildAt(0).performClick();
        TestServer.await(() -> THIRD.equals(chat.getJid()));
        assertEquals(THIRD, MainApp.getInstance().getMessagingService().getCurrentConversation().getJid());
        TestServer.await(() -> !drawer.isActionsShown());
    }

    @Test
    public void emoticonsGoIntoTheInputAndOutWithBackspace() throws Exception {
        ConversationFragment chat = openChat(PEER);
        chat.getView().findViewById(R.id.emotions_button).performClick();
        View panel = chat.getView().findViewById(R.id.tab_id);
        // The emoticon panel and then its grid fill after the click, so both are awaited before
        // any item is tapped.
        TestServer.await(panel::isShown);
        GridView smiles = (GridView) panel.findViewById(R.id.chat_smile_grid);
        TestServer.await(() -> smiles.getChildCount() > 0);

        // Items 0 and 7 go in as their text codes, each wrapped in an EmoticonSpan, giving two
        // spans over the four characters.
        smiles.performItemClick(smiles.getChildAt(0), 0, 0);
        smiles.performItemClick(smiles.getChildAt(7), 7, 7);
        assertEquals(":)<3", chat.messageInput.getText().toString());
        assertEquals(2, chat.messageInput.getText().getSpans(0, 4, EmoticonSpan.class).length);
        // One delete removes the whole last emoticon, both of its characters, not a single
        // character.
        panel.findViewById(R.id.delete_button).performClick();
        assertEquals(":)", chat.messageInput.getText().toString());

        chat.getView().findViewById(R.id.sendButton).performClick();
        // PEER receives the plain code, and the one row shown for it carries a single EmoticonSpan
        // again.
        awaitEvent(PEER, ":)");
        RecyclerView list = messageList(chat);
        TestServer.await(() -> list.getChildCount() == 1);
        Spanned shown = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.message_row_text)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), EmoticonSpan.class).length);
    }

    /**
     * The chat with PEER, sticker group 2 downloaded, with its emoticon and sticker panel shown.
     */
    private ConversationFragment openStickerPanel() throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        StickerService stickers = MainApp.getInstance().getStickerService();
        // Group 2 is requested with the density suffix for this screen, and the wait ends when no
        // group is still downloading.
        stickers.downloadSticker(2 + AppInitializer.getDensitySuffix(home), "2.zip", "", 2, home);
        TestServer.await(() -> stickers.getDownloadingGroups().isEmpty());
        ConversationFragment chat = openChat(home, PEER);
        chat.getView().findViewById(R.id.emotions_button).performClick();
        // The view is looked up once, when the method reference is made, and its isShown is then
        // polled.
        TestServer.await(chat.getView().findViewById(R.id.pager)::isShown);
        return chat;
    }

    /**
     * Turns the panel to the page at the position; returns its grid once it shows the number of stickers.
     */
    private static GridView stickerPage(ViewPager pages, int position, int count) throws InterruptedException {
        pages.setCurrentItem(position);
        // instantiateItem hands back the adapter's page fragment for the position, and the grid is
        // returned only once that page has a view holding the expected number of children.
        Fragment page = (Fragment) pages.getAdapter().instantiateItem(pages, position);
        TestServer.await(() -> page.getView() != null && ((GridView) page.getView()).getChildCount() == count);
        return (GridView) page.getView();
    }

    @Test
    public void stickerTabsSendAStickerAndOpenTheStore() throws Exception {
        ConversationFragment chat = openStickerPanel();
        ViewPager pages = (ViewPager) chat.getView().findViewById(R.id.pager);
        // Three pages, with the recent page at position 1 and the downloaded group at position 2
        // holding 6 stickers.
        assertEquals(3, pages.getAdapter().getCount());
        GridView group = stickerPage(pages, 2, 6);
        group.performItemClick(group.getChildAt(0), 0, 0);
        // The first sticker in the group is seen at PEER as 2/201.
        awaitEvent(PEER, "2/201");

        chat.getView().findViewById(R.id.add_new_stickers_group).performClick();
        // The add-group button opens the sticker store activity.
        assertEquals(StickersTabActivity.class.getName(), shadowOf(chat.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHiddenStickerGroupBringsTheRetryPromptOnceAndTheChatStillLoads() throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        StickerService stickers = MainApp.getInstance().getStickerService();
        stickers.downloadSticker(2 + AppInitializer.getDensitySuffix(home), "2.zip", "", 2, home);
        TestServer.await(() -> stickers.getDownloadingGroups().isEmpty());
        List<StickerGroup> groups = stickers.getStickerGroups();
        // Disabling the first stored group and saving the list means the chat opens with a group
        // it cannot show, which brings up the retry prompt.
        groups.get(0).setEnabled(false);
        stickers.saveStickerGroups(groups);
        ConversationFragment chat = openChat(home, PEER);

        AlertDialog prompt = awaitDialog(null);
        // Compared with the app's string resource rather than with literal text.
        assertEquals(chat.getString(R.string.retry_download_text), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();
        // After the prompt is dismissed, a message from PEER must still arrive as a row, which
        // shows the prompt did not stop the chat from loading.
        start.getServer().sendText(PEER, ME, "still here");
        RecyclerView list = messageList(chat);
        TestServer.await(() -> list.getChildCount() == 1);
    }

    @Test
    public void theRecentTabShowsTheSentStickersNewestFirstAndSendsOneAgain() throws Exception {
        ViewPager pages = (ViewPager) openStickerPanel().getView().findViewById(R.id.pager);
        GridView group = stickerPage(pages, 2, 6);
        // Two different stickers are sent with a second between them, so the recent page can order
        // them, and 202 is the newer one.
        group.performItemClick(group.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the user's pause between the taps
        group.performItemClick(group.getChildAt(1), 1, 1);
        awaitEvent(PEER, "2/202");

        GridView recent = stickerPage(pages, 1, 2);
        // The recent page lists the sent stickers' files, newest first.
        assertEquals(Arrays.asList("202.png", "201.png"), Arrays.asList(((File) recent.getItemAtPosition(0)).getName(), ((File) recent.getItemAtPosition(1)).getName()));
        // Resends 201 from the recent page, and because events keeps growing across polls, two
        // events with 2/201 prove the resend.
        recent.performItemClick(recent.getChildAt(1), 1, 1);
        TestServer.await(() -> {
            events.addAll(start.getServer().pollAs(PEER));
            return events.stream().filter(e -> e.contains("2/201")).count() == 2;
        });
    }

    /**
     * Lets the time pass, for the app's clock and its timers.
     */
    private static void hold(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View button, int action) {
        // A touch at the button's centre with zero times, so down and up land on the same point.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    @Test
    public void aVoiceMessageHeldLongEnoughIsSentAndPlaysFromItsRow() throws Exception {
        ConversationFragment chat = openChat(PEER);
        chat.getView().findViewById(R.id.send_voice).performClick();
        View record = chat.getView().findViewById(R.id.record_btn);
        TestServer.await(record::isShown);

        // A quick tap followed by a 1.1 s wait, and the later count of exactly one VOICE event
        // shows that this short press sends nothing.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        hold(1100);
        // the microphone: what it records goes to the recorder's file
        touch(record, MotionEvent.ACTION_DOWN);
        // The recorder's file path is read after the press starts recording, and 2048 zero bytes
        // are written there so the file is not empty.
        String path = BaseScreenFragment.getVoiceRecorder().getFilePath();
        Files.write(new File(path).toPath(), new byte[2048]);
        hold(1100);
        // Released after being held 1.1 s, and the activity the release starts is brought up by
        // followNext before the upload is awaited.
        touch(record, MotionEvent.ACTION_UP);
        start.followNext();
        awaitEvent(PEER, "VOICE");
        // Exactly one VOICE event, so the short first tap sent nothing.
        assertEquals(1, events.stream().filter(e -> e.contains("VOICE")).count());

        RecyclerView list = messageList(chat);
        // Registers a length of 1000 ms for the recorded file, so ShadowMediaPlayer can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestServer.await(() -> list.getChildCount() == 1);
        // Tapping the bubble plays the message, and the row's text then begins with the marker
        // character the test checks for.
        list.getChildAt(0).findViewById(R.id.message_row_bubble).performClick();
        TestServer.await(() -> ((TextView) list.getChildAt(0).findViewById(R.id.message_row_text)).getText().toString().startsWith("\u25A0"));
    }

    @Test
    public void aLongPressedMessageIsForwardedToTheChatPicked() throws Exception {
        start.getServer().registerUser(THIRD, "secret3");
        Activity home = start.launchRegistered(ME, "secret");
        start.getServer().sendText(THIRD, ME, "hello from the third");
        start.getServer().sendText(PEER, ME, "pass this on");
        // Two incoming messages create two stored chats, THIRD's and PEER's, so the picker later
        // lists both.
        TestServer.await(() -> MainApp.getInstance().getStorageService().getAllConversations().size() == 2);
        ConversationFragment chat = openChat(home, PEER);
        RecyclerView list = messageList(chat);
        TestServer.await(() -> list.getChildCount() == 1);

        // A long press on the bubble opens a framework AlertDialog menu, not the support one used
        // elsewhere, and its first item is taken.
        list.getChildAt(0).findViewById(R.id.message_row_bubble).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        ListView chats = (ListView) start.followNext().findViewById(android.R.id.list);
        TestServer.await(() -> chats.getChildCount() == 2);
        // The test does not fix the picker's order, so THIRD's row index is found from the
        // adapter's items.
        int third = ((Conversation) chats.getAdapter().getItem(0)).getJid().equals(THIRD) ? 0 : 1;
        chats.performItemClick(chats.getChildAt(third), third, 0);

        awaitEvent(THIRD, "pass this on");
        // After forwarding, a chat screen opens on THIRD's conversation.
        assertEquals(THIRD, ((ConversationActivity) start.followNext()).getChatFragment().getJid());
    }
}
