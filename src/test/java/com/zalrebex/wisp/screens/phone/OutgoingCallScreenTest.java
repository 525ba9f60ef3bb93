/*
 * The test server is started before each test, with PEER registered and the microphone permission
 * granted; afterwards any call is ended before the server stops. connectedCall is the path that
 * the call-screen tests share. It signs in as ME and calls PEER, then plays PEER's ringing and
 * answer through sendAsUser using the call id from the server's INCOMING event, waiting after each
 * step for the screen's info line to change. The small helpers read the latest toast, the call
 * screen's info text, the latest showing dialog and a dialog's message.
 */
package com.zalrebex.wisp.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.NativeService;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.service.impl.ContactServiceImplTest.PhoneContactsProvider;
import com.zalrebex.zangi.core.signal.SignalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.server.ReplacementServer;

/**
 * An outgoing call from the home screen (AbstractZangiActivity.makeCall): its checks, then the call screen as the
 * other user, played through the replacement server, rings, answers and is hung up on; the server's no-credit answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallScreenTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";

    private final Start start = new Start();
    /**
     * The same server that start runs, kept so tests can register users and act as PEER.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(PEER, "peer");
        // Granted in setUp because every test here places a call.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // Ends any call before the server stops, so no call outlives its server.
        start.endCall();
        start.stopServer();
    }

    /**
     * Reads the text from the app's own toast layout view.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }

    private static String info(Activity screen) {
        return ((TextView) screen.findViewById(R.id.view_call_trying_textView_info)).getText().toString();
    }

    @Test
    public void eachCheckStopsTheCallWithItsMessage() throws Exception {
        HomeActivity home = (HomeActivity) start.launchSignedIn(ME, "secret");

        // Letters make the number invalid; makeCall returns false whenever a check stops the call.
        assertFalse(home.makeCall("12ab"));
        assertEquals(home.getString(R.string.invalid_number), toast());
        // ME with a plus sign is the signed-in account's own number.
        assertFalse(home.makeCall("+" + ME));
        assertEquals(home.getString(R.string.same_number_as_registred), toast());
        App.getInstance().getBlockListService().addNumbers(Collections.singletonList(PEER), "374");
        // Blocking is awaited, so the next makeCall sees PEER as blocked.
        TestServer.await(() -> App.getInstance().getBlockListService().getBlockedNumber(PEER) != null);
        // Calling a blocked number shows a dialog instead of calling.
        assertFalse(home.makeCall("+" + PEER));
        // unblocking does not place the call
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> App.getInstance().getBlockListService().getBlockedNumber(PEER) == null);
        assertFalse(SignalManager.isInCall());

        // With every check passed, the call to PEER goes out.
        assertTrue(home.makeCall("+" + PEER));
        // A second number while in a call is refused with the on-another-call message.
        assertFalse(home.makeCall("+37499000333"));
        assertEquals(home.getString(R.string.is_on_anoter_call), toast());
        start.endCall();

        // With signalling stopped, the call is refused as not connected.
        App.getInstance().getSignallingService().stop();
        assertFalse(home.makeCall("+37499000333"));
        assertEquals(home.getString(R.string.not_connected_system_error), toast());
    }

    /**
     * The user calls the peer from the home screen and the peer rings, then answers; returns the call screen.
     */
    private Activity connectedCall() throws Exception {
        HomeActivity home = (HomeActivity) start.launchSignedIn(ME, "secret");
        assertTrue(home.makeCall("+" + PEER));
        Activity screen = start.followNext();
        assertTrue(screen instanceof CallingFragmentActivity);
        // Before PEER responds, the info line shows the calling text.
        assertEquals(screen.getString(R.string.calling), info(screen));

        // Returns the call id from the INCOMING event that the server delivers to PEER; PEER's
        // replies carry it as JSON so the app can match them to its call.
        String callId = TestServer.awaitCallEvent(server, PEER, "INCOMING");
        server.sendAsUser(PEER, "callRinging", "{\"callId\":\"" + callId + "\"}");
        TestServer.await(() -> info(screen).equals(screen.getString(R.string.ringing_txt)));

        server.sendAsUser(PEER, "callAnswer", "{\"callId\":\"" + callId + "\"}");
        // "00:0\\d" matches the minutes and seconds timer during its first ten seconds, which
        // shows the call connected.
        TestServer.await(() -> info(screen).matches("00:0\\d"));
        return screen;
    }

    @Test
    public void theCallRingsConnectsWithItsTimerAndEndsOnHangUp() throws Exception {
        Activity screen = connectedCall();
        NativeService service = start.getService(NativeService.class);
        // Once connected, the service's foreground notification is set to show a chronometer.
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getBoolean("android.showChronometer"));

        screen.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        // Hanging up reaches PEER as a TERMINATED event.
        TestServer.awaitCallEvent(server, PEER, "TERMINATED");
        TestServer.await(() -> !SignalManager.isInCall());
        assertEquals(screen.getString(R.string.call_end), info(screen));
        // the last state stays readable for a moment, then the screen closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        List<RecentItem> recents = App.getInstance().getRecentService().getRecentItems(false);
        // The list is expected newest first, so item 0 is this call, stored with the dialled
        // number including the plus sign.
        assertEquals(RecentItem.CallType.OUTGOING, recents.get(0).getType());
        assertEquals("+" + PEER, recents.get(0).getNumber());
    }

    @Test
    public void theSpeakerTogglesAndThePickerRoutesTheCall() throws Exception {
        Activity screen = connectedCall();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        View speakerArea = screen.findViewById(R.id.video_speaker_layout_id);
        View picker = screen.findViewById(R.id.speaker_layout);
        // no headset: the speaker area toggles the speaker
        speakerArea.performClick();
        // With no headset, one tap turns the speaker on and the icon shows the speaker.
        assertTrue(audio.isSpeakerphoneOn());
        assertSpeakerIcon(screen, R.drawable.speaker_select);
        speakerArea.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertSpeakerIcon(screen, R.drawable.phone_select);

        // a Bluetooth headset connects: the area opens the picker, whose entries route the call
        screen.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Runs the main looper so the screen's receiver handles the headset broadcast before the
        // next click.
        shadowOf(Looper.getMainLooper()).idle();
        speakerArea.performClick();
        // With a headset connected, the area opens the picker instead of toggling the speaker.
        assertEquals(View.VISIBLE, picker.getVisibility());
        screen.findViewById(R.id.bluetooth_image).performClick();
        assertTrue(audio.isBluetoothScoOn());
        assertSpeakerIcon(screen, R.drawable.bluetooth_select);
        // Choosing Bluetooth routes the call through the headset and closes the picker.
        assertEquals(View.GONE, picker.getVisibility());
        speakerArea.performClick();
        // A tap on the picker's own view routes the call to the speaker and turns Bluetooth off.
        picker.performClick();
        assertTrue(audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn());
        assertSpeakerIcon(screen, R.drawable.speaker_select);
        speakerArea.performClick();
        screen.findViewById(R.id.headset_image).performClick();
        // The headset entry turns off both the speaker and Bluetooth, and the icon returns to the
        // phone.
        assertFalse(audio.isSpeakerphoneOn() || audio.isBluetoothScoOn());
        assertSpeakerIcon(screen, R.drawable.phone_select);
    }

    private static void assertSpeakerIcon(Activity screen, int drawable) {
        // Compares the resource id that the icon's background was created from.
        assertEquals(drawable, shadowOf(screen.findViewById(R.id.video_phone_speaker).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theServersNoCreditAnswersShowTheirDialogs() throws Exception {
        // the peer, a user, is in the phone's contacts
        PhoneContactsProvider.rows.clear();
        // Contact id 1 holds PEER's local number, the id the contact info screen is opened with
        // below.
        PhoneContactsProvider.rows.add(new Object[]{1L, "Peer", "099 000222"});
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = (HomeActivity) start.launchSignedIn(ME, "secret");
        // signed in, the home screen syncs the contacts with the server
        TestServer.await(() -> App.getInstance().getStorageService().getContact(PEER) != null
                && App.getInstance().getStorageService().getContact(PEER).isZangi());

        // without credit, a call out to him from his contact info meets the credit alert
        MainApp.getInstance().getScreenService().showActivity(ContactInfoScreen.class, new Intent(home, BaseFragmentActivitySingle.class)
                .putExtra("com.zalrebex.wisp.selectedcontactextid", 1L), home, true);
        // followNext gives the info screen; tapping its call-out button starts the call screen.
        start.followNext().findViewById(R.id.contact_info_call_out_layout_zangi).performClick();
        Activity screen = start.followNext();
        // Passing null accepts the first dialog that is showing, here the credit alert.
        AlertDialog alert = (AlertDialog) awaitDialog(null);
        assertEquals(screen.getString(R.string.call_out_text), message(alert));
        // Meeting the alert leaves CALL_OUT_ACTION false and no call in progress.
        assertFalse(App.getInstance().getConfigurationService().getBoolean("CALL_OUT_ACTION", false));
        assertFalse(SignalManager.isInCall());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the call screen.
        assertTrue(screen.isFinishing());

        // a call to a number off the service goes out paid and is met by the invitation
        assertTrue(home.makeCall("+37499000333"));
        start.followNext();
        // Waits for a dialog other than the credit alert, which is the invitation.
        assertEquals(screen.getString(R.string.send_invitation), message(awaitDialog(alert)));
        assertFalse(SignalManager.isInCall());
    }

    private static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // A dialog counts once it is no longer the previous one and is showing; with previous
        // null, any showing dialog counts.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
