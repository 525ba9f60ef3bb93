/*
 * Shows a group chat's name, photo and member list, and doubles as the screen that creates a new
 * group from numbers passed in the launching intent. onCreateView picks the mode: an intent
 * conversation means an existing group, reloaded from storage; no conversation means a new
 * in-memory group built from the number list. The state shared by every handler is groupChat,
 * groupChatInfo and the isNewGroup and isEditingName flags. These decide what the confirm menu
 * item does (create, save edits or start editing) and which rows are shown. Broadcast receivers
 * set up in onCreateView and removed in onDestroyView keep the member list, title, avatar and mute
 * line in step with group and mute events.
 */
package com.zalrebex.wisp.screens.sms.groupchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wisp.screens.contacts.ContactsFragment;
import com.zalrebex.wisp.screens.avatars.AvatarLoader;
import com.zalrebex.wisp.screens.avatars.GroupAvatarLoader;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment backing the group info and group creation screen; all of its views are built in
 * onCreateView, so no handler may run before that.
 */
public class GroupMembersFragment extends BaseScreenFragment {

    /**
     * Screen tag passed to the base class in the constructor and used as the log tag.
     */
    private static String TAG = GroupMembersFragment.class.getCanonicalName();

    private TextView groupNameText;
    private EditText groupNameEdit;

    private TextView memberCountText;
    private ImageView groupImage;

    private LinearLayout addMemberLayout;
    private LinearLayout contactsLayout;
    private LinearLayout leaveGroupLayout;

    private RelativeLayout contactListLayout;
    private TextView editPhotoText;
    private EditText searchEdit;

    private LinearLayout membersLayout;
    /**
     * The conversation being shown or built; in create mode it is replaced by the stored
     * conversation once saveGroup runs.
     */
    private Conversation groupChat;
    /**
     * Group data drawn on screen; the group event receiver swaps it for the freshly stored copy
     * whenever an event for this room arrives.
     */
    private GroupInfo groupChatInfo;

    /**
     * One receiver for all seven group actions; it is registered once per action in onCreateView
     * and unregistered in onDestroyView.
     */
    private BroadcastReceiver groupEventReceiver;

    private HorizontalScrollView membersScrollView;
    private RelativeLayout contactListContainer;
    private TextView singleContactNumber;
    private RelativeLayout singleContactLayout;

    /**
     * Set only in onCreateOptionsMenu, which can run after onCreateView has already entered edit
     * mode, so each use before that is null-checked.
     */
    private MenuItem confirmMenuItem;

    // Mute settings
    private RelativeLayout muteLayout;
    private BroadcastReceiver muteReceiver;
    private TextView muteTillText;

    /**
     * Request code that tells the gallery result apart from the camera result in onActivityResult.
     */
    private final int galleryRequestCode = 1946;
    /**
     * Path of the picture picked from the gallery or camera; saveGroupAvatar reads it, and a null
     * or empty value means no new photo was chosen.
     */
    private String photoPath;

    private final int cameraRequestCode = 1955;
    /**
     * File the camera is asked to write to; it is kept so onActivityResult can find or delete that
     * file.
     */
    private String cameraPhotoPath;

    private AvatarLoader avatarLoader=null;
    private GroupAvatarLoader groupAvatarLoader=null;

    /**
     * Latest result of the contact search, refilled by nameWatcher on each keystroke in the search
     * box.
     */
    private List<ZangiContact> filteredContacts;
    /**
     * Contacts for the current member rows, filled as a side effect of createMemberView and handed
     * to the contacts screen when members are added.
     */
    private List<ZangiContact> groupContacts = new ArrayList<ZangiContact>();
    /**
     * Normalized numbers the user added by hand; onOptionsItemSelected invites each of them.
     */
    List<String> selectedNumbers = new ArrayList<String>();

    /**
     * True while the group exists only in memory; it decides what the confirm item does and hides
     * leave, add-member, shared media and mute.
     */
    private boolean isNewGroup = true;

    public LinearLayout contactListHolder;

    /**
     * Registers the screen tag before any view is created.
     */
    public GroupMembersFragment() {
        setScreenTag(TAG);
    }

