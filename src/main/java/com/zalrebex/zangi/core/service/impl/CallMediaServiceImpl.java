/*
 * Switches the call's audio between earpiece, speaker and Bluetooth SCO through the platform
 * AudioManager and, while started, listens for wired-headset, Bluetooth-headset and SCO
 * broadcasts. Three AudioRouteMonitor objects each hold listeners and a connected flag: the
 * Bluetooth headset's, the wired headset's, and whether the speaker route is on. A route call sets
 * the AudioManager, updates the speaker flag and tells the route listeners; a broadcast updates
 * its monitor's flag, tells its listeners and may send the audio back to the earpiece.
 */
package com.zalrebex.zangi.core.service.impl;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.wisp.screens.phone.listeners.AudioRouteListener;
import com.zalrebex.zangi.core.media.AudioRouteMonitor;
import com.zalrebex.zangi.core.media.listeners.MediaAudioListener;
import com.zalrebex.zangi.core.media.listeners.MediaRouteListener;
import com.zalrebex.zangi.core.media.listeners.MediaSpeakerListener;
import com.zalrebex.zangi.core.service.CallMediaService;

/**
 * Routes the call's audio through the platform AudioManager and follows the headsets coming and
 * going while started.
 */
public class CallMediaServiceImpl extends BroadcastReceiver implements CallMediaService {
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Its flag follows the Bluetooth headset's connection; its listeners hear SCO audio starting,
     * stopping and being reset.
     */
    private final AudioRouteMonitor<MediaAudioListener> bluetoothMonitor = new AudioRouteMonitor<>();
    private final AudioRouteMonitor<MediaSpeakerListener> headsetMonitor = new AudioRouteMonitor<>();
    /**
     * Its flag mirrors the speaker argument of the last setRoute, not a value read back from the
     * AudioManager.
     */
    private final AudioRouteMonitor<MediaRouteListener> speakerMonitor = new AudioRouteMonitor<>();
    private boolean started;

    public CallMediaServiceImpl(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean start() {
        // The flag keeps the receiver from being registered twice, and stop from unregistering it
        // when it is not registered, which the platform rejects with an exception.
        if (!started) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            context.registerReceiver(this, filter);
            started = true;
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (started) {
            context.unregisterReceiver(this);
            started = false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            // An intent without the extra reads as the error state, which matches neither branch,
            // so no listener is told.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            for (MediaAudioListener listener : bluetoothMonitor.getListeners()) {
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    listener.onAudioStarted();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    listener.onAudioStopped();
                }
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // The plug broadcast's state extra is 1 when a wired headset is plugged in; a missing
            // extra or 0 counts as unplugged.
            headsetMonitor.setConnected(intent.getIntExtra("state", 0) == 1);
            for (MediaSpeakerListener listener : headsetMonitor.getListeners()) {
                listener.onSpeakerLayoutChanged();
            }
            // With neither speaker nor SCO on, the route listeners are told again, so plugging in
            // reports the headset route and unplugging reports the earpiece.
            if (isEarpieceOn()) {
                tellEarpieceRouted();
            }
        } else {
            // Only the Bluetooth headset connection action reaches here; a missing state extra
            // reads as 0, which is disconnected.
            bluetoothMonitor.setConnected(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED);
            // The headset went away while SCO is still on: the audio goes back to the earpiece and
            // the audio listeners are reset.
            if (!bluetoothMonitor.isConnected() && audioManager.isBluetoothScoOn()) {
                routeToEarpiece();
                for (MediaAudioListener listener : bluetoothMonitor.getListeners()) {
                    listener.onAudioReset();
                }
            } else if (bluetoothMonitor.isConnected()) {
                for (MediaAudioListener listener : bluetoothMonitor.getListeners()) {
                    // Only listeners that are also AudioRouteListeners hear of a new connection.
                    if (listener instanceof AudioRouteListener) {
                        ((AudioRouteListener) listener).onBluetoothConnected();
                    }
                }
            }
        }
    }

    /**
     * To the earpiece, or to the wired headset while one is plugged in.
     */
    @Override
    public void routeToEarpiece() {
        setRoute(false, false);
        tellEarpieceRouted();
    }

    private void tellEarpieceRouted() {
        for (MediaRouteListener listener : speakerMonitor.getListeners()) {
            if (headsetMonitor.isConnected()) {
                listener.onHeadsetRouted();
            } else {
                listener.onEarpieceRouted();
            }
        }
    }

    @Override
    public void routeToSpeaker() {
        setRoute(true, false);
        for (MediaRouteListener listener : speakerMonitor.getListeners()) {
            listener.onSpeakerRouted();
        }
    }

    @Override
    public void routeToBluetooth() {
        setRoute(false, true);
        for (MediaRouteListener listener : speakerMonitor.getListeners()) {
            listener.onBluetoothRouted();
        }
    }

    /**
     * For example routeToBluetooth turns the speaker off, starts SCO, marks SCO on and clears the
     * speaker flag; the earpiece and speaker routes stop SCO instead.
     */
    private void setRoute(boolean speaker, boolean bluetooth) {
        audioManager.setSpeakerphoneOn(speaker);
        if (bluetooth) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        audioManager.setBluetoothScoOn(bluetooth);
        speakerMonitor.setConnected(speaker);
    }

    @Override
    public boolean isEarpieceOn() {
        // A plugged wired headset counts as the earpiece too, since only the speaker and SCO are
        // checked.
        return !audioManager.isSpeakerphoneOn() && !audioManager.isBluetoothScoOn();
    }

    @Override
    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public AudioRouteMonitor<MediaAudioListener> getBluetoothMonitor() {
        return bluetoothMonitor;
    }

    @Override
    public AudioRouteMonitor<MediaSpeakerListener> getHeadsetMonitor() {
        return headsetMonitor;
    }

    @Override
    public AudioRouteMonitor<MediaRouteListener> getSpeakerMonitor() {
        return speakerMonitor;
    }
}
