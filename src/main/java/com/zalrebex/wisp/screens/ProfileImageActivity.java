/*
 * Resolves one user number from the intent, draws that user's picture from the profile picture
 * folder, and redraws whenever a "com.zalrebex.wisp.UPDATE_PROFILE_FULL_IMAGE" broadcast names the
 * same number. showPicture decides what is drawn and whether the progress bar shows, and its
 * result decides whether onCreate asks the profile service to fetch the picture. The receiver
 * lives from onCreate to onDestroy, and a tap on the picture closes the activity.
 */
package com.zalrebex.wisp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.File;

/**
 * Shows a user's profile picture full screen: of the user number in PROFILE_IMAGE_KEY, or of the
 * first number of the contact in PROFILE_CONTACT_EXT_ID that uses the service. The avatar shows
 * until the full picture is on the device; a missing full picture is fetched.
 */
public class ProfileImageActivity extends AppCompatActivity {
    private static final String TAG = ProfileImageActivity.class.getCanonicalName();

    private ImageView imageView;
    private ProgressBar progressBar;
    private String userNumber;
    /**
     * Stays null when onCreate finishes early for lack of a number; onDestroy checks for that case
     * before unregistering.
     */
    private BroadcastReceiver fullImageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_image_activity);
        imageView = (ImageView) findViewById(R.id.profile_image);
        progressBar = (ProgressBar) findViewById(R.id.profile_image_progress);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userNumber = findUserNumber(getIntent());
        // Returning here, before the receiver is created, leaves nothing registered for onDestroy
        // to undo.
        if (userNumber == null) {
            Logger.e(TAG, "no user to show");
            finish();
            return;
        }
        fullImageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // userNumber is non-null here because the receiver is only created after the null
                // check; broadcasts about other users are ignored.
                if (userNumber.equals(intent.getStringExtra("com.zalrebex.wisp.PROFILE_FULL_IMAGE_KEY"))) {
                    showPicture();
                }
            }
        };
        // Registered before the first check and the fetch request, so a completion broadcast sent
        // after the fetch starts cannot be missed.
        registerReceiver(fullImageReceiver, new IntentFilter("com.zalrebex.wisp.UPDATE_PROFILE_FULL_IMAGE"));
        // A fetch starts whenever the full picture was not shown, including when only the avatar
        // was.
        if (!showPicture()) {
            MainApp.getInstance().getProfileService().fetchUserImage(userNumber);
        }
    }

    private String findUserNumber(Intent intent) {
        String number = intent.getStringExtra("com.zalrebex.wisp.PROFILE_IMAGE_KEY");
        if (number != null) {
            return number;
        }
        // Defaults to -1 when the extra is absent, and that value is passed to storage as it is.
        long extId = intent.getLongExtra("com.zalrebex.wisp.PROFILE_CONTACT_EXT_ID", -1L);
        ZangiContact contact = MainApp.getInstance().getStorageService().getContactById(extId);
        if (contact == null) {
            return null;
        }
        // Each service number is converted with the configured zip code, and the first one that
        // gives a non-null result is used; later numbers are skipped.
        String zipCode = MainApp.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        for (ZangiNumber zangiNumber : contact.getOnlyZangiNumbersList()) {
            String user = PhoneNumbers.toNumberWithoutPlus(zangiNumber.getNumber(), zipCode);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /**
     * Shows the full picture, else the avatar; true when the full picture was shown.
     */
    private boolean showPicture() {
        // Both files sit in one folder per user; for the number "37499123456" they are
        // profilePictureDir + "37499123456/image.png" and ".../avatar.png".
        String dir = DataManager.profilePictureDir + userNumber + "/";
        File image = new File(dir + "image.png");
        File picture = image.exists() ? image : new File(dir + "avatar.png");
        // decodeFile returns null for a file it cannot read, and then the default avatar drawable
        // is shown.
        Bitmap bitmap = picture.exists() ? BitmapFactory.decodeFile(picture.getAbsolutePath()) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.default_contact_avatar);
        }
        // True only when image.png exists and decoded; an image.png that fails to decode shows the
        // default drawable, keeps the progress bar and returns false, so onCreate requests a
        // fetch.
        boolean full = image.exists() && bitmap != null;
        progressBar.setVisibility(full ? View.GONE : View.VISIBLE);
        return full;
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned before registering; see the early return above.
        if (fullImageReceiver != null) {
            unregisterReceiver(fullImageReceiver);
        }
        super.onDestroy();
    }
}
