/*
 * Tests the profile service together with the storage service, the replacement server's object
 * bucket and the SDK's TransferService. setUp registers ME, stores a display name, reports free
 * external storage, and gets the services from the App. Robolectric only records started services,
 * so awaitTransfers takes each started-service intent and feeds it to a single TransferService
 * built on first use. This lets uploads and downloads go forward while the test polls a stored
 * profile state. The tests cover fetching another user's profile and avatar, editing and deleting
 * one's own avatar, clearing a contact's avatar that was removed on the server, and resuming
 * pending profiles at startup.
 */
package com.zalrebex.zangi.core.messaging.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private static final String ME = "37499000111";
    private static final String OTHER = "37499000222";
    /**
     * Object path prefix; each user's files sit at BUCKET + number + "/avatar" or "/image".
     */
    private static final String BUCKET = "whitel/wisp/wispprofile/";

    private ReplacementServer server;
    private ProfileService profiles;
    private StorageService storage;
    /**
     * Built only when the first started-service intent shows up; tearDown destroys it only if it
     * was created.
     */
    private ServiceController<TransferService> transfers;
    /**
     * Incremented before each onStartCommand, so every command gets a distinct start id starting
     * at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser(ME, "secret");
        assertTrue(NetworkService.getInstance().register(ME, "secret", "4.0.2").isOk());
        App.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ME, true);
        // Reports 100000 total, free and available blocks for external storage, so free-space
        // checks on that directory see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        profiles = App.getInstance().getProfileService();
        storage = App.getInstance().getStorageService();
    }

    @After
    public void tearDown() throws Exception {
        if (transfers != null) {
            transfers.destroy();
        }
        server.stop();
        TestDatabase.reset();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG. One test compares a fresh png(600, 400)
     * with the uploaded bytes, which relies on equal sizes giving equal bytes.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Runs the transfers the app hands to the SDK's TransferService, as the device would, until the
     * condition holds.
     */
    private void awaitTransfers(BooleanSupplier condition) throws InterruptedException {
        TestServer.await(() -> {
            Intent intent;
            // Drains every intent queued since the last poll, so all services started between
            // polls are handled in order.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (transfers == null) {
                    transfers = Robolectric.buildService(TransferService.class, intent).create();
                }
                // Every intent, the first one included, is run on the same service instance.
                transfers.get().onStartCommand(intent, 0, ++startId);
            }
            // The condition is checked after each drain, and await keeps repeating the drain and
            // check until it holds.
            return condition.getAsBoolean();
        });
    }

    private int state(String number) {
        Profile profile = storage.getProfile(number);
        // -1 marks a number with no stored profile, kept apart from any state a stored profile
        // has.
        return profile == null ? -1 : profile.getState();
    }

    private boolean hasObject(String path) {
        try {
            // The IOException is wrapped unchecked so that hasObject can be used inside an await
            // condition.
            return server.getObject(path) != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void otherUsersProfileFetchedWithItsAvatar() throws Exception {
        server.registerUser(OTHER, "pw");
        // The server holds "4711" as OTHER's img, and the test expects that value to be copied
        // into local storage.
        server.setProfile(OTHER, "Bob", "Brown", "4711");
        byte[] avatar = png(250, 250);
        server.putObject(BUCKET + OTHER + "/avatar", avatar);

        profiles.fetchUserProfile(OTHER);
        // The test first waits until the fetch is reported as loading, then drives transfers until
        // OTHER's stored state is 2.
        TestServer.await(() -> profiles.isLoading(OTHER, true));
        awaitTransfers(() -> state(OTHER) == 2);

        Profile stored = storage.getProfile(OTHER);
        assertEquals("Bob", stored.getFirstName());
        assertEquals("4711", stored.getImg());
        // The downloaded avatar must land in profilePictureDir/OTHER/avatar.png and be byte for
        // byte the object on the server.
        assertArrayEquals(avatar, Files.readAllBytes(new File(DataManager.profilePictureDir + OTHER + "/avatar.png").toPath()));
        assertTrue(profiles.hasProfileImage(OTHER, true));
    }

    @Test
    public void ownProfileEditedWithNameAndAvatar() throws Exception {
        final String[] hash = new String[1];
        // The receiver takes the picture hash from the broadcast the test waits for after
        // createAvatarThumbnail; the one-element array lets the anonymous class hand it back.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hash[0] = intent.getStringExtra("com.zalrebex.wisp.PROFILE_PICTURE_HASH");
            }
        }, new IntentFilter("com.zalrebex.wisp.PROFILE_PICTURE_INTENT"));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Files.write(picture.toPath(), png(600, 400));
        // The 600x400 source is what ends up on the server as "image"; the thumbnail written to
        // temp/avatar.png becomes "avatar".
        profiles.createAvatarThumbnail(picture.getPath());
        TestServer.await(() -> hash[0] != null);
        String img = hash[0];

        Profile profile = new Profile();
        profile.setFirstName("Anna");
        profile.setLastName("Smith");
        profile.setImg(img);
        profile.setState(3);
        profiles.saveCurrentProfile(profile);
        // Uploads from the temp folder with the "image" key; the server later holds both the image
        // and the avatar.
        profiles.uploadProfileImage(profile, DataManager.profilePictureDir + "temp/image.png", ME, "image");
        // The test drives transfers until ME's stored state reaches 5, and only then checks the
        // server.
        awaitTransfers(() -> state(ME) == 5);

        UserProfileObject onServer = NetworkService.getInstance().getProfile(ME, false).getBody();
        assertEquals("Anna", onServer.getFirstName());
        assertEquals("Smith", onServer.getLastName());
        assertEquals(img, onServer.getImg());
        assertArrayEquals(png(600, 400), server.getObject(BUCKET + ME + "/image"));
        assertArrayEquals(Files.readAllBytes(new File(DataManager.profilePictureDir + "temp/avatar.png").toPath()),
                server.getObject(BUCKET + ME + "/avatar"));
        assertTrue(profiles.hasProfileImage(ME, true));
    }

    @Test
    public void ownAvatarDeleted() throws Exception {
        server.setProfile(ME, "Anna", "Smith", "4711");
        server.putObject(BUCKET + ME + "/avatar", png(250, 250));
        // Seeds ME's local folder with both an avatar and an image, and stores the profile at
        // state 6 before the delete.
        File folder = new File(DataManager.profilePictureDir + ME);
        folder.mkdirs();
        Files.write(new File(folder, "avatar.png").toPath(), png(250, 250));
        Files.write(new File(folder, "image.png").toPath(), png(600, 400));
        Profile profile = new Profile();
        profile.setFirstName("Anna");
        profile.setLastName("Smith");
        profile.setState(6);
        profiles.saveCurrentProfile(profile);

        profiles.deleteProfileImage(profile, ME, "avatar");
        // Waits for both the local state 7 and the removal of the server object, since the two can
        // finish at different times.
        TestServer.await(() -> state(ME) == 7 && !hasObject(BUCKET + ME + "/avatar"));

        UserProfileObject onServer = NetworkService.getInstance().getProfile(ME, false).getBody();
        assertEquals("Anna", onServer.getFirstName());
        // After the delete the server reports img as an empty string, while the name is kept.
        assertEquals("", onServer.getImg());
        assertFalse(profiles.hasProfileImage(ME, true));
        // Neither form of the hasProfileImage check finds an image once the delete has finished.
        assertFalse(profiles.hasProfileImage(ME, false));
    }

    @Test
    public void contactsAvatarRemovedOnServerIsRemovedLocally() throws Exception {
        Profile stored = new Profile();
        stored.setImg("4711");
        stored.setState(2);
        storage.saveProfileValues(stored, OTHER);
        File folder = new File(DataManager.profilePictureDir + OTHER);
        folder.mkdirs();
        Files.write(new File(folder, "avatar.png").toPath(), png(250, 250));
        // The stored profile has img 4711 and a local avatar file, while the incoming number's
        // profile has an empty img. The update call below has to drop the local avatar.
        ZangiNumber number = new ObjectMapper().readValue(
                "{\"fullNumber\":\"" + OTHER + "\",\"profile\":{\"firstName\":\"Bob\",\"img\":\"\"}}", ZangiNumber.class);

        ((ProfileManager) profiles).updateProfileForNumber(number, 1L);

        assertFalse(profiles.hasProfileImage(OTHER, true));
    }

    @Test
    public void startupPassResumesPendingProfiles() throws Exception {
        String third = "37499000333";
        server.registerUser(OTHER, "pw");
        server.setProfile(OTHER, "Bob", "Brown", "4711");
        byte[] avatar = png(250, 250);
        server.putObject(BUCKET + OTHER + "/avatar", avatar);
        server.registerUser(third, "pw");
        // The third user has no img on the server, so only OTHER needs a download.
        server.setProfile(third, "Carl", "Cole", null);
        Profile toDownload = new Profile();
        toDownload.setImg("4711");
        toDownload.setState(1);
        // OTHER is stored at state 1 with an img to fetch, and the third number is stored as an
        // empty Profile with no names.
        storage.saveProfileValues(toDownload, OTHER);
        storage.saveProfileValues(new Profile(), third);

        // startService has to pick up both pending entries; transfers are driven until each
        // reaches state 2, and then the service is stopped.
        profiles.startService();
        awaitTransfers(() -> state(OTHER) == 2 && state(third) == 2);
        profiles.stopService();

        assertArrayEquals(avatar, Files.readAllBytes(new File(DataManager.profilePictureDir + OTHER + "/avatar.png").toPath()));
        // The third number's names can only have come from the server, since its stored profile
        // had none.
        assertEquals("Carl", storage.getProfile(third).getFirstName());
        assertEquals("Cole", storage.getProfile(third).getLastName());
    }
}
