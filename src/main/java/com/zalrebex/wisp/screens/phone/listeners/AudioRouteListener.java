package com.zalrebex.wisp.screens.phone.listeners;

/**
 * A call screen told when a Bluetooth headset connects, so it can offer the route picker.
 */
public interface AudioRouteListener {
    void onBluetoothConnected();
}
