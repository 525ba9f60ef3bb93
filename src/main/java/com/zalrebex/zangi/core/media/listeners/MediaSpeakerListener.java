package com.zalrebex.zangi.core.media.listeners;

/**
 * Told when the choice of audio outputs offered for the call changes.
 */
public interface MediaSpeakerListener {
    void onSpeakerLayoutChanged();
}
