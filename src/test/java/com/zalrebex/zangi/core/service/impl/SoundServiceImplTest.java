/*
 * Checks that the sound service plays a ringtone in a loop together with vibration, and that
 * stopNotificationSound stops both. Robolectric's media player shadow needs media info for a
 * source before it can play. Its create listener collects each player the service makes so the
 * test can inspect it.
 */
package com.zalrebex.zangi.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.zalrebex.wisp.R;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.SoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceImplTest {

    @Test
    public void ringtoneAndVibrationStartedThenStopped() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source is given a 1000 ms duration and a 0 ms preparation delay, so playback can
        // start without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        SoundService sounds = App.getInstance().getSoundService();

        sounds.playRingtone(R.raw.rington);
        sounds.startVibration();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());

        sounds.stopNotificationSound();
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
