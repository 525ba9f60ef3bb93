/*
 * Checks the home screen against a stored account. setUp registers ME on the replacement server
 * and saves the credentials as registration would, so Start.launch reaches the home screen. The
 * test seeds a balance, a profile and an unconsumed store purchase. It then expects the purchase
 * to be consumed and credited, the drawer to show the new balance, and the account screen to show
 * the profile's first name.
 */
package com.zalrebex.wisp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's balance and purchases, the account stored as the registration leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String ME = "37499000111";
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser(ME, "secret");
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    @Test
    public void aStartVerifiesAnUnconsumedPurchaseShowsTheNewBalanceAndTheServersName() throws Exception {
        start.getServer().setBalance(ME, 2.5);
        start.getServer().setProfile(ME, "Anna", "Smith", null);
        // bought earlier on the store, not yet consumed: found when the engine signs in at the start
        InAppBillingService.addPurchase("zangi.inapp.consumable_1", "token-1", 4990000, "USD");
        // The store holds token-1 for a consumable, and the server credits 5 for that token, so
        // 2.5 plus 5 gives the 7.5 checked below.
        start.getServer().addPurchase(RuntimeEnvironment.getApplication().getPackageName(), "zangi.inapp.consumable_1", "token-1", 5);
        Activity home = start.launch();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        // An empty purchase list means the purchase was consumed.
        TestServer.await(() -> InAppBillingService.getPurchases().isEmpty());
        assertEquals(7.5, start.getServer().getBalance(ME), 0.001);
        // The drawer is opened without animation, so the balance view is on screen at once.
        TextView balance = (TextView) home.findViewById(R.id.drawer_balance);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Compared with the formatted resource string for 7.5 USD.
        TestServer.await(() -> balance.getText().toString().equals(home.getString(R.string.drawer_balance, 7.5, "USD")));

        // the own profile, fetched at the start, names the account
        TestServer.await(() -> App.getInstance().getProfileService().getCurrentProfile() != null);
        home.findViewById(R.id.drawer_account).performClick();
        assertEquals("Anna", ((TextView) start.followNext().findViewById(R.id.account_id)).getText().toString());
    }
}
