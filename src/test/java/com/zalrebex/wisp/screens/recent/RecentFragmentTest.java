/*
 * Each test starts the test server with 37499000222 registered and the microphone granted, signs
 * in as 37499000111 and moves the home pager to index 1. The first test seeds two recents before
 * launch and the second drives the dialer. Both end by awaiting the server's INCOMING event for
 * 37499000222, which shows that the call went out to that number.
 */
package com.zalrebex.wisp.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's recents tab: the calls newest first, a tap calls the number back; its button opens the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser("37499000222", "peer");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        start.endCall();
        start.stopServer();
    }

    /**
     * Writes straight to storage; it must run before launch for the tab to list the items.
     */
    private static void saveRecent(String number, long date, RecentItem.CallType type) {
        RecentItem recent = new RecentItem();
        recent.setNumber(number);
        recent.setDate(date);
        recent.setType(type);
        App.getInstance().getStorageService().saveRecent(recent);
    }

    @Test
    public void theCallsAreListedNewestFirstAndATapCallsBack() throws Exception {
        long now = System.currentTimeMillis();
        // One minute ago against one second ago: the missed call from 222 is newer, so it is
        // expected in row 0.
        saveRecent("+37499000333", now - 60000, RecentItem.CallType.OUTGOING);
        saveRecent("+37499000222", now - 1000, RecentItem.CallType.MISSED);
        Activity home = start.launchSignedIn("37499000111", "secret");
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // The list view may not exist before the tab is shown, and it fills asynchronously, so
        // both are polled.
        TestServer.await(() -> home.findViewById(android.R.id.list) != null
                && ((ListView) home.findViewById(android.R.id.list)).getCount() == 2);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // laid out as the window lays it out: each row spans the list
        start.settle();
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
        assertEquals("+37499000222", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString()
                .startsWith(home.getString(R.string.string_call_missed)));
        assertEquals("+37499000333", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // Row 0 is the missed call from 37499000222, so the tap calls that number back.
        shadowOf(list).performItemClick(0);
        assertTrue(start.followNext() instanceof CallingFragmentActivity);
        TestServer.awaitCallEvent(start.getServer(), "37499000222", "INCOMING");
    }

    @Test
    public void theDialerCallsTheNumberTyped() throws Exception {
        Activity home = start.launchSignedIn("37499000111", "secret");
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        home.findViewById(R.id.fabButton).performClick();
        Activity dialer = start.followNext();
        assertTrue(dialer instanceof ScreenDialerActivity);
        ((TextView) dialer.findViewById(R.id.dialer_number)).setText("099000222");
        dialer.findViewById(R.id.dialer_call).performClick();
        // The dialer finishes as it hands the call to the calling screen.
        assertTrue(dialer.isFinishing());
        assertTrue(start.followNext() instanceof CallingFragmentActivity);
        TestServer.awaitCallEvent(start.getServer(), "37499000222", "INCOMING");
    }
}
