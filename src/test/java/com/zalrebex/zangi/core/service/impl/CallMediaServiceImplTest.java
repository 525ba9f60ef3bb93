/*
 * Checks that the audio service switches the platform AudioManager between speaker and earpiece
 * and follows a wired headset plugged in through a broadcast. It also checks that registered
 * listeners are told about each change. CallScreen records each callback as a word, so the final
 * assertion pins both which callbacks fire and in what order.
 */
package com.zalrebex.zangi.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.listeners.MediaRouteListener;
import com.zalrebex.zangi.core.media.listeners.MediaSpeakerListener;
import com.zalrebex.zangi.core.service.CallMediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallMediaServiceImplTest {

    /**
     * The call screen's part: it writes down what it is told.
     */
    static class CallScreen implements MediaRouteListener, MediaSpeakerListener {
        final List<String> told = new ArrayList<>();

        public void onEarpieceRouted() { told.add("earpiece"); }
        public void onHeadsetRouted() { told.add("headset"); }
        public void onBluetoothRouted() { told.add("bluetooth"); }
        public void onSpeakerRouted() { told.add("speaker"); }
        public void onSpeakerLayoutChanged() { told.add("outputs"); }
    }

    @Test
    public void speakerToggledAndHeadsetFollowed() {
        Context context = ZangiApplication.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        CallMediaService audio = App.getInstance().getAudioService();
        CallScreen screen = new CallScreen();
        // Both listeners are added before start so the whole sequence of callbacks is recorded.
        audio.getSpeakerMonitor().addListener(screen);
        audio.getHeadsetMonitor().addListener(screen);
        audio.start();

        audio.routeToSpeaker();
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audio.isSpeakerOn() && !audio.isEarpieceOn());
        audio.routeToEarpiece();
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(audio.isEarpieceOn());

        // A headset plug broadcast with state 1 means plugged in; it is delivered on the main
        // looper, so the looper is idled before the state is checked.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(audio.getHeadsetMonitor().isConnected());
        audio.stop();
        // The speaker and earpiece entries come from the two routing calls, and the layout change
        // and headset routing follow the plug broadcast.
        assertEquals(List.of("speaker", "earpiece", "outputs", "headset"), screen.told);
    }
}
