package com.zalrebex.zangi.core.service;

/**
 * The sound service: the new-message sound, and the sounds and vibration of a call.
 */
public interface SoundService extends BaseService {
    /**
     * Reads the phone's ringer mode again; silent and vibrate-only keep the message sound and the
     * ringtone quiet.
     */
    void updateRingerMode();

    void setSmsSound(int sound);

    /**
     * The sound of a deletion.
     */
    void setDeleteSound(int sound);

    void playMessageSound();

    /**
     * The ringtone played instead of the given one while a call is already going on.
     */
    void setInCallRingtone(int sound);

    /**
     * The ringtone played when playRingtone is given no sound (0).
     */
    void setRingtoneSound(int sound);

    void playRingtone(int sound);

    /**
     * Stops the ringtone only; the vibration and the message sound go on.
     */
    void stopRingtone();

    void startVibration();

    /**
     * Stops the ringtone, the vibration and the message sound.
     */
    void stopNotificationSound();

    void playRingback();

    /**
     * A short beep telling that the call is going out; the ringback goes on.
     */
    void playOutgoingTone();

    void stopRingback();

    void playBusySignal();

    /**
     * Stops the ringback or busy tone and the outgoing beep.
     */
    void stopAllTones();

    /**
     * Plays the sound once, as the hold notice; startHoldMusic goes on with it as the hold music.
     */
    void playHoldSound(int sound);

    /**
     * Plays the last hold sound over and over until stopHoldMusic; a notice still playing carries on into it.
     */
    void startHoldMusic();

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
