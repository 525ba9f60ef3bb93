package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Told on the main thread when a registration request starts and what the service answered (null
 * when it could not be reached).
 */
public interface RegistrationCallback {

    void onStart();

    void onResult(ServiceResult result);
}
