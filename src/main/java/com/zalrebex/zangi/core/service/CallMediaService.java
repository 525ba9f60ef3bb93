package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.media.AudioRouteMonitor;
import com.zalrebex.zangi.core.media.listeners.MediaAudioListener;
import com.zalrebex.zangi.core.media.listeners.MediaRouteListener;
import com.zalrebex.zangi.core.media.listeners.MediaSpeakerListener;

/**
 * The audio service: where a call's audio goes, and the outputs it can go to.
 */
public interface CallMediaService extends BaseService {
    void routeToEarpiece();

    void routeToSpeaker();

    void routeToBluetooth();

    boolean isEarpieceOn();

    boolean isSpeakerOn();

    /**
     * The Bluetooth headset; its listeners hear when its call audio starts and stops, and a reset
     * when it goes away.
     */
    AudioRouteMonitor<MediaAudioListener> getBluetoothMonitor();

    /**
     * The wired headset; its listeners hear when it is plugged in or out.
     */
    AudioRouteMonitor<MediaSpeakerListener> getHeadsetMonitor();

    /**
     * Connected while the speaker is on; its listeners hear each change of route.
     */
    AudioRouteMonitor<MediaRouteListener> getSpeakerMonitor();
}
