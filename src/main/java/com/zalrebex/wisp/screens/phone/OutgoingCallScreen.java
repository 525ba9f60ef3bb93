/*
 * Drives the screen shown while an outgoing call is being placed: it shows who is being called and
 * the call's progress, lets the user hang up, and lets the user choose where call audio plays.
 * Audio route state lives in bluetoothOn and headsetOn. These are seeded from the audio monitors
 * in onAttach and then kept current by the route and audio callbacks. The click handlers read both
 * flags to decide between toggling the loudspeaker directly and opening a route picker that a
 * timer hides after five seconds. Call progress arrives through processUIEvent, which updates the
 * status text, disables controls when the call ends and sends no-credit events to dialogs.
 */
package com.zalrebex.wisp.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tracking.events.EventLevel;
import com.tracking.events.EventTracker;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseCallScreen;
import com.zalrebex.wisp.screens.BaseScreenFragment.ScreenType;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.phone.listeners.AudioRouteListener;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.listeners.MediaAudioListener;
import com.zalrebex.zangi.core.media.listeners.MediaRouteListener;
import com.zalrebex.zangi.core.media.listeners.MediaSpeakerListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.Config;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.TimerTask;

/**
 * Registers with the bluetooth, headset and speaker monitors while attached, so the route
 * callbacks below keep both flags and the icons in step with the audio service.
 */
