/*
 * Starts the test server and registers a user through NetworkService before each test; stops the
 * server and resets the test database after. Screens are built by hand. A test builds a starting
 * activity and performs a click. Then next reads the activity start Robolectric recorded, checks
 * its class and builds it with that intent. Results are read back through StickerService:
 * downloaded groups, their order and their enabled flags. Work done by the server or on other
 * threads is awaited by polling.
 */
package com.zalrebex.wisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.wisp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stubs.server.ReplacementServer;

/**
 * The sticker store opened from the chat (StickersTabActivity) and the screens it opens in
 * StickerMarketActivity by STICKERS_SCREEN_STATE: packages listed from the server, a package's
 * stickers shown and downloaded, the free-stickers and invite screens, the packs' settings (hide,
 * and the order in DragNDropListActivity), and a downloaded pack's tab in the open chat.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerMarketActivityTest {
    private ReplacementServer server;
    /**
     * Taken when the test instance is created and shared by all of its test methods.
     */
    private final StickerService stickers = App.getInstance().getStickerService();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser("37499000111", "secret");
        // The test fails here if the server refuses the registration, before any sticker request
        // is made.
        assertTrue(NetworkService.getInstance().register("37499000111", "secret", "4.0.2").isOk());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestDatabase.reset();
    }

    private static Activity next(Class<? extends Activity> screen) {
        // getNextStartedActivity removes the start it returns, so each call consumes one; if no
        // start was recorded, the null intent fails the next line.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // A view of another type under the id fails with ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void packagesListedPreviewedAndDownloaded() throws Exception {
        Activity store = Robolectric.buildActivity(StickersTabActivity.class).setup().get();
        ListView list = (ListView) store.findViewById(R.id.sticker_list);
        // Three packages come from the server; the list fills asynchronously.
        TestServer.await(() -> list.getAdapter().getCount() == 3);

        // Position 1 with id 2: the second row. Its id matches the group id 2 checked after the
        // download.
        list.performItemClick(null, 1, 2);
        Activity preview = next(StickerMarketActivity.class);
        assertEquals(store.getString(R.string.sticker_pac), ((StickerMarketActivity) preview).getSupportActionBar().getTitle());
        assertEquals("Animals", text(preview, R.id.sticker_bucket_name));
        AbsListView grid = (AbsListView) preview.findViewById(R.id.sticker_bucket_grid);
        // The package's six stickers load asynchronously into the grid.
        TestServer.await(() -> grid.getAdapter().getCount() == 6);

        preview.findViewById(R.id.sticker_bucket_download).performClick();
        Button download = (Button) preview.findViewById(R.id.sticker_bucket_download);
        // The download finishes off the main thread; afterwards the button reads Downloaded and is
        // disabled.
        TestServer.await(() -> "Downloaded".equals(download.getText().toString()));
        assertFalse(download.isEnabled());
        // The only downloaded group, at index 0, is the one clicked, id 2.
        assertEquals(2, stickers.getStickerGroups().get(0).getId());
        // Rebuilding row 1 from the store's adapter shows the list reflects the new status without
        // reopening the store.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.sticker_package_status)).getText().toString());
    }

    @Test
    public void freeStickersInviteAContactBySms() throws Exception {
        // a phone contact who does not use the app, as the contact service stores it
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+374 99 000222");
        ZangiContact anna = new ZangiContact();
        anna.setExtId(1L);
        anna.setName("Anna");
        anna.setNumbers(Collections.singletonList(number));
        // Stored directly through the storage service, so the invite list has exactly one contact
        // who does not use the app.
        App.getInstance().getStorageService().saveContact(anna, false);

        Activity store = Robolectric.buildActivity(StickersTabActivity.class).setup().get();
        store.findViewById(R.id.get_free_stickers).performClick();
        Activity free = next(StickerMarketActivity.class);
        assertEquals(store.getString(R.string.get_free_title), ((StickerMarketActivity) free).getSupportActionBar().getTitle());
        free.findViewById(R.id.sticker_invite_friends).performClick();
        Activity invite = next(StickerMarketActivity.class);
        ListView contacts = (ListView) invite.findViewById(R.id.sticker_invite_list);
        // Each adapter item renders as the name and the number on two lines.
        assertEquals("Anna\n+374 99 000222", String.valueOf(contacts.getAdapter().getItem(0)));

        contacts.performItemClick(null, 0, 0);
        // The SMS intent is read through the invite activity's shadow, since that activity started
        // it.
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number is URI-encoded in the smsto data: + becomes %2B and each space %20.
        assertEquals("smsto:%2B374%2099%20000222", sms.getDataString());
        assertEquals(invite.getString(R.string.invite_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void packsHiddenAndReordered() throws Exception {
        // A bare Activity serves as the context the downloads need.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Packs 1 and 3 are downloaded one at a time, each waiting until nothing is still
        // downloading, so the stored order starts as 1 then 3.
        for (int id : new int[]{1, 3}) {
            // The first argument joins the pack id with the density suffix of the screen; the zip
            // is named by the id.
            stickers.downloadSticker(id + AppInitializer.getDensitySuffix(chat), id + ".zip", "", id, chat);
            TestServer.await(() -> stickers.getDownloadingGroups().isEmpty());
        }
        Activity store = Robolectric.buildActivity(StickersTabActivity.class).setup().get();
        ((ViewPager) store.findViewById(R.id.stickers_pager)).setCurrentItem(1);
        // Idling lets settings page 1 of the pager lay out before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView packs = (ListView) store.findViewById(R.id.sticker_settings_list);
        assertEquals(2, packs.getAdapter().getCount());
        // Clicking the first row, pack 1, hides it, and the group's enabled flag turns false.
        packs.performItemClick(null, 0, 1);
        assertFalse(stickers.getStickerGroups().get(0).isEnabled());

        store.findViewById(R.id.sticker_settings_reorder).performClick();
        Activity reorder = next(DragNDropListActivity.class);
        ListView list = (ListView) reorder.findViewById(R.id.drag_n_drop_list);
        shadowOf(Looper.getMainLooper()).idle();
        // A long click on row 0 starts the drag. The move and up events one pixel below the second
        // row's top then drop it there.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 1);
        View second = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, second.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, second.getTop() + 1, 0));
        // After the drop the stored order is 3 then 1, and pack 1 keeps its hidden flag through
        // the move.
        List<StickerGroup> groups = stickers.getStickerGroups();
        assertEquals(3, groups.get(0).getId());
        assertEquals(1, groups.get(1).getId());
        assertFalse(groups.get(1).isEnabled());
    }

    @Test
    public void downloadedPackAppearsInTheChatsStickerTabs() throws Exception {
        // The conversation is made current before the chat opens, and the intent names the same
        // number.
        App.getInstance().getMessagingService().setCurrentConversation(
                App.getInstance().getStorageService().getOrCreateConversation("37499000222"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        open.putExtra("com.zalrebex.wisp.CURRENT_CONVERSATION", "37499000222");
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        Activity chat = controller.get();
        ViewPager pages = (ViewPager) chat.findViewById(R.id.pager);
        // the emoticons and the recent stickers
        TestServer.await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);

        // Downloading pack 2 while the chat is open adds a third page without reopening the chat.
        stickers.downloadSticker(2 + AppInitializer.getDensitySuffix(chat), "2.zip", "", 2, chat);
        TestServer.await(() -> pages.getAdapter().getCount() == 3);
        // Robolectric's TabHost keeps the tabs' specs, the chat's tab of a pack being tagged with its id
        assertNotNull(shadowOf((TabHost) chat.findViewById(R.id.tabhost)).getSpecByTag("2"));
        // its statics (sInstance) do not reach the next test
        controller.pause().stop().destroy();
    }
}
