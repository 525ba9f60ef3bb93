package com.zalrebex.zangi.core.media.listeners;

/**
 * Told when the call's audio starts, stops or is reset to its default route.
 */
public interface MediaAudioListener {
    void onAudioStarted();

    void onAudioStopped();

    void onAudioReset();
}