    /**
     * Binds the views, picks info or create mode from the intent extras, draws the members, then
     * wires the listeners and registers both broadcast receivers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.group_chat_contacts_info_screen, container, false);

        setHasOptionsMenu(true);

        groupNameText = (TextView) view.findViewById(R.id.group_name);
        groupNameEdit = (EditText) view.findViewById(R.id.group_name_edit);
        memberCountText = (TextView) view.findViewById(R.id.member_size);
        groupImage = (ImageView) view.findViewById(R.id.group_image);
        addMemberLayout = (LinearLayout) view.findViewById(R.id.add_group_member);
        contactsLayout = (LinearLayout) view.findViewById(R.id.group_contacts_layout);
        leaveGroupLayout = (LinearLayout) view.findViewById(R.id.leave_group_layout);
        contactListLayout = (RelativeLayout)view.findViewById(R.id.contact_list_layout);
        contactListHolder = (LinearLayout) view.findViewById(R.id.contact_list_holder);
        editPhotoText = (TextView) view.findViewById(R.id.edit_photo);
        searchEdit = (EditText) view.findViewById(R.id.contacts_search_et);
        membersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        sharedMediaLayout = (LinearLayout) view.findViewById(R.id.shared_media_holder);
        membersScrollView = (HorizontalScrollView)view.findViewById(R.id.members_horizontal_scroll_view);
        contactListContainer = (RelativeLayout)view.findViewById(R.id.contact_list_layout);
        singleContactNumber = (TextView)view.findViewById(R.id.single_contact_number);
        singleContactLayout = (RelativeLayout)view.findViewById(R.id.single_message_contact_layout);
        avatarLoader = new AvatarLoader(getActivity(), R.drawable.chat_default_avatar);
        groupAvatarLoader = new GroupAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar_info);
        muteLayout = (RelativeLayout) view.findViewById(R.id.mute_layout);
        muteTillText = (TextView) view.findViewById(R.id.mute_layout_till_text);

        // The conversation extra is present only when an existing group is opened; the number list
        // is read only in create mode.
        groupChat = (Conversation) getActivity().getIntent().getSerializableExtra("com.zalrebex.wisp.GET_GROUP_CHAT");
        List<String> numbers = (List<String>) getActivity().getIntent().getSerializableExtra("com.zalrebex.wisp.GET_GROUP_CHAT_NUMBERS");

        if (groupChat != null) { //info mode
            // Reloads the conversation by id so the screen works on the stored record rather than
            // the copy carried in the intent.
            groupChat = getStorageService().getConversationById(groupChat.getId());
            groupChatInfo = groupChat.getGroupInfo();

            groupNameText.setText(groupChatInfo.getTitle());
            // The count covers active members only, matching the rows refreshMembers draws.
            memberCountText.setText(String.valueOf(groupChatInfo.getActiveMembers().size()));

            groupAvatarLoader.loadGroupAvatar(groupChatInfo.getRoomUid(), groupImage, R.drawable.group_chat_default_avatar_info);

            leaveGroupLayout.setOnClickListener(leaveGroupListener);
            addMemberLayout.setOnClickListener(openMembersListener);

            isNewGroup = false;

            updateSharedMediaVisibility();

            // The mute line is filled only when the notification service holds an attachment for
            // this conversation.
            Attachment attachment = getNotificationService().getAttachment(groupChat);
            if (attachment != null) {
                showMuteState(attachment.getMuteType(), attachment.getMuteTill(), muteTillText);
            }
            muteLayout.setVisibility(View.VISIBLE);

        } else { //create mode
            // Create mode opens straight into name editing, since a group cannot be saved without
            // a title.
            isNewGroup = true;
            enterEditMode();
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            sharedMediaLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);

            groupChat = new Conversation();
            groupChatInfo = new GroupInfo();
            groupChatInfo.init(numbers, "", "");
            // The count comes from the intent's number list, so the list must be non-null in this
            // mode.
            memberCountText.setText(String.valueOf(numbers.size()));
            // The conversation's jid is the room uid, which is how the created broadcast is
            // matched back to this screen.
            groupChat.setJid(groupChatInfo.getRoomUid());
            groupChat.setGroupInfo(groupChatInfo);

            if (groupChat != null) {
                groupChatInfo.setId(groupChat.getGroupInfo().getId());
                for (int i = 0; i < groupChatInfo.getMembers().size(); i++) {
                    // A new group has no id yet: its members get one when saveGroup stores it.
                    ((GroupMember) groupChatInfo.getMembers().get(i)).setGroupId(groupChat.getGroupInfo().getId());
                }
                groupChat.setGroupInfo(groupChatInfo);
                groupChat.setLastUpdateDate(System.currentTimeMillis());
                groupChat.setGroup(true);
            }
            Logger.debug("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + groupChat.getJid());
        }

        // Runs in both modes, after groupChatInfo is set, because it reads the active members from
        // it.
        refreshMembers();

        // Hides the mute line in create mode and whenever the user is no longer a member.
        updateMuteVisibility();

        editPhotoText.setOnClickListener(editPhotoListener);
        singleContactLayout.setOnClickListener(addContactListener);

        searchEdit.addTextChangedListener(nameWatcher);

        // Handles every group event the same way first: drops it unless it is for this room, then
        // reloads the group info and rebuilds the rows before acting on the action.
        groupEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID");
                Conversation conversation = getStorageService().getConversationByJid(jid);

                // Events for rooms not yet stored, or for another room, are ignored; the room uid
                // comparison is what ties a broadcast to this screen.
                if(conversation==null) return;
                if(groupChatInfo == null ) return;
                if(!groupChatInfo.getRoomUid().equals(jid)) return;

                GroupInfo groupInfo = conversation.getGroupInfo();

                // The stored group info replaces the field before the switch, so the title read
                // below is already the updated one.
                if (groupInfo != null) {
                    groupChatInfo = groupInfo;
                    refreshMembers();
                }

                switch (intent.getAction()) {
                    case "com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM":
                        break;
                    case "com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM":
                        break;
                    // Fires when the server confirms a group created here; this screen closes and
                    // the new conversation opens in the chat screen.
                    case "com.zalrebex.wisp.GROUP_CHAT_CREATED":
                        if (groupChat.getJid().equals(conversation.getJid())) {
                            getActivity().finish();
                            getMessagingService().setCurrentConversation(conversation);
                            Bundle b = new Bundle();
                            BaseScreenFragment.getScreenService().showFragment(ConversationFragment.class, b);
                        }
                        break;
                    case "com.zalrebex.wisp.GROUP_CHAT_KICK_USER":

                        break;
                    case "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM":
                        groupNameText.setText(groupChatInfo.getTitle());
                        break;
                    case "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA":
                        // The cached bitmap is dropped first; otherwise loadGroupAvatar would show
                        // the old picture again.
                        groupAvatarLoader.removeFromCache(groupChatInfo.getRoomUid());
                        groupAvatarLoader.loadGroupAvatar(groupChatInfo.getRoomUid(), groupImage, R.drawable.group_chat_default_avatar_info);
                        break;
                    case "com.zalrebex.wisp.GROUP_CHAT_UPDATED":
                        groupNameText.setText(groupChatInfo.getTitle());
                        break;
                }
            }
        };

        // The confirm item has three jobs: create a new group, save an open edit, or open name and
        // photo editing.
        confirmMenuListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (isNewGroup) {
                    saveGroup();

                } else if (isEditingName) {
                    // An empty title is refused and editing stays open so the user can fix it.
                    if (groupNameEdit.getText().toString().length() == 0) {
                        showInfoMessage(R.string.set_group_name_text);
                        return true;
                    }

                    boolean nameChanged = isNameChanged();
                    // Only the name is compared; the avatar step always runs and saveGroupAvatar
                    // returns early when no photo was picked.
                    boolean avatarChanged = isAvatarChanged();

                    if (nameChanged) {
                        saveGroupName();
                    }
                    if (avatarChanged) {
                        saveGroupAvatar(false);
                    }

                    exitEditMode();

                } else {
                    enterEditMode();
                }
                return true;

            }
        };

        // Opens the shared media screen for this room; without a room uid nothing happens.
        sharedMediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupChatInfo == null || groupChatInfo.getRoomUid() == null){
                    return;
                }

                // The room uid travels as a one-element array under the media key.
                String [] data = {groupChatInfo.getRoomUid()};

                Intent intent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
                intent.putExtra(AppConstants.userPhoneNumberForMediaKey, data);
                startActivity(intent);
            }
        });

        // The same receiver is registered once per action; a single unregisterReceiver call in
        // onDestroyView removes all seven filters.
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_KICK_USER"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA"));
        getActivity().registerReceiver(groupEventReceiver, new IntentFilter("com.zalrebex.wisp.GROUP_CHAT_UPDATED"));

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuteDialog(groupChat);
            }
        });

        // Applies mute changes as they are broadcast; only the change type and end time are passed
        // on to the display.
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Attachment.MuteChangeType changeType = (Attachment.MuteChangeType) intent.getSerializableExtra("com.zalrebex.wisp.MUTE_CHANGED_TYPE");
                long conversationId = intent.getLongExtra("com.zalrebex.wisp.MUTE_CHANGED_CONVID", 0);
                String recordId = intent.getStringExtra("com.zalrebex.wisp.MUTE_CHANGED_STRID");
                long muteTo = intent.getLongExtra("com.zalrebex.wisp.MUTE_CHANGED_TILL_WHEN", 0);
                showMuteState(changeType, muteTo, muteTillText);
            }
        };
        // Paired with the unregister call in onDestroyView; a second create without a destroy
        // would register another receiver.
        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.wisp.MUTE_CHANGED"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Receivers must be removed here because they were registered in onCreateView and reach
        // into this fragment's views.
        getActivity().unregisterReceiver(groupEventReceiver);
        getActivity().unregisterReceiver(muteReceiver);
        super.onDestroyView();
    }

    /**
     * An existing group is marked as the notification service's current conversation while the
     * screen is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isNewGroup) {
            getNotificationService().setCurrentConversation(groupChat);
        }
    }

    @Override
    public void onPause() {
        // Clears the mark set in onResume; new groups never set it, so they skip this too.
        if (!isNewGroup) {
            getNotificationService().clearCurrentConversation();
        }
        super.onPause();
    }

    private LinearLayout sharedMediaLayout;

    /**
     * Shows the shared media row only when at least one message is stored for the room, so a new
     * or empty group hides it.
     */
    private void updateSharedMediaVisibility() {
        if(groupChatInfo == null||groupChatInfo.getRoomUid() == null){
            sharedMediaLayout.setVisibility(View.GONE);
            return;
        }

        String roomUid = groupChatInfo.getRoomUid();
        long messageCount = MainApp.getInstance().getStorageService().getMessageCountFor(roomUid);
        if(messageCount > 0){
            sharedMediaLayout.setVisibility(View.VISIBLE);
        } else {
            sharedMediaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Built in onCreateView and attached to the confirm item in onCreateOptionsMenu.
     */
    MenuItem.OnMenuItemClickListener confirmMenuListener;

    private View.OnClickListener editPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhotoDialog();
        }
    };

