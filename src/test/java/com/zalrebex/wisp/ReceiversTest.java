/*
 * Sends system broadcasts to the application and checks what the app's receivers broadcast in
 * turn, using Robolectric's record of broadcast intents. The main looper is advanced to run both
 * delivery and delayed work. An SMS PDU is assembled by hand so the SMS receiver parses real
 * bytes. WakeUpActivity is built directly to check its window flags and its two ways of closing.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Used both to send broadcasts and, through its shadow, to read back every broadcast sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void smsWithCodeWordBecomesPinBroadcast() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("Your Wisp code is 4821")});
        app.sendBroadcast(sms);
        // Broadcast delivery is posted to the main looper, so nothing is received until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) throws if no pin broadcast was sent, so the test fails there.
        Intent pin = sent("com.zalrebex.wisp.pin_from_sms_receiver").get(0);
        assertEquals(app.getPackageName(), pin.getPackage());
        assertEquals("4821", pin.getStringExtra(AppConstants.pinCodeFromSmsAction));
    }

    @Test
    public void networkChangeSendsHeartbeatsAfterTwoSeconds() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling 1999 ms and then 1 ms more pins the delay at exactly 2000 ms: no heartbeat at
        // 1999 ms, one of each kind at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(sent("com.google.android.intent.action.GTALK_HEARTBEAT").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, sent("com.google.android.intent.action.GTALK_HEARTBEAT").size());
        assertEquals(1, sent("com.google.android.intent.action.MCS_HEARTBEAT").size());
    }

    @Test
    public void wakeUpShowsOverLockScreenThenClosesAfterItsTimerOrOnTouch() throws Exception {
        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class).setup().get();
        int wake = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking keeps only the three wake flags, so other window flags the activity sets do not
        // affect the comparison.
        assertEquals(wake, activity.getWindow().getAttributes().flags & wake);
        // the close timer is a java.util.Timer on its own thread and real clock
        TestServer.await(activity::isFinishing);

        WakeUpActivity touched = Robolectric.buildActivity(WakeUpActivity.class).setup().get();
        // A single ACTION_DOWN finishes the activity at once, without waiting for the timer.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(touched.isFinishing());
    }

    /**
     * Filters the recorded broadcasts by action and keeps their send order; an action never sent
     * gives an empty list.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A GSM SMS-DELIVER PDU with no SMSC, from "1234", with a UCS-2 body. */
    private static byte[] deliverPdu(String body) {
        // UTF-16BE gives two bytes per character. The 22-character test text becomes 44 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC, SMS-DELIVER, sender of 4 digits, PID 0, DCS UCS-2, timestamp 2025-01-15 12:00:00
        pdu.writeBytes(HexFormat.of().parseHex("000404812143000852105121000000"));
        // For this body the length field counts octets, 44 for the test text; write stores only
        // the low byte of the int.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }
}
