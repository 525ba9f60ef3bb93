/*
 * Starts the test server before each test, then stops it and resets the test database after, so
 * the rates screen's lookups go to that server and nothing persists between tests. The first test
 * drives one screen through three lookups, two by number and one by country, reading all answers
 * from the same result view. The second test recreates the screen and counts its fragments.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ReplacementServer;

/**
 * The rates screen (opened from a call screen's "learn how"): the price of a call to a number, and a
 * country's call and SMS prices, from the rates service.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesInfoActivityTest {
    private ReplacementServer server;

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
    public void pricesForANumberAndForACountry() throws Exception {
        RatesInfoActivity activity = Robolectric.buildActivity(RatesInfoActivity.class).setup().get();
        TextView result = (TextView) activity.findViewById(R.id.rates_result);

        ((EditText) activity.findViewById(R.id.rates_number)).setText("+374 99 000111");
        activity.findViewById(R.id.rates_check).performClick();
        TestServer.await(() -> result.length() > 0);
        assertEquals("Armenia (+374): 0.09 USD a minute", result.getText().toString());

        ((EditText) activity.findViewById(R.id.rates_country)).setText("France");
        activity.findViewById(R.id.rates_country_check).performClick();
        TestServer.await(() -> result.length() > 0);
        assertEquals("France: 0.02 USD a minute, 0.05 USD an SMS", result.getText().toString());

        ((EditText) activity.findViewById(R.id.rates_number)).setText("999");
        activity.findViewById(R.id.rates_check).performClick();
        TestServer.await(() -> result.length() > 0);
        // A number matching no known prefix yields a fixed message rather than an empty result.
        assertEquals("Unknown destination", result.getText().toString());
    }

    @Test
    public void aRecreatedScreenShowsOneRatesScreen() throws Exception {
        ActivityController<RatesInfoActivity> controller = Robolectric.buildActivity(RatesInfoActivity.class).setup();
        // recreate destroys and rebuilds the activity from its saved state, which restores
        // fragments. A count of one shows the rates fragment is not added again on top of the
        // restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
