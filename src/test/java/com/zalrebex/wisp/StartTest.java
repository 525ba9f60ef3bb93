package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zalrebex.wisp.screens.contacts.ContactsFragmentTest.contactsTab;
import static com.zalrebex.wisp.screens.contacts.ContactsFragmentTest.row;
import static com.zalrebex.wisp.screens.contacts.ContactsFragmentTest.rowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.register.RegistrationActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.service.impl.ContactServiceImplTest.PhoneContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as Android runs it (through Start's launcher): a fresh install registers through the
 * screens and lands on the home screen with its three tabs and the phone's contacts synced; the next start goes
 * straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    @Test
    public void freshInstallRegistersThroughTheScreensAndLaterStartsGoHome() throws Exception {
        // the phone's contacts (contact id, name, number), Anna a user of the service
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "099 000333"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "099 000444"});
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start.getServer().registerUser("37499000333", "secret");
        Activity first = start.launch();
        assertTrue(first instanceof RegistrationActivity);

        Spinner countries = (Spinner) first.findViewById(R.id.registration_country);
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (String.valueOf(countries.getAdapter().getItem(i)).startsWith("Armenia (")) {
                countries.setSelection(i);
            }
        }
        ((EditText) first.findViewById(R.id.registration_number)).setText("99000222");
        first.findViewById(R.id.registration_sms_code).performClick();
        TestServer.await(() -> first.findViewById(R.id.registration_code_layout).getVisibility() == View.VISIBLE);
        String code = start.getServer().lastSmsTo("37499000222").replaceAll("[^0-9]", "");
        ((EditText) first.findViewById(R.id.registration_code)).setText(code);
        first.findViewById(R.id.registration_verify).performClick();
        TestServer.await(first::isFinishing);

        Activity home = start.followNext();
        assertTrue(home instanceof HomeActivity);
        assertEquals(3, HomeActivity.tabLayout.getTabCount());
        // signed in, the home screen has synced the phone's contacts: the contacts tab lists Anna, marked as a user
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        TestServer.await(() -> contactsTab((HomeActivity) home) != null && rowOf(contactsTab((HomeActivity) home), "Anna") >= 0);
        ListView list = (ListView) contactsTab((HomeActivity) home).getView().findViewById(R.id.contact_list_view);
        assertEquals(View.VISIBLE, row(list, rowOf(contactsTab((HomeActivity) home), "Anna")).findViewById(R.id.contact_badge).getVisibility());

        start.closeScreens();
        Activity again = start.launch();
        assertTrue(String.valueOf(again), again instanceof HomeActivity);
        // the screen's height stored by the first start, the launcher screen is the engine's main activity again
        assertTrue(String.valueOf(MainApp.getInstance().getMainActivity()), MainApp.getInstance().getMainActivity() instanceof MainZangiActivity);
    }
}
