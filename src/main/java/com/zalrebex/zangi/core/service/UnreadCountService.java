package com.zalrebex.zangi.core.service;

/**
 * The sound service: the new-message sound, and the sounds and vibration of a call.
 */
public interface UnreadCountService extends BaseService {
    /**
     * Reads the phone's ringer mode again; silent and vibrate-only keep the message sound and the
     * ringtone quiet.
     */
    void updateRingerMode();

    void setSmsSound(int sound);

    void playMessageSound();

    /**
     * The ringtone played instead of the given one while a call is already going on.
     */
    void setInCallRingtone(int sound);

    void playRingtone(int sound);

    void startVibration();

    /**
     * Stops the ringtone, the vibration and the message sound.
     */
    void stopNotificationSound();

    void playRingback();

    void stopRingback();

    void playBusySignal();

    /**
     * Stops the ringback or busy tone.
     */
    void stopAllTones();

    /**
     * Plays the sound over and over until stopHoldMusic.
     */
    void playHoldSound(int sound);

    void stopHoldMusic();

    /**
     * Plays the sound once, as the call-drop sound.
     */
    void playSound(int sound);

    void stopDropSound();

    /**
     * Stops every sound and the vibration.
     */
    void stopPlayback();
}
