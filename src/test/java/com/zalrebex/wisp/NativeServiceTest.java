/*
 * Plays an incoming call end to end under Robolectric, with the test server acting as the peer.
 * The server sends call commands addressed to the signed-in user, and the tests wait for
 * NativeService's foreground notification and press its actions. They then check the call events
 * the server reports, the call screen, and the recents and notifications left behind. setUp
 * registers the peer before signing in, and tearDown ends any call before the server stops.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.signal.SignalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;

/**
 * An incoming call, the other user played through the replacement server: the engine's invite reaches
 * NativeService, which rings, shows the call screen and the call notification, whose actions answer or decline;
 * unanswered, the call leaves a missed-call notification and a recents entry.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";

    private final Start start = new Start();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(PEER, "peer");
        // Grants the microphone permission before the app is launched.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.launchSignedIn(ME, "secret");
    }

    @After
    public void tearDown() throws Exception {
        start.endCall();
        start.stopServer();
    }

    /**
     * Sends a command as the peer with a JSON body naming the call and this user; call("c1",
     * "callInvite") sends {"callId":"c1","to":"37499000111"}.
     */
    private void call(String callId, String command) throws Exception {
        server.sendAsUser(PEER, command, "{\"callId\":\"" + callId + "\",\"to\":\"" + ME + "\"}");
    }

    /**
     * Waits for all three conditions before reading the notification: a call is active, the
     * service exists, and its foreground notification is posted. Otherwise the shadow could be
     * read while the service is still null.
     */
    private Notification ringing() throws Exception {
        TestServer.await(() -> SignalManager.isInCall() && start.getService(NativeService.class) != null
                && shadowOf(start.getService(NativeService.class)).getLastForegroundNotification() != null);
        return shadowOf(start.getService(NativeService.class)).getLastForegroundNotification();
    }

    /**
     * Takes the first entry of getRecentItems(false) as the record of the call that just ended.
     */
    private static RecentItem lastRecent() {
        return App.getInstance().getRecentService().getRecentItems(false).get(0);
    }

    @Test
    public void anIncomingCallRingsShowsItsScreenAndIsAnsweredFromItsNotification() throws Exception {
        call("c1", "callInvite");
        Notification notification = ringing();
        TestServer.awaitCallEvent(server, PEER, "RINGING");
        Activity screen = start.followNext();
        assertTrue(screen instanceof CallingFragmentActivity);
        // The tests press action 0 to answer and action 1 to decline.
        assertEquals(2, notification.actions.length);

        notification.actions[0].actionIntent.send();
        start.followNext();
        TestServer.awaitCallEvent(server, PEER, "CONNECTED");
        // Once connected, the info text becomes a running timer; the pattern matches only 00:00 to
        // 00:09, so the check must pass within ten seconds.
        TestServer.await(() -> ((TextView) screen.findViewById(R.id.view_call_trying_textView_info)).getText().toString().matches("00:0\\d"));

        call("c1", "callHangup");
        TestServer.await(() -> !SignalManager.isInCall());
        assertEquals(RecentItem.CallType.INCOMING, lastRecent().getType());
        // The recent entry carries the number with a plus: PEER 37499000222 is stored as
        // +37499000222.
        assertEquals("+" + PEER, lastRecent().getNumber());
    }

    @Test
    public void anUnansweredCallIsMissedAndADeclinedOneIsNot() throws Exception {
        call("c1", "callInvite");
        ringing();
        // The peer hangs up before any answer, which makes this call MISSED.
        call("c1", "callHangup");
        TestServer.await(() -> !SignalManager.isInCall());
        assertEquals(RecentItem.CallType.MISSED, lastRecent().getType());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification missed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("+" + PEER, missed.extras.getString(Notification.EXTRA_TEXT));

        // A new call id, c2, is declined through action 1; the server then sees TERMINATED and the
        // recent entry is INCOMING, not MISSED.
        call("c2", "callInvite");
        ringing().actions[1].actionIntent.send();
        start.followNext();
        TestServer.awaitCallEvent(server, PEER, "TERMINATED");
        TestServer.await(() -> !SignalManager.isInCall());
        assertEquals(RecentItem.CallType.INCOMING, lastRecent().getType());
        // Fails if getRecentItems(true) holds more than one entry after both calls.
        assertFalse(App.getInstance().getRecentService().getRecentItems(true).size() > 1);
    }
}