public class OutgoingCallScreen extends BaseCallScreen implements AudioRouteListener,
        MediaAudioListener,
        MediaRouteListener, MediaSpeakerListener {

    protected static final String TAG = OutgoingCallScreen.class.getCanonicalName();
    private TextView nameText;
    private TextView numberText;
    private TextView infoText;
    private ImageView avatarImage;
    /**
     * Set by setSession and replaced by any non-null session carried on a UI event; the no-credit
     * dialogs read its remote contact and remote party number.
     */
    private ZangiAVSessionUI avSession;
    private ImageView hangupButton;
    Intent unregisterIntent;
    private String remoteNumber;
    private Drawable defaultAvatar;
    private ImageView speakerButton;
    private ZangiContact contact;
    private boolean contactFound;
    private RelativeLayout optionsLayout;
    private View bgLayerView;
    /**
     * Both flags are seeded in onAttach, which runs before onCreateView, so the first speaker icon
     * already reflects any connected device.
     */
    private boolean bluetoothOn;
    private boolean headsetOn;
    private ImageView headsetImage;
    private ImageView bluetoothImage;
    private ImageView backgroundImage;
    /**
     * Non-null only while a hide is pending; the picker schedules a new timer only when this is
     * null, so every path that cancels it also clears it.
     */
    private NamedTimer hideTimer = null;
    private LinearLayout speakerLayout;
    private ImageView speakerImage;
    private RelativeLayout videoSpeakerLayout;
    private float unused = 0.0F;
    /**
     * Alpha out of 255, so 75 gives control backgrounds about 29 percent opacity (75 / 255 ≈
     * 0.29).
     */
    private int controlAlpha = 75;
    /**
     * Set by the RINGING event; refreshCallInfo reads it so a resume after ringing keeps the
     * ringing text instead of going back to calling.
     */
    private boolean ringing = false;
    /**
     * Read once when the screen is constructed; it picks which layout onCreateView inflates.
     */
    private boolean videoEnabled = Config.videoEnabled;

    /**
     * Tag and screen type are set here so the base class can identify this screen before any
     * lifecycle call.
     */
    public OutgoingCallScreen() {
        super();
        this.setScreenTag(TAG);
        this.setScreenType(ScreenType.OUTGOING_CALL);
    }

    /**
     * Supplies the session the no-credit dialogs use until a UI event carries a newer one.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.avSession = session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unregisterIntent = new Intent("com.zalrebex.wisp.PROXIMITY_SENSOR_UNREGISTER");
        SignalManager session = getSignalManager();
        Logger.d(TAG, "OnCreate session=!!!!!" + session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Only the video layout has the camera toggle, so it is looked up and dimmed only in this
        // branch.
        if (videoEnabled) {
            v = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView toggleVideo = (ImageView) v.findViewById(R.id.video_phone_camera);
            toggleVideo.getBackground().setAlpha(controlAlpha);
        } else {
            v = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }
        optionsLayout = (RelativeLayout) v.findViewById(R.id.layout_options);
        hangupButton = (ImageView) v.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        nameText = (TextView) v.findViewById(R.id.dial_display_name);
        numberText = (TextView) v.findViewById(R.id.dial_display_number);
        speakerButton = (ImageView) v.findViewById(R.id.video_phone_speaker);
        avatarImage = (ImageView) v.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = this.getResources().getDrawable(R.drawable.default_contact_avatar);
        infoText = (TextView) v.findViewById(R.id.view_call_trying_textView_info);

        headsetImage = (ImageView) v.findViewById(R.id.headset_image);
        backgroundImage = (ImageView) v.findViewById(R.id.calling_screen_bg);
        bgLayerView = v.findViewById(R.id.bg_layer_view);
        bluetoothImage = (ImageView) v.findViewById(R.id.bluetooth_image);
        speakerImage = (ImageView) v.findViewById(R.id.speaker_image);
        speakerLayout = (LinearLayout) v.findViewById(R.id.speaker_layout);
        videoSpeakerLayout = (RelativeLayout) v.findViewById(R.id.video_speaker_layout_id);

        ViewUtils.applyTypeface(nameText);

        ImageView messageButton = (ImageView) v.findViewById(R.id.video_phone_call_message);
        messageButton.getBackground().setAlpha(controlAlpha);
        ImageView muteButton = (ImageView) v.findViewById(R.id.video_phone_mute);
        muteButton.getBackground().setAlpha(controlAlpha);
        ImageView keypadButton = (ImageView) v.findViewById(R.id.video_phone_keypad);
        keypadButton.getBackground().setAlpha(controlAlpha);
        ImageView holdButton = (ImageView) v.findViewById(R.id.video_phone_hold);
        holdButton.getBackground().setAlpha(controlAlpha);
        // The headset check runs second, so when both devices are connected the headset icon wins
        // over the bluetooth icon.
        if (bluetoothOn) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }

        if (headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }

        // The button is disabled before hangUp so a second tap cannot start another hang-up; it is
        // re-enabled only when hangUp returns false, leaving the user able to retry.
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupButton.setEnabled(false);
                infoText.setText(R.string.call_end);
                if (!hangUp()) {
                    hangupButton.setEnabled(true);
                }
            }

        });

        // Picks the wired or earpiece path: the icon shows headset or phone according to
        // headsetOn, but audio always goes through routeToEarpiece with the session's speaker flag
        // cleared.
        headsetImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (headsetOn) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else {
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                // Cancelling stops the pending hide from firing after the picker has been closed
                // here, and clearing the field lets the next opening schedule a fresh timer.
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                final SignalManager session = getSignalManager();
                if (session != null) {
                    session.setSpeakerOn(false);
                }
                getEngine().getAudioService().routeToEarpiece();
            }
        });
        // Selects bluetooth: the session's speaker flag is cleared first, then audio moves to
        // bluetooth and the picker closes.
        bluetoothImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SignalManager session = getSignalManager();
                if (session != null) {
                    session.setSpeakerOn(false);
                }
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getEngine().getAudioService().routeToBluetooth();
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });
        // A tap on the picker container selects the loudspeaker, setting the session speaker flag
        // before routing and then closing the picker.
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerButton.setBackgroundResource(R.drawable.speaker_select);
                final SignalManager session = getSignalManager();
                if (session != null) {
                    session.setSpeakerOn(true);
                }
                getEngine().getAudioService().routeToSpeaker();
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        // With bluetooth or a headset present the route picker is toggled, otherwise the speaker itself
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with bluetooth connected and the picker hidden: a tap schedules the
                // five-second hide if none is pending, raises the bluetooth icon, sets the headset
                // or phone icon and shows the picker; a second tap while it is shown cancels the
                // timer and hides it.
                if (bluetoothOn) {
                    if (speakerLayout.isShown()) {
                        if (hideTimer != null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        if (hideTimer == null) {
                            hideTimer = new NamedTimer("speaker layout hide");
                            // The delay is 5000 ms; the task hides the picker and clears the timer
                            // itself.
                            hideTimer.schedule(createHideTask(), 5000);
                        }
                        // With bluetooth connected its icon is drawn at 250 of 255, nearly opaque.
                        // In the headset-only branch it stays at controlAlpha and looks dimmed.
                        bluetoothImage.getBackground().setAlpha(250);
                        if (headsetOn) {
                            headsetImage.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetImage.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else if (headsetOn && !bluetoothOn) {
                    if (speakerLayout.isShown()) {
                        if (hideTimer != null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        if (hideTimer == null) {
                            hideTimer = new NamedTimer("speaker layout hide");
                            hideTimer.schedule(createHideTask(), 5000);
                        }
                        bluetoothImage.getBackground().setAlpha(controlAlpha);
                        if (headsetOn) {
                            headsetImage.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetImage.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no bluetooth and no headset there is nothing to pick, so the tap flips
                    // between loudspeaker and earpiece.
                    toggleSpeaker();
                }
            }
        });
        return v;
    }

    // Hides the route picker on the UI thread once the timer fires
    private TimerTask createHideTask() {
        // The task runs on the timer's own thread, so the view change is posted to the UI thread;
        // when getActivity returns null the fragment is no longer attached and nothing is done.
        return new TimerTask() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            speakerLayout.setVisibility(View.GONE);
                            // Cancelling the fired timer ends its thread; clearing the reference lets
                            // the next opening of the picker schedule a fresh timer, since scheduling
                            // only happens when hideTimer is null.
                            if (hideTimer != null) {
                                hideTimer.cancel();
                                hideTimer = null;
                            }
                        }
                    });
                }
            }

        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged once per view creation, marking the start of the outgoing call in event tracking.
        EventTracker.log("Start outgoing call", EventLevel.Info);
    }

    /**
     * Re-binds caller details from the current signal manager. A null manager is treated as a busy
     * callee: the busy text is shown and finishCall(true) ends the call. Otherwise the remote
     * number is looked up in storage and bound to the name, avatar and background views.
     */
    public void refreshCallInfo() {
        SignalManager session = getSignalManager();
        if (session == null) {
            Logger.d(TAG, "AVSESSION NULL!!!!!");
            infoText.setText(getActivity().getText(R.string.user_busy));
            finishCall(true);
        } else {
            remoteNumber = session.getRemoteNumber();
            String countryCode = getCountryCode();
            contact = getStorageService().getContact(remoteNumber);
            numberText.setText(remoteNumber);
            // The number is formatted with the user's country code for display, and the return
            // value records whether a stored contact was found.
            contactFound = bindContactInfo(contact, avatarImage, backgroundImage, bgLayerView, nameText, PhoneNumbers.format(remoteNumber, countryCode), R.drawable.default_contact_avatar);
            // Fitting waits until the name view has been laid out, and isAdded skips it if the
            // fragment has been removed by the time the runnable runs.
            nameText.post(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        fitTextSize(nameText, nameText.getTextSize());
                    }
                }
            });

            // When a contact is found its name is shown, so the raw number line is hidden; the
            // status text follows the ringing flag.
            if (!ringing) {
                if (contactFound) {
                    numberText.setVisibility(View.GONE);
                }
                infoText.setText(getText(R.string.calling));
            } else {
                if (contactFound) {
                    numberText.setVisibility(View.GONE);
                }
                infoText.setText(getText(R.string.ringing_txt));
            }
        }
    }

    /**
     * Holds the most recent dialog built by showAlert or showInviteDialog so onDestroy can dismiss
     * it; each new dialog replaces the reference.
     */
    android.support.v7.app.AlertDialog dialog;

    /**
     * Does nothing while the screen is not attached to an activity. The dialog cannot be cancelled
     * by back or outside taps, so the user must choose. Cancel closes the screen only when
     * targetClass is non-null, and every call here passes HomeActivity.class. Learn how closes the
     * screen, then shows the help.
     */
    protected void showAlert(final int textId, int titleId, final Class<?> targetClass) {
        if (getActivity() != null) {
            dialog = AlertDialogs.createBuilder(getActivity()).create();
            dialog.setTitle(titleId);
            dialog.setCancelable(false);
            dialog.setMessage(getString(textId));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            OutgoingCallScreen.this.dialog.cancel();
                            if (targetClass != null) {
                                closeScreen();
                            }
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeScreen();
                    showLearnHow();
                }
            });
            dialog.show();
        }
    }

    /**
     * Decides from the audio service's current speaker state rather than from the icon, and sets
     * the session's speaker flag before each route change.
     */
    private void toggleSpeaker() {
        final SignalManager session = getSignalManager();
        if (getEngine().getAudioService().isSpeakerOn()) {
            speakerButton.setBackgroundResource(R.drawable.speaker);
            if (session != null) {
                session.setSpeakerOn(false);
            }
            getEngine().getAudioService().routeToEarpiece();
        } else {
            if (session != null) {
                session.setSpeakerOn(true);
            }
            getEngine().getAudioService().routeToSpeaker();
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
        }
    }

    /**
     * Chooses the no-credit dialog. Without a session, or when the remote contact fails its
     * isZangi check, the outcome differs: no session gives the generic timeout alert, while a
     * session with a failing contact gives the invite dialog. For a contact that passes,
     * CALL_OUT_ACTION works as a one-shot flag: when set it shows the add-credit alert and clears
     * itself, so later events get the timeout alert.
     */
    private void handleNoCredit() {
        setCallScreenActive(false);
        if (avSession != null) {
            if (avSession.getRemoteContact() != null &&
                    avSession.getRemoteContact().isZangi()) {
                if (getConfigurationService().getBoolean("CALL_OUT_ACTION", false)) {
                    getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                    showAlert(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
                } else {
                    showAlert(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
                }
            } else {
                showInviteDialog(R.string.send_invitation);
            }
        } else {
            showAlert(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
        }
    }

    /**
     * Offers invite, learn how and cancel, and each button ends by closing the screen. The invite
     * button reads avSession, which is non-null on the only path shown that opens this dialog.
     */
    private void showInviteDialog(int message) {
        dialog = AlertDialogs.createBuilder(getActivity()).create();
        dialog.setTitle(R.string.call_out_add_credit);
        dialog.setMessage(getString(message));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSignalManager();
                        sendInvite(avSession.getRemotePartyNumber());
                        closeScreen();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeScreen();
                showLearnHow();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OutgoingCallScreen.this.dialog.cancel();
                        closeScreen();
                    }
                });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the name, number and status text in line with the
        // current session.
        refreshCallInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog window from outliving the screen that created it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // Events without a session keep the previous one, so the no-credit dialogs still have a
        // session to read.
        ZangiAVSessionUI avSession = args.getSession();
        if (avSession != null) {
            this.avSession = avSession;
        }
        // Request timeouts share the unavailable handling, and both termination events share
        // theirs; close-call results show call failed instead of call ended; incoming deactivates
        // the screen without changing the text; event types not listed are ignored.
        switch (args.getEventType()) {
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.d(TAG, "UNAVAILABLE");
                infoText.setText(R.string.call_end);
                disableControls();
                break;
            case TERMWAIT:
            case TERMINATED:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                disableControls();
                infoText.setText(R.string.call_end);
                break;
            case CLOSE_CALL_RESULT:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                infoText.setText(R.string.call_failed);
                disableControls();
                break;
            case NOCREDIT:
                // The Config flag chooses between the detailed credit dialogs and the base
                // screen's plain no-credit notice; the call screen is deactivated on both paths.
                if (Config.noCreditDialogEnabled) {
                    handleNoCredit();
                } else {
                    setCallScreenActive(false);
                    showNoCredit();
                }
                break;
            case INCOMING:
                setCallScreenActive(false);
                break;
            case INFO:
                Logger.d(TAG, "INFO");
                break;
            case RINGING:
                infoText.setText(getText(R.string.ringing_txt));
                ringing = true;
                break;
        }
    }

    /**
     * Once a call has ended or failed, this stops hang-up and every route control from taking
     * further taps.
     */
    private void disableControls() {
        hangupButton.setEnabled(false);
        videoSpeakerLayout.setEnabled(false);
        headsetImage.setEnabled(false);
        bluetoothImage.setEnabled(false);
        speakerImage.setEnabled(false);
    }

    @Override
    public void onAudioStarted() {
    }

    @Override
    public void onAudioStopped() {
    }

    /**
     * A reset clears both device flags, so the next tap on the speaker area toggles the speaker
     * directly; the icon is taken from the real speaker state, and an open picker has its
     * bluetooth icon dimmed.
     */
    @Override
    public void onAudioReset() {
        this.bluetoothOn = false;
        this.headsetOn = false;
        if (getEngine().getAudioService().isSpeakerOn()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
        }
        if (speakerLayout.isShown()) {
            bluetoothImage.getBackground().setAlpha(controlAlpha);
        }
    }

    @Override
    public void onBluetoothConnected() {
        this.bluetoothOn = true;
    }

    @Override
    public void onEarpieceRouted() {
        this.headsetOn = false;
        if (getEngine().getAudioService().isEarpieceOn()) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
        }
        if (speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.phone);
        }
    }

    @Override
    public void onHeadsetRouted() {
        this.headsetOn = true;
        if (getEngine().getAudioService().isEarpieceOn()) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if (speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.headset);
        }
    }

    @Override
    public void onBluetoothRouted() {
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        if (!(this.headsetOn)) {
            headsetImage.setBackgroundResource(R.drawable.phone);
        }
    }

    @Override
    public void onSpeakerLayoutChanged() {
        if (this.bluetoothOn && this.headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else if (this.bluetoothOn && !this.headsetOn) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else {
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }
    }

    @Override
    public void onSpeakerRouted() {
        speakerButton.setBackgroundResource(R.drawable.speaker_select);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getEngine().getAudioService().getBluetoothMonitor().addListener(this);
        getEngine().getAudioService().getHeadsetMonitor().addListener(this);
        getEngine().getAudioService().getSpeakerMonitor().addListener(this);
        this.bluetoothOn = getEngine().getAudioService().getBluetoothMonitor().isConnected();
        this.headsetOn = getEngine().getAudioService().getHeadsetMonitor().isConnected();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getEngine().getAudioService().getBluetoothMonitor().removeListener(this);
        getEngine().getAudioService().getHeadsetMonitor().removeListener(this);
        getEngine().getAudioService().getSpeakerMonitor().removeListener(this);
        Logger.info(TAG, "!!!!!onDetach!!!");
    }
}
