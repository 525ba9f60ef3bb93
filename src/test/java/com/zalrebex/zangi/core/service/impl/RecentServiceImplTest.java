/*
 * Checks that the recent calls service lists saved calls newest first, and that asking for missed
 * calls only filters to them in the same order. Calls are saved straight through the storage
 * service cast to DataManager. tearDown resets the database so the rows do not reach other tests.
 */
package com.zalrebex.zangi.core.service.impl;

import static org.junit.Assert.assertEquals;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.service.RecentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentServiceImplTest {

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Builds a recent entry with number, date and type, and stores it through saveRecent on
     * DataManager, the storage service's concrete type.
     */
    private static void call(String number, long date, RecentItem.CallType type) {
        RecentItem recent = new RecentItem();
        recent.setNumber(number);
        recent.setDate(date);
        recent.setType(type);
        ((DataManager) App.getInstance().getStorageService()).saveRecent(recent);
    }

    @Test
    public void callsListedNewestFirstAndMissedOnesApart() {
        call("+37499000111", 1000, RecentItem.CallType.MISSED);
        call("+37499000222", 3000, RecentItem.CallType.OUTGOING);
        call("+37499000333", 2000, RecentItem.CallType.MISSED);
        RecentService recents = App.getInstance().getRecentService();

        // Dates 3000, 2000 and 1000 give the order 222, 333, 111 for all calls.
        List<RecentItem> all = recents.getRecentItems(false);
        assertEquals(3, all.size());
        assertEquals("+37499000222", all.get(0).getNumber());
        assertEquals("+37499000111", all.get(2).getNumber());

        // Only the two MISSED calls remain: 333 (date 2000) before 111 (date 1000).
        List<RecentItem> missed = recents.getRecentItems(true);
        assertEquals(2, missed.size());
        assertEquals("+37499000333", missed.get(0).getNumber());
        assertEquals(RecentItem.CallType.MISSED, missed.get(1).getType());
    }
}
