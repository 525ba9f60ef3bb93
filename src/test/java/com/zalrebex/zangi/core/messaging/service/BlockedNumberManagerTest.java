/*
 * Drives the block list end to end with a stub server and the launched home screen. setUp starts
 * the server, registers two users and saves credentials for the first, so the launched app signs
 * in as that user. The test then blocks the peer, checks the server's list, calls the peer,
 * answers the unblock dialog, and finally checks which of the peer's messages were stored.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.service.StorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.server.ReplacementServer;

/**
 * The block list through the engine's BlockNumberService, with the home screen up: kept in step with the
 * server's, and a blocked number's calls refused (with the offer to unblock) and messages not received.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumberManagerTest {
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";

    /**
     * Start both runs the stub server and launches the app; the server is stopped after each test.
     */
    private final Start start = new Start();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        server = start.getServer();
        server.registerUser(ME, "secret");
        server.registerUser(PEER, "secret2");
        // Saves the sign-in for ME with the local number "99000111", country code "374" and
        // country "Armenia" before launch, so the app starts signed in.
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    @Test
    public void aNumberBlockedWithTheServerHasItsCallsAndMessagesRefusedUntilUnblocked() throws Exception {
        HomeActivity home = (HomeActivity) start.launch();
        BlockNumberService blocked = MainApp.getInstance().getBlockListService();
        StorageService storage = App.getInstance().getStorageService();

        // The number is given without a "+", along with the country code "374".
        blocked.addNumbers(Arrays.asList(PEER), "374");
        // Blocking is asynchronous: the local entry appears only after the server round trip, so
        // the server's list is checked afterwards.
        TestServer.await(() -> blocked.getBlockedNumber(PEER) != null);
        assertEquals(Arrays.asList(PEER), server.blockList(ME));
        // The id of a message sent while the peer is blocked; the final assertion shows it is
        // never stored.
        String refused = server.sendText(PEER, ME, "Hello?");

        // makeCall returns false for a blocked number and shows a dialog; pressing its positive
        // button unblocks the number.
        assertFalse(home.makeCall("+" + PEER));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> blocked.getBlockedNumber(PEER) == null);
        assertTrue(server.blockList(ME).isEmpty());

        String received = server.sendText(PEER, ME, "Now?");
        // The check on the refused message comes only after the later message is stored, which
        // shows messages reach storage again once the peer is unblocked.
        TestServer.await(() -> storage.getMessageByMsgId(received) != null);
        assertEquals(null, storage.getMessageByMsgId(refused));
    }
}
