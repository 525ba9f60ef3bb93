/*
 * Drives the registration service end to end against a local replacement server that is started
 * before each test and stopped after it. The test database is reset after each test so no
 * credentials or flags carry over. Each asynchronous request gets a fresh Answers recorder, whose
 * await blocks until a result arrives and checks that onStart came first. The SMS test walks
 * through the request, a refused wrong code, the right code, activation and credential saving. The
 * second test covers a code delivered by call and a refused password.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.callback.RegistrationCallback;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.RegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceImplTest {
    /**
     * PHONE is the local number and USERNAME is the same number with 374 in front; the save step
     * stores "374" as the zip code to match.
     */
    private static final String PHONE = "99000111";
    private static final String USERNAME = "37499000111";

    private ReplacementServer server;
    private final RegistrationService registration = new RegistrationServiceImpl();

    /**
     * Collects what the service reports on the main thread.
     */
    private static class Answers implements RegistrationCallback {
        /**
         * Records the order of callbacks so await can check that "start" came before "result".
         */
        final List<String> calls = new ArrayList<>();
        ServiceResult result;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResult(ServiceResult result) {
            calls.add("result");
            this.result = result;
        }

        /**
         * Waits through TestServer.await until onResult has run, then fails if the first recorded
         * callback was not onStart; returns the last result delivered.
         */
        ServiceResult await() throws InterruptedException {
            TestServer.await(() -> calls.contains("result"));
            assertEquals("start", calls.get(0));
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestDatabase.reset();
    }

    @Test
    public void registersWithTheCodeFromTheSmsAndStoresTheCredentials() throws Exception {
        Answers requested = new Answers();
        registration.requestSmsCode(PHONE, USERNAME, false, requested);
        assertTrue(requested.await().isOk());
        // The server keeps the text of the SMS it would have sent; stripping every non-digit
        // leaves only the code, so the wording around it does not matter.
        String code = server.lastSmsTo(USERNAME).replaceAll("[^0-9]", "");

        Answers wrong = new Answers();
        // Picks a code that surely differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        registration.verifyCode(PHONE, code.equals("000000") ? "111111" : "000000", USERNAME, false, wrong);
        ServiceResult refused = wrong.await();
        assertFalse(refused.isOk());
        assertEquals("Wrong verification code", refused.getMessage());

        Answers verified = new Answers();
        registration.verifyCode(PHONE, code, USERNAME, false, verified);
        ServiceResult accepted = verified.await();
        assertTrue(accepted.isOk());
        // The body of the accepted verification is the account password, which is then used for
        // activation and saved with the credentials.
        String password = (String) accepted.getBody();

        Answers activated = new Answers();
        registration.activateAccount(USERNAME, password, activated);
        assertTrue(activated.await().isOk());

        registration.saveCredentials(new Credentials(USERNAME, password), PHONE, "374", "Armenia", true);
        ConfigurationService config = App.getInstance().getConfigurationService();
        // These settings keys are read exactly as the service writes them, so renaming a key in
        // the service breaks this check.
        assertEquals(USERNAME, config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        assertEquals(password, config.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        assertEquals("374", config.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
        assertTrue(config.getBoolean("isRegistred", false));
    }

    @Test
    public void codeByCallAndWrongPasswordRefused() throws Exception {
        Answers requested = new Answers();
        registration.requestSmsCode(PHONE, USERNAME, true, requested);
        assertTrue(requested.await().isOk());
        // With the call flag set to true, the server records exactly one call to the user instead
        // of an SMS.
        assertEquals(1, server.callsTo(USERNAME).size());

        // The user is created directly on the server with a known password, so that activation can
        // be tried with a different one.
        server.registerUser(USERNAME, "secret");
        Answers activated = new Answers();
        registration.activateAccount(USERNAME, "not-the-password", activated);
        assertFalse(activated.await().isOk());
    }
}
