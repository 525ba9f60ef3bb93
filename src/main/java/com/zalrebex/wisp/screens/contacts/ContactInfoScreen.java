/*
 * Shows one phone contact, picked by the external id in the launching intent, with its numbers,
 * avatar, online status, block and mute state, favorite row, shared media and chat background
 * rows, and call prices. Each action button follows the same pattern. With one usable number it
 * acts at once. Otherwise it opens a NumbersBottomSheet, and the chosen row goes through
 * runContactAction. onResume calls refreshContact, which reloads the contact and rebuilds the
 * contactNumbers array and the adapter that every listener reads. The message, call and
 * contact-update receivers live from resume to pause. The mute receiver lives from onCreateView to
 * onDestroyView.
 */
package com.zalrebex.wisp.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.AlertDialogAdapter;
import com.zalrebex.wisp.adapter.ContactNumbersAdapter;
import com.zalrebex.wisp.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.wisp.enums.ContactAction;
import com.zalrebex.wisp.listeners.IntValueListener;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.ProfileImageActivity;
import com.zalrebex.wisp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wisp.screens.sms.ScreenChooseBackground;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.DateFormatter;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactInfoScreen extends BaseScreenFragment {
	/**
	 * Used both as this screen's tag and as the logging tag.
	 */
	private static final String TAG = ContactInfoScreen.class
			.getCanonicalName();
	private View mainInfoLayout;
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	ListView contactNumbersList;
	private ZangiContact contact;
	private ImageView contactImageView;
	private ImageView dividerLine;
	private View nonZangiButtonsLayout;
	private LinearLayout buttonsLayout;
	private ContactNumbersAdapter numbersAdapter;
	BroadcastReceiver contactUpdateReceiver;
	private BroadcastReceiver muteReceiver;
	private View rootView;
	private ScrollView pageScrollView;
	private int grayColor;
	private int mainColor;
	/**
	 * Raw number strings of the current contact, rebuilt by fillNumbers on every refreshContact;
	 * the click listeners index into it, so they rely on onResume having filled it first.
	 */
	private String[] contactNumbers;
	/**
	 * Read in onCreateView with -1 when the extra is missing; refreshContact looks the contact up
	 * by this id each time the screen resumes.
	 */
	private Long selectedContactExtId;
	private String userJid;
	/**
	 * Set by editContact so that the next refreshContact reloads the contact from the system
	 * contacts instead of using only the stored copy.
	 */
	private boolean contactEdited = false;
	private LinearLayout addToFavoriteLayout;
	private LinearLayout chatBackgroundHolder;
	private LinearLayout sharedMediaHolder;
	private TextView statusTextView;
	private TextView contactNameView;
	private View statusContainer;
	/**
	 * Holds the first blocked entry found among the contact's numbers by updateBlockState, or null
	 * when none is blocked.
	 */
	private ZangiBlockNumber blockedNumber;
	private RelativeLayout muteLayout;
	private TextView muteTillTextView;
	/**
	 * Found from the conversation jid in the launching intent; when it is null the mute row is
	 * hidden and the notification service gets a null current conversation.
	 */
	private Conversation conversation;
	private TextView blockContactTextView;
	private boolean callOutEnabled;

	/**
	 * Colors are resolved through the application context because the fragment has no activity
	 * while it is being constructed.
	 */
	public ContactInfoScreen() {
		setScreenTag(TAG);
		setScreenType(ScreenType.TAB_INFO_T);
		// The flag is copied once here; onCreateView and refreshContact both read this copy to
		// decide on the call-out rows and the price request.
		callOutEnabled = AppConstants.CALL_OUT_ENABLED;
		grayColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
		mainColor = ContextCompat.getColor(ZangiApplication.getContext(),R.color.app_main_color);
	}

	private View.OnClickListener freeCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// FREE_CALL and FREE_VIDEO_CALL both end in callContactNumber, so this shared video
			// flag, set before the call path runs, is what tells the two apart.
			BaseScreenFragment.setVideoCall(false);
			String title = (String) getResources().getText(R.string.free_call);
			performContactAction(ContactAction.FREE_CALL, title);
		}
	};
	private View.OnClickListener videoCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// A false result means a video call may not start now, and the tap does nothing
			// further.
			boolean canVideoCall = BaseScreenFragment.setVideoCall(true);
			if (canVideoCall) {
				String title = (String) getResources().getText(R.string.video_call);
				performContactAction(ContactAction.FREE_VIDEO_CALL, title);
			}
		}
	};

	private View.OnClickListener callDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Handles the call-back row: it returns early without a contact or numbers, calls a
			// single number directly, and otherwise asks the user to pick one in a dialog.
			if (contact == null)
				return;
			if (contactNumbers == null || contactNumbers.length <= 0)
				return;
			if (contactNumbers.length == 1) {
				callNumber(contactNumbers[0]);
				getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumbers[0], true);
			} else {
				AlertDialog.Builder builder = AlertDialogs
						.createBuilder(getActivity());
				builder.setTitle(R.string.titel_call);

				builder.setAdapter(
						new AlertDialogAdapter(getActivity(), contact,
								AlertDialogAdapter.Mode.ALL),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The tapped position indexes contactNumbers, so the dialog
								// adapter's rows must be in the same order in which fillNumbers
								// builds that array.
								callNumber(contactNumbers[which]);
								getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumbers[which], true);

							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	/**
	 * Same shape as the call-back listener, but with several numbers it opens the bottom sheet,
	 * whose CALL_OUT choice is sent to callOutNumber by runContactAction.
	 */
	private View.OnClickListener callOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (contact == null)
				return;
			if (contactNumbers == null || contactNumbers.length <= 0)
				return;
			if (contactNumbers.length == 1) {
				callOutNumber(contactNumbers[0]);
				getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumbers[0], true);
			} else {

				NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),contact, NumbersBottomSheetAdapter.Filter.ALL);
				showNumbersSheet(ContactAction.CALL_OUT, (String) getResources().getText(R.string.call_out), adapter);
			}
		}
	};

	private OnClickListener chatBackgroundListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no numbers nothing happens; with several the sheet picks one; with one the
			// picker opens straight away, but only when storage permission is present, otherwise
			// this tap opens nothing.
			if (contactNumbers.length > 1) {

				NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),contact, NumbersBottomSheetAdapter.Filter.ALL);
				showNumbersSheet(ContactAction.CHAT_BACKGROUND, (String) getResources().getText(R.string.chat_bg), adapter);
			} else if (contactNumbers.length == 1) {
				if (ZangiApplication.haveStoragePermission(getActivity(),true)) {
					Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
					intent.putExtra(AppConstants.CHAT_BACKGROUND_NUMBER, contactNumbers[0]);
					startActivity(intent);
				}
			}
		}
	};

	private final View.OnClickListener inviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// An empty number array does nothing; one number is invited directly, and several go
			// through the sheet with the INVITE action.
			if (contactNumbers.length > 0) {
				// invite number
				if (contactNumbers.length == 1) {
					String number = contactNumbers[0];
					sendInvite(number);
				} else {
					//show list with numbers
					NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.Filter.ALL);
					showNumbersSheet(ContactAction.INVITE, (String) getResources().getText(R.string.invite_by_SMS), adapter);
				}
			}
		}
	};

	private final View.OnClickListener blockListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Every number is normalized with the user's country code, and numbers that fail to
			// normalize (null result) are left out of the block or unblock request.
			List<String> numbers = new ArrayList<>();
			String identityZipCode = getCountryCode();
			for (String contactNumber : contactNumbers) {
				String normalizedNumber = PhoneNumbers.toNumberWithoutPlus(contactNumber, identityZipCode);
				if (normalizedNumber != null) {
					numbers.add(normalizedNumber);
				}
			}
			// The current label, set by updateBlockState, decides the direction: the "block" text
			// means no number is blocked yet, so the tap blocks; any other text unblocks.
			if (blockContactTextView.getText().equals(getActivity().getString(R.string.block_contact))) {
				blockNumbers(numbers, blockContactTextView);
			} else {
				unblockNumbers(numbers, blockContactTextView);
			}
		}
	};





	private final View.OnClickListener favoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// One number is marked favorite and the row hidden at once. With several, the sheet
			// lists only non-favorite numbers, and if that list is empty the row is just hidden.
			if (contactNumbers.length > 0) {
				if (contactNumbers.length == 1) {
					String number = contactNumbers[0];
					setNumberFavorite(number, true);
					addToFavoriteLayout.setVisibility(View.GONE);
				} else {
					NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.Filter.NO_FAVORITES);
					if (adapter.getCount() > 0) {
						showNumbersSheet(ContactAction.ADD_TO_FAVORITE,
								(String) getResources().getText(R.string.add_to_favorites), adapter);
					} else {
						addToFavoriteLayout.setVisibility(View.GONE);
					}

				}
			}
		}
	};

	public View.OnClickListener messageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (contact == null)
				return;
			// The local list shadows the contactNumbers field and comes straight from the contact,
			// so this listener does not depend on fillNumbers.
			List<ZangiNumber> contactNumbers = contact.getNumbers();

			if (contactNumbers == null || contactNumbers.isEmpty()) {
				return;
			}

			// Example: a contact with three numbers of which exactly one belongs to an app user
			// opens the conversation with that number directly; two or more app numbers, or none,
			// show the sheet.
			if (contact.getNumbers().size() == 1) {
				openConversation(contactNumbers.get(0).getNumber(), contact.getName(), contact, false);
			} else {
				List<ZangiNumber> onlyZangiNumbersList = contact.getOnlyZangiNumbersList();
				if (onlyZangiNumbersList != null && !onlyZangiNumbersList.isEmpty() && onlyZangiNumbersList.size() == 1) {
					openConversation(onlyZangiNumbersList.get(0).getNumber(), contact.getName(), contact, false);
				} else {
					NumbersBottomSheetAdapter numbersBottomSheetAdapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.Filter.ALL);
					showNumbersSheet(ContactAction.MESSAGE, (String) getResources().getText(R.string.message_from_message), numbersBottomSheetAdapter);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.screen_contact_info, container, false);
		contactNumbersList = (ListView) rootView.findViewById(R.id.contact_numbers_list_info);
		contactNumbersList.setBackgroundColor(Color.TRANSPARENT);
		nonZangiButtonsLayout = rootView.findViewById(R.id.layout_bottons_non_zangi);
		dividerLine = (ImageView) rootView.findViewById(R.id.divider_line);
		// The contact id, user jid and conversation jid all come from the hosting activity's
		// intent, so every fragment in that activity reads the same values.
		selectedContactExtId = getActivity().getIntent().getLongExtra("com.zalrebex.wisp.selectedcontactextid", -1);
		userJid = getActivity().getIntent().getStringExtra("com.zalrebex.wisp.user_jid");
		String currentConversation = getActivity().getIntent().getStringExtra("com.zalrebex.wisp.CURRENT_CONVERSATION");
		conversation = getStorageService().getConversationByJid(currentConversation);
		LinearLayout videoCallLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_video_call_layout);

		// The video call row is shown and wired only when video calls are enabled for the build.
		if (!AppConstants.VIDEO_CALL_ENABLED) {
			videoCallLayout.setVisibility(View.GONE);
		} else {
			videoCallLayout.setVisibility(View.VISIBLE);
			videoCallLayout.setOnClickListener(videoCallListener);
		}

		pageScrollView = (ScrollView) rootView.findViewById(R.id.page_scroll_view);
		chatBackgroundHolder = (LinearLayout) rootView.findViewById(R.id.chat_background_holder);
		statusContainer = rootView.findViewById(R.id.status_container);
		contactNameView = (TextView) rootView.findViewById(R.id.contact_name);
		statusTextView = (TextView) rootView.findViewById(R.id.status);
		addToFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.add_to_favorite);
		muteLayout = (RelativeLayout) rootView.findViewById(R.id.mute_layout);
		muteTillTextView = (TextView)rootView.findViewById(R.id.mute_layout_till_text);
		blockContactTextView = (TextView) rootView.findViewById(R.id.block_contact_text);
		LinearLayout blockContactLayout = (LinearLayout) rootView.findViewById(R.id.block_contact);
		blockContactLayout.setOnClickListener(blockListener);
		addToFavoriteLayout.setOnClickListener(favoriteListener);
		contactImageView = (ImageView) rootView.findViewById(R.id.contact_image);
		sharedMediaHolder = (LinearLayout) rootView.findViewById(R.id.shared_media_holder);
		LinearLayout callOutLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout);
		LinearLayout zangiCallOutLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout_zangi);
		LinearLayout callBackLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_back_layout);
		LinearLayout messageLayout = (LinearLayout) rootView.findViewById(R.id.message_button_layout_id);
		LinearLayout freeCallLayout = (LinearLayout) rootView.findViewById(R.id.call_button_layout_id);
		LinearLayout inviteLayout = (LinearLayout) rootView.findViewById(R.id.invite_long_button);

		// The two call-out rows and the call-back row share one visibility switch; their listeners
		// are attached either way, but hidden rows receive no taps.
		if (callOutEnabled) {
			callOutLayout.setVisibility(View.VISIBLE);
			zangiCallOutLayout.setVisibility(View.VISIBLE);
			callBackLayout.setVisibility(View.VISIBLE);
		} else {
			callOutLayout.setVisibility(View.GONE);
			zangiCallOutLayout.setVisibility(View.GONE);
			callBackLayout.setVisibility(View.GONE);
		}
		zangiCallOutLayout.setOnClickListener(callOutListener);
		callOutLayout.setOnClickListener(callOutListener);
		callBackLayout.setOnClickListener(callDialogListener);
		messageLayout.setOnClickListener(messageListener);
		freeCallLayout.setOnClickListener(freeCallListener);
		inviteLayout.setOnClickListener(inviteListener);

		mainInfoLayout = rootView.findViewById(R.id.main_contact_info_layout);
		buttonsLayout = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
		isTablet(getActivity());
		// The scroll is posted so that it runs after the first layout pass; before layout the
		// scroll view has no content height to scroll over.
		pageScrollView.post(new Runnable() {

			@Override
			public void run() {
				pageScrollView.fullScroll(View.FOCUS_UP);
			}
		});

		chatBackgroundHolder.setOnClickListener(chatBackgroundListener);
		sharedMediaHolder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The array keeps the same length as contactNumbers, and an entry is null where
				// normalization fails.
				String[] recipientNumbers = null;
				recipientNumbers = new String[contactNumbers.length];
				String identityZipCode = getCountryCode();
				for (int i = 0; i < contactNumbers.length; i++) {
					recipientNumbers[i] = PhoneNumbers.toNumberWithoutPlus(contactNumbers[i] , identityZipCode);
				}
				Intent intent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
				intent.putExtra(AppConstants.userPhoneNumberForMediaKey, recipientNumbers);
				startActivity(intent);
			}
		});
		contactImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile image screen opens only when canShowProfileImage allows it for this
				// contact; otherwise the tap is ignored.
				boolean hasProfileImage = canShowProfileImage(contact,contact.getName());
				if (hasProfileImage) {
					Intent intent = new Intent(getActivity(), ProfileImageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.zalrebex.wisp.PROFILE_CONTACT_EXT_ID", contact.getExtId());
					startActivity(intent);
				}
			}
		});

		muteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMuteDialog(conversation);
			}
		});

		// The saved mute state is shown only for an existing conversation, and the row is visible
		// even when no mute attachment exists yet.
		if (conversation != null) {
			Attachment mute = getNotificationService().getAttachment(conversation);
			if (mute != null) {
				showMuteState(mute.getMuteType(), mute.getMuteTill(), muteTillTextView);
			}
			muteLayout.setVisibility(View.VISIBLE);
		} else {
			muteLayout.setVisibility(View.GONE);
		}

		// Updates the mute label live while the view exists; a missing till-time extra is read as
		// 0.
		muteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Attachment.MuteChangeType type = (Attachment.MuteChangeType) intent.getSerializableExtra("com.zalrebex.wisp.MUTE_CHANGED_TYPE");
				Long mutedTill = intent.getLongExtra("com.zalrebex.wisp.MUTE_CHANGED_TILL_WHEN",0L);
				showMuteState(type, mutedTill, muteTillTextView);
			}
		};

		// Registered on the activity for the lifetime of the view and paired with the unregister
		// in onDestroyView, separately from the receivers tied to resume and pause.
		getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.wisp.MUTE_CHANGED"));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Must stay paired with the registration in onCreateView: unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(muteReceiver);
		super.onDestroyView();
	}

	/**
	 * The block list is checked with the normalized number, while makeCall and the stored call
	 * number get the number as given; a blocked number shows the blocked dialog instead of
	 * calling.
	 */
	private void callContactNumber(String number, String identityZipCode) {
		String normalizedNumber = PhoneNumbers.toNumberWithoutPlus(number, identityZipCode);
        ZangiBlockNumber blockNumber = MainApp.getInstance().getBlockListService().getBlockedNumber(normalizedNumber);
        if (blockNumber==null)
        {
            makeCall(number);
            getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        }else
        {
            showBlockedNumberDialog(normalizedNumber, blockContactTextView);
        }

	}

	/**
	 * Picks the number for a free voice or video call: a single number, or the only app number
	 * among several, is called directly; any other case shows the sheet with the given action and
	 * title.
	 */
	private void performContactAction(ContactAction action, String title) {
		if (contact == null)
			return;

		List<ZangiNumber> contactNumbers = contact.getNumbers();
		if (contactNumbers == null || contactNumbers.isEmpty()) {
			return;
		}
		String identityZipCode = getCountryCode();
		if (contactNumbers.size() == 1) {
			callContactNumber(contactNumbers.get(0).getNumber(),identityZipCode);
		} else {
			List<ZangiNumber> onlyZangiNumbersList = contact.getOnlyZangiNumbersList();
			if (onlyZangiNumbersList != null && !onlyZangiNumbersList.isEmpty() && onlyZangiNumbersList.size() == 1) {
				callContactNumber(onlyZangiNumbersList.get(0).getNumber(),identityZipCode);
			} else {
				NumbersBottomSheetAdapter numbersBottomSheetAdapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.Filter.ALL);
				showNumbersSheet(action, title, numbersBottomSheetAdapter);
			}
		}
	}

	/**
	 * Stops silently when the number cannot be normalized. It shows an error when signalling is
	 * not connected and the blocked dialog for a blocked number. Otherwise it sets the call-out
	 * flag in configuration before startCallOut runs, and a null result is reported as an invalid
	 * number.
	 */
	public void callOutNumber(String number) {
		String identityZipCode = getCountryCode();
		String normalizedNumber = PhoneNumbers.toNumberWithoutPlus(number,identityZipCode);
		if (normalizedNumber != null) {
			if (!getSignallingService().isConnected()) {
				showInfoMessage(R.string.not_connected_system_error);
			} else {
                ZangiBlockNumber blockNumber = MainApp.getInstance().getBlockListService().getBlockedNumber(normalizedNumber);
                if (blockNumber==null) {

                    getConfigurationService().putBoolean("CALL_OUT_ACTION", true);
                    SignalManager call = startCallOut(number, normalizedNumber, true);
                    if (call!=null) {
                        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                    } else {
                        showInfoMessage(R.string.invalid_number);
                    }
                }else
                {
                    showBlockedNumberDialog(normalizedNumber, blockContactTextView);
                }
			}
		}
	}

	/**
	 * Opens the system contact editor on the contact URI built from the external id. It then sets
	 * contactEdited, so that refreshContact, run on return, reloads the edited data.
	 */
	public void editContact() {
		Intent intent = new Intent(Intent.ACTION_EDIT,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""
						+ this.contact.getExtId()));
		Logger.d(TAG, "!!!!Edit contact extId=" + contact.getExtId());
		intent.putExtra(ContactsContract.Contacts._ID, contact.getExtId());
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		getActivity().startActivity(intent);
		contactEdited = true;
	}

	/**
	 * Keeps only the size bits of screenLayout, so the result is true for large and extra-large
	 * screens and false for small and normal ones.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Places a call-back: the progress overlay is shown before startCallBack and hidden again at
	 * once when it returns false; a later failure hides it through onCallFailed.
	 */
	public void callNumber(String number) {
		String normalizedNumber = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
        ZangiBlockNumber blockNumber = MainApp.getInstance().getBlockListService().getBlockedNumber(normalizedNumber);
        if (blockNumber==null) {
            showProgress(progressLayout, rootView, progressBar);
            if (!startCallBack(number, progressLayout, rootView)) {
                hideProgress();
            }
            getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        }else
        {
            showBlockedNumberDialog(normalizedNumber, blockContactTextView);
        }
	}

	/**
	 * Every number entry equal to the given string is updated. The contact is then saved, the
	 * favorite broadcast is sent and the list adapter is refreshed. With no contact nothing
	 * happens.
	 */
	private void setNumberFavorite(String number, boolean favorite) {
		if (this.contact != null) {
			for (ZangiNumber zangiNumber : this.contact.getNumbers()) {
				if (zangiNumber.getNumber().equals(number)) {
					zangiNumber.setFavorite(favorite);
				}
			}
			MainApp.getInstance().getStorageService().updateContact(this.contact, false);
			ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.favoriteAdd"));
			numbersAdapter.update(contact.getNumbers());
		}
	}

	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver makeCallReceiver;

	/**
	 * refreshContact runs before the receivers are registered, so a contact update broadcast
	 * cannot arrive while contact and numbersAdapter are still unset.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getNotificationService().setCurrentConversation(conversation);
		refreshContact();
		registerReceivers();

	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
		getNotificationService().clearCurrentConversation();
		// Records tab position 2 in the shared main arguments whenever this screen is paused.
		MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);
	}

	/**
	 * The null checks keep one instance of each receiver; unregisterReceivers resets them to null,
	 * so each resume creates and registers fresh ones.
	 */
	private void registerReceivers() {
		if (makeCallReceiver == null) {
			makeCallReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					BaseScreenFragment.setVideoCall(false);
					makeCall(intent.getStringExtra("number"));
					getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
				}
			};
			// Only the app itself may ask for a call: another app's broadcast never reaches this receiver.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeCallReceiver, new IntentFilter("makeCall"));
		}

		if (messageReceiver == null) {
			messageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Status updates are dropped when they have no message, when they belong to
					// another alias, or when the label shows the contact as blocked, so a blocked
					// contact's status is not refreshed here.
					InstantMessage inMsg = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wisp.INST_MESSAGE_OBJECT");
					if (inMsg == null)
						return;
					if (!isContactAlias(contact, inMsg.getAlias()))
						return;
					if (!blockContactTextView.getText().equals(getActivity().getString(R.string.block_contact)))
						return;
					updateOnlineStatus(inMsg);
					Logger.d(TAG, "!!!!!isOnline=" + inMsg.getStatus());
				}
			};
			getActivity().registerReceiver(messageReceiver, new IntentFilter("com.zalrebex.wisp.INST_MESSAGES_RECEIVED"));
		}
		if (contactUpdateReceiver == null) {
			contactUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A contact that is gone or has no external id closes the screen. Otherwise
					// the adapter is updated, non-app contacts get the non-app buttons, and
					// refreshContact reloads everything.
					if (contact == null || contact.getExtId() == null) {
						closeScreen();
					} else {
						numbersAdapter.setZangiContact(contact);
						numbersAdapter.notifyDataSetChanged();

						if (!contact.isZangi()) {
							buttonsLayout.setVisibility(View.GONE);
							dividerLine.setVisibility(View.GONE);
							nonZangiButtonsLayout.setVisibility(View.VISIBLE);
						}
						refreshContact();
					}

				}
			};
			getActivity().registerReceiver(contactUpdateReceiver, new IntentFilter("com.zalrebex.wisp.updateContactListUI"));
		}

	}

	private void unregisterReceivers() {
		if (makeCallReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeCallReceiver);
			makeCallReceiver = null;
		}
		if (messageReceiver != null) {
			getActivity().unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
		if (contactUpdateReceiver != null) {
			getActivity().unregisterReceiver(contactUpdateReceiver);
			contactUpdateReceiver = null;
		}
	}

	/**
	 * Stops at the first blocked number. Example: with numbers A and B where only B is blocked,
	 * the loop ends on B, blockedNumber keeps B's entry and the label reads "unblock".
	 */
	private void updateBlockState() {
		String zipCode = getCountryCode();
		for (ZangiNumber number : contact.getNumbers()) {
			blockedNumber = getEngine().getBlockListService().getBlockedNumber(PhoneNumbers.toNumberWithoutPlus(number.getNumber(), zipCode));
			if (blockedNumber != null)
				break;
		}
		if (blockedNumber == null)
			blockContactTextView.setText(getActivity().getString(R.string.block_contact));
		else
			blockContactTextView.setText(getActivity().getString(R.string.unblock_contact));
	}

	/**
	 * Runs on every resume and contact update. A missing contact or one with no numbers closes the
	 * screen. The adapter is built before fillNumbers, which calls its update, and fillNumbers
	 * runs before the price request, which reads contactNumbers[0].
	 */
	private void refreshContact() {
		contact = getStorageService().getContactById(selectedContactExtId);
		if (contactEdited && contact != null) {
			contact = ContactUtils.reloadContact(ZangiApplication.getContext(), contact);
			contactEdited = false;
		}
		if (contact == null || contact.getNumbers().isEmpty()) {
			closeScreen();
			return;
		}
		numbersAdapter = new ContactNumbersAdapter(getActivity(), contactNumbersList,contact, ContactInfoScreen.this);
		contactNumbersList.setAdapter(numbersAdapter);
		contactNameView.setText(contact.getName());
		fillNumbers(contact);
		if (callOutEnabled) {
			// Prices are requested only for the first number of the contact.
			showCallPrices(PhoneNumbers.toNumberWithoutPlus(contactNumbers[0], getCountryCode()));
		}
		setupMainLayout(mainInfoLayout);
		loadContactAvatar(contact, contactImageView, null, null, contactNameView,
				contact.getName(), R.drawable.default_contact_avatar);

		List<String> numbers = new ArrayList<String>();
		// Status requests use the zip code and display name stored in configuration. A number that
		// is empty, fails to normalize or equals the stored display name is skipped, so no status
		// is requested for the user's own number.
		String identityZipCode = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
		String identityDisplayName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		List<ZangiNumber> onlyZangiNumbersList = contact.getOnlyZangiNumbersList();

		if (onlyZangiNumbersList != null) {
			for (ZangiNumber num : onlyZangiNumbersList) {
				String recipientNumber = PhoneNumbers.toNumberWithoutPlus(num.getNumber(),identityZipCode);
				if (recipientNumber == null || recipientNumber.length() <= 0 || recipientNumber.equals(identityDisplayName))
					continue;
				getMessagingService().requestUserStatus(recipientNumber);
			}
		}

		// The favorite row needs both a number that is not yet a favorite and an external id.
		if (contact.isAnyNotFavoriteNumber()&&contact.getExtId()!=null)
			addToFavoriteLayout.setVisibility(View.VISIBLE);
		else
			addToFavoriteLayout.setVisibility(View.GONE);

        updateBlockState();
		adjustStatusLayout(statusContainer, contactNameView, 110);

		// The shared media row appears when any number has messages, and the chat background row
		// when any number has a conversation entry. A number that fails to normalize becomes the
		// text "null" through String.valueOf and is queried as such.
		int chatBackgroundCount = 0;
		int sharedMediaCount = 0;
		if (contactNumbers != null) {
			String identZipCode = getCountryCode();
			for (String recipient : contactNumbers) {
				recipient = String.valueOf(PhoneNumbers.toNumberWithoutPlus(recipient, identZipCode));
				sharedMediaCount += MainApp.getInstance().getStorageService().getMessageCountFor(recipient);
				chatBackgroundCount += MainApp.getInstance().getStorageService().getConversation(recipient, 1, 0).size();
			}
		}
		if (sharedMediaCount > 0) {
			sharedMediaHolder.setVisibility(View.VISIBLE);
		} else {
			sharedMediaHolder.setVisibility(View.GONE);
		}

		if (chatBackgroundCount > 0) {
			chatBackgroundHolder.setVisibility(View.VISIBLE);
		} else {
			chatBackgroundHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * The call-out and call-back rows show the server's price a minute for the number, with its country.
	 */
	private void showCallPrices(final String number) {
		// A number that could not be normalized sends no request and leaves the price labels as
		// they are.
		if (number == null) {
			return;
		}
		// The request runs off the main thread. An IOException is logged and turned into a null
		// result, so onPostExecute then changes nothing.
		new AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>>() {
			@Override
			protected ServiceResult<CallBackCallOutPriceName> doInBackground(Void... params) {
				try {
					return NetworkService.getInstance().getCallPrice(number, false);
				} catch (IOException e) {
					Logger.e(TAG, "no call price: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(ServiceResult<CallBackCallOutPriceName> result) {
				// getActivity is checked because the fragment may have been detached while the
				// request ran, and getString and the views are not usable then.
				if (getActivity() == null || result == null || !result.isOk() || result.getBody() == null) {
					return;
				}
				CallBackCallOutPriceName price = result.getBody();
				// The same call-out text goes to both call-out rows; the call-back row gets its
				// own price with the same country name.
				String callOut = getString(R.string.call_price, getString(R.string.call_out), price.name, price.callOutPrice);
				((TextView) rootView.findViewById(R.id.contact_info_call_out_text)).setText(callOut);
				((TextView) rootView.findViewById(R.id.contact_info_call_out_text_zangi)).setText(callOut);
				((TextView) rootView.findViewById(R.id.contact_info_call_back_text)).setText(
						getString(R.string.call_price, getString(R.string.call_back), price.name, price.callBackPrice));
			}
		}.execute();
	}

	/**
	 * Status 1 shows "online" in the main color. Status 0 shows the last-seen time when it is
	 * known, and status 2 clears the text. Any other value leaves the text unchanged.
	 */
	private void updateOnlineStatus(InstantMessage inMsg) {
		if (inMsg.getStatus() == 1) {
			statusTextView.setText(R.string.online);
			statusTextView.setTextColor(mainColor);
		} else if (inMsg.getStatus() == 0) {

			if (inMsg.getLastActivity() != -1) {
				Calendar calendar = new GregorianCalendar();
				// The last activity is in seconds before now. Example: 90 gives the current time
				// minus 90,000 ms, which DateFormatter turns into the last-seen text.
				Date date = new Date(System.currentTimeMillis() - inMsg.getLastActivity() * 1000L);
				calendar.setTime(date);
				String lastSeen = DateFormatter.formatLastSeen(calendar);
				statusTextView.setText(lastSeen);
				statusTextView.setTextColor(grayColor);

			} else {
				statusTextView.setText("");
			}
		} else if (inMsg.getStatus() == 2) {
			statusTextView.setText("");
		}
	}

	/**
	 * When the contact has no numbers they are loaded from the system contacts, but that reloaded
	 * object is used only inside this method; the contact field keeps the object passed in.
	 */
	private void fillNumbers(ZangiContact contactX) {
		if (contactX.getNumbers() == null
				|| contactX.getNumbers().size() == 0) {
			contactX = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), contactX);
		}
		// The array is sized to the full number count, and null numbers are skipped. Example:
		// numbers a, null, c give the array [a, c, null].
		contactNumbers = new String[contactX.getNumbers().size()];
		boolean hasZangiNumber = false;
		int i = 0;
		for (ZangiNumber num : contactX.getNumbers()) {

			if (num.getNumber() != null) {
				contactNumbers[i++] = num.getNumber();
				hasZangiNumber = hasZangiNumber || num.isZangi();
			}
		}

		// The app buttons and divider are shown for an app contact, and the non-app buttons
		// otherwise; exactly one of the two button sets is visible after this call.
		if (contactX.isZangi()) {
			buttonsLayout.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			nonZangiButtonsLayout.setVisibility(View.GONE);
		} else {
			buttonsLayout.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
			nonZangiButtonsLayout.setVisibility(View.VISIBLE);
		}

		numbersAdapter.update(contactX.getNumbers());
	}

	/**
	 * Hides the call-back progress overlay and turns the home tab layout and the main info layout
	 * back on.
	 */
	protected void hideProgress() {
		progressLayout.setVisibility(View.GONE);
		HomeActivity.tabLayout.setEnabled(true);
		setViewEnabled(mainInfoLayout, true);
	}

	/**
	 * The overlay is hidden before the base class handles the failure, so it cannot stay on screen
	 * after a failed call-back.
	 */
	@Override
	protected void onCallFailed(int reason, int code) {
		hideProgress();
		super.onCallFailed(reason, code);
	}

	/**
	 * The sheet's index points into the adapter's own number list, which may be filtered (for
	 * example NO_FAVORITES), so it must not be used as an index into contactNumbers.
	 */
	private void showNumbersSheet(final ContactAction action, String title, final NumbersBottomSheetAdapter numbersBottomSheetAdapter) {
		NumbersBottomSheet bottomSheet = new NumbersBottomSheet();
		bottomSheet.setValueListener(new IntValueListener() {
			@Override
			public void onValueChanged(int index) {
				runContactAction(action, numbersBottomSheetAdapter.getZangiNumbers().get(index).getNumber());
			}
		});
		bottomSheet.setNumbersAdapter(numbersBottomSheetAdapter);
		bottomSheet.setSheetTitle(title);
		bottomSheet.show(getActivity().getSupportFragmentManager(), "Numbers Bottom Sheet");
	}


	/**
	 * Handles a number chosen in the sheet. Free voice and video calls share one branch, and the
	 * video flag set by the caller's listener tells them apart. Favorite selection hides the row
	 * once every number is a favorite.
	 */
	private void runContactAction(ContactAction action, String number) {
		switch (action) {
			case FREE_CALL:
				callContactNumber(number, getCountryCode());
				break;
			case FREE_VIDEO_CALL:
				callContactNumber(number, getCountryCode());
				break;
			case MESSAGE:
				openConversation(number, contact.getName(), contact, false);
				break;
			case CALL_OUT:
				callOutNumber(number);
				// callOutNumber saves the number only after a call starts, while this line saves
				// it for every choice made in the sheet.
				getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
				break;
			case CALL_BACK:
				callNumber(number);
				break;
			case CHAT_BACKGROUND:
				openChatBackground(number);
				break;
			case ADD_TO_FAVORITE:
				setNumberFavorite(number, true);
				if (!contact.isAnyNotFavoriteNumber()) {
					addToFavoriteLayout.setVisibility(View.GONE);
				}
				break;
			case INVITE:
				sendInvite(number);
				break;
		}
	}

	/**
	 * Same permission rule as the single-number chat background case: without storage permission
	 * the picker is not opened.
	 */
	private void openChatBackground(String number) {
		if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
			Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
			intent.putExtra(AppConstants.CHAT_BACKGROUND_NUMBER, number);
			startActivity(intent);
		}
	}



}
