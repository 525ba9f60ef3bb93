/*
 * Exercises the chat screen with ME signed in, while PEER, and in one test THIRD, act through the
 * server. openChat launches the home screen, has PEER send a first message, taps the row it
 * creates and waits for that text in the opened chat. The new-chat tests instead start from the
 * chats tab's button and pick a typed number or a phone contact in the picker. View texts are
 * gathered by walking the window's whole view tree, and effects on the peer's side are checked
 * through events awaited from PEER's polling. The tests cover message states, typing and presence,
 * the peer's profile name, receiver registration while switching chats, and new chats.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.service.impl.ContactServiceImplTest.PhoneContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import shared.ui.actionscontentview.ActionsContentView;
import stubs.server.ReplacementServer;

/**
 * The chat screen, opened from the chats tab, with the other user played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";
    private static final String THIRD = "37499000333";

    private final Start start = new Start();
    private ReplacementServer server;
    /**
     * A field of the test instance, so each test starts with an empty list that all its
     * awaitPeerEvent calls share.
     */
    private final List<String> peerEvents = new ArrayList<>();
    /**
     * Kept so a test can also check the chats list on the home screen after opening a chat.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(PEER, "secret2");
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
        // The contact rows are static, so they are cleared to keep one test's contacts out of the
        // next.
        PhoneContactsProvider.rows.clear();
    }

    /**
     * The chat with PEER, opened by a tap on the row its first message made in the chats tab.
     */
    private ConversationActivity openChat(String firstMessage) throws Exception {
        home = start.launchRegistered(ME, "secret");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        server.sendText(PEER, ME, firstMessage);
        // A single row appearing shows PEER's first message has created the conversation.
        TestServer.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        ConversationActivity chat = (ConversationActivity) start.followNext();
        TestServer.await(() -> rows(chat, R.id.message_row_text).contains(firstMessage));
        return chat;
    }

    /**
     * The texts of the views with this id on the screen, top to bottom.
     */
    private static List<String> rows(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        // Starting at the decor view includes the toolbar and every fragment in the search.
        collect(screen.getWindow().getDecorView(), id, texts);
        return texts;
    }

    /**
     * Depth-first in child order. A view is added only when it is a TextView carrying the id.
     */
    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /**
     * Waits until PEER's client has been sent an event holding all the parts; returns it.
     */
    private String awaitPeerEvent(String... parts) throws InterruptedException {
        return TestServer.awaitEvent(server, PEER, peerEvents, parts);
    }

    private static String lastInfo(Activity chat) {
        // The last info row belongs to the newest message. An empty list throws rather than
        // returning null.
        List<String> info = rows(chat, R.id.message_row_info);
        return info.get(info.size() - 1);
    }

    @Test
    public void sentTextIsShownRelayedAndGoesSentDeliveredSeen() throws Exception {
        ConversationActivity chat = openChat("Hi");
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Fine, thanks");
        chat.findViewById(R.id.sendButton).performClick();
        TestServer.await(() -> rows(chat, R.id.message_row_text).contains("Fine, thanks"));
        String sent = awaitPeerEvent("TXT_MESSAGE", "Fine, thanks", "\"from\":\"" + ME);
        // Pulls the msgId value out of the event JSON, so "msgId":"abc" gives abc.
        String msgId = sent.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
        // One check mark means sent, two mean delivered, and then the message_seen text follows.
        TestServer.await(() -> lastInfo(chat).endsWith("\u2713"));

        // PEER acknowledges delivery and then seen, each keyed by msgId and addressed from ME.
        server.sendAsUser(PEER, "delivery", "{\"msgId\":\"" + msgId + "\",\"from\":\"" + ME + "\"}");
        TestServer.await(() -> lastInfo(chat).endsWith("\u2713\u2713"));
        server.sendAsUser(PEER, "seen", "{\"msgId\":\"" + msgId + "\",\"from\":\"" + ME + "\"}");
        TestServer.await(() -> lastInfo(chat).endsWith(chat.getString(R.string.message_seen)));
    }

    @Test
    public void textReceivedWithTheChatOpenIsAddedAndMarkedSeen() throws Exception {
        ConversationActivity chat = openChat("Hi");
        String msgId = server.sendText(PEER, ME, "Are you there?");
        TestServer.await(() -> rows(chat, R.id.message_row_text).contains("Are you there?"));
        // Because the chat is open, the app must send a seen event for the id that sendText
        // returned.
        awaitPeerEvent("ZLMessage_SEEN", msgId);
    }

    @Test
    public void peersTypingAndOnlineStatusShowInTheTitle() throws Exception {
        server.pollAs(PEER); // PEER's client is on line
        ConversationActivity chat = openChat("Hi");
        View typing = chat.findViewById(R.id.incrementing_box_animation);
        // The typing notice names ME as the jid it is meant for.
        server.sendAsUser(PEER, "composing", "{\"jid\":\"" + ME + "\"}");
        TestServer.await(() -> typing.getVisibility() == View.VISIBLE);
        TestServer.await(() -> chat.getString(R.string.online).equals(
                ((TextView) chat.findViewById(R.id.conversation_header_subtitle)).getText().toString()));
    }

    @Test
    public void peersNameOnTheServerShowsInTheChatTitleAndTheChatsRow() throws Exception {
        server.setProfile(PEER, "Bob", "Brown", "4711");
        // A one-byte avatar object is enough for the avatar download to take place.
        server.putObject("whitel/wisp/wispprofile/" + PEER + "/avatar", new byte[] {1});
        ConversationActivity chat = openChat("Hi");
        TextView title = (TextView) chat.findViewById(R.id.conversation_header_title);
        // the chat fetches its peer's profile; the avatar's download (the SDK's started service) tells the screens
        for (int i = 0; i < 20 && !"Bob Brown".equals(title.getText().toString()); i++) {
            start.settle();
        }
        assertEquals("Bob Brown", title.getText().toString());
        // The chats row on the home screen must show the same name as the only title.
        TestServer.await(() -> rows(home, R.id.conversation_row_title).equals(Collections.singletonList("Bob Brown")));
    }

    /**
     * The chat screen's receivers registered for the action.
     */
    private static long chatReceivers(String action) {
        // Counts only receivers whose class name starts with ConversationFragment's name followed
        // by "$", that is, its nested and anonymous classes.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).stream()
                .filter(receiver -> receiver.getClass().getName().startsWith(ConversationFragment.class.getName() + "$")).count();
    }

    @Test
    public void chatsSwitchedQuicklyInTheDrawerListenOnce() throws Exception {
        server.registerUser(THIRD, "secret3");
        ConversationActivity chat = openChat("Hi");
        server.sendText(THIRD, ME, "Hello");
        ConversationFragment fragment = chat.getChatFragment();
        ((ActionsContentView) fragment.getView().findViewById(R.id.chat_with_members_conteiner)).toggleActions();
        RecyclerView chats = (RecyclerView) fragment.getView().findViewById(R.id.msg_history_list_holder).findViewById(R.id.tab_sms_recycler_view);
        TestServer.await(() -> chats.getChildCount() == 2);
        // The two rows have no fixed order, so THIRD's row is found by its title.
        int third = row(chats, 0, R.id.conversation_row_title).contains(THIRD) ? 0 : 1;
        View thirdRow = chats.getChildAt(third);
        View peerRow = chats.getChildAt(1 - third);

        thirdRow.performClick();
        // The first click's background thread is saved before the second click replaces the field.
        Thread first = fragment.backgroundThread;
        peerRow.performClick();
        first.join();
        fragment.backgroundThread.join();
        // Joining both threads and then idling the main looper lets every registration and
        // unregistration finish. One receiver left shows the quick switch did not leave a
        // duplicate listening.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chatReceivers("com.zalrebex.wisp.XMPP_MESSAGES_UPDATE"));
    }

    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first Toolbar found, or null if there is none. The
     * chat's menu is read from it.
     */
    private static Toolbar actionBar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = actionBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens a new chat from the chats tab's button: the chat screen with the contact picker.
     */
    private ConversationActivity newChat(Activity home) throws Exception {
        // The tab layout is static; tab 0 is the chats tab that carries the fab.
        HomeActivity.tabLayout.getTabAt(0).select();
        home.findViewById(R.id.fabButton).performClick();
        ConversationActivity chat = (ConversationActivity) start.followNext();
        // A visible list_layout means the chat opened with the contact picker.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.list_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the picker's panel has slid
        return chat;
    }

    /**
     * Taps the picker's row that passes the test, once the row is there.
     */
    private static void tapRow(ListView contacts, Predicate<ContactWrapper> test) throws InterruptedException {
        // A one-element array lets the lambda write the index. Each poll rescans every row and
        // keeps the last match.
        int[] found = {-1};
        TestServer.await(() -> {
            for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
                found[0] = test.test((ContactWrapper) contacts.getAdapter().getItem(i)) ? i : found[0];
            }
            return found[0] >= 0;
        });
        contacts.performItemClick(null, found[0], 0);
    }

    /**
     * Confirms the number chosen in the picker and waits for the chat with it.
     */
    private static void confirmAndAwaitChat(ConversationActivity chat, Menu menu, String jid) throws InterruptedException {
        ViewGroup chosen = (ViewGroup) chat.findViewById(R.id.group_chat_members_layout);
        // One chip in the chosen-members layout means the pick was taken.
        TestServer.await(() -> chosen.getChildCount() == 1);
        menu.performIdentifierAction(R.id.confirm_button, 0);
        // The chat is open with the contact once the messaging service's current jid is that
        // contact and the picker is hidden.
        TestServer.await(() -> jid.equals(App.getInstance().getMessagingService().getCurrentJid())
                && chat.findViewById(R.id.list_layout).getVisibility() == View.GONE);
    }

    @Test
    public void newChatFromTheChatsTabButtonWithATypedNumberTheServerKnows() throws Exception {
        ConversationActivity chat = newChat(start.launchRegistered(ME, "secret"));
        Menu menu = actionBar(chat.getWindow().getDecorView()).getMenu();
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search))).setQuery("+" + PEER, false);
        // the server is asked whether the number is a user's; it is, and is chosen
        tapRow((ListView) chat.findViewById(R.id.contact_list_view), row -> ("+" + PEER).equals(row.getNotFoundObj()));
        confirmAndAwaitChat(chat, menu, PEER);
        TextView title = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_header_title);
        // The title shows the number with the "+" it was typed with.
        TestServer.await(() -> title.isShown() && ("+" + PEER).equals(title.getText().toString()));
    }

    @Test
    public void newChatWithAContactOfOneNumberOrOfSeveral() throws Exception {
        // Each row is an id, a name and a number. Bob's two rows share id 2, so he is one contact
        // with two numbers.
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "+374 99 000222"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "+374 99 000333"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "+374 99 000444"});
        // Registers the provider under the contacts authority so the app's contact queries reach
        // these rows.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        server.registerUser("37499000333", "secret3");
        server.registerUser("37499000444", "secret4");
        Activity home = start.launchRegistered(ME, "secret");
        // the home screen syncs the contacts once the engine has signed in
        TestServer.await(() -> App.getInstance().getContactService().getZangiContactsCount() == 2);

        ConversationActivity chat = newChat(home);
        tapRow((ListView) chat.findViewById(R.id.contact_list_view), row -> row.getContactObj() != null && "Anna".equals(row.getContactObj().getName()));
        confirmAndAwaitChat(chat, actionBar(chat.getWindow().getDecorView()).getMenu(), PEER);
        // The screens are closed and the app relaunched, so the second new chat starts from a
        // fresh home screen.
        start.closeScreens();

        home = start.launch();
        chat = newChat(home);
        tapRow((ListView) chat.findViewById(R.id.contact_list_view), row -> row.getContactObj() != null && "Bob".equals(row.getContactObj().getName()));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Bob has two numbers, so a dialog asks which to use. Item 1 is expected to lead to
        // 37499000444, his second number.
        choose.getListView().performItemClick(null, 1, 1);
        confirmAndAwaitChat(chat, actionBar(chat.getWindow().getDecorView()).getMenu(), "37499000444");
    }
}
