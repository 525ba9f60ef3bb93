/*
 * Uses the shared Start helper, which starts the test server, signs a user in before each test and
 * tears everything down after. Each test posts a notification, either directly through MainApp or
 * by having the server deliver a text. It then fires the newest notification's content intent and
 * follows the activities that intent starts. The third test builds NavigationManagerActivity and
 * NavigationManagerSplashActivity by hand. It checks that resuming the splash does not start home
 * again, while a later intent delivered through onNewIntent does start the next screen.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A tap on the app's notifications goes through NavigationManagerActivity, or, with no screen of the app open,
 * through NavigationManagerSplashActivity: a missed call to the recents tab, a message to its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagerActivityTest {
    /**
     * One Start instance per test carries the server, the started services and the open screens
     * from setUp through the test to tearDown.
     */
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        // launchSignedIn registers the number, stores it as a verified account and launches to
        // home. It returns only once the signalling service reports a connection.
        start.launchSignedIn("37499000111", "secret");
    }

    @After
    public void tearDown() throws Exception {
        // Closes the screens, stops the engine and the services before the server, and resets the
        // test database, so no state reaches the next test.
        start.stopServer();
    }

    private static void tap() throws Exception {
        // Fires the newest notification Robolectric recorded. Taking the last entry matters when
        // an earlier notification is still posted, as in the third test. An empty list throws, so
        // callers wait for a notification first.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Sending the PendingIntent only records the activity start; the caller then builds that
        // activity through followNext or getNextStartedActivity.
        shown.get(shown.size() - 1).contentIntent.send();
    }

    @Test
    public void aMissedCallOpensTheRecentsTabWhileTheAppRuns() throws Exception {
        RecentItem missed = new RecentItem();
        missed.setTitle("Missed call");
        missed.setText("+37499000222");
        // Posts the missed-call notification directly, with no call over the server.
        MainApp.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, missed);
        tap();

        // followNext settles the main looper, then builds each started activity in turn, up to
        // ten. It returns the last screen of that chain, the one NavigationManagerActivity opens.
        Activity home = start.followNext();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aMessageOpensItsChatThroughTheSplashWhenNoScreenIsOpen() throws Exception {
        start.getServer().registerUser("37499000222", "secret2");
        // Closing every screen first makes the tap go through the splash rather than the
        // running-app path.
        start.closeScreens();
        start.getServer().sendText("37499000222", "37499000111", "hello");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message arrives over the server on other threads, so the test polls until a
        // notification is recorded before tapping.
        TestServer.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        tap();

        Activity reached = start.followNext();
        assertTrue(String.valueOf(reached), reached instanceof ConversationActivity);
        TextView title = (TextView) reached.findViewById(R.id.conversation_header_title);
        // The chat fills its header and messages asynchronously. The wait ends only when a message
        // row exists and the header shows the sender's number.
        TestServer.await(() -> reached.findViewById(R.id.message_row_text) != null && "+37499000222".equals(title.getText().toString()));
        assertEquals("hello", ((TextView) reached.findViewById(R.id.message_row_text)).getText().toString());
    }

    /** The intent that the tapped notification's NavigationManagerActivity hands to the splash. */
    private Intent tapThroughToTheSplash() throws Exception {
        tap();
        // Builds the NavigationManagerActivity the tap started, with its intent, then settles so
        // it can start the splash. The intent returned below is the splash's, not yet built.
        Robolectric.buildActivity(NavigationManagerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        start.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theSplashRoutesAnActionOnceAndANewNotificationsAction() throws Exception {
        start.getServer().registerUser("37499000222", "secret2");
        start.closeScreens();
        RecentItem missed = new RecentItem();
        missed.setTitle("Missed call");
        missed.setText("+37499000222");
        MainApp.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, missed);
        ActivityController<NavigationManagerSplashActivity> splash = Robolectric.buildActivity(NavigationManagerSplashActivity.class, tapThroughToTheSplash()).setup();
        start.settle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The missed-call action reaches home as an int extra under AppConstants.zangiAction; 0 is
        // what a missing extra would read as.
        assertEquals(NavigationManagerSplashActivity.ACTION_SHOW_MISSED_CALL, home.getIntExtra(AppConstants.zangiAction, 0));

        // Back from home shows the splash again: home is not reopened
        splash.pause().stop();
        // Replays the return from home. A null next activity shows the splash did not route the
        // same action a second time.
        splash.restart().resume();
        start.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a message's notification tapped while the splash runs opens its chat
        start.getServer().sendText("37499000222", "37499000111", "hello");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected, the earlier missed call and the new message; tap takes
        // the newer one.
        TestServer.await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        Intent message = tapThroughToTheSplash();
        splash.pause();
        // The new intent is delivered between pause and resume, as Android does for a running
        // activity.
        splash.newIntent(message);
        splash.resume();
        start.settle();
        home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chat route arrives as a serializable NavigationAction extra, unlike the int action
        // used for the missed call.
        assertEquals(NavigationAction.SHOW_CHAT, home.getSerializableExtra("com.zalrebex.wisp.NAVIGATION_TYPE"));
    }
}
