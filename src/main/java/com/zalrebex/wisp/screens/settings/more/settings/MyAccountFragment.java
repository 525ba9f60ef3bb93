/*
 * Shows and edits the signed-in user's account screen: name, phone number, avatar, password entry,
 * an optional referral link, an optional web link to recent calls, Facebook name import and
 * sign-out. onCreateView builds the view state from the current Profile and registers a broadcast
 * receiver that reacts to avatar results. The toolbar edit item toggles edit mode, and leaving
 * edit mode decides from nameChanged, photoChanged and avatarHash whether to save names, upload a
 * new image or delete the old one. Camera, gallery and password screens return through
 * onActivityResult, keyed by request code. Sign-out clears stored configuration, keeps a few
 * values, tears down the activities and restarts the entry activity in a new task.
 */
package com.zalrebex.wisp.screens.settings.more.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tracking.events.EventLevel;
import com.tracking.events.EventTracker;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.ZangiMainApplication;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.ProfileImageActivity;
import com.zalrebex.wisp.screens.register.RegistrationActivity;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.model.account.PasswordRecord;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings fragment for the user's own account; the fields below carry state between the view
 * setup, the edit toggle, the dialogs and the activity results.
 */
public class MyAccountFragment extends BaseScreenFragment {
    private static final String TAG = MyAccountFragment.class.getCanonicalName();
    /**
     * Request code for the in-app gallery picker; onActivityResult matches it to run the thumbnail
     * step on the chosen path.
     */
    private final int REQUEST_GALLERY = 1945;
    /**
     * Request code for the system camera; onActivityResult pairs it with currentPhotoPath to find
     * the captured file.
     */
    private final int REQUEST_CAMERA = 1954;
    /**
     * Absolute path of the file the camera was told to write; set in startCameraCapture and read
     * back only in the REQUEST_CAMERA result.
     */
    private String currentPhotoPath;
    private LoginButton facebookLoginButton;
    private RelativeLayout signOutButton;
    private TextView firstNameText;
    private TextView lastNameText;
    private ImageView avatarImage;
    private RelativeLayout progressLayout;
    private TextView editPhotoText;
    private View editInfoContainer;
    private View accountContainer;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    /**
     * Names captured right after the edit fields are first filled; leaving edit mode compares
     * against them to tell whether a save is needed.
     */
    private String originalFirstName;
    private String originalLastName;
    private Profile profile;
    /**
     * True while the edit fields are shown; setEditMode is the only place that writes it.
     */
    private boolean editMode = false;
    private BroadcastReceiver profilePictureReceiver;
    /**
     * Set when a new picture arrives or the user picks delete; leaving edit mode uses it to choose
     * upload or delete, and entering edit mode resets it.
     */
    private boolean photoChanged = false;
    private String userNumber;
    /**
     * Image hash of the current avatar; null or empty means no photo, which drives the Add/Edit
     * label and whether Delete is offered.
     */
    private String avatarHash = null;
    private Uri photoUri;

    TextView passCodeTitle;
    TextView passCodeDesc;
    String zipCode;
    String phoneNumber;
    /**
     * Recomputed by updatePasswordTexts; chooses both the row texts and which registration step
     * the password row opens.
     */
    boolean hasPassword;

    /**
     * Loads the current profile and stored display number once, at construction, so later view
     * setup works on this snapshot until a broadcast refreshes profile.
     */
    public MyAccountFragment() {
        profile = getProfileService().getCurrentProfile();
        if (profile != null) {
            avatarHash = profile.getImg();
        }
        userNumber = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        showBackBtn(TAG);
        setScreenType(ScreenType.BALANCE_FRAGMENT);
        // Always true here, so the referral row is shown and onResume clears the stored referral
        // code every time.
        showReferral = true;
    }

