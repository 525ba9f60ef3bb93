/*
 * Tests the account screen as a signed-in user reaches it through the app's own launch path via
 * Start. setUp registers two users and gives ME a profile. It mounts external storage with free
 * space, grants camera and storage permissions, stores ME's credentials as registration would,
 * launches to the home screen, waits for the profile, and opens the account screen from the
 * drawer. The tests then act on that screen and check both its views and the server: name and
 * photo edits as another session sees them, the password, referral, recent-calls and
 * external-login rows, and sign-out. Helpers read view text, pick from the photo dialog, pump the
 * app's services until a condition holds, and query the server for ME's avatar and image field.
 */
package com.zalrebex.wisp.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.register.RegistrationActivity;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * My account as the user reaches it: from the home screen's drawer, the account row.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {
    private static final String ME = "37499000111";
    /**
     * A second registered user whose session is used to check what others see of ME.
     */
    private static final String OTHER = "37499000222";
    /**
     * Start owns the server, the launch and the following of started activities. JUnit creates a
     * new instance per test, so each test gets its own.
     */
    private final Start start = new Start();
    private Activity account;

    @Before
    public void setUp() throws Exception {
        start.startServer();
        start.getServer().registerUser(ME, "secret");
        start.getServer().registerUser(OTHER, "pw");
        start.getServer().setProfile(ME, "Anna", "Smith", null);
        // Mounted storage with registered StatFs figures lets the camera and gallery flows find
        // space for their picture files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as the registration leaves the account: stored
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
        Activity home = start.launch();
        // If launch lands elsewhere, the assertion message names the activity that did open.
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        // signed in, the home screen fetches the account's name
        TestServer.await(() -> App.getInstance().getProfileService().getCurrentProfile() != null);
        home.findViewById(R.id.drawer_account).performClick();
        // followNext returns the activity that the drawer click started.
        account = start.followNext();
        // Drains every for-result intent queued so far. Later getNextStartedActivityForResult
        // calls then return only intents caused by the test's own clicks. The empty body is
        // deliberate.
        while (shadowOf(account).getNextStartedActivityForResult() != null) {
            // the screens opened so far
        }
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /**
     * Opens the photo dialog and taps item item. In these tests 0 is the camera, 1 the gallery and
     * 2 removes the photo.
     */
    private void choosePhoto(int item) {
        account.findViewById(R.id.edit_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Unlike TestServer.await, each round calls start.settle() so queued service and main-thread
     * work runs. It stops after 20 rounds, and the final assert fails the test if the condition
     * still does not hold.
     */
    private void awaitWithServices(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            start.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean hasAvatar(String number) {
        // The IOException is rethrown unchecked so the check can be used inside BooleanSupplier
        // lambdas.
        try {
            return start.getServer().getObject("whitel/wisp/wispprofile/" + number + "/avatar") != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String imgOnServer(String number) {
        // Goes through the app's shared network client, so the answer comes from whichever session
        // that client last registered.
        return NetworkService.getInstance().getProfile(number, false).getBody().getImg();
    }

    @Test
    public void profileShownNameSavedPhotoFromCameraUploadedForOthersThenFromGalleryThenDeleted() throws Exception {
        // The header shows the number with a leading "+" and, in the other row, the first name.
        assertEquals("+" + ME, text(R.id.account));
        assertEquals("Anna", text(R.id.account_id));

        // The edit_profile menu item toggles the edit mode. The fields are edited after the first
        // click and saved by the next one.
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        ((EditText) account.findViewById(R.id.edit_first_name)).setText("Anne");
        ((EditText) account.findViewById(R.id.edit_last_name)).setText("Lee");
        // the camera closed without a photo leaves no progress over the screen
        choosePhoto(0);
        // A cancelled camera result with no data. The progress overlay must stay hidden
        // afterwards.
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, account.findViewById(R.id.progress_bar_rel).getVisibility());
        choosePhoto(0);
        Intent camera = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so a real 600x400 PNG has to exist at the path the
        // screen gave in EXTRA_OUTPUT.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png",
                new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(account).receiveResult(camera, Activity.RESULT_OK, null);
        // The progress overlay going away marks the end of the upload.
        TestServer.await(() -> account.findViewById(R.id.progress_bar_rel).getVisibility() == View.GONE);
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // The second edit_profile click has saved the name, so the read-only last-name view now
        // reads "Lee".
        assertEquals("Lee", text(R.id.last_name_visible));

        // the other user, signed in, gets the new name and photo
        awaitWithServices(() -> NetworkService.getInstance().getProfile(ME, false).getBody().getImg() != null);
        String img = imgOnServer(ME);
        // Signing in as OTHER on the shared client makes the following reads show what another
        // user sees of ME.
        assertTrue(NetworkService.getInstance().register(OTHER, "pw", "4.0.2").isOk());
        assertEquals("Anne", NetworkService.getInstance().getProfile(ME, false).getBody().getFirstName());
        // The image field seen by OTHER matches the one read before, so the upload is visible to
        // others and not only to ME's session.
        assertEquals(img, imgOnServer(ME));
        assertTrue(hasAvatar(ME));
        // the app's session again (the HTTP client is shared)
        assertTrue(NetworkService.getInstance().register(ME, "secret", "4.0.2").isOk());

        // a photo from the gallery, which answers with the picture's path
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        choosePhoto(1);
        Intent gallery = shadowOf(account).getNextStartedActivityForResult().intent;
        // The gallery answer is a plain file path in the PHOTO_URI extra, not a content URI, so
        // the picture is written to the cache directory first.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("com.zalrebex.wisp.PHOTO_URI", picture.getPath()));
        TestServer.await(() -> account.findViewById(R.id.progress_bar_rel).getVisibility() == View.GONE);
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // The image field differing from the camera upload's value shows the gallery photo
        // replaced it.
        awaitWithServices(() -> !img.equals(imgOnServer(ME)));

        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // Item 2 removes the photo, and the following edit_profile click saves the change.
        choosePhoto(2);
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // Removal empties the image field to "" and deletes the avatar object from the server.
        awaitWithServices(() -> "".equals(imgOnServer(ME)) && !hasAvatar(ME));
    }

    @Test
    public void passwordSetThroughTheRegistrationScreenReferralWebCallsAndFacebook() throws Exception {
        // With no password set yet, the row offers to set one.
        assertEquals(account.getString(R.string.my_account_set_password_title), text(R.id.pass_code_title));
        account.findViewById(R.id.pass_code_container).performClick();
        Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.RegistrationStep.RESET_PASSWORD, intent.getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY"));
        // Robolectric does not start the requested activity, so it is built by hand from the
        // intent the row issued.
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        // On the RESET_PASSWORD step the screen requests the code for ME by itself, with no number
        // typed.
        TestServer.await(() -> registration.findViewById(R.id.registration_code_layout).getVisibility() == View.VISIBLE);
        ((EditText) registration.findViewById(R.id.registration_code)).setText(start.getServer().lastSmsTo(ME).replaceAll("[^0-9]", ""));
        registration.findViewById(R.id.registration_verify).performClick();
        TestServer.await(registration::isFinishing);
        ShadowActivity finished = shadowOf(registration);
        // Passes the registration screen's result back to the account screen, which then switches
        // the row's title to change password.
        shadowOf(account).receiveResult(intent, finished.getResultCode(), finished.getResultIntent());
        assertEquals(account.getString(R.string.my_account_change_password_title), text(R.id.pass_code_title));

        account.findViewById(R.id.referral_code_layout).performClick();
        // The referral screen is opened through ScreenService, so the application records its
        // start only after settle.
        start.settle();
        Intent referral = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReferralCodeFragment.class, referral.getSerializableExtra(ScreenService.EXTRA_SCREEN_CLASS));

        account.findViewById(R.id.my_recent_calls).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        String password = App.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        // The recent-calls link carries the national number, the stored password verbatim, the zip
        // and uri_string=recents as query parameters.
        assertTrue(web.getDataString(), web.getDataString().endsWith("?username=99000111&password=" + password + "&country=374&uri_string=recents"));

        // Facebook's login screen cannot reach its servers here: it ends without a session
        account.findViewById(R.id.facebook_profile_picker).performClick();
        Intent login = shadowOf(account).getNextStartedActivityForResult().intent;
        // A cancelled external login with no data ends without a session, and the screen answers
        // with the my_account_fb_error toast.
        shadowOf(account).receiveResult(login, Activity.RESULT_CANCELED, null);
        start.settle();
        assertEquals(account.getString(R.string.my_account_fb_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutClearsTheAccountAndRestartsAtRegistration() throws Exception {
        // signed in, the app has registered the device for pushes
        TestServer.await(() -> !start.getServer().pushDevices(ME).isEmpty());

        // The sign-out label is the first child of the sign_out_btn container.
        assertEquals(account.getString(R.string.sign_out), ((TextView) ((ViewGroup) account.findViewById(R.id.sign_out_btn)).getChildAt(0)).getText().toString());
        account.findViewById(R.id.sign_out_btn).performClick();
        // The password is cleared synchronously by the click.
        assertEquals("", App.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        // Reading with default true means a missing "continue" key would also fail, so the flag
        // must have been written as false.
        assertFalse(App.getInstance().getConfigurationService().getBoolean("continue", true));
        // Removing the push registration on the server happens later, so it is awaited.
        TestServer.await(() -> start.getServer().pushDevices(ME).isEmpty());
        assertTrue(start.followNext() instanceof RegistrationActivity);
    }
}
