package com.zalrebex.zangi.core.service;

/**
 * The signalling service: the engine's sign-in to the service and its connection.
 */
public interface SignallingService extends BaseService {
    boolean isRegistered();
    boolean isConnected();

    /**
     * The type of the active network, as ConnectivityManager numbers it (0 mobile, 1 Wi-Fi), or -1
     * without one.
     */
    int getNetworkType();

    /**
     * A new id for the call conversation being placed; each call gets its own.
     */
    long getConversationId();
}
