/*
 * Plays the app's call and message sounds, each kind of raw resource in its own MediaPlayer field,
 * which is stopped and released before a new player replaces it. Tones come from two
 * ToneGenerators created on first use, vibration from the system Vibrator. Message sounds,
 * ringtones and vibration depend on the ringer mode cached by updateRingerMode, so callers refresh
 * it when the mode changes; stopPlayback silences every source and is what stop runs.
 */
package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.zalrebex.zangi.core.service.SoundService;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Plays the raw sounds with MediaPlayer, the ringback and busy tones with ToneGenerator, and
 * vibrates with Vibrator.
 */
public class SoundServiceImpl implements SoundService {
    private static final String TAG = SoundServiceImpl.class.getSimpleName();
    /**
     * Pattern for vibrate with repeat index 0: wait 0 ms, vibrate 1000 ms, pause 1000 ms, then
     * start over until cancel is called.
     */
    private static final long[] VIBRATION = {0, 1000, 1000};

    private final Context context;
    private final AudioManager audioManager;
    private final Vibrator vibrator;
    private ToneGenerator toneGenerator;
    private ToneGenerator beepGenerator;
    /**
     * The tone last started by startTone, or -1 after stopAllTones; stopRingback reads it so a
     * busy signal is not cut off by it.
     */
    private int tone = -1;
    /**
     * Read at construction and on updateRingerMode only, not on each play.
     */
    private int ringerMode;
    private int smsSound;
    private int deleteSound;
    private int ringtoneSound;
    private int inCallRingtone;
    private int holdSound;
    private MediaPlayer messagePlayer;
    private MediaPlayer ringtonePlayer;
    private MediaPlayer holdPlayer;
    private MediaPlayer dropPlayer;

    public SoundServiceImpl(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        updateRingerMode();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        stopPlayback();
        return true;
    }

    @Override
    public void updateRingerMode() {
        ringerMode = audioManager.getRingerMode();
    }

    @Override
    public void setSmsSound(int sound) {
        smsSound = sound;
    }

    @Override
    public void setDeleteSound(int sound) {
        deleteSound = sound;
    }

    @Override
    public void playMessageSound() {
        messagePlayer = stop(messagePlayer);
        // Plays only in normal ringer mode and only when a sound was set, 0 meaning none; the
        // previous player is stopped in every case.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && smsSound != 0) {
            messagePlayer = play(smsSound, false);
        }
    }

    @Override
    public void setInCallRingtone(int sound) {
        inCallRingtone = sound;
    }

    @Override
    public void setRingtoneSound(int sound) {
        ringtoneSound = sound;
    }

    @Override
    public void playRingtone(int sound) {
        // 0 selects the sound stored by setRingtoneSound.
        if (sound == 0) {
            sound = ringtoneSound;
        }
        ringtonePlayer = stop(ringtonePlayer);
        int mode = audioManager.getMode();
        // In call or communication mode the in-call ringtone, when set, plays regardless of ringer
        // mode; otherwise the ringtone plays only in normal ringer mode.
        if ((mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) && inCallRingtone != 0) {
            ringtonePlayer = play(inCallRingtone, true);
        } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            ringtonePlayer = play(sound, true);
        }
    }

    @Override
    public void stopRingtone() {
        ringtonePlayer = stop(ringtonePlayer);
    }

    @Override
    public void startVibration() {
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && vibrator.hasVibrator()) {
            // Repeats VIBRATION until stopNotificationSound cancels it; skipped in silent mode or
            // on a device without a vibrator.
            vibrator.vibrate(VIBRATION, 0);
        }
    }

    @Override
    public void stopNotificationSound() {
        ringtonePlayer = stop(ringtonePlayer);
        messagePlayer = stop(messagePlayer);
        vibrator.cancel();
    }

    @Override
    public void playRingback() {
        // A duration of -1 keeps the ringback playing until stopRingback or stopAllTones.
        startTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    @Override
    public void playOutgoingTone() {
        if (beepGenerator == null) {
            // A generator of its own, so the 150 ms beep leaves the tone field unchanged; both
            // generators use the voice call stream at volume 80 of 100.
            beepGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        beepGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    @Override
    public void stopRingback() {
        if (tone == ToneGenerator.TONE_SUP_RINGTONE) {
            stopAllTones();
        }
    }

    @Override
    public void playBusySignal() {
        startTone(ToneGenerator.TONE_SUP_BUSY, 4000);
    }

    private void startTone(int tone, int durationMs) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        toneGenerator.startTone(tone, durationMs);
        this.tone = tone;
    }

    @Override
    public void stopAllTones() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
        if (beepGenerator != null) {
            beepGenerator.stopTone();
        }
        tone = -1;
    }

    @Override
    public void playHoldSound(int sound) {
        holdSound = sound;
        holdPlayer = stop(holdPlayer);
        holdPlayer = play(sound, false);
    }

    @Override
    public void startHoldMusic() {
        // A hold sound started by playHoldSound and still playing is switched to looping in place;
        // otherwise holdSound, if set, restarts from the beginning as a loop.
        if (holdPlayer != null && holdPlayer.isPlaying()) {
            holdPlayer.setLooping(true);
        } else if (holdSound != 0) {
            holdPlayer = stop(holdPlayer);
            holdPlayer = play(holdSound, true);
        }
    }

    @Override
    public void stopHoldMusic() {
        holdPlayer = stop(holdPlayer);
    }

    @Override
    public void playSound(int sound) {
        dropPlayer = stop(dropPlayer);
        dropPlayer = play(sound, false);
    }

    @Override
    public void stopDropSound() {
        dropPlayer = stop(dropPlayer);
    }

    @Override
    public void stopPlayback() {
        stopNotificationSound();
        stopAllTones();
        stopHoldMusic();
        stopDropSound();
    }

    private MediaPlayer play(int sound, boolean loop) {
        MediaPlayer player = MediaPlayer.create(context, sound);
        // MediaPlayer.create returns null when the resource cannot be prepared; the field then
        // holds null and later stop calls skip it.
        if (player == null) {
            Logger.error(TAG, "cannot play sound " + sound);
            return null;
        }
        player.setLooping(loop);
        player.start();
        return player;
    }

    /**
     * Stops and frees the player; returns null for the field that held it.
     */
    private static MediaPlayer stop(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
        // Callers assign this back to the field, so a released player is never stopped or released
        // a second time.
        return null;
    }
}
