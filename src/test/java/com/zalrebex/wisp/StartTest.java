package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.register.RegistrationActivity;
import com.zalrebex.zangi.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android runs it (through Start's launcher): a fresh install registers through the
 * screens and lands on the home screen with its three tabs; the next start goes straight home.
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

        start.closeScreens();
        Activity again = start.launch();
        assertTrue(String.valueOf(again), again instanceof HomeActivity);
    }
}
