/*
 * Drives the registration screen in Robolectric against a server that is started before each test
 * and stopped afterwards, with the test database reset each time. Each test first uses enterNumber
 * to pick a country and type a number. It then asks for a code by SMS or by call, waits for the
 * code layout to show, and reads the code the server recorded for the full username. The SMS path
 * returns the code as the in-app PIN broadcast and checks the stored identity values, the activity
 * result and the started home activity. The other paths cover a wrong code followed by the right
 * one, and an empty number that is refused before any request.
 */
package com.zalrebex.wisp.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ReplacementServer;

/**
 * The registration screen against the replacement server: a number of the chosen country gets a
 * code, the code (typed or from the SMS) signs the user up, the credentials are stored and the home
 * screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    /**
     * PHONE is the national number the user types. USERNAME is the form the server keys its SMS
     * and call records by: Armenia's code 374 followed by PHONE.
     */
    private static final String PHONE = "99000111";
    private static final String USERNAME = "37499000111";

    private ReplacementServer server;
    private RegistrationActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is up before the activity is built, and each test gets a fresh one that
        // tearDown stops.
        server = TestServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class);
        // Starts the screen on the number-entry step, which is where enterNumber and the code
        // buttons operate.
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationStep.ENTER_USER_ID);
        // setup() takes the activity through create, start and resume, so its views are attached
        // before the test clicks them.
        activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestDatabase.reset();
    }

    @Test
    public void registersWithTheCodeFromTheSmsAndOpensHome() throws Exception {
        enterNumber("Armenia", PHONE);
        activity.findViewById(R.id.registration_sms_code).performClick();
        // The code layout turning visible shows the request has been answered, so the server's SMS
        // record is read only after that.
        TestServer.await(() -> activity.findViewById(R.id.registration_code_layout).getVisibility() == View.VISIBLE);
        // Drops every non-digit from the SMS text, so a text such as "code: 1234" yields "1234".
        String code = server.lastSmsTo(USERNAME).replaceAll("[^0-9]", "");

        // SmsListener's broadcast of the PIN it read from the SMS
        Intent pin = new Intent("com.zalrebex.wisp.pin_from_sms_receiver");
        // Restricting the broadcast to the app's package keeps it to the app's own receivers.
        pin.setPackage(activity.getPackageName());
        pin.putExtra(AppConstants.pinCodeFromSmsAction, code);
        activity.sendBroadcast(pin);
        // Finishing is the screen's sign that verification succeeded and it has handed off.
        TestServer.await(() -> activity.isFinishing());

        // The field must hold the broadcast code, so the PIN was put into the view as well as used
        // for verification.
        assertEquals(code, ((EditText) activity.findViewById(R.id.registration_code)).getText().toString());
        ConfigurationService config = App.getInstance().getConfigurationService();
        assertEquals(USERNAME, config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        assertEquals(PHONE, config.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""));
        // The country's zip and name are stored apart from the number, while the username holds
        // both combined.
        assertEquals("374", config.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
        assertEquals("Armenia", config.getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", ""));
        assertTrue(config.getBoolean("isRegistred", false));
        // The test cannot know the password's value, so it only checks that one was stored.
        assertFalse(config.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "").isEmpty());

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(NavigationAction.SHOW_HOME_SCREEN,
                shadow.getResultIntent().getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY"));
        // Besides returning SHOW_HOME_SCREEN to its caller, the screen also starts the home
        // activity itself.
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void codeByCallAfterAWrongOne() throws Exception {
        // The typed number has a leading 0, yet the server is still expected to record USERNAME,
        // so the screen must drop that 0 before prepending 374.
        enterNumber("Armenia", "0" + PHONE);
        activity.findViewById(R.id.registration_call_code).performClick();
        TestServer.await(() -> server.callsTo(USERNAME).size() == 1
                && activity.findViewById(R.id.registration_code_layout).getVisibility() == View.VISIBLE);
        // A code by call sends no SMS to the number.
        assertNull(server.lastSmsTo(USERNAME));
        String code = server.callsTo(USERNAME).get(0).replaceAll("[^0-9]", "");

        EditText codeField = (EditText) activity.findViewById(R.id.registration_code);
        // Chooses a code that cannot be the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.registration_verify).performClick();
        TextView message = (TextView) activity.findViewById(R.id.registration_message);
        TestServer.await(() -> "Wrong verification code".equals(message.getText().toString()));
        // A wrong code keeps the screen open and stores no username, which is what lets the user
        // retry on the same screen.
        assertFalse(activity.isFinishing());
        assertEquals("", App.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));

        // The retry uses the same field and button, this time with the real code.
        codeField.setText(code);
        activity.findViewById(R.id.registration_verify).performClick();
        TestServer.await(() -> activity.isFinishing());
        assertEquals(USERNAME, App.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
    }

    @Test
    public void noNumberAsksForNoCode() throws Exception {
        enterNumber("Armenia", "");
        activity.findViewById(R.id.registration_sms_code).performClick();
        // The empty number is refused synchronously with no await, so the code layout must still
        // be GONE.
        assertEquals(activity.getString(R.string.registration_invalid_number),
                ((TextView) activity.findViewById(R.id.registration_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.registration_code_layout).getVisibility());
    }

    /**
     * Picks the country by its title in the list and types the number.
     */
    private void enterNumber(String country, String number) {
        Spinner countries = (Spinner) activity.findViewById(R.id.registration_country);
        int position = -1;
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            // Requiring " (" right after the name makes "Armenia" match an item that starts
            // "Armenia (" but not a longer country name that merely begins with it. If several
            // items match, the last one wins.
            if (String.valueOf(countries.getAdapter().getItem(i)).startsWith(country + " (")) {
                position = i;
            }
        }
        // A country missing from the list fails the test with its name instead of a later index
        // error.
        assertTrue("no " + country + " in the list", position >= 0);
        countries.setSelection(position);
        ((EditText) activity.findViewById(R.id.registration_number)).setText(number);
    }
}
