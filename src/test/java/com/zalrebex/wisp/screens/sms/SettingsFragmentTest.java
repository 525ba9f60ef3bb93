/*
 * Checks the chat settings screen from the home screen's first tab: each checkbox is clicked once,
 * then the storage and configuration services are read for the flipped values, and the language
 * spinner's second entry is applied. setUp registers one user on the replacement server and saves
 * the same credentials locally before any activity is built. tearDown stops the app, then the
 * server, closes the database singletons and puts the default locale back, because a language
 * chosen here changes the process-wide default.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stubs.server.ReplacementServer;

/**
 * The chat settings opened from the chats tab's menu: each change is kept where the code reads it,
 * with the default it reads; a language chosen there is stored and applied at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Read when the test object is built, before any setting runs, so tearDown can restore the
     * locale the JVM started with.
     */
    private final Locale locale = Locale.getDefault();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // Also points the app's service, rates, map and file URLs at this server, so the app's
        // requests during the test reach it.
        server = TestServer.start();
        server.registerUser("37499000111", "secret");
        // The number and password match the user just registered on the server, so the locally
        // saved account is one the server accepts.
        new RegistrationServiceImpl().saveCredentials(new Credentials("37499000111", "secret"), "99000111", "374", "Armenia", true);
    }

    @After
    public void tearDown() throws Exception {
        ((MainApp) MainApp.getInstance()).stop();
        server.stop();
        // Closes and clears the database helper singletons so the next test opens new files
        // instead of a closed helper.
        TestDatabase.reset();
        Locale.setDefault(locale);
    }

    @Test
    public void changesTakeEffectWhereTheCodeReadsThem() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The settings button is looked up in this tab's menu; idle runs the work the tab change
        // posts before the click.
        HomeActivity.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.settings_button);
        // Robolectric only records the start, so the settings screen is built here from the
        // recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(BaseFragmentActivitySingle.class, next).setup().get();
        StorageService storage = App.getInstance().getStorageService();
        ConfigurationService config = App.getInstance().getConfigurationService();

        // Each box is clicked exactly once, so each stored value should be the opposite of its
        // default.
        for (int id : new int[]{R.id.show_typing_checkbox, R.id.show_seen_checkbox, R.id.show_online_status_checkbox,
                R.id.quick_chat_checkbox, R.id.chat_sound_checkbox, R.id.chat_list_left_checkbox}) {
            settings.findViewById(id).performClick();
        }
        // The second argument is the default the screen reads, e.g. SHOW_TYPING defaults to true;
        // after one click it must read false, and an unwritten key would return true and fail.
        assertFalse(storage.getBoolSetting("SHOW_TYPING", true));
        assertFalse(storage.getBoolSetting("SHOW_SEEN", true));
        assertFalse(storage.getBoolSetting("SHOW_ONLINE_STATUS", true));
        // Quick chat and chat sound are kept in the configuration service, not the storage
        // service; reading the wrong one would return the default and fail.
        assertFalse(config.getBoolean(AppConstants.quickChatEnableKey, true));
        assertTrue(config.getBoolean(AppConstants.chatSettingsSoundKey, false));
        assertTrue(storage.getBoolSetting(AppConstants.switchToLeftKey, false));

        // the languages the app has strings for: the phone's and English
        Spinner language = (Spinner) settings.findViewById(R.id.language_spinner);
        // Position 0 holds the phone's language and position 1 holds English.
        assertEquals(2, language.getCount());
        assertEquals("English", language.getItemAtPosition(1));
        // setSelection fires the spinner listener through the main looper, so idle is needed
        // before the stored code is read.
        language.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", config.getString(AppConstants.languageCodeKey, "default"));
        // The default locale shows that the language was applied straight away, not only saved.
        assertEquals("en", Locale.getDefault().getLanguage());
    }
}