    /**
     * Handles Facebook login state changes from the hidden login button; only a failed login and
     * an opened session are acted on.
     */
    Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session != null) {
                switch (state) {
                    // Showing the message can throw if the fragment is no longer attached, so the
                    // failure is only logged.
                    case CLOSED_LOGIN_FAILED:
                        try {
                            showInfoMessage(R.string.my_account_fb_error);
                        } catch (Exception e) {
                            Logger.error(TAG, "CLOSED_LOGIN_FAILED " + e.toString());
                        }
                        break;
                    // With an open session, a me request fetches the user's names and fills both
                    // the read-only labels and the edit fields.
                    case OPENED:
                        Request.GraphUserCallback graphUserCallback = new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    String userId = user.getId();
                                    String firstname = user.getFirstName();
                                    String lastname = user.getLastName();
                                    String name = user.getName();
                                    String middleName = user.getMiddleName();

                                    firstNameText.setText(firstname);
                                    lastNameText.setText(lastname);
                                    firstNameEdit.setText(firstname);
                                    lastNameEdit.setText(lastname);

                                    // When the graph user has both name parts they are sent as is;
                                    // otherwise the full name is split at spaces, e.g. "Ann Lee"
                                    // gives first "Ann" and last "Lee".
                                    if (firstname != null && lastname != null) {
                                        Logger.info(TAG, "PROF_ILE userId = " + userId + " firstname = " + firstname + " lastname = " + lastname + " name = " + name + " middlename = " + middleName);
                                        getProfileService().downloadFacebookProfile(userId, firstname, lastname);
                                    } else {
                                        String splitFirstName = name.split(" ")[0];
                                        String splitLastName = name.split(" ")[1];

                                        firstNameText.setText(splitFirstName);
                                        lastNameText.setText(splitLastName);

                                        Logger.info(TAG, "PROF_ILE userId = " + userId + " firstname = " + splitFirstName + " lastname = " + splitLastName + " name = " + name + " middlename = " + middleName);
                                        getProfileService().downloadFacebookProfile(userId, splitFirstName, splitLastName);
                                    }
                                }
                                // The session is closed after each fetch, so every tap on the
                                // picker starts a fresh login instead of reusing a token.
                                closeFacebookSession(getActivity());
                            }
                        };
                        Request.newMeRequest(session, graphUserCallback).executeAsync();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Final, and assigned only in the constructor.
     */
    private final boolean showReferral;

    /**
     * Shared by the recent-calls icon and its label, both opening the web account.
     */
    private View.OnClickListener openWebAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebAccount();
        }
    };

    /**
     * Inflates the account layout and wires every row; the edit fields must be found before
     * setEditMode and showProfileNames run, since both write to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_my_account, container, false);
        setHasOptionsMenu(true);
        rootView.findViewById(R.id.facebook_profile_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callOnClick exists only from this API level on, so older devices fall back to
                // performClick; either way the hidden Facebook button starts login.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    facebookLoginButton.performClick();
                } else {
                    facebookLoginButton.callOnClick();
                }
            }
        });

        passCodeTitle = (TextView) rootView.findViewById(R.id.pass_code_title);
        passCodeDesc = (TextView) rootView.findViewById(R.id.pass_code_text_desc);
        updatePasswordTexts();

        rootView.findViewById(R.id.pass_code_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RegistrationActivity.class);
                // With a stored password the user is asked to enter it, otherwise sent to the
                // reset step; the result returns under request code 4854.
                intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", hasPassword ? RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN : RegistrationActivity.RegistrationStep.RESET_PASSWORD);
                intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true);
                startActivityForResult(intent, 4854);
            }
        });


        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_bar_rel);
        editPhotoText = (TextView) rootView.findViewById(R.id.edit_photo);
        editInfoContainer = rootView.findViewById(R.id.edit_info_container);
        accountContainer = rootView.findViewById(R.id.account_container);
        firstNameEdit = (EditText) rootView.findViewById(R.id.edit_first_name);
        lastNameEdit = (EditText) rootView.findViewById(R.id.edit_last_name);
        // Applied before any text is set, though the filters act only on typed or pasted input,
        // not on setText.
        applyNameFilters(firstNameEdit, lastNameEdit);
        editPhotoText.setOnClickListener(photoOptionsListener);
        setEditMode(false);

        // Space-separated permission string turned into a list; with one entry the list is just
        // public_profile.
        String permissions = "public_profile";
        ArrayList<String> permissionList = new ArrayList<String>(Arrays.asList(permissions.split(" ")));
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_with_facebook_original_button);
        facebookLoginButton.setApplicationId(getResources().getString(R.string.app_id));
        // Binding the button to this fragment makes the login result arrive in this fragment's
        // onActivityResult, which forwards it back to the button.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setReadPermissions(permissionList);
        facebookLoginButton.setSessionStatusCallback(fbStatusCallback);
        facebookLoginButton.setOnErrorListener(new LoginButton.OnErrorListener() {
            @Override
            public void onError(FacebookException exception) {
                showInfoMessage(R.string.my_account_fb_error);
                Logger.info(TAG, "PROF_ILE onError Exeption = " + exception.toString());
            }
        });

        signOutButton = (RelativeLayout) rootView.findViewById(R.id.sign_out_btn);
        avatarImage = (ImageView) rootView.findViewById(R.id.account_icon_id);
        TextView phoneNumberView = (TextView) rootView.findViewById(R.id.account);
        firstNameText = (TextView) rootView.findViewById(R.id.account_id);
        lastNameText = (TextView) rootView.findViewById(R.id.last_name_visible);

        View myRecentCalls = rootView.findViewById(R.id.my_recent_calls);
        RelativeLayout referralCodeView = (RelativeLayout) rootView.findViewById(R.id.referral_code_layout);
        View myRecentCallsText = rootView.findViewById(R.id.my_recent_calls_text);

        showProfileNames(profile);

        // Read after showProfileNames so the baseline matches what the edit fields show, or empty
        // strings when there is no name.
        originalLastName = lastNameEdit.getText().toString();
        originalFirstName = firstNameEdit.getText().toString();

        // The stored number is formatted and prefixed with a plus sign for display.
        String phoneNumberText = ScreenUtils.formatNumber(userNumber);
        phoneNumberText = "+" + phoneNumberText;

        phoneNumberView.setText(phoneNumberText);
        phoneNumberView.setText(phoneNumberText);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        if (showReferral) {
            referralCodeView.setVisibility(View.VISIBLE);
            referralCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseScreenFragment.getScreenService().show(ReferralCodeFragment.class);
                }
            });
        } else {
            referralCodeView.setVisibility(View.GONE);
        }

        if (AppConstants.WEB_RECENT_CALLS_ENABLED) {
            myRecentCalls.setVisibility(View.VISIBLE);
            myRecentCallsText.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_line_0).setVisibility(View.VISIBLE);
            myRecentCalls.setOnClickListener(openWebAccountListener);
            myRecentCallsText.setOnClickListener(openWebAccountListener);
        } else {
            myRecentCalls.setVisibility(View.GONE);
            myRecentCallsText.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_line_0).setVisibility(View.GONE);
        }

        // The avatar file for this number lives under the profile picture directory as avatar.png;
        // photoUri starts pointing there.
        if (profile != null) {
            String path = DataManager.profilePictureDir + userNumber + "/avatar.png";
            this.photoUri = Uri.parse(path);

            if (profile.getImg() != null && !profile.getImg().isEmpty()) {

                // A locally stored image is decoded straight away; if decoding returns null the
                // view keeps its layout default and the label is untouched.
                if (getProfileService().hasProfileImage(userNumber, true)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    options.outHeight = avatarImage.getLayoutParams().height;
                    options.outWidth = avatarImage.getLayoutParams().width;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                    if (bitmap != null) {
                        avatarImage.setImageBitmap(prepareAvatarBitmap(bitmap));
                        editPhotoText.setText(R.string.my_account_photo_edit);
                    }
                } else {
                    // With a hash but no local file, a download is requested only for profile
                    // states 1, 2 and 5; the receiver below shows the result when it arrives.
                    if (profile.getState() == 1 || profile.getState() == 5 || profile.getState() == 2) {
                        getProfileService().downloadProfileImage(profile, userNumber, "avatar");
                    }
                }

            } else {
                avatarImage.setImageResource(R.drawable.default_contact_avatar);
                editPhotoText.setText(R.string.string_add);
            }
        } else {
            avatarImage.setImageResource(R.drawable.default_contact_avatar);
            editPhotoText.setText(R.string.string_add);
        }

        // Receives profile picture broadcasts; anything without a user number or for another
        // number is ignored.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pictureUserNumber = intent.getStringExtra("com.zalrebex.wisp.PROFILE_PICTURE_USER_NUMBER");
                if (pictureUserNumber == null) {
                    return;
                }

                if (!pictureUserNumber.equals(userNumber)) {
                    return;
                }

                // Broadcasts carrying a type extra only refresh the profile and, when a delete
                // result is present, hide the spinner and reset to the default avatar if deletion
                // succeeded.
                if (intent.hasExtra("com.zalrebex.wisp.PROFILE_PICTURE_TYPE")) {
                    profile = MainApp.getInstance().getProfileService().getCurrentProfile();

                    if (intent.hasExtra("com.zalrebex.wisp.PROFILE_PICTURE_IS_DELETEED")) {
                        boolean isDeleted = intent.getBooleanExtra("com.zalrebex.wisp.PROFILE_PICTURE_IS_DELETEED", false);
                        progressLayout.setVisibility(View.GONE);

                        if (isDeleted) {
                            avatarImage.setImageResource(R.drawable.default_contact_avatar);
                            editPhotoText.setText(R.string.string_add);
                        }
                    }
                    return;
                }

                // Otherwise the broadcast delivers a new image path; a hash extra, when present,
                // replaces avatarHash and so decides the Add/Edit label below.
                progressLayout.setVisibility(View.GONE);

                String path = intent.getStringExtra("com.zalrebex.wisp.PROFILE_PICTURE_URI");
                if (intent.hasExtra("com.zalrebex.wisp.PROFILE_PICTURE_HASH")) {
                    avatarHash = intent.getStringExtra("com.zalrebex.wisp.PROFILE_PICTURE_HASH");
                }
                photoUri = Uri.parse(path);
                // Marks a pending photo change so that leaving edit mode uploads it; if edit mode
                // is entered afterwards, the flag is reset and the change is not uploaded.
                photoChanged = true;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                options.outHeight = avatarImage.getLayoutParams().height;
                options.outWidth = avatarImage.getLayoutParams().width;
                Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);
                avatarImage.setImageBitmap(prepareAvatarBitmap(bitmap));
                if (avatarHash != null && !avatarHash.isEmpty()) {
                    editPhotoText.setText(R.string.my_account_photo_edit);
                } else {
                    editPhotoText.setText(R.string.string_add);
                }
            }
        };
        // Registered on the host activity with a custom action; onDestroy unregisters it from the
        // same activity.
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.wisp.PROFILE_PICTURE_INTENT"));

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-size viewer opens only when a local image file exists for this number;
                // otherwise the tap does nothing.
                boolean hasImage = getProfileService().hasProfileImage(userNumber, true);

                if (!hasImage) {
                    return;
                }

                Intent intent = new Intent(getActivity(), ProfileImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.zalrebex.wisp.PROFILE_IMAGE_KEY", userNumber);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Looks up the password record by country code followed by phone number; no record or a status
     * of 1 counts as no password, any other status as a set password.
     */
    private void updatePasswordTexts() {
        zipCode = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        phoneNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");

        PasswordRecord record = getStorageService().getPasswordRecord(zipCode + phoneNumber);
        hasPassword = false;

        if (record != null) {
            hasPassword = record.getPasswordStatus() != 1;
        }

        if (hasPassword) {
            passCodeTitle.setText(R.string.my_account_change_password_title);
            passCodeDesc.setText(R.string.my_account_change_password_desc);
        } else {
            passCodeTitle.setText(R.string.my_account_set_password_title);
            passCodeDesc.setText(R.string.my_account_set_password_desc);
        }
    }

    /**
     * Runs the referral reset on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetPendingRegistration(showReferral);
    }

    /**
     * Empties the stored referral code when the referral row is shown.
     */
    private void resetPendingRegistration(boolean showReferral) {
        if (showReferral) {
            getConfigurationService().putString(AppConstants.PREFS_REFERRAL_CODE_KEY, "");
        }
    }

    /**
     * An empty or missing display name shows the your-name placeholder and empties the edit
     * fields; otherwise the profile's first and last names fill both labels and edit fields, null
     * parts becoming empty strings.
     */
    private void showProfileNames(Profile profile) {
        String displayName = ProfileManager.getNameOrDefault(profile, "");

        if (displayName == null || displayName.isEmpty()) {
            firstNameText.setText(getResources().getString(R.string.your_name));
            lastNameText.setText("");
            firstNameEdit.setText("");
            lastNameEdit.setText("");
            return;
        } else if (profile != null) {
            String firstName = profile.getFirstName() != null ? profile.getFirstName() : "";
            String lastName = profile.getLastName() != null ? profile.getLastName() : "";

            firstNameText.setText(firstName);
            lastNameText.setText(lastName);
            firstNameEdit.setText(firstName);
            lastNameEdit.setText(lastName);
        }
    }

    /**
     * Gives each field the same character filter plus a 30-character cap.
     */
    private void applyNameFilters(EditText ... fields) {
        InputFilter filter = new InputFilter() {
            // Rejects the whole inserted chunk if any character in it is not a letter or digit;
            // e.g. pasting "Ann-Lee" inserts nothing, while typing "A" is kept, and spaces are
            // refused too.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                // Returning null tells the framework to keep the input unchanged.
                return null;
            }
        };

        for (EditText field : fields) {
            field.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(30)});
        }
    }

    /**
     * Unregisters the receiver set up in onCreateView; this needs the fragment to still be
     * attached to its activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(profilePictureReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_account, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Toggles edit mode from the toolbar; leaving it commits name and photo changes, entering it
     * shows the keyboard and clears any stale photo change.
     */
    private void onEditProfileItem(MenuItem item) {
        setEditMode(!editMode);

        if (!editMode) {
            item.setIcon(R.drawable.edit_profile);
            item.setTitle(R.string.edit);
            hideKeyboard(firstNameEdit);
            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();
            // Starts as true and is cleared only when both names equal the baselines, e.g.
            // unchanged "Ann" and "Lee" skip the name save.
            boolean nameChanged = true;

            if (profile != null) {
                if (firstName.equals(originalFirstName) && lastName.equals(originalLastName)) {
                    nameChanged = false;
                } else {
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                }

                // The avatar hash is copied in every time, so a pending delete (hash null) reaches
                // the profile before the branches below read it.
                profile.setImg(avatarHash);
            } else {
                // With no current profile a new one is built here, so the saving branches below
                // always have an object to write.
                profile = new Profile();
                if (firstName.equals(originalFirstName) && lastName.equals(originalLastName)) {
                    nameChanged = false;
                } else {
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                }

                profile.setImg(avatarHash);
            }

            showProfileNames(profile);

            // A name-only change saves locally with state 4, sends the names and hash to the
            // profile service, then moves the baselines so a second Done does not resend.
            if (!photoChanged && nameChanged) {
                profile.setState(4);
                getProfileService().saveCurrentProfile(profile);
                getProfileService().editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                originalFirstName = profile.getFirstName();
                originalLastName = profile.getLastName();
            } else if (photoChanged) {
                if (profile.getImg() != null) {
                    profile.setState(3);
                    getProfileService().cancelUploads(profile.getNumber());
                    String imgPath = DataManager.profilePictureDir + "temp" + "/image.png";
                    MainApp.getInstance().getProfileService().uploadProfileImage(profile, imgPath, userNumber, "image");
                } else {
                    profile.setState(6);
                    getProfileService().cancelUploads(profile.getNumber());
                    getProfileService().deleteProfileImage(profile, profile.getNumber(), "avatar");
                }

                // Saving here also stores any changed names, since they were set on the profile
                // above; the flag is cleared so the next Done does not repeat the upload.
                getProfileService().saveCurrentProfile(profile);
                photoChanged = false;
            }
        } else {
            item.setIcon(R.drawable.confirm);
            item.setTitle(R.string.done_btn);
            showKeyboard(firstNameEdit);
            // A new edit session starts with no pending photo change, discarding any picture that
            // arrived while not editing.
            photoChanged = false;
        }
    }

    /**
     * Only the edit item is handled here; every selection still goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile:
                onEditProfileItem(item);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the read-only account block for the edit block; in edit mode the photo label reads
     * Edit when a hash exists and Add otherwise.
     */
    private void setEditMode(boolean enabled) {
        if (enabled) {
            editMode = true;
            if (avatarHash != null && !avatarHash.isEmpty()) {
                editPhotoText.setText(R.string.my_account_photo_edit);
            } else {
                editPhotoText.setText(R.string.string_add);
            }
            editPhotoText.setVisibility(View.VISIBLE);
            editInfoContainer.setVisibility(View.VISIBLE);
            accountContainer.setVisibility(View.GONE);
        } else {
            editMode = false;
            editPhotoText.setVisibility(View.GONE);
            editInfoContainer.setVisibility(View.GONE);
            accountContainer.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener photoOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPhotoOptions();
        }
    };

    /**
     * Builds the photo dialog; Delete is listed only when an avatar hash exists, so index 2 can
     * only be chosen then.
     */
    private void showPhotoOptions() {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        CharSequence[] items;

        if (avatarHash != null && !avatarHash.isEmpty()) {
            items = new CharSequence[]{getString(R.string.take_photo),
                    getString(R.string.choose_photo), getString(R.string.delete_photo)};
        } else {
            items = new CharSequence[]{getString(R.string.take_photo),
                    getString(R.string.choose_photo)};
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The camera needs both camera and storage permission; when the check
                        // fails nothing is started.
                        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true)) {
                            startCameraCapture(REQUEST_CAMERA);
                        }
                        break;
                    case 1:
                        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                            Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                            intent.putExtra("com.zalrebex.wisp.IS_FROM_MY_ACCOUNT", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The gallery state is reset in the screen bundle before opening; the
                            // chosen path returns under REQUEST_GALLERY.
                            getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", 0);
                            startActivityForResult(intent, REQUEST_GALLERY);
                        }
                        break;
                    case 2:
                        // Delete only changes the screen and the pending flags; the server delete
                        // runs when edit mode is left, through the null-hash branch.
                        photoChanged = true;
                        avatarHash = null;
                        avatarImage.setImageResource(R.drawable.default_contact_avatar);
                        editPhotoText.setText(R.string.string_add);
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Styling is applied after show, once the dialog exists.
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Closes the active Facebook session and clears its token; with no active session one is
     * created for the context, made active and closed so any cached token is cleared too.
     */
    private static void closeFacebookSession(Context context) {
        Session session;
        if ((session = Session.getActiveSession()) != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Signs the user out; the button is disabled first so repeated taps are ignored while teardown
     * runs.
     */
    private void signOut() {
        signOutButton.setEnabled(false);
        closeFacebookSession(getActivity());
        EventTracker.log("Sign Out", EventLevel.Info);
        getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, false);
        // These values are read before clear() wipes the configuration and are written back
        // afterwards; the registration id read with a null default is restored only if one was
        // stored.
        final String userName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        final String lang = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        final String registrationId = getConfigurationService().getString(PreferenceKeys.registrationIdKey, "");
        final String oldRegistrationIdStr = getConfigurationService().getString(PreferenceKeys.registrationIdKey, null);
        final int missedCallsCount = getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);

        MainZangiActivity.getArguments().clear();
        getConfigurationService().clear();
        getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", userName, true);
        getConfigurationService().putInt(AppConstants.missedCallsCountKey, missedCallsCount);
        getConfigurationService().putString(AppConstants.languageCodeKey, lang);
        if (oldRegistrationIdStr != null) {
            getConfigurationService().putString(PreferenceKeys.registrationIdKey, oldRegistrationIdStr);
        }
        Logger.error(TAG, "AsyncTaskAsyncTask start");


        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {
                try {
                    Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
                    // Push unregistration and cookie clearing need the network, so they run off
                    // the main thread; any failure is only logged.
                    NetworkService.getInstance().unregisterPushNotification(registrationId, false);
                    NetworkService.getInstance().clearCookies();
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.execute();

        // Marks the install as not registered so the next launch starts from registration.
        getConfigurationService().putBoolean("isRegistred", false, true);
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getConfigurationService().putBoolean("continue", false, true);
        // Static flags on the entry activity are reset so its next start is handled as a first
        // login.
        MainZangiActivity.firstLogin = true;
        MainZangiActivity.actionHandled = false;
        MainZangiActivity.getArguments().putBoolean("com.zalrebex.wisp.fromLogin", false);

        if (HomeActivity.sInstance != null) {
            HomeActivity.sInstance.finish();
            HomeActivity.sInstance = null;
        }

        // The main activity is finished when known, otherwise this fragment's own activity is.
        if (MainApp.getInstance().getMainActivity() != null) {
            MainApp.getInstance().getMainActivity().finish();
            MainApp.getInstance().setMainActivity(null);
        } else {
            getActivity().finish();
        }

        MainApp.getInstance().clearSession();

        // A second background thread stops the app core after unregistering and clears cookies
        // again, so none of this blocks the restart below.
        new Thread(new Runnable() {
            public void run() {
                NetworkService.getInstance().unregisterPushNotification(registrationId, false);
                MainApp.getInstance().stop();
                NetworkService.getInstance().clearCookies();
            }
        }).start();
        Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
        // Clear-task together with new-task starts the entry activity in a fresh task with earlier
        // activities removed; new-task is also needed when starting from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiMainApplication.getContext().startActivity(intent);
    }

    /**
     * Opens the web account's recent calls page in a browser using the stored identity values.
     */
    private void openWebAccount() {
        String fullNumber = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String password = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        String countryCode = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

        // The local number is the full number with the country code prefix removed, e.g. full
        // "37499123456" with code "374" gives "99123456".
        String phoneNumber = fullNumber.substring(countryCode.length(), fullNumber.length());
        String path = "/en/home/login?username=" + phoneNumber + "&password=" + password + "&country=" + countryCode + "&uri_string=recents";
        String mainUrl = getActivity().getString(R.string.application_link);
        Uri uri = Uri.parse(mainUrl + path);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Handles results from the camera, the gallery, the password screen and Facebook login; any
     * exception ends in the camera error toast whatever the request was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first so the Facebook login flow completes for its own request codes.
        facebookLoginButton.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult");

        try {
            switch (requestCode) {
                case REQUEST_GALLERY: {
                    if (resultCode == Activity.RESULT_OK) {
                        // The spinner stays up until the receiver gets the resulting picture
                        // broadcast and hides it.
                        progressLayout.setVisibility(View.VISIBLE);
                        String imagePath = data.getStringExtra("com.zalrebex.wisp.PHOTO_URI");
                        Logger.info(TAG, "onActivityResult URI = " + imagePath);
                        getProfileService().createAvatarThumbnail(imagePath);
                    }
                    break;
                }
                case REQUEST_CAMERA: {
                    // The captured file is found through the path saved in startCameraCapture; on
                    // cancel a leftover file is deleted.
                    File file = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(file);

                    if (resultCode == Activity.RESULT_OK) {
                        progressLayout.setVisibility(View.VISIBLE);
                        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                        Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        getProfileService().createAvatarThumbnail(contentUri.getPath());
                    } else if (file.exists()) {
                        file.delete();
                    }
                    break;
                }
                case 4854: {
                    // Only an OK result carrying a navigation action is used; SHOW_HOME_SCREEN
                    // means the password changed, so the row texts are refreshed.
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        NavigationAction action = (NavigationAction) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + action.name());
                        switch (action) {
                            case SHOW_HOME_SCREEN:
                                updatePasswordTexts();
                                break;
                        }

                        return;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error during capture from camera e = " + e.getMessage());
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the camera writing to temp/avatar.png under the profile picture directory, creating
     * the folder if needed; nothing happens when external storage is not writable.
     */
    private void startCameraCapture(int requestCode) {
        if (!AppInitializer.canWriteExternalStorage()) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempDir = new File(DataManager.profilePictureDir + "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File imageFile = new File(tempDir.getPath() + "/avatar.png");
        // Kept in a field because the camera result does not carry the path back.
        currentPhotoPath = imageFile.getAbsolutePath();
        Uri imageUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }
}
