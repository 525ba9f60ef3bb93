package com.zalrebex.zangi.core.media.listeners;

/**
 * Told where the call's audio has been routed.
 */
public interface MediaRouteListener {
    void onEarpieceRouted();

    void onHeadsetRouted();

    void onBluetoothRouted();

    void onSpeakerRouted();
}
