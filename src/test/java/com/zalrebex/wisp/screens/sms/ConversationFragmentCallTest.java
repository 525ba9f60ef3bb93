/*
 * Places a video call from an open chat and checks both the local call session and what the other
 * user receives. setUp registers the peer, grants the microphone permission and reports a camera.
 * The test signs in, sets the current conversation, shows the chat screen, and sends the chat's
 * call broadcast with the video flag. It then finds the session by the id handed to the calling
 * screen and checks its media type and remote jid. Finally it polls the server as the peer until
 * the first event arrives, which must be an incoming video invite.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.BaseCallScreen;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.SignalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A video call from the open chat (its call request, an in-app broadcast, with VIDEO_CALL) is placed as SignalManager creates it: a video
 * session, whose invite reaches the other user as a video call.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentCallTest {
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser("37499000222", "peer");
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so the call path finds a microphone permission and a camera feature.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void tearDown() throws Exception {
        // The call is ended before the server stops.
        start.endCall();
        start.stopServer();
    }

    @Test
    public void aVideoCallFromTheChatIsPlacedAsAVideoSession() throws Exception {
        start.launchSignedIn("37499000111", "secret");
        // The current conversation is set first, so the chat screen opens with 37499000222.
        MainApp.getInstance().getMessagingService().setCurrentConversation(
                MainApp.getInstance().getStorageService().getOrCreateConversation("37499000222"));
        MainApp.getInstance().getScreenService().show(ConversationFragment.class);
        Activity chat = start.followNext();
        assertTrue(String.valueOf(chat), chat instanceof ConversationActivity);

        // The broadcast stays inside the process. The number is sent with "+", while the session's
        // remote jid is expected without it.
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("com.zalrebex.wisp.MAKE_CALL_RECIVER")
                .putExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER", "+37499000222").putExtra("com.zalrebex.wisp.VIDEO_CALL", true));
        assertTrue(start.followNext() instanceof CallingFragmentActivity);
        // The session is looked up by the id passed in the calling screen's arguments.
        SignalManager call = SignalManager.getSession(MainZangiActivity.getArguments().getString(BaseCallScreen.SESSION_ID_KEY));
        assertEquals(MediaType.Video, call.getMediaType());
        assertEquals("37499000222", call.getRemoteJid());
        // The deadline is checked after every poll. If no invite arrives within ten seconds, the
        // test fails instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        List<String> events;
        do {
            events = start.getServer().pollAs("37499000222");
            assertTrue("no invite", System.currentTimeMillis() < end);
        } while (events.isEmpty());
        // Only the first polled event is checked. It must be an INCOMING event flagged as video.
        assertTrue(events.get(0), events.get(0).contains("\"event\":\"INCOMING\"") && events.get(0).contains("\"video\":true"));
    }
}
