/*
 * Drives one chat screen. refreshChat takes the messaging service's current conversation and
 * starts a BackgroundLoaderThread. The thread fetches sticker groups, the background, the display
 * name and the latest 50 messages, then posts them to onMessagesLoaded. That method builds the
 * panels and side fragments and registers again the broadcast receivers that refreshChat dropped.
 * Buttons, typing and the hold-to-record button feed performAction, which picks one of five send
 * paths by an integer code and then updates the side chat list. Receivers keep messages, the
 * typing indicator, presence, group state and file progress current. normalizeNumber sets
 * numberState, which validateRecipient checks before sends and chat switches.
 */
package com.zalrebex.wisp.screens.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tracking.events.EventLevel;
import com.tracking.events.EventTracker;
import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.ZangiMainApplication;
import com.zalrebex.wisp.adapter.AlertDialogAdapter;
import com.zalrebex.wisp.adapter.ConversationAdapter;
import com.zalrebex.wisp.adapter.StickerTabAdapter;
import com.zalrebex.wisp.chat.MessageListFragment;
import com.zalrebex.wisp.extended.ProgressRecorder;
import com.zalrebex.wisp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wisp.listeners.ResultCallback;
import com.zalrebex.wisp.listeners.ViewItemListener;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.GroupMembersActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.wisp.screens.contacts.ContactsFragment;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.screens.phone.CallState;
import com.zalrebex.wisp.screens.stikers.RecentStickersFragment;
import com.zalrebex.wisp.screens.stikers.StickerGroupFragment;
import com.zalrebex.wisp.screens.stikers.StickersTabActivity;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.DateFormatter;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.MessagingService;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.ContactUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Serves the hosting activity as its ConversationScreen and, through the a and b overrides, as the
 * listener that actionsView calls once onCreateView has set it. Most state lives in fields shared
 * by the UI thread, the loader thread and several timer threads. Timer and loader tasks post their
 * view changes through runOnUiThread or uiHandler.
 */
public class ConversationFragment extends BaseScreenFragment implements ConversationActivity.ConversationScreen, ActionsContentView.b {
    private ActionsContentView actionsView;
    private ConversationActivity.HeaderCallback callback;
    private ImageLoader avatarLoader;
    /**
     * Height in pixels given to the emoticon, file and voice panels. The loader sets it to the
     * saved keyboard height with a floor of 270 dp. In landscape, onConfigurationChanged uses
     * seven eighths of it.
     */
    private int panelHeight;
    private ProgressRecorder recordButton;
    private ImageView voiceButton;
    private ImageView sendButton;
    private ImageView emotionsButton;
    private ImageView attachButton;
    private ViewPager stickersPager;
    private StickerTabAdapter tabAdapter;
    private LinearLayout newMessageInfo;
    private View stickersSettingsButton;
    private MenuItem callMenuItem;
    private MenuItem addContactMenuItem;
    private RelativeLayout contactsLayout;
    private HorizontalScrollView stickerScroll;
    private View addStickersGroup;
    private ImageView dividerLine;
    /**
     * Filled by the loader thread and by stickersUpdateReceiver. addStickerTabs walks it, so it
     * must be set before setupTabs runs.
     */
    private List<StickerGroup> stickerGroups;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private LinearLayout emoticonsTab;
    private LinearLayout voiceRecordingLayout;
    private LinearLayout fileTransferLayout;
    private LinearLayout messageSendingLayout;
    private RelativeLayout mainLayout;
    private ConversationAdapter messageAdapter;
    /**
     * Created in onResume and cancelled in onPause. Its single task marks the chat read one second
     * after the screen resumes.
     */
    private NamedTimer readTimer;
    /**
     * Re-enables the record button one second after a recording that was too short.
     */
    private NamedTimer recordTimer;
    private RelativeLayout groupLayout;
    private Conversation currentChat;
    /**
     * Outcome of the last normalizeNumber call. It stays null until a number has been checked, and
     * validateRecipient treats null as "no recipient entered".
     */
    private NumberState numberState;
    /**
     * Wanted visibility of the call item. The state may be decided before the menu items exist, so
     * onCreateOptionsMenu and onActivityCreated apply this flag once they do.
     */
    private boolean showCallItem = false;
    /**
     * Wanted visibility of the add-contact item, kept for the same reason as showCallItem. The
     * loader, onResume and updateContactInfo set it.
     */
    private boolean showAddContactItem = false;
    private ImageView backgroundImage;
    /**
     * One repeating five-second timer, created lazily by startTypingTimer and cancelled in
     * onDetach. It ends both the local and the remote typing states.
     */
    private NamedTimer typingTimer;
    private TimerTask typingTask;
    /**
     * Time of the last local keystroke, or -1 when no typing-started status is outstanding. While
     * it is -1, the next keystroke sends a new typing-started status.
     */
    private long lastInputTime = -1;
    /**
     * When the peer's typing was last reported, or -1 when no indicator is due. Stop events are
     * stored back-dated by instantMessageReceiver.
     */
    private long lastRemoteTypingTime = -1;
    private View rootView;
    private ImageView incrementingBox;
    private RelativeLayout incrementingBoxAnimation;
    private boolean menuEnabled = true;
    /**
     * Path of the background the loader last decoded. Comparing against it skips decoding the same
     * image again.
     */
    private String backgroundPath = "";
    private final String tag = ConversationFragment.class.getCanonicalName();
    /**
     * Id of the last message that notZangiReceiver acted on. A repeated broadcast for the same
     * message therefore doesn't show its dialog again.
     */
    private String lastNotZangiMessageId = "";
    /**
     * Each receiver field is null until the first registerReceivers call. unregisterReceivers
     * unregisters every non-null one.
     */
    private BroadcastReceiver messageUpdateReceiver = null;
    private BroadcastReceiver downloadReceiver = null;
    private BroadcastReceiver sendMessageReceiver = null;
    private BroadcastReceiver messageReceivedReceiver = null;
    private BroadcastReceiver fileSendReceiver = null;
    private BroadcastReceiver stickersUpdateReceiver = null;
    private BroadcastReceiver makeCallReceiver = null;
    private BroadcastReceiver callOutReceiver = null;
    private BroadcastReceiver newConversationReceiver = null;
    private BroadcastReceiver hideTabsReceiver = null;
    private BroadcastReceiver contactListReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private BroadcastReceiver loginReceiver = null;
    private BroadcastReceiver notZangiReceiver = null;
    private BroadcastReceiver instantMessageReceiver = null;
    private BroadcastReceiver seenReceiver = null;
    private BroadcastReceiver voiceUpdateReceiver = null;
    private BroadcastReceiver convertReceiver = null;
    private BroadcastReceiver mediaFileReceiver = null;
    private BroadcastReceiver fullMemoryReceiver = null;
    private BroadcastReceiver groupChatReceiver = null;
    private boolean pendingRefreshFlag = false;
    /**
     * Child fragment holding the message list. It is created in onCreateView and given
     * messageAdapter in setupMessageList.
     */
    MessageListFragment messageListFragment;

    /**
     * Attachment child fragment. While it is null, the one-time setup in onMessagesLoaded (tabs
     * and button listeners) has not run yet.
     */
    FileTransferFragment filesFragment = null;

    /**
     * Side chat list, created on the first onMessagesLoaded when supportsAnimation is true.
     */
    private HistoryFragment historyFragment = null;
    /**
     * Set to false below API 16 in the constructor. The single-pane layout is then used, without
     * actionsView, the contacts picker or the side chat list.
     */
    boolean supportsAnimation = true;

    /**
     * Decides whether the sticker settings button is shown. The loader sets it when it finds an
     * enabled group.
     */
    private boolean stickersEnabled = true;
    /**
     * Message to scroll to on open, read from the launching intent. It is -1 when none was given.
     */
    private long scrollToMessageId = -1;
    /**
     * False only while a scroll target is pending. The next loadMessages call then anchors at that
     * message and sets this back to true.
     */
    private boolean initialLoad = true;

    /**
     * Latest loader thread. Its UI step runs only while it is still the thread held here.
     */
    Thread backgroundThread = null;
    /**
     * Delays showing the emoticon and file panels by 100 ms. onDestroy cancels it.
     */
    NamedTimer visibilityTimer;

    public EditText messageInput;
    public TextView groupText;
    public TabHost tabHost;
    public TabWidget tabWidget;

    /**
     * True between a press that started recording and its release. The release branch stops and
     * sends only when it is set.
     */
    boolean isRecording = false;

    /**
     * Copy of AppConstants.recentStickersEnabled. setupTabs adds the recent-stickers tab only when
     * it is true.
     */
    private boolean stickerTabsEnabled;
    private int grayColor;
    private int mainColor;

