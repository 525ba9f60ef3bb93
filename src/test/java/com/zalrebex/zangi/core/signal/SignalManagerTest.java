/*
 * Tests the static registry of calls in SignalManager. A call made by createCall can be found by
 * its session id and counts as active until removeSession is called. Engine events passed to
 * onCallEvent update the matching call and go out as invite broadcasts. Because the registry is
 * static, tearDown removes the test's call so it cannot leak into the next test.
 */
package com.zalrebex.zangi.core.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.media.MediaType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The registry of active calls and the engine's call events.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalManagerTest {
    /**
     * The call the test made, kept so tearDown can remove it even when an assertion fails.
     */
    private SignalManager call;

    @After
    public void tearDown() {
        SignalManager.removeSession(call);
    }

    @Test
    public void aCallIsActiveFromCreationUntilRemoved() {
        assertFalse(SignalManager.isInCall());
        // The new call is registered at once, so the active count and isInCall change with no
        // other step.
        call = SignalManager.createCall(MediaType.AudioVideo, "37499000222", 7L);

        assertSame(call, SignalManager.getSession(call.getSessionId()));
        assertEquals(1, SignalManager.getActiveCallCount());
        assertTrue(SignalManager.isInCall());
        assertTrue(call.isOutgoing());

        SignalManager.removeSession(call);
        assertNull(SignalManager.getSession(call.getSessionId()));
        assertEquals(0, SignalManager.getActiveCallCount());
        assertFalse(SignalManager.isInCall());
    }

    @Test
    public void anEngineEventUpdatesTheCallAndReachesTheAppAsAnInviteEvent() {
        call = SignalManager.createCall(MediaType.AudioVideo, "37499000222", 7L);
        assertFalse(call.isAnswered());

        SignalManager.onCallEvent(call.getSessionId(), InviteEventType.CONNECTED, "answered");
        SignalManager.onCallEvent(call.getSessionId(), InviteEventType.REMOTE_HOLD, null);
        // An event for a session id that is not registered sends no broadcast, which is why two
        // intents are expected and not three.
        SignalManager.onCallEvent("gone", InviteEventType.TERMINATED, null);

        assertTrue(call.isAnswered());
        // A CONNECTED event marks the call both answered and started.
        assertTrue(call.isStarted());
        assertTrue(call.isRemoteHold());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.zalrebex.wisp.ACTION_INVITE_EVENT", sent.get(0).getAction());
        ZangiInviteEventArgs args = sent.get(0).getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
        // Writing the args into a parcel and reading them back checks that every field survives
        // the trip an intent extra makes when it is delivered.
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ZangiInviteEventArgs received = ZangiInviteEventArgs.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(call.getSessionId(), received.getSessionId());
        assertEquals(InviteEventType.CONNECTED, received.getInviteType());
        assertEquals(MediaType.AudioVideo, received.getMediaType());
        assertEquals("answered", received.getDetails());
    }
}
