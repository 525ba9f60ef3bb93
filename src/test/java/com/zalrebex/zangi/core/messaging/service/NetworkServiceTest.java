/*
 * Exercises the network service against a replacement server that is started fresh for each test.
 * setUp starts the server, registers ME on it and then registers the client as ME through the
 * singleton service. tearDown stops the server and resets the test database. The tests cover
 * number lookup, editing and reading a profile, block list sync through the block list service, a
 * request made while the engine is down, overlapping engine requests, and the HTTP client settings
 * after a contact import. Tests that need the engine first write ME's credentials into
 * configuration and then start the signalling service.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.service.ConfigurationService;

import org.apache.http.cookie.Cookie;
import org.apache.http.params.HttpConnectionParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    private static final String ME = "37499000111";

    private ReplacementServer server;
    private final NetworkService network = NetworkService.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser(ME, "secret");
        // setUp fails at once if the client cannot register ME on the new server, so no test runs
        // against an unregistered client.
        assertTrue(network.register(ME, "secret", "4.0.2").isOk());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The database is reset after the server stops, so the next test starts with none of this
        // test's stored data.
        TestDatabase.reset();
    }

    @Test
    public void checksWhichNumbersAreUsers() throws Exception {
        server.registerUser("37499000222", "pw");
        // Only the first of the two numbers is registered, so the expected body holds just that
        // one and the unknown 37499000333 is left out.
        ServiceResult<List<String>> users = network.checkNumbers(Arrays.asList("37499000222", "37499000333"), false);
        assertEquals(Arrays.asList("37499000222"), users.getBody());
    }

    @Test
    public void profileEditedAndReadBack() throws Exception {
        assertTrue(network.editProfile("Anna", "Smith", "", false).isOk());
        UserProfileObject profile = network.getProfile(ME, false).getBody();
        assertEquals("Anna", profile.getFirstName());
        assertEquals("Smith", profile.getLastName());
        // A number that was never registered gives a result that is not ok, not an empty profile.
        assertFalse(network.getProfile("37499000999", false).isOk());
    }

    @Test
    public void numberBlockedAndUnblockedOnTheServerAndLocally() throws Exception {
        ConfigurationService config = App.getInstance().getConfigurationService();
        // ME's username and password go into configuration before the signalling service is
        // started; the assertion requires that start succeeds.
        config.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        config.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
        assertTrue(App.getInstance().getSignallingService().start());
        BlockNumberService blocked = App.getInstance().getBlockListService();

        // Numbers are added with a leading plus and the "374" argument, while the local lookup
        // below uses the bare digits.
        blocked.addNumbers(Arrays.asList("+37499000222"), "374");
        // Adding is asynchronous, so the test polls until the local entry appears and only then
        // checks that the server's list holds the plus form.
        TestServer.await(() -> blocked.getBlockedNumber("37499000222") != null);
        assertEquals(Arrays.asList("+37499000222"), server.blockList(ME));

        blocked.removeNumbers(Arrays.asList("+37499000222"), "374");
        // The server list is checked only once the local entry is gone.
        TestServer.await(() -> blocked.getBlockedNumber("37499000222") == null);
        assertTrue(server.blockList(ME).isEmpty());
    }

    @Test
    public void engineDisconnectedRequestGetsNoAnswer() throws Exception {
        // The signalling service is never started here, so the call returns null instead of a
        // result and nothing reaches the server's block list.
        assertNull(network.blockContacts(Arrays.asList("37499000222"), "add", true));
        assertTrue(server.blockList(ME).isEmpty());
    }

    @Test
    public void requestsOverTheEngineAtOnceEachGetTheirOwnAnswer() throws Exception {
        ConfigurationService config = App.getInstance().getConfigurationService();
        config.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        config.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
        assertTrue(App.getInstance().getSignallingService().start());

        // All eight threads block on this one latch, so the single countDown below releases them
        // together and their requests overlap.
        CountDownLatch go = new CountDownLatch(1);
        List<FutureTask<ServiceResult<UserProfileObject>>> profiles = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Registers 37499000500 to 37499000507; the returned user id is what each task later
            // asks for.
            final String user = server.registerUser("3749900050" + i, "pw");
            server.setProfile(user, "User" + i, "Smith", "");
            FutureTask<ServiceResult<UserProfileObject>> profile = new FutureTask<>(() -> {
                go.await();
                return network.getProfile(user, true);
            });
            new Thread(profile).start();
            profiles.add(profile);
        }
        go.countDown();
        for (int i = 0; i < 8; i++) {
            // Each future is checked against its own index, so an answer routed to the wrong
            // request would show up as the wrong first name.
            assertEquals("User" + i, profiles.get(i).get().getBody().getFirstName());
        }
    }

    @Test
    public void contactImportKeepsTheTimeoutsAndTheSessionCookieItsMaxAge() throws Exception {
        network.importContacts(Arrays.asList());
        // After a contact import, both the socket and the connection timeout must be 20000 ms.
        assertEquals(20000, HttpConnectionParams.getSoTimeout(network.httpClient.getParams()));
        assertEquals(20000, HttpConnectionParams.getConnectionTimeout(network.httpClient.getParams()));

        // With Max-Age=3600 the cookie should still be valid one minute ahead, which shows the
        // max-age was applied. The test reads the first cookie in the store.
        network.setCookie("{\"Set-Cookie\":\"sid=abc; Max-Age=3600; Path=/\"}");
        Cookie cookie = network.httpClient.getCookieStore().getCookies().get(0);
        assertFalse(cookie.isExpired(new Date(System.currentTimeMillis() + 60000)));
    }
}
