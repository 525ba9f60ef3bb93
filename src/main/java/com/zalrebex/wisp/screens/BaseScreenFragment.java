package com.zalrebex.wisp.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.VoiceRecorder;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.SoundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;
import com.zalrebex.wisp.screens.avatars.AvatarLoader;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.service.ConversationService;
import java.text.DateFormat;
import java.util.Date;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;

/**
 * The base of every screen fragment: its type and tag, and the engine's services as the screens reach them.
 */
public abstract class BaseScreenFragment extends Fragment {

    public enum ScreenType {
        HOME_T1, AV_T, TAB_SMS_T, TAB_CONTACTS, TAB_INFO_T, CONVERSATION_T, BALANCE_FRAGMENT, FILE_TANS_FRAGMENT,
        IMAGE_SEND_FRAGMENT, SMILE_GRID, THUMBNAIL_GALLERRY_FRAGMENT, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, OUTGOING_CALL,
        SETUPSPLASH_T
    }

    private static ScreenType currentScreenType;

    private ScreenType screenType;
    private String screenTag;
    private boolean backButtonShown;

    public static ScreenType getCurrentScreenType() {
        return currentScreenType;
    }

    public void setScreenType(ScreenType type) {
        screenType = type;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenTag(String tag) {
        screenTag = tag;
    }

    public String getScreenTag() {
        return screenTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (screenType != null) {
            currentScreenType = screenType;
        }
        if (backButtonShown && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected static MainApp getEngine() {
        return MainApp.getInstance();
    }

    public static ScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected static ConfigurationService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    public static StorageService getStorageService() {
        return getEngine().getStorageService();
    }

    protected static SignallingService getSignallingService() {
        return getEngine().getSignallingService();
    }

    protected static ContactService getContactService() {
        return getEngine().getContactService();
    }

    protected static RecentService getRecentService() {
        return getEngine().getRecentService();
    }

    protected static MessageService getMessagingService() {
        return getEngine().getMessagingService();
    }

    protected static SoundService getSoundService() {
        return getEngine().getSoundService();
    }

    private static final String TAG = BaseScreenFragment.class.getCanonicalName();
    private static VoiceRecorder voiceRecorder;
    private static boolean videoCall;
    private RelativeLayout progressLayout;
    private View progressRoot;

    protected static StickerService getStickerService() {
        return getEngine().getStickerService();
    }

    protected static ProfileService getProfileService() {
        return getEngine().getProfileService();
    }

    protected static BlockNumberService getBlockListService() {
        return getEngine().getBlockListService();
    }

    /**
     * The one recorder of voice messages, shared by the screens.
     */
    protected static VoiceRecorder getVoiceRecorder() {
        if (voiceRecorder == null) {
            voiceRecorder = new VoiceRecorder();
        }
        return voiceRecorder;
    }

    /**
     * Whether the next call placed from a screen is a video call; a video call needs a camera, so asking
     * for one on a device without it gives false and the call stays an audio call.
     */
    public static boolean setVideoCall(boolean video) {
        if (video && !ZangiApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            videoCall = false;
            return false;
        }
        videoCall = video;
        return true;
    }

    /**
     * Calls the number from the app, as a video call when one was asked for; false when the call was refused.
     */
    protected boolean makeCall(String number) {
        AbstractZangiActivity activity = (AbstractZangiActivity) getActivity();
        if (activity == null) {
            return false;
        }
        if (videoCall) {
            String phoneNumber = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
            return phoneNumber != null && activity.makeCall(number, phoneNumber, true) != null;
        }
        return activity.makeCall(number);
    }

    /**
     * Calls a number outside the service, a paid call out; null when the call was not placed, and then,
     * with alertOnFail, the user is told.
     */
    protected SignalManager startCallOut(String rawNumber, String phoneNumber, boolean alertOnFail) {
        AbstractZangiActivity activity = (AbstractZangiActivity) getActivity();
        SignalManager call = activity != null ? activity.makeCall(rawNumber, phoneNumber, false) : null;
        if (call == null && alertOnFail) {
            showInfoMessage(R.string.calling);
        }
        return call;
    }

    /**
     * Asks the service to call the user back and connect the number; the progress shown meanwhile is hidden
     * when the answer comes. False when no request could be made (no connection, an invalid number).
     */
    protected boolean startCallBack(String number, RelativeLayout progressLayout, View root) {
        final String phoneNumber = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
        if (phoneNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return false;
        }
        if (!getSignallingService().isConnected()) {
            showInfoMessage(R.string.not_connected);
            return false;
        }
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                try {
                    return NetworkService.getInstance().requestCallback(phoneNumber, false);
                } catch (Exception e) {
                    Logger.e(TAG, "call back failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                if (result == null || !result.isOk()) {
                    showInfoMessage(R.string.error_message);
                }
            }
        }.execute();
        return true;
    }

    /**
     * Invites the number to the service by an SMS the user sends from the messaging app.
     */
    protected void sendInvite(String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", getString(R.string.invite_message_text));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            showInfoMessage(R.string.error_message);
        }
    }

    /**
     * Asks the service whether the number is one of its users, and marks it so in the contacts when it is.
     */
    protected void checkZangiNumber(final String number) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> result = NetworkService.getInstance().isUserRegistered(number, false);
                if (result != null && result.isOk() && Boolean.TRUE.equals(result.getBody())) {
                    getContactService().addZangiNumbers(Collections.singletonList(number));
                }
            }
        }, "check number").start();
    }

    /**
     * The user's own country code, the one numbers without it are completed with.
     */
    protected String getCountryCode() {
        return getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    /**
     * The user's own jid.
     */
    protected String getUserJid() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    public void showInfoMessage(int messageRes) {
        Context context = getActivity() != null ? getActivity() : ZangiApplication.getContext();
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    protected void showAlertMessage(int messageRes) {
        showTitledAlert(R.string.titel_zangi, messageRes);
    }

    protected void showTitledAlert(int titleRes, int messageRes) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Asks whether to unblock the number; the callback hears whether it was unblocked.
     */
    protected void showUnblockDialog(final String number, final ConversationFragment.UnblockCallback callback) {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.block_contact_call_or_send_message_text);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> numbers = new ArrayList<>();
                numbers.add(number);
                getBlockListService().removeNumbers(numbers, getCountryCode());
                callback.onResult(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Shows the progress over the screen, whose views take no input meanwhile.
     */
    protected void showProgress(RelativeLayout progressLayout, View root, ProgressBar progressBar) {
        this.progressLayout = progressLayout;
        this.progressRoot = root;
        progressBar.setIndeterminate(true);
        progressLayout.setVisibility(View.VISIBLE);
        if (root instanceof ViewGroup) {
            setLayoutEnabled((ViewGroup) root, false);
        }
    }

    protected void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        if (progressRoot instanceof ViewGroup) {
            setLayoutEnabled((ViewGroup) progressRoot, true);
        }
    }

    /**
     * Enables or disables the layout and every view in it.
     */
    protected void setLayoutEnabled(ViewGroup layout, boolean enabled) {
        layout.setEnabled(enabled);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                setLayoutEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Gives the input the focus, with the cursor after its text.
     */
    protected void focusInput(View input) {
        input.requestFocus();
        if (input instanceof EditText) {
            EditText editText = (EditText) input;
            editText.setSelection(editText.getText().length());
        }
    }

    protected void showKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.requestFocus();
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The bundle shared by the screens: a screen puts what the next screen is to show, the next
     * one reads it, also from another activity (the main activity's arguments).
     */
    public static Bundle getScreenBundle() {
        return MainZangiActivity.getArguments();
    }

    /**
     * Shows the back arrow in the host's action bar while this screen is shown.
     */
    protected void showBackBtn(String tag) {
        backButtonShown = true;
    }

    /**
     * The avatar as shown on the screens: cut to a circle.
     */
    protected Bitmap prepareAvatarBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Lets go of a view tree the screen built: image drawables and listeners are cleared and the
     * children removed, so the bitmaps they held can be collected. Lists (AdapterViews) are left to
     * their adapters.
     */
    public void releaseViews(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdapterView) {
                continue;
            }
            if (child instanceof ViewGroup) {
                releaseViews((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
            child.setOnClickListener(null);
        }
        group.removeAllViews();
    }


    protected static ConversationService getNotificationService() {
        return getEngine().getNotificationService();
    }

    protected void hideKeyboard(View view) {
        if (view == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Leaves this screen: back to the screen under it in its activity, or out of the activity
     * when it is the only one.
     */
    protected void closeScreen() {
        if (getActivity() == null) {
            return;
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Closes the activity that hosts this screen.
     */
    protected void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Enables or disables the view and every view inside it.
     */
    public void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Shows the screen's main layout once its content is filled in.
     */
    public void setupMainLayout(View mainLayout) {
        if (mainLayout != null) {
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the name from pushing the status out of its container: the name may take the screen's
     * width less reservedDp.
     */
    public void adjustStatusLayout(View statusContainer, TextView nameView, int reservedDp) {
        if (getActivity() == null || nameView == null) {
            return;
        }
        int width = ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dpToPx(reservedDp);
        if (width > 0) {
            nameView.setMaxWidth(width);
        }
        if (statusContainer != null) {
            statusContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the contact's name in nameView and the avatar in imageView: the bitmap given, else the
     * avatar of number, else of the contact's first number that uses the service, else defaultRes.
     */
    public void loadContactAvatar(ZangiContact contact, ImageView imageView, String number, Bitmap avatar,
                                  TextView nameView, String name, int defaultRes) {
        if (nameView != null && name != null) {
            nameView.setText(name);
        }
        if (imageView == null || getActivity() == null) {
            return;
        }
        if (avatar != null) {
            imageView.setImageBitmap(avatar);
            return;
        }
        AvatarLoader loader = new AvatarLoader(getActivity(), defaultRes);
        if (number != null) {
            loader.loadAvatar(number, imageView, defaultRes);
        } else if (contact != null) {
            loader.loadContactAvatar(contact, imageView, defaultRes);
        } else {
            imageView.setImageResource(defaultRes);
        }
    }

    /**
     * Whether alias (a number in any form) is one of the contact's numbers.
     */
    public boolean isContactAlias(ZangiContact contact, String alias) {
        if (contact == null || alias == null) {
            return false;
        }
        String wanted = PhoneNumbers.toNumberWithoutPlus(PhoneNumbers.stripMsgDomain(alias), getCountryCode());
        for (ZangiNumber number : contact.getNumbers()) {
            String value = PhoneNumbers.toNumberWithoutPlus(number.getNumber(), getCountryCode());
            if (value != null && value.equals(wanted) || alias.equals(number.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a profile picture of one of the contact's numbers that use the service is on the
     * device (the full image or the avatar), for the profile image screen to show.
     */
    public boolean canShowProfileImage(ZangiContact contact, String name) {
        if (contact == null) {
            return false;
        }
        for (ZangiNumber number : contact.getOnlyZangiNumbersList()) {
            String user = PhoneNumbers.toNumberWithoutPlus(number.getNumber(), getCountryCode());
            if (user != null && (getEngine().getProfileService().hasProfileImage(user, false)
                    || getEngine().getProfileService().hasProfileImage(user, true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the chat with number: the conversation of its international form becomes the
     * messaging service's current one and the chat screen shows it. With newTask the chat opens
     * in its own task.
     */
    public void openConversation(String number, String name, ZangiContact contact, boolean newTask) {
        String jid = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
        if (jid == null) {
            showInfoMessage(R.string.invalid_number);
            return;
        }
        if (jid.equals(getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
            showInfoMessage(R.string.send_message_same_number);
            return;
        }
        // a one-to-one chat: the stored one, or a new one the first message stores (getOrCreateConversation
        // would make the number a group)
        Conversation conversation = getStorageService().getConversationByJid(jid);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setNumber(jid);
        }
        if (conversation.getDisplayName() == null) {
            conversation.setDisplayName(name != null ? name : contact != null ? contact.getName() : number);
        }
        getMessagingService().setCurrentConversation(conversation);
        Intent intent = new Intent(ZangiApplication.getContext(), ConversationActivity.class);
        intent.putExtra("com.zalrebex.wisp.CURRENT_CONVERSATION", jid);
        if (newTask || getActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZangiApplication.getContext().startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * A call could not be placed; reason and code are the service's, 0 when it gave none.
     */
    protected void onCallFailed(int reason, int code) {
        if (getActivity() != null) {
            showInfoMessage(R.string.call_failed);
        }
    }

    /**
     * Blocks the numbers (international form) and shows the label that undoes it.
     */
    public void blockNumbers(List<String> numbers, TextView blockLabel) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        getEngine().getBlockListService().addNumbers(numbers, getCountryCode());
        if (blockLabel != null) {
            blockLabel.setText(R.string.unblock_contact);
        }
    }

    public void unblockNumbers(List<String> numbers, TextView blockLabel) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        getEngine().getBlockListService().removeNumbers(numbers, getCountryCode());
        if (blockLabel != null) {
            blockLabel.setText(R.string.block_contact);
        }
    }

    /**
     * Tells the user the number is blocked and offers to unblock it.
     */
    public void showBlockedNumberDialog(final String number, final TextView blockLabel) {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.block_contact_call_or_send_message_text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> numbers = new ArrayList<String>();
                numbers.add(number);
                unblockNumbers(numbers, blockLabel);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Lets the user mute the conversation for an hour, for a day or until unmuted, or unmute it.
     */
    public void showMuteDialog(final Conversation conversation) {
        if (conversation == null) {
            return;
        }
        String[] items = {getString(R.string.mute_one_hour), getString(R.string.mute_one_day),
                getString(R.string.mute_until_unmuted), getString(R.string.unmute)};
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.mute_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long now = System.currentTimeMillis();
                switch (which) {
                    case 0:
                        getNotificationService().setMute(conversation, Attachment.MuteChangeType.MUTED, now + DateUtils.HOUR_IN_MILLIS);
                        break;
                    case 1:
                        getNotificationService().setMute(conversation, Attachment.MuteChangeType.MUTED, now + DateUtils.DAY_IN_MILLIS);
                        break;
                    case 2:
                        getNotificationService().setMute(conversation, Attachment.MuteChangeType.MUTED, 0L);
                        break;
                    default:
                        getNotificationService().setMute(conversation, Attachment.MuteChangeType.NOT_MUTED, 0L);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Shows a mute state in textView: "Muted", "Muted until" its end, or the offer to mute.
     */
    public void showMuteState(Attachment.MuteChangeType type, Long mutedTill, TextView textView) {
        if (textView == null) {
            return;
        }
        long till = mutedTill == null ? 0L : mutedTill;
        if (type == Attachment.MuteChangeType.MUTED && till == 0L) {
            textView.setText(R.string.muted);
        } else if (type == Attachment.MuteChangeType.MUTED && till > System.currentTimeMillis()) {
            String end = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(till));
            textView.setText(getString(R.string.muted_until, end));
        } else {
            textView.setText(R.string.mute_title);
        }
    }


    /**
     * Opens the conversation in the chat screen, scrolled to the message with that id (-1 for
     * none).
     */
    protected void openChat(Conversation conversation, long messageId) {
        getMessagingService().setCurrentConversation(conversation);
        Intent intent = new Intent();
        if (messageId >= 0) {
            intent.putExtra("com.zalrebex.wisp.SCROLL_TO_MESSAGE", messageId);
        }
        getScreenService().showActivity(ConversationFragment.class, intent, null, false);
    }

    /**
     * Stores the conversation as read, updates the unread badge and opens it.
     */
    protected void updateChatRead(Conversation conversation) {
        getStorageService().markChatRead(conversation.getJid());
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
        }
        openChat(conversation, -1);
    }

    /**
     * Opens the contact's info screen.
     */
    protected void openContact(ZangiContact contact) {
        Intent intent = new Intent().putExtra("com.zalrebex.wisp.selectedcontactextid", contact.getExtId());
        getScreenService().showActivity(ContactInfoScreen.class, intent, getActivity(), false);
    }

    private ScreenTracker screenTracker;

    /**
     * Tracks how long this screen is shown.
     */
    protected ScreenTracker getScreenTracker() {
        if (screenTracker == null) {
            screenTracker = new ScreenTracker(getClass().getSimpleName());
        }
        return screenTracker;
    }

    /**
     * Logs a screen's showing: start when it comes to the front, stop when it leaves, with the time
     * it was shown.
     */
    public static class ScreenTracker {
        private final String screenName;
        private long startTime;

        public ScreenTracker(String screenName) {
            this.screenName = screenName;
        }

        public void start() {
            startTime = System.currentTimeMillis();
            Logger.i(BaseScreenFragment.class.getSimpleName(), "screen " + screenName + " shown");
        }

        public void stop() {
            if (startTime == 0) {
                return;
            }
            Logger.i(BaseScreenFragment.class.getSimpleName(), "screen " + screenName + " left after " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = 0;
        }
    }
}
