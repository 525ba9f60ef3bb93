/*
 * Checks the home screen's chats tab through the Start helper, which owns the replacement server
 * and launches the app. Each test starts the server in setUp, registers the other users and stops
 * it in tearDown. The first test has PEER and THIRD write to ME, then checks the order of rows,
 * their unread counts, text and time. It then filters the list by search, opens a chat and deletes
 * the chats one at a time and then all at once. The second test checks that texts received with no
 * chat open raise the unread count on the tab badge and post a notification.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.extended.BadgeView;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import stubs.server.ReplacementServer;

/**
 * The chats tab of the home screen, with the other users played through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";
    private static final String THIRD = "37499000333";

    /**
     * Start supplies the server and the launched app; ME is registered through launchRegistered
     * rather than here.
     */
    private final Start start = new Start();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(PEER, "secret2");
        server.registerUser(THIRD, "secret3");
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    /**
     * position is an index among the list's on-screen children, so 0 is the top row.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, which confirms the deletion the last
     * action asked for.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsChatsNewestFirstFiltersOpensAndDeletesThem() throws Exception {
        AppCompatActivity home = (AppCompatActivity) start.launchRegistered(ME, "secret");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        server.sendText(PEER, ME, "Hello");
        // PEER's row must appear before THIRD writes, so THIRD's messages are newer.
        TestServer.await(() -> list.getChildCount() == 1);
        server.sendText(THIRD, ME, "Hi");
        String last = server.sendText(THIRD, ME, "Are you there?");
        // THIRD's chat moves to the top with its two unread messages.
        TestServer.await(() -> list.getChildCount() == 2 && row(list, 0, R.id.conversation_row_unread).equals("2"));
        assertTrue(row(list, 0, R.id.conversation_row_title).contains(THIRD));
        assertEquals("Are you there?", row(list, 0, R.id.conversation_row_subtitle));
        long time = MainApp.getInstance().getStorageService().getMessageByMsgId(last).getTime();
        // The row shows the last message's time in the device's time format.
        assertEquals(DateFormat.getTimeFormat(home).format(new Date(time)), row(list, 0, R.id.conversation_row_time));
        assertEquals("Hello", row(list, 1, R.id.conversation_row_subtitle));
        assertEquals("1", row(list, 1, R.id.conversation_row_unread));

        // The chats tab is selected and the looper idled so that its search item is in the toolbar
        // menu.
        HomeActivity.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("222", false);
        TestServer.await(() -> list.getChildCount() == 1 && row(list, 0, R.id.conversation_row_subtitle).equals("Hello"));
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // Tapping the row made PEER the current chat as the conversation screen was started.
        assertEquals(PEER, MainApp.getInstance().getMessagingService().getCurrentJid());
        TestServer.await(() -> list.getChildCount() == 2);
        // PEER's chat, the second row again, shows no unread count once opened.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.conversation_row_unread).getVisibility());

        // A long press on the top row, once confirmed, deletes that chat; the menu item then
        // deletes the rest, again after a confirm.
        list.getChildAt(0).performLongClick();
        confirm();
        TestServer.await(() -> list.getChildCount() == 1);
        shadowOf(home).clickMenuItem(R.id.delete_history_list);
        confirm();
        TestServer.await(() -> list.getChildCount() == 0);
        assertTrue(MainApp.getInstance().getStorageService().getAllConversations().isEmpty());
    }

    @Test
    public void textReceivedWithTheChatClosedIsNotifiedAndCountedOnTheTab() throws Exception {
        Activity home = start.launchRegistered(ME, "secret");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        ViewGroup chatsTab = (ViewGroup) HomeActivity.tabLayout.getTabAt(0).getCustomView();
        BadgeView badge = null;
        // The badge is the BadgeView among the tab's children; if there are several, the last one
        // wins.
        for (int i = 0; i < chatsTab.getChildCount(); i++) {
            badge = chatsTab.getChildAt(i) instanceof BadgeView ? (BadgeView) chatsTab.getChildAt(i) : badge;
        }
        // Copied into a final variable so the wait's lambda can use it.
        BadgeView tabBadge = badge;
        server.sendText(PEER, ME, "Hello");
        server.sendText(PEER, ME, "Anyone home?");
        TestServer.await(() -> list.getChildCount() == 1 && row(list, 0, R.id.conversation_row_unread).equals("2"));
        TestServer.await(() -> "2".equals(tabBadge.getText().toString()) && tabBadge.getVisibility() == View.VISIBLE);

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification shows the latest text received.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Anyone home?", shadowOf(notification).getContentText());
    }
}
