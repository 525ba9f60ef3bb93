package com.zalrebex.zangi.core.service;

/**
 * The signalling service: the engine's sign-in to the service and its connection.
 */
public interface CallStatusService extends BaseService {
    boolean isRegistered();
    boolean isConnected();
}