    /**
     * Turns the typed number into a one-number contact, shows it as a chip in membersLayout and
     * queues it in selectedNumbers.
     */
    private View.OnClickListener addContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // normalizeNumber returns null for empty input, which is reported as an invalid
            // number.
            String number = normalizeNumber(singleContactNumber.getText().toString());
            if (number != null) {
                if (isValidNewNumber(number)) {
                    ZangiContact contact = new ZangiContact();
                    ArrayList<ZangiNumber> numbers = new ArrayList<>();
                    ZangiNumber num = new ZangiNumber();
                    num.setNumber(number);
                    num.setFullNumber(number);
                    numbers.add(num);
                    contact.setNumbers(numbers);
                    contact.setName(number);
                    // Chip ids start at 100 above the current child count, so the first chip is
                    // 100, the second 101 and so on.
                    membersLayout.addView(createSelectedContactView(contact, membersLayout.getChildCount() + 100));
                    selectedNumbers.add(number);

                    contact.setAddGroup(true);
                    searchEdit.setText("");
                }
            } else {
                showInfoMessage(R.string.invalid_number);
            }
        }
    };

    /**
     * Treats the done action as a reset of the search state.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
        }
    };

    /**
     * Leaves the group and closes the screen; a user who is no longer a member gets no response.
     */
    private View.OnClickListener leaveGroupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the info from the conversation again before the membership check.
            groupChatInfo = groupChat.getGroupInfo();
            if (!groupChatInfo.isMember(getUserJid())) {
                return;
            }

            getMessagingService().leaveGroup(groupChat);
            closeScreen();
        }
    };

    /**
     * Opens the contacts screen in group-info mode on top of the main layout, added to the back
     * stack so back returns here.
     */
    private View.OnClickListener openMembersListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ContactsFragment fragment = new ContactsFragment();
            fragment.setScreenType(ContactsFragment.ContactsPurpose.GROUP_INFO, groupChat);
            // Passes the contacts collected by refreshMembers so the contacts screen knows who is
            // already in the group.
            fragment.collectZangiNumbers(groupContacts);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).addToBackStack("").commit();
        }
    };

    /**
     * Normalizes one number, builds a plain user member for this room and asks the messaging
     * service to add it; the search is reset either way.
     */
    private void inviteMember(String newNumber) {
        String cleanedNumber = normalizeNumber(newNumber);
        if (cleanedNumber != null) {
            String e164n = PhoneNumbers.toDigitsOrOriginal(cleanedNumber, getCountryCode());
            GroupMember member = new GroupMember(e164n, GroupMember.Role.GROUP_USER);
            member.setChatJid(groupChatInfo.getRoomUid());
            // Needs a stored group id, so this only works for groups that already exist.
            member.setGroupId(groupChatInfo.getId().longValue());
            getMessagingService().addMember(groupChat, member);
        } else {
            showInfoMessage(R.string.invalid_number);
        }
        resetSearch();
    }

    /**
     * Returns null for null or empty input; otherwise the number is rewritten in the form without
     * a plus, using the user's country code.
     */
    private String normalizeNumber(String number) {
        if (number != null && number.length() != 0) {
            return PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the member rows from the active members; groupContacts is cleared too, because
     * createMemberView appends to it and rows would otherwise repeat.
     */
    private void refreshMembers() {
        contactsLayout.removeAllViews();

        boolean isRtl = getContext().getResources().getBoolean(R.bool.is_rtl);
        groupContacts.clear();

        for (int i = 0; i < groupChatInfo.getActiveMembers().size(); i++) {
            // Each row's view id is its index in the active member list.
            contactsLayout.addView(createMemberView((GroupMember) groupChatInfo.getActiveMembers().get(i), i, isRtl));
        }
    }

    /**
     * Called from onCreateOptionsMenu: a new group shows confirm only, a member sees leave, add
     * and confirm, and a former member sees none of them.
     */
    private void updateMenuVisibility() {
        if (isNewGroup) {
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            if (confirmMenuItem != null) confirmMenuItem.setVisible(true);

        } else {
            if (groupChatInfo.isMember(getUserJid())) {
                leaveGroupLayout.setVisibility(View.VISIBLE);
                addMemberLayout.setVisibility(View.VISIBLE);
                if (confirmMenuItem != null) confirmMenuItem.setVisible(true);

            } else {
                leaveGroupLayout.setVisibility(View.GONE);
                addMemberLayout.setVisibility(View.GONE);
                if (confirmMenuItem != null) confirmMenuItem.setVisible(false);

            }
        }
    }

    /**
     * The mute line is shown only for a stored group the user still belongs to.
     */
    private void updateMuteVisibility() {
        if (isNewGroup || !groupChatInfo.isMember(getUserJid())) {
            muteLayout.setVisibility(View.GONE);
        } else {
            muteLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the add-member search state; in create mode the screen closes, and during name
     * editing only edit mode is left.
     */
    public void resetSearch() {
        if (isNewGroup) {
            closeScreen();

        }

        if (isEditingName) {
            exitEditMode();

            return;
        }

        // This path needs the options menu to have been created, because confirmMenuItem is used
        // without a null check.
        confirmMenuItem.setVisible(false);

        searchEdit.setText("");
        hideKeyboard(searchEdit);
        contactListHolder.setVisibility(View.GONE);
        membersLayout.removeAllViews();
    }

    /**
     * Lets callers know whether name editing is open, for example before handling back.
     */
    public boolean isEditing() {
        return isEditingName;
    }

    /**
     * Rejects empty numbers, numbers the phone utilities cannot normalize, and the number stored
     * under the registered-identity key, each with its own message.
     */
    private boolean isValidNewNumber(String clNumber) {
        if (clNumber == null || clNumber.length() == 0) {
            return false;
        }

        String toSave = PhoneNumbers.toNumberWithoutPlus(clNumber, getCountryCode());

        if (toSave == null) {
            showInfoMessage(R.string.invalid_number);
            return false;
        }

        // The normalized number is compared with the configuration value as plain strings, so both
        // must be in the same form.
        if (toSave.equals(getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
            showInfoMessage(R.string.same_number_as_registred);
            return false;
        }
        return true;
    }

    /**
     * True while the name editor and photo link are shown; it toggles the confirm icon and changes
     * how resetSearch behaves.
     */
    private boolean isEditingName = false;

    /**
     * Swaps the title text for the editor preloaded with the current title, selects it, shows the
     * photo link and the keyboard.
     */
    private void enterEditMode() {
        isEditingName = true;

        groupNameText.setVisibility(View.GONE);
        groupNameEdit.setVisibility(View.VISIBLE);
        groupNameEdit.setText(groupNameText.getText());
        editPhotoText.setVisibility(View.VISIBLE);

        groupNameEdit.requestFocus();
        groupNameEdit.selectAll();

        // The menu may not exist yet; onCreateOptionsMenu applies the confirm icon later when this
        // flag is set.
        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }

        showKeyboard(groupNameEdit);

    }

    /**
     * Restores the read-only title and edit icon, and deletes any camera photo left in the
     * temporary folder.
     */
    private void exitEditMode() {
        isEditingName = false;

        groupNameText.setVisibility(View.VISIBLE);
        editPhotoText.setVisibility(View.INVISIBLE);
        groupNameEdit.setVisibility(View.GONE);
        hideKeyboard(groupNameEdit);
        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.edit_profile);
        }

        // This is the same temporary file startCameraCapture gives the camera, so a photo taken
        // but not saved does not linger.
        File temp = new File(DataManager.groupChatDir + "temp");
        if (temp.exists()) {
            File avatar = new File(temp.getPath() + "/avatar.png");
            if (avatar.exists()) {
                avatar.delete();
            }
        }
    }

    /**
     * Compares trimmed texts, so a name that differs only in outer spaces counts as unchanged.
     */
    private boolean isNameChanged() {
        return !groupNameEdit.getText().toString().trim().equals(groupNameText.getText().toString().trim());
    }

    /**
     * Returns true, so the avatar save step is always attempted.
     */
    private boolean isAvatarChanged() {
        return true;
    }

    /**
     * Shows the trimmed name at once and sends it to the messaging service.
     */
    private void saveGroupName() {
        String newName = groupNameEdit.getText().toString().trim();
        groupNameText.setText(newName);
        getMessagingService().changeGroupName(groupChat, newName);
    }

    /**
     * Writes the picked photo as the room's avatar file, refreshes the on-screen avatar from that
     * file, and uploads it.
     */
    private void saveGroupAvatar(boolean isToSave) {
        if (photoPath == null || PhoneUtils.isNullOrEmpty(photoPath)) {
            return;
        }

        saveAvatarFromPath(photoPath);

        // The cache is cleared first; without it the loader would keep showing the old avatar.
        groupAvatarLoader.removeFromCache(groupChatInfo.getRoomUid());
        groupAvatarLoader.loadGroupAvatar(groupChatInfo.getRoomUid(), groupImage, R.drawable.group_chat_default_avatar_info);

        groupChat.setGroupInfo(groupChatInfo);
        getMessagingService().uploadGroupAvatar(groupChat, isToSave);
    }

    /**
     * Stores a new group and asks the messaging service to create it; without a title it only
     * shows a message.
     */
    private void saveGroup() {
        if (groupNameEdit.getText().toString().length() > 0) {
            groupChatInfo.setTitle(groupNameEdit.getText().toString());
            // Storage creates or returns the conversation for the room uid, which gives the group
            // its stored id.
            groupChat = getStorageService().getOrCreateConversation(groupChatInfo.getRoomUid());

            if (groupChat != null) {
                groupChatInfo.setId(groupChat.getGroupInfo().getId());
                for (int i = 0; i < groupChatInfo.getMembers().size(); i++) {
                    ((GroupMember) groupChatInfo.getMembers().get(i)).setGroupId(groupChat.getGroupInfo().getId().longValue());
                }

                // The size is read before saveGroupAvatar writes the new file, so it reflects an
                // avatar already in the room folder, or 0 when there is none.
                long avatarSize = getAvatarFileSize(groupChatInfo);
                if (avatarSize > 0) {
                    groupChatInfo.setAvatarSize(avatarSize);
                    getStorageService().updateGroup(groupChatInfo);
                }
                saveGroupAvatar(true);
                getStorageService().updateGroup(groupChatInfo);
                groupChat.setGroupInfo(groupChatInfo);
                groupChat.setLastUpdateDate(System.currentTimeMillis());
                groupChat.setGroup(true);
                getStorageService().updateConversation(groupChat);
            }
            Logger.debug("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + groupChat.getJid());
            // The created broadcast that answers this call is what closes the screen and opens the
            // chat.
            getMessagingService().createGroup(groupChat);
        } else {
            showInfoMessage(R.string.set_group_name_text);
        }

    }

    /**
     * Offers two choices: index 0 takes a photo, index 1 opens the in-app gallery; each first
     * checks its permissions.
     */
    private void showPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);

        builder.setItems(new CharSequence[]
                {getString(R.string.take_photo), getString(R.string.choose_photo)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true))
                                    startCameraCapture(cameraRequestCode);
                                break;
                            case 1:
                                if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                                    Intent galleryIntent = new Intent(getActivity(),ZangiImagesGalleryFragmentActivity.class);
                                    galleryIntent.putExtra("com.zalrebex.wisp.IS_FROM_MY_ACCOUNT",true);
                                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // The screen bundle tells the gallery to open on the album
                                    // list.
                                    getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE",ZangiImagesGalleryFragmentActivity.STATE_PHOTO_ALBUMS);
                                    startActivityForResult(galleryIntent, galleryRequestCode);
                                }
                                break;
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * True when the current photoPath came from the camera and false when it came from the
     * gallery.
     */
    boolean cameraPhotoTaken = false;

    /**
     * Asks a camera app to write a photo into the group folder's temporary avatar file;
     * cameraPhotoPath keeps that path for the result.
     */
    private void startCameraCapture(int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        AppInitializer.initialize();
        File photo = new File(DataManager.groupChatDir + "temp");
        // Creates the whole temporary folder chain when missing.
        if (!photo.exists()) {
            photo.mkdirs();
        }
        photo = new File(photo.getPath() + "/avatar.png");

        cameraPhotoPath = photo.getAbsolutePath();

        // A file:// address handed to the camera app throws FileUriExposedException from Android 7 on:
        // the photo goes through the app's FileProvider, with the camera let to write it.
        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", photo));
        // Without this flag the camera app could not write to the content URI it is given.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        cameraIntent.putExtra("return-data", true);
        startActivityForResult(cameraIntent, requestCode);
    }

    /**
     * Turns a gallery or camera result into photoPath and a preview on the group image; any
     * failure, including a bad file, ends in a camera error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pictureData) {
        super.onActivityResult(requestCode, resultCode, pictureData);
        Logger.info(TAG, "onActivityResult");
        try {
            switch (requestCode) {
                case galleryRequestCode:
                    if (resultCode == Activity.RESULT_OK) {
                        // The gallery returns a path string in this extra; it is used directly as
                        // a file path.
                        String uri = pictureData.getStringExtra("com.zalrebex.wisp.PHOTO_URI");
                        Logger.info(TAG, "onActivityResult URI = " + uri);
                        photoPath = uri;

                        Bitmap photo = createThumbnail(photoPath);
                        groupImage.setImageBitmap(prepareAvatarBitmap(photo));
                        cameraPhotoTaken = false;
                    }
                    break;
                case cameraRequestCode:
                    File photo = new File(cameraPhotoPath);
                    Uri contentUri = Uri.fromFile(photo);

                    if (resultCode == Activity.RESULT_OK) {
                        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + cameraPhotoPath);
                        Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        // Going through Uri.fromFile and getPath yields the same file path that
                        // was handed to the camera.
                        photoPath = contentUri.getPath();

                        Bitmap cameraPhoto = createThumbnail(photoPath);
                        groupImage.setImageBitmap(prepareAvatarBitmap(cameraPhoto));
                        cameraPhotoTaken = true;

                    } else {
                        // On cancel or failure the partly written camera file is removed.
                        if (photo.exists())
                            photo.delete();
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error during capture from camera e = " + e.getMessage());
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the picked image into the same 250 pixel thumbnail used for the preview and saves it
     * as the room avatar.
     */
    private void saveAvatarFromPath(String avaPath) {

        saveAvatarFile(groupChatInfo, createThumbnail(avaPath));
    }

    /**
     * Decodes a downsampled bitmap, applies the EXIF rotation, then center-crops it to a 250 by
     * 250 square.
     */
    private Bitmap createThumbnail(String path) {
        int THUMBNAIL_SIZE = 250;

        Bitmap imageBitmap = ProfileManager.decodeSampledBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        String exif = ProfileManager.getExifOrientation(path);
        // The orientation comes back as text; a non-numeric value throws here, which
        // onActivityResult catches.
        int rotation = Integer.parseInt(exif);
        imageBitmap = ProfileManager.rotateBitmap(imageBitmap, rotation);
        // OPTIONS_RECYCLE_INPUT frees the rotated bitmap once the crop is made, so only the
        // returned bitmap may be used afterwards.
        imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return imageBitmap;
    }

    /**
     * Ensures the room's folder under the group chat directory exists; it returns false only when
     * the folder is missing and createIfMissing is false.
     */
    private boolean ensureAvatarDirectory(GroupInfo groupInfo, Boolean createIfMissing) {
        String pathToDirectory = DataManager.groupChatDir + groupInfo.getRoomUid();
        String path = DataManager.groupChatDir + groupInfo.getRoomUid() + "/avatar.png";
        File mediaStorageDir = new File(pathToDirectory);
        if (!mediaStorageDir.exists()) {
            // mkdir creates only the last folder, so the group chat directory itself must already
            // exist.
            if (createIfMissing)
                mediaStorageDir.mkdir();
            else
                return false;
        }

        return true;
    }

    /**
     * Returns the byte size of the room's stored avatar, or 0 when the folder or file is missing.
     */
    private long getAvatarFileSize(GroupInfo groupInfo) {
        long result = 0;
        if (ensureAvatarDirectory(groupInfo, false)) {
            String path = DataManager.groupChatDir + groupInfo.getRoomUid() + "/avatar.png";

            File file = new File(path);
            if (file.exists()) {
                result = file.length();
            }
        }

        return result;
    }

    /**
     * Writes the bitmap to the room's avatar file, replacing any older one; it returns false only
     * when creating the file throws.
     */
    private boolean saveAvatarFile(GroupInfo groupInfo, Bitmap bitmap) {
        AppInitializer.initialize();

        ensureAvatarDirectory(groupInfo, true);

        String path = DataManager.groupChatDir + groupInfo.getRoomUid() + "/avatar.png";
        File file = new File(path);

        // The old file is deleted first so the new bitmap is written into a fresh file.
        if (file.exists()) {
            Logger.debug(TAG, "Avatar overwritten");
            file.delete();
        }

        try {
            file.createNewFile();
            AppInitializer.saveBitmap(path, bitmap);
            Logger.debug(TAG, "Avatar created");
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "Couldnt create file");
            return false;
        }
    }

    /**
     * Builds one member row: a divider line, then a 40dp avatar and a name, with a click handler
     * that opens a chat and a long press that asks to kick the member.
     */
    private LinearLayout createMemberView(final GroupMember member, int id, boolean isRtl) {
        final LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout header = new LinearLayout(getActivity());
        final TextView text = new TextView(getActivity());
        ImageView image = new ImageView(getActivity());
        ImageView line = new ImageView(getActivity());

        layout.setId(id);

        final String memberNumber = member.getMemberJid();
        ZangiContact contact;
        // A member is taken as the user when its jid contains the user's jid; no contact lookup is
        // made for that row.
        final boolean me = member.getMemberJid().contains(getUserJid());
        if (me) {
            contact = null;
        } else {
            contact = getStorageService().getContact(memberNumber);
        }

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(1), 1);
        params.gravity = Gravity.CENTER;
        line.setBackgroundColor(Color.parseColor("#E8E9F0"));
        line.setLayoutParams(lineParams);

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Right-to-left layouts put the margins on the opposite side so the image and text keep
        // their spacing.
        if (isRtl) {
            imgParams.setMargins(0, ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(12));
            textParams.setMargins(0, 0, ScreenUtils.dpToPx(25), 0);
        } else {
            textParams.setMargins(ScreenUtils.dpToPx(10), 0, 0, 0);
            imgParams.setMargins(0, ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(12));
        }
        text.setLayoutParams(textParams);
        image.setLayoutParams(imgParams);

        params.gravity = Gravity.CENTER;

        text.setTextColor(Color.BLACK);
        text.setTextSize(16);

        // Names come from three places in turn: the user's own label, the saved contact, or a
        // profile name with the formatted number as the fallback.
        if (me) {
            text.setText(R.string.me_text);
            loadOwnAvatar(image);
        } else if (contact != null) {
            contact.setAddGroup(true);
            // Every member except the user is added to groupContacts, as a saved contact or as a
            // contact built from the number.
            groupContacts.add(contact);
            text.setText(contact.getName());
            avatarLoader.loadContactAvatar(contact, image, R.drawable.chat_default_avatar);
        } else {
            groupContacts.add(createContactFromNumber(memberNumber));
            Profile profile = App.getInstance().getProfileService().getProfile(ScreenUtils.formatNumber(memberNumber));
            text.setText(ProfileManager.getNameOrDefault(profile, ScreenUtils.formatNumber(memberNumber)));
            avatarLoader.loadAvatar(ScreenUtils.formatNumber(memberNumber), image, R.drawable.chat_default_avatar);
        }

        header.addView(image);
        header.addView(text);

        layout.addView(line);
        layout.addView(header);

        params.setMargins(ScreenUtils.dpToPx(11), 0, 0, 0);

        layout.setLayoutParams(params);

        // The user's own row gets no click handlers, so it cannot open a chat with itself or be
        // kicked.
        if (!me) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChat(memberNumber, text.getText().toString());
                }
            });

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showKickDialog(member);
                    return true;
                }
            });
        }

        return layout;
    }

    /**
     * Shows the user's saved profile picture when the profile says one exists and the file
     * decodes; otherwise the default avatar.
     */
    private void loadOwnAvatar(ImageView avatar) {
        String avaPath = DataManager.profilePictureDir + getUserJid() + "/avatar.png";
        Profile profile = App.getInstance().getProfileService().getCurrentProfile();
        if ((profile != null) && (profile.getImg() != null) && (!profile.getImg().isEmpty()) && (App.getInstance().getProfileService().hasProfileImage(getUserJid(), true))) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at DENSITY_DEFAULT, which is 160 dpi, keeps the bitmap from being scaled up
            // for the screen density.
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

            Bitmap bitmap = BitmapFactory.decodeFile(avaPath, options);
            if (bitmap != null) {
                avatar.setImageBitmap(prepareAvatarBitmap(bitmap));
            } else {
                avatar.setImageResource(R.drawable.chat_default_avatar);
            }

        } else {
            avatar.setImageResource(R.drawable.chat_default_avatar);
        }
    }

    /**
     * Opens a one-to-one chat with a member, reusing its recent entry when there is one and
     * building a new entry from the shown name otherwise.
     */
    private void openChat(String number, String name) {
        number = PhoneNumbers.addPlusPrefix(number);
        RecentItem recent = null;

        List<RecentItem> recents = getRecentService().getRecentItems(false);
        // The match compares against the number with its plus prefix added, so recents must store
        // numbers in that form.
        for (RecentItem item : recents)
            if (item.getNumber().equals(number)) {
                recent = item;
                recent.setNumber(number);
                break;
            }

        if (recent == null) {
            recent = new RecentItem();
            recent.setNumber(number);
            recent.setName(name);
            recent.setDate(System.currentTimeMillis());
        }

        // The recent item is placed both in the shared arguments and in the launch intent.
        MainZangiActivity.getArguments().putSerializable(AppConstants.recentItemKey, recent);

        // The chat screen shows the messaging service's current conversation: the member's chat.
        String jid = PhoneNumbers.toNumberWithoutPlus(number, getCountryCode());
        Conversation chat = getStorageService().getConversationByJid(jid);
        if (chat == null) {
            chat = new Conversation();
            chat.setJid(jid);
            chat.setNumber(jid);
        }
        getMessagingService().setCurrentConversation(chat);

        getScreenService().showActivity(ConversationFragment.class, new Intent().putExtra(AppConstants.recentItemKey, recent), null, false);
    }

    /**
     * Makes a contact that holds only the given number, used as both number, full number and name.
     */
    private ZangiContact createContactFromNumber(String number) {
        ZangiContact contact = new ZangiContact();

        List<ZangiNumber> numList = new ArrayList<ZangiNumber>();
        ZangiNumber num = new ZangiNumber();

        num.setNumber(number);
        num.setFullNumber(number);

        numList.add(num);

        contact.setNumbers(numList);
        contact.setName(number);

        return contact;
    }

    // Creates the view of a newly added contact for the members layout
    private LinearLayout createSelectedContactView(ZangiContact contact, int id) {
        // The chip is a vertical stack of a 40dp avatar over 12sp text, with 3dp margins on the
        // sides.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setId(id);
        layout.setClickable(true);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView contactImage = new ImageView(getActivity());
        TextView text = new TextView(getActivity());
        text.setTextSize(12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(ScreenUtils.dpToPx(3), 0, ScreenUtils.dpToPx(3), 0);

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));

        text.setText(contact.getName());
        avatarLoader.loadContactAvatar(contact, contactImage, R.drawable.chat_default_avatar);

        contactImage.setLayoutParams(imageViewParams);

        layout.addView(contactImage);
        layout.addView(text);

        layout.setLayoutParams(params);

        return layout;
    }

    /**
     * Asks to confirm kicking a member; it does nothing in create mode or when the user is no
     * longer a member.
     */
    private void showKickDialog(final GroupMember member) {
        if (!groupChatInfo.isMember(getUserJid()) || isNewGroup) {
            return;
        }

        final android.support.v7.app.AlertDialog dialog = AlertDialogs.createBuilder(getActivity()).create();

        dialog.setTitle(R.string.kick_dialog_title);
        dialog.setMessage(getResources().getString(R.string.kick_dialog_message));

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.kick_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the group's rows are stored anew (new ids) on each change the server confirms: the kick goes to the member's row as stored now
                GroupMember stored = member;
                // When several stored members share the jid the last one wins; when none match,
                // the member from the row is sent.
                for (GroupMember current : getStorageService().getConversationByJid(groupChatInfo.getRoomUid()).getGroupInfo().getMembers()) {
                    if (current.getMemberJid().equals(member.getMemberJid())) {
                        stored = current;
                    }
                }
                getMessagingService().kickMember(groupChat, stored);
            }
        });

        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * On each change to the search box, runs a contact search for the box's text and keeps the
     * result in filteredContacts.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String query = searchEdit.getText().toString();
            filteredContacts = getStorageService().searchContacts(query, 1, true);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Inflates the confirm item, restores its confirm icon if editing began before the menu
     * existed, and attaches the confirm listener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.group_member_menu, menu);

        // The item is shown here, and updateMenuVisibility may hide it again for former members.
        confirmMenuItem = menu.findItem(R.id.confirm_button).setVisible(true);

        if (isEditingName) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }

        confirmMenuItem.setOnMenuItemClickListener(confirmMenuListener);

        // Runs after confirmMenuItem is set so the visibility rules also cover the menu item.
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * For the confirm item, invites each hand-added number in the order it was added, then resets
     * the search.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.confirm_button:
                for (int i = 0; i < selectedNumbers.size(); i++) {
                    inviteMember(selectedNumbers.get(i));
                }
                resetSearch();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