    /**
     * The constructor runs before attachment, so the colours come from the application context
     * rather than getActivity(). Below Jelly Bean supportsAnimation is cleared, which selects the
     * single-pane layout in onCreateView.
     */
    public ConversationFragment() {
        setScreenType(ScreenType.CONVERSATION_T);
        setScreenTag(tag);
        stickerTabsEnabled = AppConstants.recentStickersEnabled;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            supportsAnimation = false;
        }
        grayColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
        mainColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    /**
     * Bound to the main looper, so runnables posted by the loader thread and by
     * refreshHistoryList's worker run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the sticker store only while the signalling service is connected and storage
     * permission is available. When not connected, a not-connected message is shown instead.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MainApp.getInstance().getSignallingService().isConnected()) {
                if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                    Intent intent = new Intent(getActivity(), StickersTabActivity.class);
                    getActivity().startActivity(intent);
                }
            } else {
                showInfoMessage(R.string.not_connected);
            }
        }
    };

    /**
     * Handles hold-to-record. A press starts recording, a release stops it and decides whether to
     * send, and each move lets the button redraw its state. Returning true for every event keeps
     * the whole gesture on the button.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Swiping the side pane is blocked while the finger is down and allowed again
                    // on release.
                    actionsView.setSwipingEnabled(false);
                    // Recording starts only if the button reports record mode. Otherwise
                    // isRecording stays false and the release does nothing.
                    if (recordButton.isRecord()) {
                        isRecording = true;
                        // Pins rotation to the sensor variant of the current orientation for the
                        // length of the recording: landscape stays landscape, portrait stays
                        // portrait. The release resets it to unspecified.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        getVoiceRecorder().startRecording();
                        recordButton.startRecord();
                        messageAdapter.updatePlayItems();
                        // The recorder is handed to the button only after startRecording. onPause
                        // hands it null again.
                        recordButton.setMediaRecorder(getVoiceRecorder().getMediaRecorder());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    actionsView.setSwipingEnabled(true);
                    if (isRecording) {
                        recordButton.stopRecord();
                        getVoiceRecorder().stopRecording();
                        isRecording = false;
                        // Duration in milliseconds, read back from the saved file. Example: 650 ms
                        // is under the limit, so the file is deleted and the button drops to alpha
                        // 127 and loses its listener. The unlock task restores alpha 255 and the
                        // listener 1000 ms later.
                        int duration = getVoiceRecorder().getDuration(getVoiceRecorder().getFilePath());
                        // too short recordings are dropped and the button is locked for a second
                        if (duration < 700) {
                            getVoiceRecorder().deleteFile(getVoiceRecorder().getFilePath());
                            // Any pending unlock from an earlier short recording is cancelled, so
                            // only one timer restores the button.
                            if (recordTimer != null) {
                                recordTimer.cancel();
                            }
                            recordTimer = new NamedTimer("record timer");
                            TimerTask unlockTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // The unlock runs on the timer's thread. It is skipped if the
                                    // fragment was detached meanwhile; otherwise it posts the view
                                    // changes to the UI thread.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recordButton.setButtonAlpha(255);
                                                recordButton.setTouchListener(recordTouchListener);
                                            }
                                        });
                                    }
                                }
                            };
                            recordTimer.schedule(unlockTask, 1000L);
                            recordButton.setButtonAlpha(127);
                            recordButton.setTouchListener(null);
                        } else if (((ProgressRecorder) view).isRecord()) {
                            // A long enough recording is sent only if it rounds to at least one
                            // second and its file is on disk. performAction(2) gets the path, the
                            // seconds as type and the current time as id suffix. sendMediaFile
                            // turns the suffix into the message id "msgId" plus suffix, e.g.
                            // suffix 12345 gives "msgId12345".
                            int seconds = ScreenUtils.toSeconds((long) duration);
                            if (seconds >= 1 && fileExists(getVoiceRecorder().getFilePath())) {
                                performAction(2, null, getVoiceRecorder().getFilePath(), seconds, "" + System.currentTimeMillis(), "", 0.0, 0.0);
                            } else {
                                // A recording that rounds to zero seconds, or whose file is
                                // missing, is deleted instead of sent.
                                getVoiceRecorder().deleteFile(getVoiceRecorder().getFilePath());
                            }
                        } else if (getVoiceRecorder().getFilePath() != null) {
                            // If the button no longer reports record mode at release, the
                            // recording is discarded.
                            getVoiceRecorder().deleteFile(getVoiceRecorder().getFilePath());
                        }
                        // Releases the orientation pin taken when the press began.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        messageAdapter.updatePlayItems();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    recordButton.moveStateDrawing();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Sends the typed text for the keyboard's send action. Returning true for every action means
     * the editor's own handling never runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                performAction(0, null, "", 0, "", "", 0.0, 0.0);
            }
            return true;
        }
    };

    /**
     * Receives the contacts picker's choice, which handleClick routes: a String is a typed number
     * and a Long is a contact id.
     */
    private ResultCallback clickCallback = new ResultCallback() {
        @Override
        public void onResult(Object resultObjects) {
            handleClick(resultObjects);
            Logger.i(tag, "ClickCallBacksObj = " + resultObjects);
        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Typing status applies only to a chat that already has a jid. A started status goes
            // out only when none is outstanding and the peer isn't blocked. Each keystroke then
            // refreshes lastInputTime, so the timer's five-second idle check fires only after a
            // pause. Example: keys at 0 s and 3 s; the tick at 5 s sees 2 s idle, and the tick at
            // 10 s sees 7 s and sends stopped.
            if (messageInput.getText().toString().length() > 0) {
                if (currentChat != null) {
                    if (currentChat.getJid() != null && currentChat.getJid().length() > 0) {
                        if (lastInputTime < 0 && MainApp.getInstance().getBlockListService().getBlockedNumber(currentChat.getAlias()) == null) {
                            getMessagingService().sendTypingStatus(true);
                            startTypingTimer();
                        }
                        lastInputTime = System.currentTimeMillis();
                    }
                }
            }
            // Any text shows the send button. Empty text brings the voice button back, except
            // during a call, where the send button stays as onCreateView also sets it.
            if (sequence.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
            } else {
                if (!SignalManager.isInCall()) {
                    sendButton.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Action of the full-memory dialog's second button. It opens the system storage settings.
     */
    DialogInterface.OnClickListener storageSettingsListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * The first call after opening with a scroll target loads from fromMessageId and leaves that
     * mode. Every other call loads limit rows from offset. Callers here pass 50 and 0.
     */
    private List<ZangiMessage> loadMessages(String chat, int limit, int offset, long fromMessageId) {
        List<ZangiMessage> list;
        if (!initialLoad) {
            list = getStorageService().getConversationFrom(chat, limit, offset, fromMessageId);
            initialLoad = true;
        } else {
            list = getStorageService().getConversation(chat, limit, offset);
        }
        return list;
    }

    public Conversation getCurrentChat() {
        return currentChat;
    }

    /**
     * Returns this so the host can chain calls. The click listener goes only on a header view that
     * exists at this moment. setupMessageList passes the same header view to the adapter during
     * onCreateView, so the callback must be set before then for the adapter to get it.
     */
    public ConversationActivity.ConversationScreen setCallback(ConversationActivity.HeaderCallback callback) {
        this.callback = callback;
        if (callback.getHeaderView() != null) {
            callback.getHeaderView().setOnClickListener(headerClickListener);
        }
        return this;
    }

    /**
     * A tap on a group chat's title opens the group's info (GroupMembersFragment in info mode); on a
     * contact's chat, the contact's info with this chat (whose mute it shows).
     */
    private final View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentChat != null && currentChat.isGroup()) {
                Intent intent = new Intent(getActivity(), GroupMembersActivity.class);
                intent.putExtra("com.zalrebex.wisp.GET_GROUP_CHAT", currentChat);
                startActivity(intent);
            } else if (getContactId() != null) {
                Intent intent = new Intent().putExtra("com.zalrebex.wisp.selectedcontactextid", getContactId());
                intent.putExtra("com.zalrebex.wisp.CURRENT_CONVERSATION", currentChat.getJid());
                getScreenService().showActivity(ContactInfoScreen.class, intent, getActivity(), false);
            }
        }
    };

    /**
     * Read only in onCreateOptionsMenu. When false, the menu is still inflated but the item
     * references stay null, so setCallItemVisible and setAddContactItemVisible only log.
     */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /**
     * Closes the side pane if it is open. Returns true only when this call closed it.
     */
    @Override
    public boolean closeActionsIfShown() {
        if (actionsView.isActionsShown()) {
            actionsView.toggleActions();
            return true;
        }
        return false;
    }

    /**
     * Returns null before any conversation exists; getJid below does the same.
     */
    public Long getContactId() {
        return currentChat != null ? currentChat.getContactId() : null;
    }

    public String getJid() {
        return currentChat != null ? currentChat.getJid() : null;
    }

    /**
     * A group chat hides the call item whatever show says. currentChat must be set whenever the
     * menu item exists.
     */
    void setCallItemVisible(boolean show) {
        if (callMenuItem != null) {
            if (currentChat.isGroup()) {
                callMenuItem.setVisible(false);
            } else {
                callMenuItem.setVisible(show);
            }
            Logger.i(tag, "CHAT_MENUOK Call item");
        } else {
            Logger.i(tag, "CHAT_MENUnull Call item");
        }
    }

    /**
     * Same rule as setCallItemVisible: groups never show the add-contact item.
     */
    void setAddContactItemVisible(boolean show) {
        if (addContactMenuItem != null) {
            if (currentChat.isGroup()) {
                addContactMenuItem.setVisible(false);
            } else {
                addContactMenuItem.setVisible(show);
            }
            Logger.i(tag, "CHAT_MENUOK showAdContactIcon item");
        } else {
            Logger.i(tag, "CHAT_MENUnull showAdContactIcon item");
        }
    }

    /**
     * Applies the stored menu flags once the activity exists. The flags may have been decided
     * before the items were created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(tag, "CHAT_MENUonActivityCreated");
        setCallItemVisible(showCallItem);
        setAddContactItemVisible(showAddContactItem);
    }

    /**
     * setVisible returns the item, so one statement both applies the stored flag and keeps the
     * reference for later calls.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        if (menuEnabled) {
            if (menu != null) {
                Logger.i(tag, "CHAT_MENUonCreateOptionsMenu");
                callMenuItem = menu.findItem(R.id.contact_call_button).setVisible(showCallItem);
                addContactMenuItem = menu.findItem(R.id.add_contact_button).setVisible(showAddContactItem);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a conversation, both menu actions fall through to the default handling.
        if (currentChat == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.contact_call_button:
                // A call is refused while any call is active. Otherwise an open calling screen is
                // finished first. A voice call is then placed to "+" plus the chat alias, and that
                // number is saved in configuration.
                if (SignalManager.getActiveCallCount() > 0) {
                    showInfoMessage(R.string.is_on_anoter_call);
                } else {
                    if (CallingFragmentActivity.sInstance != null) {
                        CallingFragmentActivity.sInstance.finish();
                    }
                    BaseScreenFragment.setVideoCall(false);
                    makeCall("+" + currentChat.getAlias());
                    getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + currentChat.getAlias());
                }
                break;
            case R.id.add_contact_button:
                ((AbstractZangiActivity) getActivity()).startNativeContactActivity(true, currentChat.getNumber());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu of a long-pressed message (the message list is registered for it): forward.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (messageAdapter != null && messageAdapter.getContextMessage() != null) {
            menu.add(Menu.NONE, R.id.forward_message, Menu.NONE, R.string.forward);
        }
    }

    /**
     * Forward opens the chat list (ForwardHistoryFragment) with the message to send to the chat picked there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward_message && messageAdapter.getContextMessage() != null) {
            Bundle args = new Bundle();
            args.putSerializable("com.zalrebex.wisp.SERIALIZABLE_OBJECT", messageAdapter.getContextMessage());
            getScreenService().showFragment(ForwardHistoryFragment.class, args);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Enables the options menu so onCreateOptionsMenu is called. The avatar loader is created
     * here, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        imageLoaderInit();
    }

    private void imageLoaderInit() {
        avatarLoader = new ImageLoader(getContext(), 50, R.drawable.chat_default_avatar);
    }

    /**
     * Reloads every conversation on a new thread and applies the list on the UI thread through
     * uiHandler. The result is dropped when the side list isn't used, the fragment is detached or
     * the history adapter isn't ready.
     */
    private void refreshHistoryList() {
        getActivity();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Conversation> list = MainApp.getInstance().getStorageService().getAllConversations();
                final List items = new ArrayList<>();
                items.addAll(list);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (supportsAnimation && getActivity() != null && historyFragment.getAdapter() != null) {
                            historyFragment.getAdapter().setItems(items, "");
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(tag, "onCreateView!!!!!");
        // With the side pane, the left or right variant of the layout is picked by the
        // switchToLeftKey setting. Below API 16 the single-pane layout is used, and actionsView
        // and contactsLayout stay null.
        if (supportsAnimation) {
            if (getStorageService().getBoolSetting(AppConstants.switchToLeftKey, false)) {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner_left, container, false);
            } else {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner, container, false);
            }

            actionsView = (ActionsContentView) rootView.findViewById(R.id.chat_with_members_conteiner);
            actionsView.setOnActionsContentListener(this);

            contactsLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        } else {
            rootView = inflater.inflate(R.layout.screen_conversation, container, false);
        }

        // The message list lives in a child fragment added to conversationLinear2. Fragment
        // commits are asynchronous, so its view need not exist yet when setupMessageList hands it
        // the adapter.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        messageListFragment = (MessageListFragment) Fragment.instantiate(getActivity(), MessageListFragment.class.getName());
        ft.add(R.id.conversationLinear2, messageListFragment);
        ft.commit();

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        recordButton = (ProgressRecorder) rootView.findViewById(R.id.record_btn);
        newMessageInfo = (LinearLayout) rootView.findViewById(R.id.info_new_message);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        incrementingBox = (ImageView) rootView.findViewById(R.id.incrementingBoxView);
        incrementingBoxAnimation = (RelativeLayout) rootView.findViewById(R.id.incrementing_box_animation);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        fileTransferLayout = (LinearLayout) rootView.findViewById(R.id.file_transver_layout);
        messageSendingLayout = (LinearLayout) rootView.findViewById(R.id.message_sending_layout);
        // The typing indicator starts hidden; updateTypingAnimation shows it.
        incrementingBox.setVisibility(View.GONE);
        messageInput = (EditText) rootView.findViewById(R.id.messageInput);
        ViewUtils.prepareEditText(messageInput);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from covering the chat with a full-screen
        // editor in landscape.
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput.addTextChangedListener(inputWatcher);
        sendButton = (ImageView) rootView.findViewById(R.id.sendButton);
        voiceButton = (ImageView) rootView.findViewById(R.id.send_voice);
        attachButton = (ImageView) rootView.findViewById(R.id.transver_functional);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        groupLayout = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        groupText = (TextView) rootView.findViewById(R.id.group_text);
        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        // The same listener is removed by hideVoicePanel and after short recordings. It is
        // attached again when the voice panel opens.
        recordButton.setTouchListener(recordTouchListener);
        emotionsButton = (ImageView) rootView.findViewById(R.id.emotions_button);
        emoticonsTab = (LinearLayout) rootView.findViewById(R.id.tab_id);
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        stickersPager = (ViewPager) rootView.findViewById(R.id.pager);
        if (supportsAnimation) {
            actionsView.setTouchDisabledView(rootView.findViewById(R.id.touch_handle_view), tabHost);
        }
        stickerScroll = (HorizontalScrollView) rootView.findViewById(R.id.sticker_horizontal_scroll);
        // Long presses on the message list open the context menu with its forward item.
        registerForContextMenu(rootView.findViewById(R.id.conversationLinear2));
        stickersSettingsButton = rootView.findViewById(R.id.stickers_settings_button);
        addStickersGroup = rootView.findViewById(R.id.add_new_stickers_group);
        dividerLine = (ImageView) rootView.findViewById(R.id.divider_line_id);

        // During a call the send button replaces the voice button from the start.
        if (SignalManager.isInCall()) {
            sendButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
        }

        // The launching intent can name a message to scroll to. Clearing initialLoad makes the
        // first load start from that message.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null && bundle.containsKey("com.zalrebex.wisp.SCROLL_TO_MESSAGE")) {
            scrollToMessageId = bundle.getLong("com.zalrebex.wisp.SCROLL_TO_MESSAGE", -1);
            initialLoad = false;
        }
        EventTracker.log("Start chat", EventLevel.Info);
        // The adapter must exist before refreshChat, which uses messageAdapter in both of its
        // branches.
        setupMessageList(scrollToMessageId);
        refreshChat();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(tag, "onResume!!!!!");
        Logger.i(tag, "CHAT_MENUonResume!!!!");
        // Each resume sets this chat again as the messaging service's current conversation.
        if (currentChat != null && currentChat.getJid() != null) {
            getMessagingService().setCurrentConversation(currentChat);
        }
        ((LinearLayout) emotionsButton.getParent()).setVisibility(View.VISIBLE);
        // A read-only chat loses its emoticon button row, the add-contact item and its subtitle.
        if (currentChat != null && currentChat.getNumber() != null) {
            if (currentChat.isReadOnly()) {
                ((LinearLayout) emotionsButton.getParent()).setVisibility(View.GONE);
                showAddContactItem = false;
                setAddContactItemVisible(showAddContactItem);
                if (callback != null) {
                    callback.setSubtitle(null, grayColor);
                }
            }
        }
        // All three input panels start closed after a resume.
        emoticonsTab.setVisibility(View.GONE);
        fileTransferLayout.setVisibility(View.GONE);
        voiceRecordingLayout.setVisibility(View.GONE);
        // In in-call chat mode the screen is locked to portrait. Otherwise a portrait lock left
        // from before is lifted.
        if (CallState.inCallChatMode) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // One second after resuming, the chat is marked read, its notification cancelled and the
        // tab badge asked to update. This happens only when no calling screen exists or it is in
        // in-call chat mode. onPause cancels the timer, so leaving within that second skips it.
        readTimer = new NamedTimer("Chat read timer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Logger.d(tag, "!!!!!CallingFragmentActivity.chatScreenButtonsState=" + CallingFragmentActivity.chatScreenButtonsState);
                if (CallState.inCallChatMode || CallingFragmentActivity.sInstance == null) {
                    BaseScreenFragment.getStorageService().markChatRead(currentChat.getJid());
                    getEngine().cancelNotification(currentChat.getJid());
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
                }
            }
        };
        readTimer.schedule(task, 1000);
        // New chats are left unfocused, since refreshChat shows the contacts picker for them.
        if (currentChat == null || !currentChat.isNew()) {
            focusInput(messageInput);
            getMessagingService().requestCurrentUserStatus();
        }

        // markConversationRead ignores null. updateGroupState below needs currentChat to be set.
        markConversationRead(currentChat);
        updateGroupState(currentChat);

        updateBlockedState();
    }

    @Override
    public void onPause() {
        // Stops the pending mark-read task; onResume creates a fresh timer.
        readTimer.cancel();
        readTimer = null;
        // Open panels are closed. For the voice panel, hideVoicePanel's synthetic release ends any
        // running recording, and the window goes back to resizing for the keyboard.
        if (emoticonsTab.isShown()) {
            emotionsButton.setImageResource(R.drawable.emotions_functional);
            emoticonsTab.setVisibility(View.GONE);
        }
        if (fileTransferLayout.isShown()) {
            hideFilePanel();
            fileTransferLayout.setVisibility(View.GONE);
        }
        if (voiceRecordingLayout.isShown()) {
            hideVoicePanel();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        messageListFragment.getListView().clearDisappearingChildren();
        // Tells the peer that typing stopped; lastInputTime itself is left as it is.
        getMessagingService().sendTypingStatus(false);
        // The button drops its recorder reference before the voice recorder is released.
        recordButton.setMediaRecorder(null);
        getVoiceRecorder().release();
        // The main activity's shared arguments are reset to tab position 0.
        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 0);
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(tag, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    /**
     * Stops the panel timer and interrupts the loader, which checks its interrupt flag between
     * steps and returns early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visibilityTimer != null) {
            visibilityTimer.cancel();
            visibilityTimer = null;
        }
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }

        unregisterReceivers();
    }

    /**
     * The typing timer is cancelled here rather than in onPause, so it keeps running while the
     * screen is paused.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        AlertDialogs.dismissAll();
    }

    /**
     * The dialog can't be cancelled. The "later" button closes it without action. "Retry" starts
     * the group's download again, named by group id plus density suffix, with the id plus ".zip"
     * as file name.
     */
    private void showRetryDownloadDialog(int messageRes, final StickerGroup group) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(messageRes);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.later_txt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getStickerService().downloadSticker(group.getId() + AppInitializer.getDensitySuffix(getActivity()), group.getId() + ".zip", "", group.getId(), getActivity());
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            AlertDialogs.applyStyle(dialog);
        }
    }

    /**
     * The adapter is built from the message list fragment, the new-message banner and the
     * callback's header view, which is null before setCallback. The user's own name comes from the
     * current profile, falling back to the display name stored in configuration.
     */
    private void setupMessageList(long messageId) {
        View headerView = callback != null ? callback.getHeaderView() : null;
        messageAdapter = new ConversationAdapter(getActivity(), getActivity(), messageListFragment, newMessageInfo, headerView);
        String fullName = ProfileManager.getNameOrDefault(getProfileService().getCurrentProfile(), getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""));
        messageAdapter.setMyFullName(fullName);
        messageListFragment.setScrollTarget(messageId);
        messageListFragment.setAdapter(messageAdapter);
    }

    /**
     * Marks the chat's messages seen through the messaging service. A null conversation is
     * ignored.
     */
    private void markConversationRead(Conversation conversation) {
        if (conversation != null) {
            getMessagingService().markMessagesSeen(conversation.getJid(), true, false);
        }
    }

    /**
     * Opens a chat for a number. If numberState isn't VALID, the number is normalized first, which
     * also sets numberState. An invalid number becomes null, and validateRecipient then only shows
     * its alert. A valid number reuses the stored conversation with that jid or creates a new one.
     * The typing indicator is then hidden (state -1), the input emptied and refreshChat run.
     * Returns true only when the chat was opened.
     */
    public boolean initChatFromNumber(String number, ZangiContact contact) {
        Logger.d(tag, "!!!!!initChatData number=" + number);
        boolean res = false;
        String validNumber;
        if (numberState != NumberState.VALID) {
            validNumber = normalizeNumber(number);
        } else {
            validNumber = number;
        }
        if (validNumber == null) {
            validateRecipient();
        } else {
            if (validateRecipient()) {
                currentChat = getStorageService().getConversationByJid(validNumber);
                if (currentChat == null) {
                    currentChat = new Conversation();
                }
                if (!currentChat.isGroup()) {
                    if (contact != null) {
                        currentChat.setContact(contact, validNumber);
                        currentChat.setContactId(contact.getExtId());
                    } else {
                        currentChat.setNumber(validNumber);
                        // Without a contact, the title shows "+" followed by the normalized
                        // number.
                        currentChat.setDisplayName("+" + validNumber);
                    }
                }
                currentChat.setSelected(true);
                getMessagingService().setCurrentConversation(currentChat);
                lastRemoteTypingTime = -1;
                postTypingState((int) lastRemoteTypingTime);
                messageInput.setText("");
                refreshChat();
                res = true;
            }
        }
        return res;
    }

    /**
     * Opens a chat without any number checks and returns true in every case. A given conversation
     * is used unchanged; otherwise a new one is built from the jid and, when present, the contact.
     */
    public boolean initChatData(String chatJID, ZangiContact contact, Conversation conversation) {
        Logger.d(tag, "!!!!!initChatData number=" + chatJID);
        if (conversation == null) {
            currentChat = new Conversation();
            if (contact != null) {
                currentChat.setContact(contact, chatJID);
                currentChat.setContactId(contact.getExtId());
            } else {
                currentChat.setNumber(chatJID);
            }
            currentChat.setSelected(true);
        } else {
            currentChat = conversation;
        }

        getMessagingService().setCurrentConversation(currentChat);

        lastRemoteTypingTime = -1;
        postTypingState((int) lastRemoteTypingTime);
        messageInput.setText("");
        refreshChat();

        return true;
    }

    /**
     * Brings back the voice button only outside a call, with an empty input and while the voice
     * button is hidden.
     */
    private void showVoiceButtonIfEmpty() {
        if (!SignalManager.isInCall()) {
            if (messageInput.getText().length() == 0) {
                if (voiceButton.getVisibility() == View.GONE) {
                    sendButton.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the progress overlay and asks startCallBack to begin. When it returns false, the
     * overlay is removed at once.
     */
    public void showChatFor(String number) {
        showProgress(progressLayout, rootView, progressBar);
        if (!startCallBack(number, progressLayout, rootView)) {
            hideProgress();
        }
    }

    /**
     * Removes the overlay and re-enables the home tab layout and the main layout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setLayoutEnabled(mainLayout, true);
    }

    /**
     * Reloads the screen for the messaging service's current conversation. Receivers are
     * unregistered first and only come back in onMessagesLoaded, so broadcasts aren't handled
     * while the new chat loads. An open ChatSubActivity is finished.
     */
    public void refreshChat() {
        unregisterReceivers();
        if (ChatSubActivity.sInstance != null) {
            ChatSubActivity.sInstance.finish();
        }
        currentChat = getMessagingService().getCurrentConversation();

        // With no current conversation, a placeholder marked new and inactive is used. The list is
        // emptied and numberState cleared, so the screen acts as a new-chat picker.
        if (currentChat == null) {
            currentChat = new Conversation();
            currentChat.setNew(true);
            currentChat.setActive(false);
            messageAdapter.setItems(null);
            numberState = null;
            messageInput.setText("");
        } else {
            // An uninitialized conversation is opened through initChatFromNumber, which runs
            // refreshChat itself. Returning here keeps the rest from running twice.
            if (!currentChat.isInitialized()) {
                initChatFromNumber(currentChat.getNumber(), (ZangiContact) null);
                return;
            }
            // A reopened chat whose number hasn't been checked is normalized now, so
            // validateRecipient can let sends through.
            if (numberState == null) {
                normalizeNumber(currentChat.getNumber());
            }
            Logger.d(tag, "!!!!!intiChat with" + currentChat.getJid());
            if (callback != null) {
                callback.setSubtitleRes(R.string.tab_for_info_contact, grayColor);
            }

            messageAdapter.setZangiChat(currentChat);
            updateBlockedState();

            // Marking read and cancelling the notification are skipped while a video call shows
            // the chat.
            if (!isInVideoCall()) {
                getStorageService().markChatRead(currentChat.getJid());
                getEngine().cancelNotification(currentChat.getJid());

                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
                }
            }
        }
        // A new chat clears the group layout, the call item and the title, and in the two-pane
        // layout the contacts picker opens. An existing chat closes the picker and focuses the
        // input.
        if (currentChat.isNew()) {
            groupLayout.setVisibility(View.GONE);
            showCallItem = false;
            setCallItemVisible(showCallItem);
            if (callback != null) {
                callback.setTitle("");
            }
            if (supportsAnimation) {
                showContactsPicker();
            }
        } else {
            if (supportsAnimation) {
                hideContactsPicker();
            }
            messageInput.requestFocus();
            voiceRecordingLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
            setCallItemVisible(true);
        }

        if (currentChat.isGroup()) {
            updateGroupState(currentChat);
        }

        // The background is the chat's own non-empty background, else the stored default, else the
        // configured default. Example: a chat whose background is an empty string uses the stored
        // default.
        String path;
        if (currentChat.getBackground() != null) {
            if (currentChat.getBackground().length() > 0) {
                path = currentChat.getBackground();
            } else {
                path = MainApp.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH", MainApp.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
            }
        } else {
            path = MainApp.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH", MainApp.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
        }
        // Decoded here only when it differs from the last path the loader recorded. The loader
        // then decodes it again and records the path.
        if (!backgroundPath.equals(path)) {
            backgroundImage.setImageBitmap(AppInitializer.loadBackground(path, true));
        }

        // The previous loader is interrupted, and the new thread replaces it in backgroundThread,
        // so only the newest one reaches onMessagesLoaded.
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
        backgroundThread = new BackgroundLoaderThread(getActivity(), getJid());
        backgroundThread.start();
    }

    /**
     * Needs both currentChat and messageAdapter. Aliases of one character or fewer are never
     * treated as blocked.
     */
    private void updateBlockedState() {
        boolean isBlocked = false;
        if (currentChat != null && messageAdapter != null) {
            String chatAlias = currentChat.getAlias();
            if (chatAlias != null && chatAlias.length() > 1) {
                isBlocked = (MainApp.getInstance().getBlockListService().getBlockedNumber(chatAlias) != null);
            }
            messageAdapter.setIsBlocked(isBlocked);
        }
    }

    /**
     * Wires the four input buttons and the input field; it runs from the first onMessagesLoaded
     * only. Each button checks the block list first: for a blocked alias the unblock dialog
     * appears and the tap is dropped.
     */
    private void setupListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(currentChat.getAlias())) {
                    onSendClick();
                }
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(currentChat.getAlias())) {
                    onVoiceClick();
                }
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(currentChat.getAlias())) {
                    toggleAttach();
                }
            }
        });
        emotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotBlocked(currentChat.getAlias())) {
                    toggleEmotions();
                }
            }
        });

        // Touching the input closes the first open panel, in the order emoticons, files, voice,
        // with a 300 ms slide down. The window stops resizing for the keyboard during the slide
        // and resumes once the panel is gone. Returning false leaves the touch to the EditText.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showVoiceButtonIfEmpty();
                focusInput(v);
                Logger.d(tag, "!!!!!OnTouchEvent =" + event);
                if (emoticonsTab.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                    Animation animation = new TranslateAnimation(0, 0, 0, emoticonsTab.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EventTracker.log("Show extra tab panel", EventLevel.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emoticonsTab.setVisibility(View.GONE);
                                        hideEmoticonsPanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    emoticonsTab.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    Animation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EventTracker.log("Show extra tab panel", EventLevel.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileTransferLayout.setVisibility(View.GONE);
                                        hideFilePanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else if (voiceRecordingLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    Animation animation = new TranslateAnimation(0, 0, 0, voiceRecordingLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EventTracker.log("Show extra tab panel", EventLevel.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceRecordingLayout.setVisibility(View.GONE);
                                        hideVoicePanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    voiceRecordingLayout.startAnimation(animation);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                return false;
            }
        });

        // Only a chat without a jid gets this listener. The first focus while the emoticon panel
        // is open hides the panel and removes the listener.
        if (currentChat == null || currentChat.getJid() == null) {
            messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (emoticonsTab.isShown()) {
                            emotionsButton.setImageResource(R.drawable.emotions_functional);
                            emoticonsTab.setVisibility(View.GONE);
                            messageInput.setOnFocusChangeListener(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Works only once numberState is VALID. An open panel closes and the keyboard returns. A
     * closed one first closes any voice or file panel, hides the keyboard with window resizing off
     * and shows the keyboard icon. The panel then opens 100 ms later from visibilityTimer.
     */
    private void toggleEmotions() {
        showVoiceButtonIfEmpty();
        if (numberState == NumberState.VALID) {
            if (!currentChat.isNew()) {
                messageInput.requestFocus();
            }
            if (emoticonsTab.isShown()) {
                hideEmoticonsPanel();
                showKeyboard(messageInput);
            } else {
                if (voiceRecordingLayout.isShown()) {
                    hideVoicePanel();
                } else if (fileTransferLayout.isShown()) {
                    hideFilePanel();
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                hideKeyboard(messageInput);
                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                emotionsButton.setImageResource(R.drawable.chat_keyboard);
                TimerTask task = createShowPanelTask(emoticonsTab);
                visibilityTimer.schedule(task, 100);
            }
        }
    }

    /**
     * The voice panel closes whatever numberState is. The rest mirrors toggleEmotions for the file
     * panel, switching the attach icon instead.
     */
    private void toggleAttach() {
        if (voiceRecordingLayout.isShown()) {
            hideVoicePanel();
            showVoiceButtonIfEmpty();
        }
        if (numberState == NumberState.VALID) {
            if (!currentChat.isNew()) {
                messageInput.requestFocus();
            }
            if (fileTransferLayout.isShown()) {
                hideFilePanel();
                showKeyboard(messageInput);
                attachButton.setImageResource(R.drawable.conversation_tab_tiuter_unselected);
            } else {
                if (emoticonsTab.isShown()) {
                    hideEmoticonsPanel();
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                hideKeyboard(messageInput);
                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                attachButton.setImageResource(R.drawable.chat_keyboard);
                TimerTask task = createShowPanelTask(fileTransferLayout);
                visibilityTimer.schedule(task, 100);
            }
        }
    }

    /**
     * Hides the keyboard, then the first open panel in the order emoticons, files, voice.
     */
    public boolean hideOpenPanel() {
        hideKeyboard(messageInput);
        boolean result = false;
        if (isEmoticonsPanelShown()) {
            hideEmoticonsPanel();
            result = true;
        } else if (isFilePanelShown()) {
            hideFilePanel();
        } else if (isVoicePanelShown()) {
            hideVoicePanel();
        }
        return result;
    }

    /**
     * The voice layout is hidden directly, and text is sent only for a VALID numberState.
     */
    private void onSendClick() {
        voiceRecordingLayout.setVisibility(View.GONE);
        if (numberState == NumberState.VALID) {
            performAction(0, null, "", 0, "", "", 0, 0);
        }
    }

    /**
     * The task runs on visibilityTimer's thread, so it posts showPanel to the UI thread.
     */
    private TimerTask createShowPanelTask(final LinearLayout panel) {
        return new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPanel(panel);
                    }
                });
            }
        };
    }

    /**
     * The zero-length animation serves only its start callback. That callback sizes the panel to
     * full width and panelHeight, shows it and restores resize mode. Example: with panelHeight at
     * 810 px, the panel is laid out 810 px tall.
     */
    private void showPanel(final LinearLayout panel) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, panel.getHeight(), 0);
        animation.setDuration(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
                            panel.setLayoutParams(params);
                            panel.setVisibility(View.VISIBLE);
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            panel.requestLayout();
                            panel.invalidate();
                        }
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EventTracker.log("Show extra tab panel", EventLevel.Info);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panel.startAnimation(animation);
    }

    /**
     * Refused while any call is active, and does nothing if the input has text. An open emoticon
     * panel slides down over 300 ms and the voice panel opens. An open file panel slides down and
     * the voice panel then toggles. With no panel open, the voice panel toggles at once, showing
     * the keyboard icon while open and the mic icon when closed.
     */
    private void onVoiceClick() {
        if (SignalManager.getActiveCallCount() > 0) {
            showInfoMessage(R.string.is_on_anoter_call);
        } else {
            if (messageInput.getText().length() == 0) {
                if (emoticonsTab.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                    Animation animation = new TranslateAnimation(0, 0, 0, emoticonsTab.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EventTracker.log("Show extra tab panel", EventLevel.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emoticonsTab.setVisibility(View.GONE);
                                        fileTransferLayout.setVisibility(View.GONE);
                                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                                        recordButton.setTouchListener(recordTouchListener);
                                        hideKeyboard(messageInput);
                                        voiceButton.setImageResource(R.drawable.chat_keyboard);
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    emoticonsTab.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    Animation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EventTracker.log("Show extra tab panel", EventLevel.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emoticonsTab.isShown()) {
                                            hideEmoticonsPanel();
                                        }
                                        if (fileTransferLayout.isShown()) {
                                            hideFilePanel();
                                        }
                                        if (voiceRecordingLayout.isShown()) {
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                            hideVoicePanel();
                                            showKeyboard(messageInput);
                                        } else {
                                            fileTransferLayout.setVisibility(View.GONE);
                                            voiceRecordingLayout.setVisibility(View.VISIBLE);
                                            recordButton.setTouchListener(recordTouchListener);
                                            hideKeyboard(messageInput);
                                            voiceButton.setImageResource(R.drawable.chat_keyboard);
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    hideKeyboard(messageInput);
                    if (voiceRecordingLayout.getVisibility() == View.GONE) {
                        voiceButton.setImageResource(R.drawable.chat_keyboard);
                        hideKeyboard(messageInput);
                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                        recordButton.setTouchListener(recordTouchListener);
                    } else {
                        voiceButton.setImageResource(R.drawable.mic_icon);
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        hideVoicePanel();
                        showKeyboard(messageInput);
                    }
                }
            }
        }
    }

    /**
     * For a blocked alias longer than one character, shows the unblock dialog and returns false.
     * The callback only clears the adapter's blocked flag, so the user must tap again to act.
     */
    private boolean checkNotBlocked(String alias) {
        boolean allowed = true;
        if (alias != null && alias.length() > 1 && MainApp.getInstance().getBlockListService().getBlockedNumber(alias) != null) {
            showUnblockDialog(alias, new UnblockCallback() {
                @Override
                public void onResult(boolean unblocked) {
                    if (unblocked && messageAdapter != null) {
                        messageAdapter.setIsBlocked(false);
                    }
                }
            });
            allowed = false;
        }
        return allowed;
    }

    /**
     * Calls out only to a number that converts with the country code, and only while registered.
     * The CALL_OUT_ACTION flag is set before startCallOut. The number is saved for the call only
     * when startCallOut returns non-null.
     */
    public void callNumber(String number) {
        if (PhoneNumbers.toNumberWithoutPlus(number, getCountryCode()) != null) {
            if (!getSignallingService().isRegistered()) {
                showInfoMessage(R.string.not_connected_system_error);
            } else {
                getConfigurationService().putBoolean("CALL_OUT_ACTION", true);
                if (startCallOut(number, PhoneNumbers.toNumberWithoutPlus(number, getCountryCode()), true) != null) {
                    getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                }
            }
        } else {
            showInfoMessage(R.string.invalid_number);
        }
    }

    /**
     * Null or empty aliases are ignored. A stored contact supplies the name, contact id and title,
     * and hides the add-contact item. Without one, the item shows and the title is the profile
     * name for the number, falling back to the display name.
     */
    private void updateContactInfo(String chatAlias) {
        if (chatAlias != null && !chatAlias.isEmpty()) {
            ZangiContact contact = MainApp.getInstance().getStorageService().getContact(chatAlias);
            showAddContactItem = contact == null;
            setAddContactItemVisible(showAddContactItem);
            if (contact != null) {
                currentChat.setDisplayName(contact.getName());
                currentChat.setContactId(contact.getExtId());
                if (callback != null) {
                    callback.setTitle(contact.getName());
                }
            } else {
                if (callback != null) {
                    String number = PhoneNumbers.toNumberWithoutPlus(currentChat.getDisplayName(), getCountryCode());
                    String name = ProfileManager.getNameOrDefault(MainApp.getInstance().getProfileService().getProfile(number), currentChat.getDisplayName());
                    callback.setTitle(name);
                }
            }
        }
    }

    /**
     * Each receiver is removed from where it was registered: the two call receivers from
     * LocalBroadcastManager, all others from the activity.
     */
    private void unregisterReceivers() {
        if (contactListReceiver != null) {
            getActivity().unregisterReceiver(contactListReceiver);
        }
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
        }
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
        if (stickersUpdateReceiver != null) {
            getActivity().unregisterReceiver(stickersUpdateReceiver);
        }
        if (loginReceiver != null) {
            getActivity().unregisterReceiver(loginReceiver);
        }
        if (notZangiReceiver != null) {
            getActivity().unregisterReceiver(notZangiReceiver);
        }
        if (messageReceivedReceiver != null) {
            getActivity().unregisterReceiver(messageReceivedReceiver);
        }
        if (messageUpdateReceiver != null) {
            getActivity().unregisterReceiver(messageUpdateReceiver);
        }
        if (sendMessageReceiver != null) {
            getActivity().unregisterReceiver(sendMessageReceiver);
        }
        if (makeCallReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeCallReceiver);
        }
        if (callOutReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callOutReceiver);
        }
        if (newConversationReceiver != null) {
            getActivity().unregisterReceiver(newConversationReceiver);
        }
        if (hideTabsReceiver != null) {
            getActivity().unregisterReceiver(hideTabsReceiver);
        }
        if (fileSendReceiver != null) {
            getActivity().unregisterReceiver(fileSendReceiver);
        }
        if (instantMessageReceiver != null) {
            getActivity().unregisterReceiver(instantMessageReceiver);
        }
        if (seenReceiver != null) {
            getActivity().unregisterReceiver(seenReceiver);
        }
        if (voiceUpdateReceiver != null) {
            getActivity().unregisterReceiver(voiceUpdateReceiver);
        }
        if (convertReceiver != null) {
            getActivity().unregisterReceiver(convertReceiver);
        }
        if (mediaFileReceiver != null) {
            getActivity().unregisterReceiver(mediaFileReceiver);
        }
        if (fullMemoryReceiver != null) {
            getActivity().unregisterReceiver(fullMemoryReceiver);
        }
        if (groupChatReceiver != null) {
            getActivity().unregisterReceiver(groupChatReceiver);
        }
    }

    /**
     * Empties the tab host and pager and drops the adapter before setupTabs builds new ones.
     */
    private void clearTabs() {
        if (tabHost != null) {
            tabHost.clearAllTabs();
        }
        if (stickersPager != null) {
            stickersPager.removeAllViews();
        }
        if (tabAdapter != null) {
            tabAdapter = null;
        }
    }

    /**
     * Builds the emoticon panel's tabs: "1" for emoticons, "2" for recent stickers when enabled,
     * then one per usable sticker group. The pager gets the adapter only after all tabs exist, and
     * tab 0 is selected last. The whole run and the sticker part are timed in the log.
     */
    private void setupTabs() {
        long start = System.currentTimeMillis();
        Logger.d("CONVERSATION_SETUP_TAB_HOST INIT", "Start ==== " + start);

        TabHost.TabSpec smileTabSpec = null;
        TabHost.TabSpec stickersTabSpec = null;
        // A TabHost that isn't inside a TabActivity needs setup before tabs are added.
        tabHost.setup();
        clearTabs();
        smileTabSpec = tabHost.newTabSpec("1");
        if (stickerTabsEnabled) {
            stickersTabSpec = tabHost.newTabSpec("2");
        }
        tabAdapter = new StickerTabAdapter(getActivity(), tabHost, stickersPager, messageListFragment, stickerScroll);
        RelativeLayout smileTab = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_smile, null);
        RelativeLayout stickersTab = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_recent_stikers, null);
        smileTabSpec.setIndicator(smileTab)
                .setContent(new Intent(getActivity(), EmoticonsTabFragment.class));
        if (stickerTabsEnabled) {
            stickersTabSpec.setIndicator(stickersTab)
                    .setContent(new Intent(getActivity(), RecentStickersFragment.class));
        }
        tabAdapter.addTab(smileTabSpec, EmoticonsTabFragment.class, null);
        if (stickerTabsEnabled) {
            tabAdapter.addTab(stickersTabSpec, RecentStickersFragment.class, null);
        }

        long timeLoadImages = System.currentTimeMillis();
        Logger.d("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "Start ==== " + timeLoadImages);

        addStickerTabs();

        timeLoadImages = System.currentTimeMillis() - timeLoadImages;
        Logger.d("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "End ==== " + timeLoadImages);

        stickersPager.setAdapter(tabAdapter);
        tabHost.setCurrentTab(0);

        long end = System.currentTimeMillis();
        end = end - start;
        Logger.d("CONVERSATION_SETUP_TAB_HOST INIT", "End ==== " + end);
    }

    /**
     * Needs stickerGroups to be set. Only enabled, downloaded, non-default groups get a tab. Three
     * known group ids use bundled icons. Any other id decodes icon.png from its density-specific
     * folder under DataManager.stickersDir.
     */
    private void addStickerTabs() {
        for (int i = 0; i < stickerGroups.size(); i++) {
            boolean isDefault = stickerGroups.get(i).isDefault();
            boolean enabled = stickerGroups.get(i).isEnabled();
            boolean downloaded = stickerGroups.get(i).isDownloaded();
            if (!isDefault && enabled && downloaded) {
                RelativeLayout stickerTab = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_stiker, null);
                ImageView icon = (ImageView) stickerTab.findViewById(R.id.icon);
                long id = stickerGroups.get(i).getId();
                if (id == AppConstants.defaultStickerGroupId) {
                    icon.setBackgroundResource(R.drawable.def_sticker_indikator_image);
                } else if (id == AppConstants.firstBuiltInStickerGroupId) {
                    icon.setBackgroundResource(R.drawable.def_icon_sticker1);
                } else if (id == AppConstants.secondBuiltInStickerGroupId) {
                    icon.setBackgroundResource(R.drawable.def_icon_sticker2);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(new File(DataManager.stickersDir + id + AppInitializer.getDensitySuffix(ZangiMainApplication.getContext()) + "/other/icon.png").getAbsolutePath());
                    icon.setBackgroundResource(0);
                    icon.setImageBitmap(bitmap);
                }
                StickerGroupFragment stickerGroupFragment = StickerGroupFragment.newInstance((int) id);
                // The tab tag is the group id written as text, and each tab carries its own
                // StickerGroupFragment instance.
                TabHost.TabSpec tab = tabHost.newTabSpec("" + id);
                tab.setIndicator(stickerTab)
                        .setContent(new Intent(getActivity(), stickerGroupFragment.getClass()));
                tabAdapter.addFragmentTab(tab, stickerGroupFragment);
            }
        }
    }

    /**
     * Reapplies the configured language, or the system language when it is "default". Landscape
     * gives the emoticon and voice panels panelHeight minus an eighth: 800 px becomes 800 - 100 =
     * 700 px. Portrait restores the full height and removes the editor action listener. The file
     * panel keeps its size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String languageToLoad = getConfigurationService().getString(AppConstants.languageCodeKey, "default");

        if (languageToLoad.equals("default")) {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        } else {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), languageToLoad);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight - (panelHeight / 8));
            emoticonsTab.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            emoticonsTab.requestLayout();
            emoticonsTab.invalidate();
            focusInput(messageInput);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            messageInput.setOnEditorActionListener(null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
            emoticonsTab.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            emoticonsTab.requestLayout();
            emoticonsTab.invalidate();
            focusInput(messageInput);
        }
    }

    /**
     * Loads the slow parts of the current chat off the UI thread and hands the results to
     * onMessagesLoaded. It returns early when its activity is null or it was interrupted, which
     * refreshChat and onDestroy do to stale loaders.
     */
    private class BackgroundLoaderThread extends Thread {
        private final String jid;
        private final Activity activity;

        public BackgroundLoaderThread(Activity activity, String jid) {
            this.jid = jid;
            this.activity = activity;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Read here and used later by addStickerTabs, which runs on the UI thread.
                stickerGroups = getStickerService().getStickerGroups();

                String path;
                if (currentChat.getBackground() != null) {
                    if (currentChat.getBackground().length() > 0) {
                        path = currentChat.getBackground();
                    } else {
                        path = MainApp.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH", MainApp.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
                    }
                } else {
                    path = MainApp.getInstance().getStorageService().getStringSetting("DEFAULT_BACKGROUND_PATH", MainApp.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
                }
                // The bitmap stays null when the path matches the last one, so onMessagesLoaded
                // keeps the current image.
                Bitmap bitmap = null;
                if (!backgroundPath.equals(path)) {
                    bitmap = AppInitializer.loadBackground(path, false);
                    backgroundPath = path;
                }
                if (activity == null || isInterrupted()) {
                    return;
                }
                // Only with the sticker store flag on and while connected. An enabled group sets
                // stickersEnabled. A disabled group may bring a redownload offer, but only when no
                // download runs and no call is in progress.
                if (AppConstants.stickersStoreEnabled) {
                    if (stickerGroups != null && MainApp.getInstance().getSignallingService().isConnected()) {
                        for (int i = 0; i < stickerGroups.size(); i++) {
                            boolean enabled = stickerGroups.get(i).isEnabled();
                            if (!enabled) {
                                // the retry dialog is offered only once
                                if (getStickerService().getDownloadingGroups().size() == 0
                                        && !BaseScreenFragment.getStorageService().getBoolSetting(AppConstants.bucketRedownloadShownKey, getConfigurationService().getBoolean(AppConstants.bucketRedownloadShownKey, false))
                                        && !CallState.callInProgress) {
                                    // The shown flag is saved before the dialog is posted, so
                                    // later groups in this loop and later loads skip the offer.
                                    BaseScreenFragment.getStorageService().saveSetting(AppConstants.bucketRedownloadShownKey, String.valueOf(true));
                                    final StickerGroup group = stickerGroups.get(i);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRetryDownloadDialog(R.string.retry_download_text, group);
                                        }
                                    });
                                }
                            } else {
                                stickersEnabled = true;
                            }
                        }
                    }
                }

                if (activity == null || isInterrupted()) {
                    return;
                }
                // The contact comes from the conversation, else from storage by its number.
                // Without one, the name comes from the peer's profile or the display name. A
                // number not stored as flagged by isZangi is passed to checkZangiNumber.
                ZangiContact contact;
                if (currentChat.getContact() != null) {
                    contact = currentChat.getContact();
                } else {
                    contact = getStorageService().getContact(currentChat.getNumber());
                }
                String name;
                if (contact != null) {
                    name = contact.getName();
                    currentChat.setContactId(contact.getExtId());
                } else {
                    String number = PhoneNumbers.toNumberWithoutPlus(currentChat.getDisplayName(), getCountryCode());
                    name = ProfileManager.getNameOrDefault(MainApp.getInstance().getProfileService().getProfile(number), currentChat.getDisplayName());
                    if (number != null) {
                        ZangiNumber zangiNumber = MainApp.getInstance().getStorageService().getNumberByValue(number);
                        if (zangiNumber == null || !zangiNumber.isZangi()) {
                            checkZangiNumber(number);
                        }
                    }
                }
                // The add-contact item is offered only for an existing, writable one-to-one chat
                // without a contact.
                showAddContactItem = contact == null && !currentChat.isGroup() && !currentChat.isNew() && !currentChat.isReadOnly();
                if (activity == null || isInterrupted()) {
                    return;
                }
                if (showAddContactItem) {
                    // For such chats, the number is converted with the configured zip code and its
                    // profile is fetched.
                    String zipNum = PhoneNumbers.toNumberWithoutPlus(currentChat.getNumber(), getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    MainApp.getInstance().getProfileService().fetchUserProfile(zipNum);
                }

                messageAdapter.setDisplayName(name);

                // The latest 50 messages, or the messages from the scroll target on a first
                // anchored load.
                final List<ZangiMessage> messages = loadMessages(currentChat.getJid(), 50, 0, scrollToMessageId);
                // The panel height is the saved keyboard height, but never under 270 dp. Example:
                // a saved 600 px on a screen where 270 dp is 810 px gives 810 px.
                int minPanelHeight = ScreenUtils.dpToPx(270);
                panelHeight = getConfigurationService().getInt(AppConstants.keyboardHeightKey, minPanelHeight);
                if (panelHeight < minPanelHeight) {
                    panelHeight = minPanelHeight;
                }
                if (activity == null || isInterrupted()) {
                    return;
                }
                // Results are copied into finals for the posted runnable.
                final Bitmap background = bitmap;
                final String title = name;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a later refresh's loader has taken over: only the last one shows its chat
                        if (backgroundThread == BackgroundLoaderThread.this) {
                            onMessagesLoaded(background, title, messages);
                        }
                    }
                });
            } catch (Exception exp) {
                // Any exception is logged and ends the run; the UI step then doesn't happen.
                Logger.d(tag, exp.getMessage());
            }
        }
    }

    /**
     * Applies the loader's results on the UI thread and completes the screen's setup. The
     * background changes only if the loader decoded a new one.
     */
    private void onMessagesLoaded(Bitmap background, String title, List<ZangiMessage> messages) {
        if (getActivity() == null || this == null) {
            return;
        }
        if (background != null) {
            backgroundImage.setImageBitmap(background);
        }
        messageAdapter.setItems(messages);
        messageListFragment.scrollToMessage(scrollToMessageId);

        // The side chat list is created once, with its options menu turned off. Tapping another
        // chat clears its unread count, makes it current and reloads this screen for it. Tapping
        // the open chat only marks it selected. commitAllowingStateLoss is used because this runs
        // from a posted task that may come after the state was saved.
        if (supportsAnimation) {
            if (historyFragment == null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                historyFragment = (HistoryFragment) Fragment.instantiate(getContext(), HistoryFragment.class.getName());
                historyFragment.setItemListener(new ViewItemListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        Object object = historyFragment.getAdapter().getItem(position);
                        if (supportsAnimation && object instanceof Conversation) {
                            Conversation item = (Conversation) object;
                            if (item.getUnreadCount() > 0) {
                                item.setUnreadCount(0);
                            }
                            item.setSelected(true);
                            if (!item.getJid().equals(currentChat.getJid())) {
                                getMessagingService().setCurrentConversation(item);
                                lastRemoteTypingTime = -1;
                                postTypingState((int) lastRemoteTypingTime);
                                messageInput.setText("");
                                refreshChat();
                                markConversationRead(currentChat);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                    }
                });
                Bundle historyArguments = new Bundle();
                historyArguments.putBoolean("com.zalrebex.wisp.HAS_OPTIONS_MENU", false);
                historyFragment.setArguments(historyArguments);
                ft.add(R.id.msg_history_list_holder, historyFragment);
                ft.commitAllowingStateLoss();
            }
        }
        // The file panel fragment is created once, and that first pass also builds the tabs and
        // wires the button listeners.
        if (filesFragment == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            filesFragment = (FileTransferFragment) Fragment.instantiate(getActivity(), FileTransferFragment.class.getName());
            ft.add(R.id.file_transver_layout, filesFragment);
            setupTabs();
            setupListeners();
            ft.commitAllowingStateLoss();
        }

        // With the sticker store flag on, the add-group button and divider show, plus the settings
        // button when stickersEnabled. With it off, all three are hidden.
        if (AppConstants.stickersStoreEnabled) {
            addStickersGroup.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            addStickersGroup.setOnClickListener(stickersClickListener);
            if (stickersEnabled) {
                stickersSettingsButton.setVisibility(View.VISIBLE);
                stickersSettingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stickersEnabled) {
                            Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            } else {
                stickersSettingsButton.setVisibility(View.GONE);
            }
        } else {
            addStickersGroup.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            stickersSettingsButton.setVisibility(View.GONE);
        }

        // The title is set only for existing chats; a new chat keeps its empty title.
        if (callback != null && currentChat != null && !currentChat.isNew()) {
            callback.setTitle(title);
        }
        setAddContactItemVisible(showAddContactItem);

        updateGroupState(currentChat);

        // The voice panel gets the panelHeight the loader computed.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
        voiceRecordingLayout.setLayoutParams(params);

        // Receivers return here, after refreshChat removed them. The side pane is closed last.
        registerReceivers();
        getMessagingService().requestCurrentUserStatus();
        closeActionsIfShown();
    }

    /**
     * Read-only chats hide the input row, and one-to-one chats show it. For groups the call item
     * is hidden, the title set and the subtitle shows the member count: three members give "3 "
     * plus the members string.
     */
    private void updateGroupState(final Conversation conversation) {
        if (conversation.isReadOnly()) {
            messageSendingLayout.setVisibility(View.GONE);
        } else if (!conversation.isGroup()) {
            messageSendingLayout.setVisibility(View.VISIBLE);
        } else {
            setCallItemVisible(false);
            GroupInfo info = conversation.getGroupInfo();
            if (callback != null) {
                callback.setTitle(conversation.getDisplayName());
                callback.setSubtitle(info.getMembers().size() + " " + getString(R.string.members_lowercase_text), grayColor);
            }
            // only the group owner may write
            if (conversation.getGroupInfo().getMembers().contains(new GroupMember(getUserJid(), GroupMember.Role.GROUP_OWNER))) {
                messageSendingLayout.setVisibility(View.VISIBLE);
            } else {
                messageSendingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A panel counts as shown only when it is visible and more than 12 px tall; isFilePanelShown
     * and isVoicePanelShown use the same test.
     */
    public boolean isEmoticonsPanelShown() {
        return emoticonsTab.isShown() && emoticonsTab.getHeight() > 12;
    }

    public boolean isFilePanelShown() {
        return fileTransferLayout.isShown() && fileTransferLayout.getHeight() > 12;
    }

    public boolean isVoicePanelShown() {
        return voiceRecordingLayout.isShown() && voiceRecordingLayout.getHeight() > 12;
    }

    /**
     * The panel is set to GONE before its 100 ms slide starts, and the emoticon icon is restored.
     */
    public void hideEmoticonsPanel() {
        emotionsButton.setImageResource(R.drawable.emotions_functional);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, emoticonsTab.getHeight());
        animation.setDuration(100);
        emoticonsTab.setVisibility(View.GONE);
        emoticonsTab.startAnimation(animation);
    }

    /**
     * Same hide for the file panel, restoring the attach icon.
     */
    public void hideFilePanel() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
        animation.setDuration(100);
        attachButton.setImageResource(R.drawable.conversation_tab_tiuter_unselected);
        fileTransferLayout.setVisibility(View.GONE);
        fileTransferLayout.startAnimation(animation);
    }

    public void hideVoicePanel() {
        // a synthetic ACTION_UP finishes a recording that may still be running
        MotionEvent up = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0, 0, 0);
        recordButton.dispatchTouchEvent(up);
        // With its listener removed, the record button can't start a recording until onVoiceClick
        // attaches the listener again. The mic icon returns below.
        recordButton.setTouchListener(null);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, voiceRecordingLayout.getHeight());
        animation.setDuration(100);
        voiceButton.setImageResource(R.drawable.mic_icon);
        voiceRecordingLayout.setVisibility(View.GONE);
        voiceRecordingLayout.startAnimation(animation);
    }

    /**
     * Puts a single-chat contacts list into list_layout through the activity's fragment manager.
     * It is tagged so hideContactsPicker can find it, and picks come back through clickCallback.
     */
    private void showContactsPicker() {
        contactsLayout.setVisibility(View.VISIBLE);

        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setSelectionListener(clickCallback);
        contactsFragment.setConversationCallback(callback);
        contactsFragment.setScreenType(ContactsFragment.ContactsPurpose.SINGLE_CHAT, null);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.list_layout, contactsFragment,
                ScreenType.TAB_CONTACTS.toString()).commit();
    }

    /**
     * Hides the container and removes the tagged picker when one is found.
     */
    private void hideContactsPicker() {
        contactsLayout.setVisibility(View.GONE);
        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager().findFragmentByTag(ScreenType.TAB_CONTACTS.toString());
        if (contactsFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(contactsFragment).commit();
        }
    }

    /**
     * Any other object type is ignored.
     */
    private void handleClick(Object object) {
        if (object instanceof String) {
            onInputFocusLost((String) object);
        } else if (object instanceof Long) {
            openContact((Long) object);
        }
    }

    /**
     * When the stored contact has no numbers, they are loaded from the device contacts. One number
     * opens the chat directly. Several open a chooser in ALL mode for a new chat and
     * ZANGI_CONTACTS mode otherwise. The picker closes only when a chat opened. An unknown id or a
     * contact with no numbers does nothing.
     */
    private void openContact(Long contactId) {
        ZangiContact storedContact = getStorageService().getContactById(contactId);
        if (storedContact != null) {
            if (storedContact.getNumbers() == null || storedContact.getNumbers().size() == 0) {
                storedContact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), storedContact);
            }
            final ZangiContact contact = storedContact;
            final String[] numbers = new String[contact.getNumbers().size()];
            for (int i = 0; i < contact.getNumbers().size(); i++) {
                numbers[i] = ((ZangiNumber) contact.getNumbers().get(i)).getNumber();
            }

            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    boolean opened = initChatFromNumber(numbers[0], contact);
                    if (supportsAnimation && opened) {
                        hideContactsPicker();
                    }
                } else {
                    final AlertDialogAdapter adapter = new AlertDialogAdapter(getActivity(), contact, currentChat.isNew() ? AlertDialogAdapter.Mode.ALL : AlertDialogAdapter.Mode.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean opened = initChatFromNumber(adapter.getItem(which).getNumber(), contact);
                            if (supportsAnimation) {
                                if (opened == false) {
                                    return;
                                }
                                hideContactsPicker();
                            }
                            getMessagingService().requestCurrentUserStatus();
                        }
                    });
                    AlertDialog dialog;
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    AlertDialogs.applyStyle(dialog);
                }
            }
        }
    }

    /**
     * Creates the shared timer on first use; later calls leave it alone. It ticks every 5 s,
     * starting 5 s after creation, and each tick handles at most one case.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");

            typingTask = new TimerTask() {
                @Override
                public void run() {
                    // Clears the remote indicator once 37.5 s have passed since the last report. A
                    // stop event is back-dated by 27.5 s, so it clears between 10 and 15 s later,
                    // depending on the next tick.
                    if (lastRemoteTypingTime > 0 && System.currentTimeMillis() - lastRemoteTypingTime >= 37500) {
                        postTypingState(-1);
                        lastRemoteTypingTime = -1;
                    } else if (lastInputTime > 0 && System.currentTimeMillis() - lastInputTime >= 5000) {
                        getMessagingService().sendTypingStatus(false);
                        lastInputTime = -1;
                    }
                }
            };
            typingTimer.schedule(typingTask, 5000, 5000);
        }
    }

    /**
     * Replaces the matching message in the adapter.
     */
    public void updateMessage(ZangiMessage message) {
        messageAdapter.updateItem(message);
        Logger.d(tag, "!!!!!Update Message " + message.toJson());
    }

    /**
     * Creates a fresh receiver for each field and registers them. Called from onMessagesLoaded
     * after every refresh.
     */
    private void registerReceivers() {
        messageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Only updates for the open chat count. The chat is marked read unless a calling
                // screen is up outside in-call chat mode. A message found by id is updated in
                // place. Otherwise the typing indicator is cleared and the first 50 messages are
                // reloaded.
                String chatJid = data.getStringExtra("jid");
                String messageId = data.getStringExtra("msgId");
                if (chatJid != null && currentChat != null && currentChat.getJid() != null) {
                    if (currentChat.getJid().equals(chatJid)) {
                        ZangiMessage message = BaseScreenFragment.getStorageService().getMessageByMsgId(messageId);
                        if (CallingFragmentActivity.sInstance == null || CallState.inCallChatMode) {
                            BaseScreenFragment.getStorageService().markChatRead(currentChat.getJid());
                        }
                        if (message != null) {
                            updateMessage(message);
                        } else {
                            lastRemoteTypingTime = -1;
                            postTypingState((int) lastRemoteTypingTime);
                            messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageId));
                        }
                    }
                }
            }
        };

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Sticker download results: a finished download refreshes the message named by
                // msg_id.
                boolean downloadComplete = data.getBooleanExtra("download_complite", false);
                if (downloadComplete == true) {
                    String id = data.getStringExtra("msg_id");
                    if (id != null && id.length() > 0) {
                        ZangiMessage message = BaseScreenFragment.getStorageService().getMessageByMsgId(id);
                        if (message != null) {
                            updateMessage(message);
                        }
                    }
                }
            }
        };
        stickersUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the sticker bucket is ready, the groups are read again and the tabs
                // rebuilt.
                boolean success = intent.getBooleanExtra(AppConstants.stickerBucketReadyKey, false);
                if (success) {
                    stickerGroups = getStickerService().getStickerGroups();
                    setupTabs();
                }
            }
        };
        makeCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A voice call is placed directly; a video call is placed only when
                // setVideoCall(true) returns true.
                boolean isVideo = intent.getBooleanExtra("com.zalrebex.wisp.VIDEO_CALL", false);
                if (!isVideo) {
                    BaseScreenFragment.setVideoCall(false);
                    makeCall(intent.getStringExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER"));
                } else {
                    if (BaseScreenFragment.setVideoCall(true)) {
                        makeCall(intent.getStringExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER"));
                    }
                }
            }
        };
        callOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A callback request goes through showChatFor; any other request is called out
                // through callNumber.
                boolean isCallBack = intent.getBooleanExtra(AppConstants.callBackCallOutEventKey, false);
                if (!isCallBack) {
                    callNumber(intent.getStringExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER"));
                } else {
                    showChatFor(intent.getStringExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER"));
                }
            }
        };
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Handled like messageUpdateReceiver, except that the side chat list also reloads
                // when the side pane is open.
                String chatJid = data.getStringExtra("jid");
                String messageId = data.getStringExtra("msgId");

                if (chatJid != null && currentChat != null && currentChat.getJid() != null) {
                    if (currentChat.getJid().equals(chatJid)) {
                        ZangiMessage message = BaseScreenFragment.getStorageService().getMessageByMsgId(messageId);
                        if (CallingFragmentActivity.sInstance == null || CallState.inCallChatMode) {
                            BaseScreenFragment.getStorageService().markChatRead(currentChat.getJid());
                        }
                        if (message != null) {
                            updateMessage(message);
                        } else {
                            lastRemoteTypingTime = -1;
                            postTypingState((int) lastRemoteTypingTime);
                            messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageId));
                        }
                    }
                }
                if (actionsView != null) {
                    if (actionsView.isActionsShown()) {
                        refreshHistoryList();
                    }
                }
            }
        };
        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i(tag, "voiceMsgUpdateResiver");
                messageAdapter.updatePlayItems();
            }
        };

        messageReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // A message for the open, existing chat is appended, clears the typing indicator
                // and marks the chat seen. Any other case plays the message sound when the chat
                // sound setting is on.
                ZangiMessage message = (ZangiMessage) data.getSerializableExtra("message");

                if (message != null && currentChat != null && !currentChat.isNew() && currentChat.getJid().equals(message.getChat())) {
                    if (currentChat.getJid().equals(message.getChat())) {
                        lastRemoteTypingTime = -1;
                        postTypingState((int) lastRemoteTypingTime);
                        messageAdapter.addItem(message);
                        markConversationRead(currentChat);
                    } else {
                        lastRemoteTypingTime = -1;
                        postTypingState((int) lastRemoteTypingTime);
                        messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageId));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            getActivity().sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.wisp.user_jid", currentChat.getJid()).putExtra("show", false));
                            Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }
                } else if (getConfigurationService().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                    getSoundService().playMessageSound();
                }
            }
        };

        sendMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent-message confirmations go to onMessageSent.
                onMessageSent(intent);
            }
        };
        hideTabsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // A touch on the conversation list hides the emoticon panel or, when that is
                // closed, the file panel.
                if (emoticonsTab.isShown()) {
                    emoticonsTab.setVisibility(View.GONE);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                } else if (fileTransferLayout.isShown()) {
                    fileTransferLayout.setVisibility(View.GONE);
                }
            }
        };
        notZangiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // The message is read again from storage by the id in the extra. A repeated id is
                // skipped, and the dialog offering SMS or an invite appears only when the SMS
                // fallback flag is on.
                ZangiMessage message = BaseScreenFragment.getStorageService().getMessageByMsgId(((ZangiMessage) data.getSerializableExtra("com.zalrebex.wisp.SERIALIZABLE_OBJECT")).getMsgId());
                if (AppConstants.smsFallbackEnabled) {
                    if (!lastNotZangiMessageId.equals(message.getMsgId())) {
                        lastNotZangiMessageId = message.getMsgId();
                        showNotZangiDialog(PhoneNumbers.stripMsgDomain(message.getTo()), message.getMsg(), message.getMsgId());
                    }
                } else {
                    if (!lastNotZangiMessageId.equals(message.getMsgId())) {
                        lastNotZangiMessageId = message.getMsgId();
                    }
                }
            }
        };
        newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Normalizes the number, clears the current conversation and opens a chat for it.
                // numberState is then VALID, so initChatFromNumber uses the normalized number
                // unchanged.
                String number = data.getStringExtra("com.zalrebex.wisp.CALL_PHONE_NUMBER");
                number = normalizeNumber(number);
                if (validateRecipient()) {
                    getMessagingService().setCurrentConversation((Conversation) null);
                    initChatFromNumber(number, (ZangiContact) null);
                }
            }
        };
        fileSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the file message to sendFile, which checks its size first.
                ZangiMessage message = (ZangiMessage) intent.getSerializableExtra(AppConstants.fileMessageKey);
                sendFile(message);
            }
        };
        instantMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isBlocked = false;
                // A missing typing extra reads as -1, and no indicator is then due. 0 marks a stop
                // and any other value typing; both restart the typing timer. Presence is applied
                // only for the open chat's alias, and nothing is shown for a blocked peer.
                int typing = intent.getIntExtra("com.zalrebex.wisp.typing", -1);
                InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wisp.INST_MESSAGE_OBJECT");
                if (typing != -1) {
                    // a "stopped typing" event leaves 10 seconds before the indicator is cleared
                    if (typing == 0) {
                        lastRemoteTypingTime = System.currentTimeMillis() - 27500;
                    } else {
                        lastRemoteTypingTime = System.currentTimeMillis();
                    }
                    startTypingTimer();
                } else {
                    lastRemoteTypingTime = -1;
                }
                Logger.d("TIMER_TYPING", "TYPING TIME ======" + lastRemoteTypingTime);
                Logger.d("TIMER_TYPING", "TYPING STATUS ======" + typing);
                if (currentChat != null && currentChat.getAlias() != null && MainApp.getInstance().getBlockListService().getBlockedNumber(currentChat.getAlias()) != null) {
                    isBlocked = true;
                }
                if (instantMessage != null && currentChat != null && currentChat.getAlias() != null
                        && currentChat.getAlias().equals(instantMessage.getAlias()) && !isBlocked) {
                    updateStatus(instantMessage);
                    Logger.d(tag, "!!!!!isOnline=" + instantMessage.getStatus());
                }
                if (!isBlocked) {
                    postTypingState(typing);
                }
            }
        };
        contactListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Changes to the contact list refresh the title and the add-contact item.
                updateContactInfo(currentChat.getAlias());
            }
        };

        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only profile updates for the open chat's alias refresh its title.
                String number = intent.getStringExtra("com.zalrebex.wisp.PROFILE_PICTURE_USER_NUMBER");
                if (currentChat != null && number != null) {
                    if (number.equals(currentChat.getAlias())) {
                        updateContactInfo(currentChat.getAlias());
                    }
                }
            }
        };

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After login, requestCurrentUserStatus is called again.
                getMessagingService().requestCurrentUserStatus();
            }
        };

        convertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Conversion state and progress, with -1 when no progress is given, go to the
                // adapter by message id.
                MessagingService.MediaFileState fileState = (MessagingService.MediaFileState) data.getSerializableExtra("com.zalrebex.wisp.MEDIA_FILE_STATE");
                int progress = data.getIntExtra("com.zalrebex.wisp.MEDIA_FILE_PROGRESS", -1);
                String fileId = data.getStringExtra("com.zalrebex.wisp.MESSAGE_ID");
                messageAdapter.updateVideoCompressionItem(fileId, fileState, progress);
            }
        };

        mediaFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Registered for both the download and the upload action; state and progress go to
                // the adapter the same way.
                MessagingService.MediaFileState fileState = (MessagingService.MediaFileState) data.getSerializableExtra("com.zalrebex.wisp.MEDIA_FILE_STATE");
                int progress = data.getIntExtra("com.zalrebex.wisp.MEDIA_FILE_PROGRESS", -1);
                String fileId = data.getStringExtra("com.zalrebex.wisp.MESSAGE_ID");
                messageAdapter.updateVideoDownloadItem(fileId, fileState, progress);
            }
        };

        fullMemoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the full-memory dialog, whose second button opens the storage settings.
                AlertDialogs.showDialog(getContext(), R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, storageSettingsListener, true);
            }
        };
        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Applies only when the broadcast's room is the open chat, compared by
                // conversation id. currentChat is replaced by the stored copy, and every action
                // except group creation refreshes the group state.
                String jid = intent.getStringExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID");
                Conversation conversation = BaseScreenFragment.getStorageService().getConversationByJid(jid);
                if (conversation != null && conversation.getId().equals(currentChat.getId())) {
                    currentChat = conversation;
                    switch (intent.getAction()) {
                        case "com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_UPDATED":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_KICK_USER":
                            updateGroupState(currentChat);
                            break;
                        case "com.zalrebex.wisp.GROUP_CHAT_CREATED":
                        default:
                            break;
                    }
                }
            }
        };

        // All receivers except the two call receivers are registered with the activity.
        // unregisterReceivers must follow the same split.
        getActivity().registerReceiver(contactListReceiver, new IntentFilter("com.zalrebex.wisp.updateContactListUI"));
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.wisp.PROFILE_PICTURE_INTENT"));
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        getActivity().registerReceiver(stickersUpdateReceiver, new IntentFilter(AppConstants.stickerBucketReadyAction));
        getActivity().registerReceiver(loginReceiver, new IntentFilter("com.zalrebex.wisp.LOGIN_SUCCESS"));
        getActivity().registerReceiver(notZangiReceiver, new IntentFilter("com.zalrebex.wisp.NOT_ZANGI_USER"));
        getActivity().registerReceiver(messageReceivedReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(messageUpdateReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(sendMessageReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_MESSAGES_SEND"));
        // Only the app itself may ask for a call: another app's broadcast never reaches these two receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeCallReceiver, new IntentFilter("com.zalrebex.wisp.MAKE_CALL_RECIVER"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callOutReceiver, new IntentFilter(AppConstants.callBackCallOutReceiverAction));
        getActivity().registerReceiver(newConversationReceiver, new IntentFilter("com.zalrebex.wisp.START_NEW_CONVERSATION"));
        getActivity().registerReceiver(hideTabsReceiver, new IntentFilter(AppConstants.conversationListTouchAction));
        getActivity().registerReceiver(fileSendReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_FILE_SEND"));
        getActivity().registerReceiver(instantMessageReceiver, new IntentFilter("com.zalrebex.wisp.INST_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.wisp.INST_SEEN"));
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.wisp.VOICE_MSG_UPDATE"));
        getActivity().registerReceiver(convertReceiver, new IntentFilter("com.zalrebex.wisp.MEDIA_FILE_CONVERT"));
        getActivity().registerReceiver(mediaFileReceiver, new IntentFilter("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD"));
        getActivity().registerReceiver(mediaFileReceiver, new IntentFilter("com.zalrebex.wisp.MEDIA_FILE_UPLOAD"));
        getActivity().registerReceiver(fullMemoryReceiver, new IntentFilter("com.zalrebex.wisp.FULL_MEMORY"));
        // The single groupChatReceiver is registered under six filters, one per group action, and
        // its switch tells them apart by intent action.
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_KICK_USER"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA"));
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Read-only chats keep their subtitle. Status 1 shows "online" in the main colour. Status 0
     * shows last seen, treating lastActivity as seconds ago: 120 gives now minus 120000 ms, two
     * minutes earlier. Status 2 shows the tap-for-info hint.
     */
    private void updateStatus(InstantMessage message) {
        if (!currentChat.isReadOnly()) {
            if (message.getStatus() == 1) {
                if (callback != null) {
                    callback.setSubtitleRes(R.string.online, mainColor);
                }
            } else if (message.getStatus() == 0) {
                Calendar calendar = new GregorianCalendar();
                long presenceDelta = System.currentTimeMillis() - message.getLastActivity() * 1000L;
                Date lastActivityDate = new Date(presenceDelta);
                calendar.setTime(lastActivityDate);
                if (callback != null) {
                    callback.setSubtitle(DateFormatter.formatLastSeen(calendar), grayColor);
                }
            } else if (message.getStatus() == 2 && callback != null) {
                callback.setSubtitleRes(R.string.tab_for_info_contact, grayColor);
            }
        }
    }

    /**
     * Runs the animation update on the UI thread. It is dropped when the fragment is detached.
     */
    private void postTypingState(final int state) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTypingAnimation(state);
                }
            });
        }
    }

    /**
     * The box's drawable must be an AnimationDrawable. 0 freezes the animation but leaves it on
     * screen, 1 shows and starts it, and any other value hides it.
     */
    public void updateTypingAnimation(int state) {
        AnimationDrawable frameAnimation = (AnimationDrawable) incrementingBox.getDrawable();
        switch (state) {
            case 0:
                frameAnimation.stop();
                break;
            case 1:
                incrementingBoxAnimation.setVisibility(View.VISIBLE);
                incrementingBox.setVisibility(View.VISIBLE);
                frameAnimation.start();
                break;
            default:
                incrementingBoxAnimation.setVisibility(View.GONE);
                incrementingBox.setVisibility(View.GONE);
                frameAnimation.stop();
                break;
        }
    }

    /**
     * The message is added only for the open chat; the send button is re-enabled in every case.
     */
    private void onMessageSent(Intent intent) {
        String chatJid = intent.getStringExtra("jid");
        String messageId = intent.getStringExtra("msgId");
        if (chatJid != null && currentChat != null && currentChat.getJid() != null && currentChat.getJid().equals(chatJid)) {
            ZangiMessage message = getStorageService().getMessageByMsgId(messageId);
            if (CallingFragmentActivity.sInstance == null || CallState.inCallChatMode) {
                getStorageService().markChatRead(currentChat.getJid());
            }
            if (message != null) {
                messageAdapter.addItem(message);
            }
        }
        enableSend();
    }

    public void sendFile(ZangiMessage message) {
        // Compares the size in KiB with 4000200. Example: 5242880 bytes is 5120 KiB, well under
        // it, so the file goes out as action 1. A larger file shows the size alert instead.
        if (new File(message.getFilePath()).length() / 1024L <= 4000200L) {
            performAction(1, message, "", 0, "", "", 0.0, 0.0);
        } else {
            showAlertMessage(R.string.file_size);
        }
    }

    /**
     * Offers three choices: send as SMS, send an invite, or cancel, which does nothing.
     */
    private void showNotZangiDialog(final String number, final String text, final String messageId) {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendSms(number, text, messageId);
            }
        };
        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendInvite(number);
            }
        };
        AlertDialogs.showThreeButtonDialog(getActivity(), R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, yesListener, neutralListener, cancelListener, true);
    }

    /**
     * Sends the SMS in the background and handles the result on the UI thread. A null result shows
     * the generic error. A body of "OK" marks the chat read under the number and broadcasts
     * delivery; any other body is an error. With no body, "Not enough credit" gets its own alert,
     * and anything else the generic error.
     */
    private void sendSms(final String number, final String text, String messageId) {
        AsyncTask<String, Void, ServiceResult<String>> t = (new AsyncTask<String, Void, ServiceResult<String>>() {

            protected ServiceResult<String> request(String... arg) {
                return NetworkService.getInstance().sendSms(number, text, false);
            }

            @Override
            protected ServiceResult<String> doInBackground(String... param) {
                return request(param);
            }

            protected void handleResult(ServiceResult<String> data) {
                super.onPostExecute(data);
                if (data == null) {
                    showInfoMessage(R.string.error_message);
                } else {
                    if (data.getBody() != null) {
                        if (data.getBody().equals("OK")) {
                            disableSend();
                            BaseScreenFragment.getStorageService().markChatRead(number);
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.XMPP_MESSAGE_IS_DELIVERED"));
                        } else {
                            showInfoMessage(R.string.error_message);
                        }
                    } else if (data.getMessage().equals("Not enough credit")) {
                        showTitledAlert(R.string.titel_zangi, R.string.not_enough_credit);
                    } else {
                        showInfoMessage(R.string.error_message);
                    }
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<String> data) {
                handleResult(data);
            }

        });
        t.execute(new String[0]);
    }

    /**
     * The send button is disabled for the whole send and re-enabled on every exit.
     */
    private void sendTextMessage() {
        disableSend();

        if (!validateRecipient()) {
            enableSend();
            return;
        }
        // Resetting lastInputTime makes the next keystroke send a new typing-started status.
        lastInputTime = -1;
        String message = "";
        if (messageInput.getText() != null) {
            message = messageInput.getText().toString();
        }

        // Empty or whitespace-only text isn't sent.
        if (message.trim().length() == 0) {
            enableSend();
            return;
        }

        Logger.d(tag, "!!!!! sendMessage XMPP_MESSAGES_SAVED");

        ZangiMessage messageObj = new ZangiMessage();
        messageObj.setTo(currentChat.getJid());
        messageObj.setChat(currentChat.getJid());
        messageObj.setFrom(getUserJid());

        messageObj.setMsg(message);
        messageObj.setIncoming(false);
        messageObj.setGroup(currentChat.isGroup());
        messageObj.setMsgTypeByInt(ZangiMessage.MessageType.TEXT.ordinal());
        long t = System.currentTimeMillis();
        messageObj.setTime(t);
        // The id is "msgId" plus the send time, and the same time is stored as the message time:
        // time 12345 gives "msgId12345".
        messageObj.setMsgId("msgId" + String.valueOf(t));

        // The message is shown in the list before it is saved and sent.
        messageAdapter.addItem(messageObj);

        getMessagingService().saveMessageLocally(messageObj);

        getMessagingService().sendMessage(messageObj);

        messageInput.setText("");
        messageInput.setTag("");

        enableSend();
    }

    /**
     * Reads the current conversation again before sending. The text joins latitude and longitude
     * with "*": 40.5 and -3.7 give "40.5*-3.7". The service builds the message, which is then
     * added to the list.
     */
    public void sendLocation(double latitude, double longitude) {
        disableSend();

        currentChat = getMessagingService().getCurrentConversation();

        if (!validateRecipient()) {
            enableSend();
            return;
        }

        ZangiMessage messageObj;
        String message = latitude + "*" + longitude;

        messageObj = getMessagingService().createLocationMessage(currentChat.getJid(), message, currentChat.isGroup(), "");
        messageAdapter.addItem(messageObj);
        enableSend();
    }

    /**
     * Built like a text message, with the sticker path in msgInfo. Here the message is saved
     * before it is shown.
     */
    public void sendSticker(String imagePath) {
        disableSend();

        currentChat = getMessagingService().getCurrentConversation();

        if (!validateRecipient()) {
            enableSend();
            return;
        }

        ZangiMessage messageObj = new ZangiMessage();
        messageObj.setTo(currentChat.getJid());
        messageObj.setChat(currentChat.getJid());
        messageObj.setFrom(getUserJid());

        messageObj.setMsgInfo(imagePath);
        messageObj.setIncoming(false);
        messageObj.setGroup(currentChat.isGroup());
        messageObj.setMsgTypeByInt(ZangiMessage.MessageType.STICKER.ordinal());
        long t = System.currentTimeMillis();
        messageObj.setTime(t);
        messageObj.setMsgId("msgId" + String.valueOf(t));

        getMessagingService().saveMessageLocally(messageObj);

        messageAdapter.addItem(messageObj);

        getMessagingService().sendMessage(messageObj);

        enableSend();
        EventTracker.log("Send sticker", EventLevel.Info);
    }

    /**
     * Fills in the addressing of a prepared file message and passes it to sendAudioFile. A missing
     * conversation or failed validation stops it.
     */
    private void sendFileMessage(ZangiMessage message) {
        disableSend();
        currentChat = getMessagingService().getCurrentConversation();
        if (!validateRecipient() || currentChat == null) {
            enableSend();
            return;
        }

        message.setTo(currentChat.getJid());
        message.setChat(currentChat.getJid());

        message.setIncoming(false);

        message.setGroup(currentChat.isGroup());

        getMessagingService().sendAudioFile(message);
        enableSend();
        EventTracker.log("Send file", EventLevel.Info);
    }

    /**
     * Builds a voice message from a recording. type, the seconds from the touch listener, goes
     * into both msg and msgInfo, and the id is "msgId" plus idSuffix. The message isn't added to
     * the adapter here.
     */
    private void sendMediaFile(String path, int type, String idSuffix) {
        disableSend();

        currentChat = getMessagingService().getCurrentConversation();

        if (!validateRecipient() || currentChat == null) {
            enableSend();
            return;
        }

        ZangiMessage messageObj = new ZangiMessage();
        messageObj.setTo(currentChat.getJid());
        messageObj.setChat(currentChat.getJid());
        messageObj.setIncoming(false);
        messageObj.setGroup(currentChat.isGroup());
        messageObj.setFilePath(path);
        messageObj.setTime(System.currentTimeMillis());
        messageObj.setMsg(String.valueOf(type));
        messageObj.setMsgInfo(String.valueOf(type));
        messageObj.setMsgId("msgId" + idSuffix);
        messageObj.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.ordinal());

        getMessagingService().sendAudioFile(messageObj);
        enableSend();
        EventTracker.log("Send file", EventLevel.Info);
    }

    /**
     * Handles a number typed in the picker. Empty input is ignored. A valid number closes the
     * picker, opens the chat and requests the user status.
     */
    private void onInputFocusLost(String number) {
        Logger.d(tag, "!!!!!Input focus lost" + number);

        final Activity activity = getActivity();
        if (number == null || number.length() == 0 || number.length() == 0) {
            return;
        }
        number = normalizeNumber(number);
        if (validateRecipient()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (supportsAnimation) {
                        hideContactsPicker();
                    }
                }
            });
            initChatFromNumber(number, (ZangiContact) null);
            getMessagingService().requestCurrentUserStatus();
        }
    }

    private void disableSend() {
        sendButton.setEnabled(false);
    }

    private void enableSend() {
        sendButton.setEnabled(true);
    }

    /**
     * Results of normalizeNumber; validateRecipient blocks sending for all but VALID.
     */
    enum NumberState {
        VALID,
        INVALID,
        SAME_NUMBER
    }

    /**
     * Null or empty input returns null and leaves numberState unchanged. Group chats are VALID,
     * and the input is returned unconverted. Otherwise the number is converted with the country
     * code. A null result is INVALID; a match with the configured identity display name value is
     * SAME_NUMBER. Anything else is VALID and also shows the call item. Returns the converted
     * number.
     */
    private String normalizeNumber(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        if (currentChat.isGroup()) {
            numberState = NumberState.VALID;
        } else {
            number = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
            if (number == null) {
                numberState = NumberState.INVALID;
            } else if (number.equals(getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
                numberState = NumberState.SAME_NUMBER;
            } else {
                numberState = NumberState.VALID;
                showCallItem = true;
                setCallItemVisible(showCallItem);
            }
        }
        return number;
    }

    /**
     * Returns true only for a VALID state while attached. Alerts and the call-item change are
     * posted to the UI thread, so callers on other threads can use it. A null state means no
     * number was given.
     */
    private boolean validateRecipient() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (numberState == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTitledAlert(R.string.titel_empty_field, R.string.enter_contact_number);
                }
            });
            return false;
        }
        switch (numberState) {
            case VALID:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCallItem = true;
                        setCallItemVisible(showCallItem);
                    }
                });
                break;
            case INVALID:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTitledAlert(R.string.titel_zangi, R.string.invalid_number);
                    }
                });
                return false;
            case SAME_NUMBER:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTitledAlert(R.string.titel_zangi, R.string.send_message_same_number);
                    }
                });
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Reports the calling screen's chat-buttons flag.
     */
    public boolean isInVideoCall() {
        Logger.d(tag, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    /**
     * Called with opened through the listener set in onCreateView. The content controller gets the
     * inverse. When opened is false, the side list reloads and any open panel closes. Input
     * controls are enabled exactly when opened is true.
     */
    @Override
    public void a(ActionsContentView actionsView, boolean opened) {
        actionsView.getContentController().a(!opened);
        if (!opened) {
            refreshHistoryList();
            hideOpenPanel();
        }
        setInputEnabled(opened);
    }

    @Override
    public void b(ActionsContentView actionsView, boolean opened) {
    }

    private void setInputEnabled(boolean enabled) {
        emotionsButton.setEnabled(enabled);
        attachButton.setEnabled(enabled);
        messageInput.setEnabled(enabled);
        voiceButton.setEnabled(enabled);
    }

    @Override
    public void a(ActionsContentView actionsView, float offset, float oldOffset) {
    }

    /**
     * Action codes: 0 text, 1 file message, 2 recorded voice file, 3 sticker, 4 location. Each
     * action uses only its own arguments. Afterwards the side list updates its top entry in place
     * when that entry has this chat's number; otherwise, or when the list is empty, it reloads
     * fully.
     */
    public void performAction(int action, ZangiMessage message, String info, int type, String idSuffix, String stickerPath, double latitude, double longitude) {
        switch (action) {
            case 0:
                sendTextMessage();
                break;
            case 1:
                sendFileMessage(message);
                break;
            case 2:
                sendMediaFile(info, type, idSuffix);
                break;
            case 3:
                sendSticker(stickerPath);
                break;
            case 4:
                sendLocation(latitude, longitude);
                break;
            default:
                break;
        }
        if (supportsAnimation) {
            if (historyFragment.getAdapter().getItemCount() > 0) {
                Object first = historyFragment.getAdapter().getItem(0);
                if (first instanceof Conversation && !((Conversation) first).getNumber().equals(currentChat.getNumber())) {
                    refreshHistoryList();
                } else {
                    Conversation conversation = getStorageService().getCurrentConversation();
                    historyFragment.getAdapter().updateConversation(conversation);
                }
            } else {
                refreshHistoryList();
            }
        } else {
            refreshHistoryList();
        }
    }

    /**
     * Receives whether the user unblocked the peer.
     */
    public interface UnblockCallback {
        void onResult(boolean unblocked);
    }
}
