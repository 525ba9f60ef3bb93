package com.zalrebex.zangi.core.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One audio output of a call (speaker, wired headset, Bluetooth headset): whether it is there,
 * and the listeners the audio service tells of its changes.
 */
public class AudioRouteMonitor<L> {
    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    public void addListener(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public List<L> getListeners() {
        return listeners;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
