/*
 * Runs the application under Robolectric and checks two start-up behaviours. First, onLowMemory
 * sends a broadcast with the app's low-memory action. Second, a language code saved in the
 * configuration becomes both the JVM default locale and the resource locale of the first screen.
 * The language test starts the replacement server, registers the user and saves the credentials
 * before launching, so Start.launch lands on the home screen.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The application's events: a low-memory call is broadcast to the app, and the language stored in
 * the settings is the one the app starts in (through Start's launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class ZangiMainApplicationTest {
    private final Start start = new Start();
    /**
     * Captured when the test object is built so tearDown can restore it, because the language test
     * changes the JVM-wide default, which would otherwise carry into later tests in the same
     * process.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        // Only the language test starts a server, so after the low-memory test getServer can be
        // null here.
        if (start.getServer() != null) {
            start.stopServer();
        }
        Locale.setDefault(locale);
    }

    @Test
    public void lowMemoryIsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZangiMainApplication);
        app.onLowMemory();
        boolean sent = false;
        // ORs over every recorded broadcast, so the order and number of other broadcasts do not
        // matter and one match is enough.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.zalrebex.wisp.APPLICATION_LOW_MEMORY".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void storedLanguageAppliedAtStart() throws Exception {
        start.startServer();
        start.getServer().registerUser("37499000111", "secret");
        new RegistrationServiceImpl().saveCredentials(new Credentials("37499000111", "secret"), "99000111", "374", "Armenia", true);
        App.getInstance().getConfigurationService().putString(AppConstants.languageCodeKey, "fr", true);

        Activity home = start.launch();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", home.getResources().getConfiguration().locale.getLanguage());
    }
}
