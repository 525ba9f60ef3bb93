/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services' push messaging),
 * which cannot be had here: no served artefact builds with the support library this app uses (see
 * android-build.md). register hands out a registration id made on this device, the same one for the
 * life of the process; no push message ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private static String registrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The device's registration id for the given senders. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        if (registrationId == null) {
            registrationId = "standin-" + UUID.randomUUID();
        }
        return registrationId;
    }
}
