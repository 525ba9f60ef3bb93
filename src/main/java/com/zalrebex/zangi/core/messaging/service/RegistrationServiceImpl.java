/*
 * Carries out the sign-up requests against NetworkService and then stores the account settings.
 * Each request method starts a new thread, posts callback.onStart to the main looper, makes one
 * blocking network call and posts callback.onResult with the reply. Both callbacks go through one
 * Handler in order, so they run on the main thread and onStart comes first. A null callback still
 * makes the request but reports nothing, and requestVerificationCode reuses verifyCode.
 * saveCredentials writes the identity, SIP and Jabber settings through the configuration service
 * and ends with the onCredentialsSaved hook.
 */
package com.zalrebex.zangi.core.messaging.service;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.callback.RegistrationCallback;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class RegistrationServiceImpl implements RegistrationService {
    /**
     * Log tag; only fetchAccountInfo and requestSmsCode log with it.
     */
    private final String tag = RegistrationServiceImpl.class.getCanonicalName();

    /**
     * Bound to the main looper, so every callback posted through it runs on the main thread,
     * whichever thread posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String createRandomCode() {
        return PhoneUtils.generateCode(6);
    }

    @Override
    public void saveCredentials(Credentials credentials, String phone, String zipCode, String countryName, boolean firstLogin) {
        App.getInstance().getConfigurationService().putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phone, true);
        App.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", credentials.getUsername(), true);
        App.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", credentials.getPassword(), true);
        // The display name is set to the username; no separate name is taken.
        App.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", credentials.getUsername(), true);
        App.getInstance().getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode, true);
        App.getInstance().getConfigurationService().putString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", countryName, true);


        // The SIP host is a fixed value, the same for every account, and is not taken from the
        // arguments.
        App.getInstance().getConfigurationService().putString("SIP_HOST.com.beint.zangi.core.c.b", "sip2.voip-host.example", true);
        App.getInstance().getConfigurationService().putBoolean("continue", true);
        App.getInstance().getConfigurationService().putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);

        // The chat login reuses the same username and password as the SIP identity.
        saveJabberCredentials(credentials.getUsername(), credentials.getPassword());

        // Only a first login clears the first-login flag and sets the registered flag; later calls
        // leave both as they were.
        if (firstLogin) {
            App.getInstance().getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
            App.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
        }

        onCredentialsSaved();
    }

    private void saveJabberCredentials(String username, String password) {
        // The Jabber id is the username with a fixed domain appended, so username "user1" gives
        // "user1@" followed by that domain; the server key stores the same domain.
        App.getInstance().getConfigurationService().putString("prefJabberIdKey", username + "@msg.voip-host.example", true);
        App.getInstance().getConfigurationService().putString("prefPasswordKey", password, true);
        App.getInstance().getConfigurationService().putString("prefServerKey", "msg.voip-host.example", true);
    }


    /**
     * Called last by saveCredentials, which ignores its value; it only returns true.
     */
    public boolean onCredentialsSaved() {
        return true;
    }

    @Override
    public void fetchAccountInfo(final RegistrationCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // On IOException the error is logged and result stays null, so onResult then
                // receives null.
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = NetworkService.getInstance().getLocation(false);
                } catch (IOException e) {
                    Logger.error(tag, e.getMessage());
                }
                if (callback != null) {
                    // Copied into a final local because result is assigned inside the try, and the
                    // Runnable can only capture an effectively final variable.
                    final ServiceResult<Map<String, String>> finalResult = result;
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestAudioCode(final String phone, final String username, final RegistrationCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // getLanguage gives the locale's language code, for example "en" for an English
                // locale.
                final ServiceResult result = NetworkService.getInstance().getVerifyWithAudio(username, Locale.getDefault().getLanguage(), "audio", false);
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestSmsCode(final String phone, final String username, final boolean audio, final RegistrationCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                final ServiceResult<String> result;
                // audio asks for the code by a call; otherwise it comes by SMS.
                if (audio) {
                    result = NetworkService.getInstance().getVerifyWithAudio(username, Locale.getDefault().getLanguage(), "audio", false);
                } else {
                    result = NetworkService.getInstance().getVerify(username, Locale.getDefault().getLanguage(), false);
                }
                Logger.debug(tag, "verifyByAudio=" + audio);
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestVerificationCode(String phone, String username, Boolean audio, RegistrationCallback callback) {
        verifyCode(phone, "", username, audio, callback);
    }

    @Override
    public void verifyCode(final String phone, final String code, final String username, final Boolean voice, final RegistrationCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                final ServiceResult<String> result;
                // voice is unboxed here on the worker thread. A null throws NullPointerException
                // after onStart has been posted, and onResult is then never posted.
                if (voice) {
                    result = NetworkService.getInstance().setVerifyCall(username, "", code, false);
                } else {
                    result = NetworkService.getInstance().setVerify(username, "", code, false);
                }
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void activateAccount(final String phone, final String username, final RegistrationCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                final ServiceResult result = NetworkService.getInstance().register(phone, username, "4.0.2");
                if (callback != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
