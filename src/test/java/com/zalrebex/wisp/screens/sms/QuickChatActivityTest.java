/*
 * Checks quick chat: with the screen locked, a received text opens a popup that shows it and sends
 * a reply. The test signs in, closes the screens, then fakes a running task based on HomeActivity
 * and a locked keyguard. PEER's text then has to start QuickChatActivity. Sending "yes" from the
 * popup has to finish it and reach PEER within ten seconds.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * With the screen locked and quick chat on, a message received brings up the quick chat popup over the lock screen
 * (NativeService); a reply from it reaches the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickChatActivityTest {
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser("37499000222", "peer");
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    @Test
    public void aMessageWhileLockedShowsTheQuickChatWhichReplies() throws Exception {
        start.launchSignedIn("37499000111", "secret");
        start.closeScreens();
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomeActivity.class);
        // The running task list holds one task whose base activity is HomeActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Restricted input mode is how the keyguard reads as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        start.getServer().sendText("37499000222", "37499000111", "are you there?");
        // Waits until the app has asked to start an activity, which followNext then builds.
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity popup = start.followNext();
        assertTrue(String.valueOf(popup), popup instanceof QuickChatActivity);
        assertEquals("are you there?", ((TextView) popup.findViewById(R.id.quick_chat_text)).getText().toString());

        ((EditText) popup.findViewById(R.id.quick_chat_reply)).setText("yes");
        popup.findViewById(R.id.quick_chat_send).performClick();
        assertTrue(popup.isFinishing());
        long end = System.currentTimeMillis() + 10000;
        // Each pass polls PEER's events and checks them for the reply; the assert fails the test
        // once ten seconds have passed without it.
        while (!String.valueOf(start.getServer().pollAs("37499000222")).contains("\"msg\":\"yes\"")) {
            assertTrue("reply not relayed", System.currentTimeMillis() < end);
            TestServer.await(() -> true);
            Thread.sleep(50);
        }
    }
}
