package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.MenuItemCompat;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/**
 * The chat screen, opened from the chats tab, with the other user played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";

    private final Start start = new Start();
    private ReplacementServer server;
    private final List<String> peerEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(PEER, "secret2");
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    /**
     * The chat with PEER, opened by a tap on the row its first message made in the chats tab.
     */
    private ConversationActivity openChat(String firstMessage) throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        server.sendText(PEER, ME, firstMessage);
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
        collect(screen.getWindow().getDecorView(), id, texts);
        return texts;
    }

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
        String[] found = new String[1];
        TestServer.await(() -> {
            peerEvents.addAll(server.pollAs(PEER));
            for (String event : peerEvents) {
                boolean all = true;
                for (String part : parts) {
                    all &= event.contains(part);
                }
                if (all) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String lastInfo(Activity chat) {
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
        String msgId = sent.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
        TestServer.await(() -> lastInfo(chat).endsWith("\u2713"));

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
        awaitPeerEvent("ZLMessage_SEEN", msgId);
    }

    @Test
    public void peersTypingAndOnlineStatusShowInTheTitle() throws Exception {
        server.pollAs(PEER); // PEER's client is on line
        ConversationActivity chat = openChat("Hi");
        View typing = chat.findViewById(R.id.incrementing_box_animation);
        server.sendAsUser(PEER, "composing", "{\"jid\":\"" + ME + "\"}");
        TestServer.await(() -> typing.getVisibility() == View.VISIBLE);
        TestServer.await(() -> chat.getString(R.string.online).equals(
                ((TextView) chat.findViewById(R.id.conversation_header_subtitle)).getText().toString()));
    }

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

    @Test
    public void newChatFromTheChatsTabButtonWithATypedNumberTheServerKnows() throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        HomeActivity.tabLayout.getTabAt(0).select();
        home.findViewById(R.id.fabButton).performClick();
        ConversationActivity chat = (ConversationActivity) start.followNext();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.list_layout).getVisibility());

        Menu menu = actionBar(chat.getWindow().getDecorView()).getMenu();
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search))).setQuery("+" + PEER, false);
        ListView contacts = (ListView) chat.findViewById(R.id.contact_list_view);
        TestServer.await(() -> ("+" + PEER).equals(((ContactWrapper) contacts.getAdapter().getItem(contacts.getAdapter().getCount() - 1)).getNotFindedObj()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the picker's panel has slid
        contacts.performItemClick(null, contacts.getAdapter().getCount() - 1, 0);
        // the server is asked whether the number is a user's; it is, and is chosen
        ViewGroup chosen = (ViewGroup) chat.findViewById(R.id.group_chat_members_layout);
        TestServer.await(() -> chosen.getChildCount() == 1);
        menu.performIdentifierAction(R.id.confirm_button, 0);
        TestServer.await(() -> PEER.equals(App.getInstance().getMessagingService().getCurrentJid())
                && chat.findViewById(R.id.list_layout).getVisibility() == View.GONE);
    }
}
