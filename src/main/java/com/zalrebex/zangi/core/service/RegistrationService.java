/*
 * Declares the sign-up steps: fetching account info, asking for a code by SMS or audio, checking
 * it, activating the account and saving the credentials. The request methods return nothing, so
 * their results come back only through the RegistrationCallback they take.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.callback.RegistrationCallback;
import com.zalrebex.zangi.core.model.account.Credentials;

public interface RegistrationService {
    void fetchAccountInfo(RegistrationCallback callback);

    void requestAudioCode(String phone, String username, RegistrationCallback callback);

    void requestVerificationCode(String phone, String username, Boolean voiceCode, RegistrationCallback callback);

    void verifyCode(String phone, String code, String username, Boolean voice, RegistrationCallback callback);

    void requestSmsCode(String phone, String username, boolean audio, RegistrationCallback callback);

    void activateAccount(String phone, String username, RegistrationCallback callback);

    void saveCredentials(Credentials credentials, String phone, String zipCode, String countryName, boolean firstLogin);

    String createRandomCode();

    boolean isReady();
}
