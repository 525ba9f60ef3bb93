/*
 * Tests the sticker service against a local replacement server: listing the packages it offers,
 * downloading a free package into the stickers directory, and saving the order and visibility of
 * downloaded groups. setUp starts the server, creates a user and registers through NetworkService
 * so requests are made as that user. tearDown stops the server and resets the database. Downloads
 * run asynchronously, so download waits until the service reports no group still downloading.
 */
package com.zalrebex.zangi.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StickerServiceImplTest {
    private ReplacementServer server;
    /**
     * The activity supplies the screen density, whose suffix names both the package to download
     * and the folder it is unpacked to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StickerService stickers = App.getInstance().getStickerService();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser("37499000111", "secret");
        assertTrue(NetworkService.getInstance().register("37499000111", "secret", "4.0.2").isOk());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestDatabase.reset();
    }

    private void download(int id) throws Exception {
        // The first argument is the package id with the density suffix appended and the second is
        // the zip name; the method then waits for getDownloadingGroups to become empty.
        stickers.downloadSticker(id + AppInitializer.getDensitySuffix(activity), id + ".zip", "", id, activity);
        TestServer.await(() -> stickers.getDownloadingGroups().isEmpty());
    }

    @Test
    public void packagesListedFromTheServer() {
        List<StickerListItem> packages = stickers.fetchStickers("en").getBody().packages;
        // The server offers three packages, the first of which is named "Smileys".
        assertEquals(3, packages.size());
        assertEquals("Smileys", packages.get(0).name);
    }

    @Test
    public void freePackageDownloadedForTheChatTabs() throws Exception {
        download(2);
        File dir = new File(DataManager.stickersDir + 2 + AppInitializer.getDensitySuffix(activity));
        // The first and last image files of package 2 must exist in its density-specific folder.
        assertTrue(new File(dir, "201.png").isFile() && new File(dir, "206.png").isFile());
        StickerGroup group = stickers.getStickerGroups().get(0);
        assertEquals(2, group.getId());
        assertTrue(group.isDownloaded() && group.isEnabled() && !group.isDefault());
        // The first broadcast carries the bucket-ready extra set to true.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getBooleanExtra(AppConstants.stickerBucketReadyKey, false));
        // The download also adds the package to the user's sticker list on the server.
        assertEquals(Collections.singletonList(2), NetworkService.getInstance().getMyStickers(false).getBody());
    }

    @Test
    public void groupsReorderedAndHidden() throws Exception {
        download(1);
        download(3);
        List<StickerGroup> groups = stickers.getStickerGroups();
        // The groups come back as 1 then 3; reversing the list in place and saving it stores the
        // order 3 then 1, which the reread list must show.
        Collections.reverse(groups);
        // Only the group that is now first, id 3, is hidden; group 1 stays enabled.
        groups.get(0).setEnabled(false);
        stickers.saveStickerGroups(groups);
        groups = stickers.getStickerGroups();
        assertEquals(Arrays.asList(3, 1), Arrays.asList(groups.get(0).getId(), groups.get(1).getId()));
        assertFalse(groups.get(0).isEnabled());
        assertTrue(groups.get(1).isEnabled());
    }
}
