/*
 * Shows stored contacts, favorites and a typed-number row in one list, and on chat screens lets
 * the user pick numbers for a new chat or for an existing group. Each search runs on its own
 * thread, which builds the whole row list and posts it to the adapter through uiHandler. A newer
 * search interrupts the older one and replaces it in searchThread. A separate AsyncTask counts
 * zangi contacts to choose between the invite layout and the list, and is gated by the contacts
 * permission and a sync flag. Picked numbers live in selectedNumbers, keyed by ids that are also
 * the view ids of the member chips in the panel.
 */
package com.zalrebex.wisp.screens.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.ZangiMainApplication;
import com.zalrebex.wisp.adapter.AlertDialogAdapter;
import com.zalrebex.wisp.adapter.ContactTabAdapter;
import com.zalrebex.wisp.enums.FavoritesScreenMode;
import com.zalrebex.wisp.listeners.ResultCallback;
import com.zalrebex.wisp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.avatars.AvatarLoader;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.GroupMembersActivity;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsFragment extends BaseScreenFragment {
    private static String TAG = ContactsFragment.class.getCanonicalName();
    /**
     * Set from the last search that reached the UI thread: zangi or all for an empty query,
     * depending on zangiFilter, and search for any other query. The receivers and the
     * remove-favorite dialog branch on it, and in zangi mode they also schedule a contact load.
     */
    private ContactsFragment.ListMode listMode;
    private TextView abcLetterView;
    private RelativeLayout abcLetterContainer;
    private ListView contactListView;
    private MenuItem searchItem;
    private MenuItem confirmItem;
    private LinearLayout inviteLayout;
    private LinearLayout contactsListHolder;
    private LinearLayout permissionLayout;
    private Button permissionSettingsButton;
    private LinearLayout loaderBar;
    private LinearLayout progressLayout;
    private ImageLoader imageLoader;
    private ContactTabAdapter contactAdapter;
    /**
     * Passed to every storage search. It starts at 1 and resetToZangi puts it back to 1;
     * reloadContacts sets it to 0. On the contacts tab, 1 limits favorites to ZANGI and 0 widens
     * them to ALL. openAddToFavorites maps it to the matching favorites screen mode.
     */
    private int zangiFilter;
    /**
     * One-shot timer, used only while sync is not yet done. The task it runs cancels and clears it
     * after starting the load, and reloadContacts also cancels it.
     */
    private NamedTimer checkingTimer;
    /**
     * The count task started most recently. It is cancelled before a new one starts and on
     * destroy.
     */
    private AsyncTask loadTask;
    private BroadcastReceiver loadFailedReceiver;
    private BroadcastReceiver loaderShowReceiver;
    private BroadcastReceiver favoriteAddReceiver;
    private BroadcastReceiver contactUpdateReceiver;
    private Handler uiHandler;
    /**
     * The search started most recently. A finished search hands its rows to the adapter only while
     * it is still this thread.
     */
    private Thread searchThread;
    private ContactsFragment.ContactsPurpose screenType;
    /**
     * On GROUP_INFO the confirm action casts this to a Conversation, so callers must pass one for
     * that purpose.
     */
    private Object chatTarget;
    private LinearLayout groupMembersLayout;
    private HorizontalScrollView membersScrollView;
    private ConversationActivity.HeaderCallback conversationCallback;
    /**
     * Keys come from idCounter and equal the ids of the member chips in groupMembersLayout, so
     * removing a number means finding its key first and then removing the view with that id.
     */
    private Map<Integer, ZangiNumber> selectedNumbers;
    /**
     * Filled by collectZangiNumbers with the extId of each number's owning contact. On GROUP_INFO,
     * contacts holding any of these numbers are left out of the list.
     */
    private List<ZangiNumber> zangiNumbers;
    private float searchTextSize;
    ContactsFragment.FavoriteActionListener favoriteListener;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Values are handed out by addAndGet(1), so the first key is 1 and 0 is never a key.
     */
    private AtomicInteger idCounter;
    /**
     * True while the member panel slide runs. onItemSelected ignores taps until onAnimationEnd
     * clears it.
     */
    boolean animating;
    private AvatarLoader avatarLoader;
    /**
     * Set to 50 in onCreateView; toggleGroupMember refuses to add once selectedNumbers holds this
     * many.
     */
    int groupMemberLimit;
    /**
     * When set, tapping a row or favorite hands its result to this callback instead of opening the
     * contact detail screen.
     */
    ResultCallback selectionListener;
    MenuItem.OnMenuItemClickListener confirmClickListener;

    /**
     * Defaults make this a contacts tab with the zangi-only filter and the zangi list mode. Chat
     * screens change the purpose through setScreenType before the view is built.
     */
    public ContactsFragment() {
        this.listMode = ContactsFragment.ListMode.zangi;
        this.zangiFilter = 1;
        this.screenType = ContactsFragment.ContactsPurpose.CONTACTS_TAB;
        this.chatTarget = null;
        this.uiHandler = new Handler();
        this.selectedNumbers = new HashMap<>();
        this.zangiNumbers = new ArrayList<>();
        this.searchTextSize = 18.0F;
        this.favoriteListener = new ContactsFragment.FavoriteActionListener() {
            @Override
            public void onFavoriteLongClick(ZangiFavoriteNumber favorite) {
                ContactsFragment.this.showRemoveFavoriteDialog(favorite);
            }

            @Override
            public void onFavoriteClick(ZangiFavoriteNumber favorite) {
                // On the three picking purposes, and only when CONTACT_SELECTION_ENABLED is on, a
                // tap toggles the favorite's number in the selection and nothing else happens.
                Long contactId;
                if (AppConstants.CONTACT_SELECTION_ENABLED) {
                    switch (ContactsFragment.this.screenType) {
                        case SINGLE_CHAT:
                        case GROUP_CHAT:
                        case GROUP_INFO:
                            ContactsFragment.this.onItemSelected(favorite);
                            return;
                    }
                }

                // On any other purpose the favorite stands for its contact, so the contact's extId
                // goes to the selection callback, or to the detail screen when there is no
                // callback.
                contactId = favorite.getContactExtId();
                if (ContactsFragment.this.selectionListener != null) {
                    ContactsFragment.this.selectionListener.onResult(contactId);
                } else {
                    ContactsFragment.this.openContactDetail(contactId);
                }

            }
        };
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            // Taps on header, invite, divider or ABC rows find none of the three objects, so extId
            // stays null. The callback then receives null, and no detail screen opens.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ContactWrapper contactWrapper = (ContactWrapper) ContactsFragment.this.contactAdapter.getItem(position);
                Object extId = null;
                if (AppConstants.CONTACT_SELECTION_ENABLED) {
                    switch (ContactsFragment.this.screenType) {
                        case SINGLE_CHAT:
                        case GROUP_CHAT:
                        case GROUP_INFO:
                            ContactsFragment.this.onItemSelected(contactWrapper);
                            return;
                    }
                }

                // The id is read from whichever object the row carries: a contact's extId, a
                // favorite's contact extId, or the raw text of the not-found row.
                if (contactWrapper.getContactObj() != null) {
                    extId = contactWrapper.getContactObj().getExtId();
                } else if (contactWrapper.getFavoriteObj() != null) {
                    extId = contactWrapper.getFavoriteObj().getContactExtId();
                } else if (contactWrapper.getNotFoundObj() != null) {
                    extId = contactWrapper.getNotFoundObj();
                }

                // Only a Long opens the detail screen. The not-found row's text goes to the
                // callback when one is set and is otherwise dropped.
                if (ContactsFragment.this.selectionListener != null) {
                    ContactsFragment.this.selectionListener.onResult(extId);
                } else if (extId instanceof Long) {
                    ContactsFragment.this.openContactDetail((Long) extId);
                }

            }
        };
        this.idCounter = new AtomicInteger();
        this.animating = false;
        this.avatarLoader = null;
        this.setScreenTag(TAG);
        this.setScreenType(BaseScreenFragment.ScreenType.TAB_CONTACTS);
    }

    /**
     * Binds the views and builds the adapter from the current screenType, so setScreenType must
     * come before this. It then starts an empty-query search and moves the member panel to suit
     * the purpose.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "OnCreateView");
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        this.loaderBar = (LinearLayout) view.findViewById(R.id.loader_bar);
        this.contactListView = (ListView) view.findViewById(R.id.contact_list_view);
        this.abcLetterView = (TextView) view.findViewById(R.id.abc_letter);
        this.abcLetterContainer = (RelativeLayout) view.findViewById(R.id.abc_letter_conteiner);
        this.inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout);
        this.permissionLayout = (LinearLayout) view.findViewById(R.id.contacts_permission_layout);
        this.contactsListHolder = (LinearLayout) view.findViewById(R.id.contacts_list_view_holder);
        this.permissionSettingsButton = (Button) view.findViewById(R.id.permission_settings_button);
        this.groupMembersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        this.membersScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        // AvatarLoader draws the avatars on member chips; imageLoader is the one the scroll
        // listener pauses while flinging.
        this.avatarLoader = new AvatarLoader(this.getActivity(), 0);
        this.progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        this.permissionSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZangiMainApplication.startAppPermissionActivity(ContactsFragment.this.getActivity());
            }
        });
        this.imageLoader = ImageLoader.create(this.getActivity(), ViewUtils.getImageSize(this.getActivity()), R.drawable.chat_default_avatar);
        // The adapter receives screenType only here, so changing the purpose after this point does
        // not reach it.
        this.contactAdapter = new ContactTabAdapter(this, this.getActivity(), this.screenType);
        this.contactListView.setAdapter(this.contactAdapter);
        // The search is asynchronous: the rows arrive later through uiHandler, once this view and
        // its adapter exist.
        this.searchContacts("");
        this.groupMemberLimit = 50;
        // Single and group chat shift the member panel only while nothing is selected yet. Group
        // info always shifts it and makes it visible. The tab and forward screens hide it.
        switch (this.screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
                if (this.selectedNumbers.size() == 0) {
                    this.showGroupMembersPanel();
                }
                break;
            case GROUP_INFO:
                this.showGroupMembersPanel();
                this.groupMembersLayout.setVisibility(View.VISIBLE);
                break;
            default:
                this.groupMembersLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Wires the list, creates the four broadcast receivers and the confirm listener, and registers
     * two of the receivers for the view's lifetime.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "!!!!!onViewCreated");
        this.contactListView.setOnItemClickListener(this.itemClickListener);
        this.contactListView.setVisibility(View.VISIBLE);
        this.contactListView.setFastScrollEnabled(true);
        // setNestedScrollingEnabled on ListView exists only from Lollipop on, so older devices
        // skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.contactListView.setNestedScrollingEnabled(true);
        }

        // The zangi case has no break. In zangi mode a load is scheduled for 500 ms later, and
        // then, as in every mode, the current query is searched again, the rows are redrawn and
        // the loader bar is hidden.
        this.loadFailedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.d(ContactsFragment.TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                switch (ContactsFragment.this.listMode) {
                    case zangi:
                        ContactsFragment.this.scheduleContactLoad(500L);
                    default:
                        ContactsFragment.this.searchContacts(ContactsFragment.this.getSearchQuery());
                        ContactsFragment.this.contactListView.invalidateViews();
                        ContactsFragment.this.loaderBar.setVisibility(View.GONE);
                }
            }
        };
        // A favorite was added elsewhere, so the current query is searched again to pick up the
        // new favorite rows.
        this.favoriteAddReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                ContactsFragment.this.searchContacts(ContactsFragment.this.getSearchQuery());
            }
        };
        // Shows the loader bar; the load-failed and contact-update receivers hide it again.
        this.loaderShowReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                ContactsFragment.this.loaderBar.setVisibility(View.VISIBLE);
            }
        };
        // A -1 default marks a broadcast that names no contact. Any id of 0 or more first has its
        // own row rebound, and then the whole list is reloaded as in the load-failed receiver.
        this.contactUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Long updatedContactExtId = intent.getLongExtra("com.zalrebex.wisp.updatedcontactextid", -1L);
                Logger.d(ContactsFragment.TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactExtId);
                if (updatedContactExtId > -1L) {
                    ContactsFragment.this.refreshRow(updatedContactExtId);
                }

                // Falls through as well: zangi mode schedules a load and then re-searches like
                // every other mode.
                switch (ContactsFragment.this.listMode) {
                    case zangi:
                        ContactsFragment.this.scheduleContactLoad(500L);
                    default:
                        ContactsFragment.this.searchContacts(ContactsFragment.this.getSearchQuery());
                        ContactsFragment.this.contactListView.invalidateViews();
                        ContactsFragment.this.loaderBar.setVisibility(View.GONE);
                }
            }
        };
        // Acts only on the picking purposes; the tab and forward screens return false without
        // doing anything. Every path returns false.
        this.confirmClickListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (ContactsFragment.this.screenType) {
                    default:
                        return false;
                    case SINGLE_CHAT:
                    case GROUP_CHAT:
                        // With exactly one number, its raw value goes to the selection callback,
                        // which must be set for anything to happen.
                        if (ContactsFragment.this.selectedNumbers.size() == 1) {
                            String number = ContactsFragment.this.selectedNumbers.values().iterator().next().getNumber();
                            if (ContactsFragment.this.selectionListener != null && number != null) {
                                ContactsFragment.this.selectionListener.onResult(number);
                            }
                        } else if (ContactsFragment.this.selectedNumbers.size() > 1) {
                            // Two or more numbers start a group: each is converted with
                            // toDigitsOrOriginal and the list goes to GroupMembersActivity as a
                            // Serializable extra.
                            List numbers = new ArrayList();
                            Iterator iterator = ContactsFragment.this.selectedNumbers.values().iterator();

                            while (iterator.hasNext()) {
                                ZangiNumber zangiNumber = (ZangiNumber) iterator.next();
                                // GroupMembersFragment reads the extra as the members' numbers
                                // (strings), in the international form group members are kept in.
                                numbers.add(PhoneNumbers.toDigitsOrOriginal(zangiNumber.getNumber(), ContactsFragment.this.getCountryCode()));
                            }

                            Intent intent = new Intent(ZangiMainApplication.getContext(), GroupMembersActivity.class);
                            intent.putExtra("com.zalrebex.wisp.GET_GROUP_CHAT_NUMBERS", (Serializable) numbers);
                            ContactsFragment.this.startActivity(intent);
                        } else {
                            // Nothing selected yet, so the user is asked to enter a number.
                            ContactsFragment.this.showInfoMessage(R.string.enter_contact_number);
                        }
                        break;
                    case GROUP_INFO:
                        // Adds every selected number to the group of the open conversation
                        if (ContactsFragment.this.chatTarget != null) {
                            // With no chatTarget the action does nothing. A one-to-one
                            // conversation just closes the screen.
                            Conversation conversation = (Conversation) ContactsFragment.this.chatTarget;
                            if (!conversation.isGroup()) {
                                ContactsFragment.this.closeScreen();
                            } else {
                                GroupInfo groupInfo = conversation.getGroupInfo();
                                Iterator iterator = ContactsFragment.this.selectedNumbers.values().iterator();

                                while (iterator.hasNext()) {
                                    ZangiNumber zangiNumber = (ZangiNumber) iterator.next();
                                    // A number that cannot be turned into its plus-less full form
                                    // is reported as invalid and skipped; the loop goes on with
                                    // the remaining numbers.
                                    String memberNumber = PhoneNumbers.toNumberWithoutPlus(zangiNumber.getNumber(), ContactsFragment.this.getCountryCode());
                                    if (memberNumber != null) {
                                        memberNumber = PhoneNumbers.toDigitsOrOriginal(memberNumber, ContactsFragment.this.getCountryCode());
                                        // Each new member joins as a plain group user, tied to the
                                        // group's room uid and numeric id before the messaging
                                        // service adds it.
                                        GroupMember groupMember = new GroupMember(memberNumber, GroupMember.Role.GROUP_USER);
                                        groupMember.setChatJid(groupInfo.getRoomUid());
                                        groupMember.setGroupId(groupInfo.getId().longValue());
                                        App.getInstance().getMessagingService().addMember(conversation, groupMember);
                                    } else {
                                        ContactsFragment.this.showInfoMessage(R.string.invalid_number);
                                    }
                                }

                                // The screen closes once every selected number has been tried,
                                // whether or not some were invalid.
                                ContactsFragment.this.closeScreen();
                                return false;
                            }
                        }
                }

                return false;
            }
        };
        // These two receivers stay registered from view creation until onDestroyView. The load-failed
        // and loader receivers are instead tied to onResume and onPause.
        this.getActivity().registerReceiver(this.favoriteAddReceiver, new IntentFilter("com.zalrebex.wisp.favoriteAdd"));
        this.getActivity().registerReceiver(this.contactUpdateReceiver, new IntentFilter("com.zalrebex.wisp.updateContactListUI"));
    }

    /**
     * Adds the scroll listener that pauses image loading while flinging and keeps the floating
     * index letter matched to the top row.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image work pauses only during a fling and resumes on any other state; onPause
                // also resumes it so a fling cannot leave it stuck.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    ContactsFragment.this.imageLoader.setPauseWork(true);
                } else {
                    ContactsFragment.this.imageLoader.setPauseWork(false);
                }

                switch (scrollState) {
                    // A finger drag hides the keyboard of the search field. searchItem is filled
                    // in by onCreateOptionsMenu.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ContactsFragment.this.hideKeyboard(ContactsFragment.this.searchItem.getActionView());
                    default:
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty adapter gives 0 < 0, so the letter is left alone. Otherwise the letter
                // shows only when the top row is a contact whose index letter is neither empty nor
                // a single space.
                if (firstVisibleItem < totalItemCount) {
                    ContactWrapper item = (ContactWrapper) view.getAdapter().getItem(firstVisibleItem);
                    ZangiContact contact = item.getContactObj();
                    if (contact != null) {
                        String letter = item.getIndexLetter();
                        if (!letter.isEmpty() && !letter.equals(" ")) {
                            ContactsFragment.this.abcLetterView.setText(letter);
                            ContactsFragment.this.abcLetterContainer.setVisibility(View.VISIBLE);
                        } else {
                            ContactsFragment.this.abcLetterContainer.setVisibility(View.GONE);
                        }
                    } else {
                        ContactsFragment.this.abcLetterContainer.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    /**
     * Builds the search field and confirm button, then styles them per purpose. The picking
     * purposes open the search at once and refresh the conversation bar.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
        this.searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) this.searchItem.getActionView();
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The search frame's side margins are set to zero and its params are reused for the text
        // field, so the text spans the full width; if the frame is not found only the padding is
        // changed.
        if (searchFrame != null) {
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) searchFrame.getLayoutParams();
            layoutParam.setMargins(0, layoutParam.topMargin, 0, layoutParam.bottomMargin);
            searchText.setLayoutParams(layoutParam);
        }

        searchText.setPadding(0, searchText.getPaddingTop(), 0, searchText.getPaddingBottom());
        searchText.setTextColor(this.getResources().getColor(R.color.color_white));
        searchText.setHintTextColor(this.getResources().getColor(R.color.color_white_trans_9));
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.searchTextSize);
        // Every keystroke runs a fresh search; submitting does nothing extra and returns false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                ContactsFragment.this.searchContacts(newText);
                return false;
            }
        });
        this.confirmItem = menu.findItem(R.id.confirm_button);
        this.confirmItem.setOnMenuItemClickListener(this.confirmClickListener);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
        // SINGLE_CHAT, GROUP_CHAT and GROUP_INFO apply the same dark text colors, icon and hint.
        // The tab and forward screens hide the confirm button and use the plain search hint.
        switch (this.screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
                searchText.setTextColor(this.getResources().getColor(R.color.def_text_color));
                searchText.setHintTextColor(this.getResources().getColor(R.color.def_text_color_2));
                this.searchItem.setIcon(R.drawable.search_button);
                searchText.setHint(R.string.enter_name_or_number);
                this.updateConversationBar();
                this.expandSearch();
                break;
            case GROUP_INFO:
                searchText.setTextColor(this.getResources().getColor(R.color.def_text_color));
                searchText.setHintTextColor(this.getResources().getColor(R.color.def_text_color_2));
                this.searchItem.setIcon(R.drawable.search_button);
                searchText.setHint(R.string.enter_name_or_number);
                this.updateConversationBar();
                this.expandSearch();
                break;
            case FORWARD_SCREEN:
            default:
                this.confirmItem.setVisible(false);
                searchText.setHint(R.string.search);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Registers the two receivers that onPause unregisters. In zangi mode a contact load is
     * scheduled 3 s later, which scheduleContactLoad honors only on the contacts tab.
     */
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
        this.getActivity().registerReceiver(this.loadFailedReceiver, new IntentFilter("com.zalrebex.wisp.info_contact_load_failed"));
        this.getActivity().registerReceiver(this.loaderShowReceiver, new IntentFilter("com.zalrebex.wisp.contact_show_loader"));
        if (this.listMode == ContactsFragment.ListMode.zangi) {
            this.scheduleContactLoad(3000L);
        }

    }

    /**
     * Collapses an open search and unregisters the receivers that onResume registered; the other
     * two stay registered until onDestroyView.
     */
    public void onPause() {
        super.onPause();
        this.imageLoader.setPauseWork(false);
        Logger.d(TAG, "!!! onPause");
        if (this.isSearchExpanded()) {
            this.collapseSearch();
        }

        this.getActivity().unregisterReceiver(this.loadFailedReceiver);
        this.getActivity().unregisterReceiver(this.loaderShowReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * False before the menu exists, since searchItem is still null then.
     */
    public boolean isSearchExpanded() {
        return this.searchItem != null && MenuItemCompat.isActionViewExpanded(this.searchItem);
    }

    /**
     * Returns an empty string before the menu is created or when the action view is not a
     * SearchView, so callers always get a non-null query.
     */
    public String getSearchQuery() {
        if (this.searchItem != null && this.searchItem.getActionView() != null && this.searchItem.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) this.searchItem.getActionView();
            return searchView.getQuery().toString();
        } else {
            return "";
        }
    }

    public boolean collapseSearch() {
        return this.searchItem != null && MenuItemCompat.collapseActionView(this.searchItem);
    }

    public boolean expandSearch() {
        return this.searchItem != null && MenuItemCompat.expandActionView(this.searchItem);
    }

    /**
     * Must be called before onCreateView, because the adapter, the member panel and the menu are
     * all set up from screenType.
     */
    public void setScreenType(ContactsFragment.ContactsPurpose screenType, Object chatTarget) {
        this.screenType = screenType;
        this.chatTarget = chatTarget;
    }

    private void cancelLoadTask() {
        if (this.loadTask != null && !this.loadTask.isCancelled()) {
            // cancel(false) does not interrupt a running count. AsyncTask then calls onCancelled
            // instead of onPostExecute, so a cancelled count never changes the layout.
            this.loadTask.cancel(false);
        }

    }

    /**
     * Only one count task matters at a time: the previous one is cancelled before the next one
     * starts.
     */
    public void startContactLoad() {
        this.cancelLoadTask();
        loadTask = new ContactLoadTask().execute(new Void[0]);

    }

    /**
     * Drops any pending timed load, leaves the invite layout if it is showing, and searches all
     * contacts by setting zangiFilter to 0.
     */
    public void reloadContacts() {
        if (this.checkingTimer != null) {
            this.checkingTimer.cancel();
            this.checkingTimer = null;
        }

        if (this.inviteLayout.getVisibility() == View.VISIBLE) {
            this.showContactList();
        }

        this.zangiFilter = 0;
        this.searchContacts(this.getSearchQuery());
    }

    /**
     * These three helpers each set the visibility of the list, the permission layout and the
     * invite layout together; the invite helper leaves the list's visibility alone.
     */
    private void showPermissionDenied() {
        this.contactListView.setVisibility(View.GONE);
        this.permissionLayout.setVisibility(View.VISIBLE);
        this.inviteLayout.setVisibility(View.GONE);
    }

    private void showInviteLayout() {
        this.permissionLayout.setVisibility(View.GONE);
        this.inviteLayout.setVisibility(View.VISIBLE);
    }

    private void showContactList() {
        this.contactListView.setVisibility(View.VISIBLE);
        this.permissionLayout.setVisibility(View.GONE);
        this.inviteLayout.setVisibility(View.GONE);
    }

    /**
     * Works only on the contacts tab. Without the contacts permission it shows the permission
     * layout. Before sync is done it waits delay milliseconds on a timer, replacing any pending
     * timer. After sync it counts at once.
     */
    private void scheduleContactLoad(long delay) {
        if (this.screenType.ordinal() == ContactsFragment.ContactsPurpose.CONTACTS_TAB.ordinal()) {
            if (!ZangiMainApplication.haveContactsPermission(this.getActivity(), false)) {
                this.showPermissionDenied();
            } else if (!this.getConfigurationService().getBoolean(AppConstants.syncDoneKey, false)) {
                if (this.checkingTimer != null) {
                    this.checkingTimer.cancel();
                }
                this.checkingTimer = new NamedTimer("CHECKING TIMER");
                this.checkingTimer.schedule(this.createCheckingTimerTask(), delay);
            } else {
                this.startContactLoad();
            }
        }

    }

    private void updateListLayout(int zangiCount) {
        // The invite layout is shown only when the zangi list has no contacts
        boolean showInvite = zangiCount == 0 & this.listMode == ContactsFragment.ListMode.zangi;
        if (showInvite) {
            this.showInviteLayout();
        } else {
            this.showContactList();
        }

    }

    /**
     * Runs on the timer's thread. It starts the count and then cancels and clears the timer, so
     * the next schedule call creates a new one.
     */
    private TimerTask createCheckingTimerTask() {
        return new TimerTask() {
            public void run() {
                ContactsFragment.this.startContactLoad();
                if (ContactsFragment.this.checkingTimer != null) {
                    ContactsFragment.this.checkingTimer.cancel();
                    ContactsFragment.this.checkingTimer = null;
                }

            }
        };
    }

    /**
     * Returns to the zangi-only filter, searches the current query again and schedules a count 500
     * ms later.
     */
    public void resetToZangi() {
        this.zangiFilter = 1;
        this.searchContacts(this.getSearchQuery());
        this.scheduleContactLoad(500L);
    }

    /**
     * Interrupting only marks the old thread; its storage query still runs, but the checks before
     * and after posting stop it from updating the list.
     */
    private void cancelSearchThread() {
        if (this.searchThread != null && !this.searchThread.isInterrupted()) {
            this.searchThread.interrupt();
        }

    }

    /**
     * query must be non-null: a null throws inside the thread, where the catch only logs it. Rows
     * are built on a background thread and handed to the adapter on the UI thread.
     */
    public void searchContacts(final String query) {
        this.cancelSearchThread();
        this.searchThread = new Thread(new Runnable() {
            public void run() {
                try {
                    boolean haveFavorite = false;
                    // Searches storage with the current zangiFilter; the contacts come back in
                    // storage order and are wrapped one row per contact.
                    List<ZangiContact> filteredContacts = ContactsFragment.getStorageService().searchContacts(query, ContactsFragment.this.zangiFilter, false);
                    final List<ContactWrapper> wrappedContacts = ContactsFragment.wrapContacts(filteredContacts);
                    boolean haveContacts = !filteredContacts.isEmpty();
                    boolean haveQuery = !query.isEmpty();
                    // Every purpose except CONTACTS_TAB counts as a picking screen here, including
                    // FORWARD_SCREEN.
                    boolean isSelectionScreen = ContactsFragment.this.screenType.ordinal() == ContactsFragment.ContactsPurpose.SINGLE_CHAT.ordinal() || ContactsFragment.this.screenType.ordinal() == ContactsFragment.ContactsPurpose.GROUP_CHAT.ordinal() || ContactsFragment.this.screenType.ordinal() == ContactsFragment.ContactsPurpose.GROUP_INFO.ordinal() || ContactsFragment.this.screenType.ordinal() == ContactsFragment.ContactsPurpose.FORWARD_SCREEN.ordinal();
                    // On picking screens, a query with no matching contact adds one row carrying
                    // the typed text, so a raw number can still be picked.
                    if (isSelectionScreen && haveQuery && !haveContacts) {
                        ContactWrapper notFoundRow = new ContactWrapper();
                        notFoundRow.setNotFoundObj(query);
                        wrappedContacts.add(notFoundRow);
                    }

                    // Runs before any header rows are inserted, so first-in-group flags depend
                    // only on the contact rows and the not-found row.
                    ContactsFragment.this.markFirstInGroup(wrappedContacts);
                    if (haveContacts) {
                        ContactWrapper abcRow = new ContactWrapper();
                        abcRow.setABCObj();
                        wrappedContacts.add(0, abcRow);
                    }

                    // Rows are inserted at index 0 one after another, so the final order is the
                    // reverse of insertion: header (tab only), invite, favorite divider (only with
                    // favorites), favorites, favorite sublist row, ABC row (only with contacts),
                    // contacts, and the not-found row.
                    if (!haveQuery) {
                        // Picking screens always list zangi favorites. The tab lists zangi
                        // favorites for filter 1 and all favorites for filter 0.
                        ContactType filter = isSelectionScreen ? ContactType.ZANGI : ContactsFragment.this.zangiFilter == 1 ? ContactType.ZANGI : ContactType.ALL;
                        SortedSet<ZangiFavoriteNumber> favoriteSet = MainApp.getInstance().getStorageService().getFavoriteNumbers(filter);
                        haveFavorite = favoriteSet.size() > 0;
                        List<ContactWrapper> favoriteList = new ArrayList<>();
                        for (ZangiFavoriteNumber number : favoriteSet) {
                            ContactWrapper wrapper = new ContactWrapper();
                            wrapper.setFavoriteObj(number);
                            favoriteList.add(wrapper);
                        }

                        ContactWrapper subList = new ContactWrapper();
                        subList.setSubListFavorite();
                        wrappedContacts.add(0, subList);
                        // addAll at index 0 keeps the favorites in the sorted set's order, ahead
                        // of the favorite sublist row.
                        wrappedContacts.addAll(0, favoriteList);
                        if (haveFavorite) {
                            ContactWrapper divider = new ContactWrapper();
                            divider.setFavoriteDivider();
                            wrappedContacts.add(0, divider);
                        }
                    }

                    ContactWrapper invite = new ContactWrapper();
                    invite.setSubListInvite();
                    wrappedContacts.add(0, invite);
                    if (!isSelectionScreen) {
                        ContactWrapper headerRow = new ContactWrapper();
                        headerRow.setHeaderObj();
                        wrappedContacts.add(0, headerRow);
                    } else {
                        // On picking screens this drops or flags rows for contacts already in the
                        // group or already picked before the rows reach the adapter.
                        ContactsFragment.this.removeOrMarkAdded(wrappedContacts);
                    }

                    // This search's own thread: a newer search interrupts it and takes its place.
                    final Thread thisSearch = Thread.currentThread();
                    // This thread is skipped if it was interrupted or the fragment lost its
                    // activity, so a superseded search posts nothing.
                    if (!thisSearch.isInterrupted() && ContactsFragment.this.getActivity() != null && ContactsFragment.this.uiHandler != null) {
                        final boolean finalHaveFavorite = haveFavorite;
                        ContactsFragment.this.uiHandler.post(new Runnable() {
                            public void run() {
                                // Checked again on the UI thread because the fragment may have
                                // detached, or a newer search started, between the post and this run.
                                if (ContactsFragment.this.searchThread == thisSearch && ContactsFragment.this.getActivity() != null) {
                                    ContactsFragment.this.updateAdapter(wrappedContacts, query, finalHaveFavorite);
                                    // listMode changes only when these rows are shown: an empty
                                    // query gives all for filter 0 or zangi for filter 1, and any
                                    // other query gives search.
                                    ContactsFragment.this.listMode = query.isEmpty() ? (ContactsFragment.this.zangiFilter == 0 ? ContactsFragment.ListMode.all : ContactsFragment.ListMode.zangi) : ContactsFragment.ListMode.search;
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.e(ContactsFragment.TAG, "SearchContactThread " + e.toString());
                }

            }
        });
        this.searchThread.setPriority(Thread.NORM_PRIORITY);
        this.searchThread.setName("SearchContactThread");
        this.searchThread.start();
    }

    /**
     * Flags a row as first in its group when its index letter differs, ignoring case, from the row
     * before. For letters A, a, B the flags are true, false, true. Every row must have a non-null
     * index letter.
     */
    public void markFirstInGroup(List<ContactWrapper> contactWrappers) {
        for (int i = 0; i < contactWrappers.size(); ++i) {
            if (i == 0) {
                contactWrappers.get(i).setIsFirstInGroup(true);
            } else if (contactWrappers.get(i - 1).getIndexLetter().equalsIgnoreCase(contactWrappers.get(i).getIndexLetter())) {
                contactWrappers.get(i).setIsFirstInGroup(false);
            } else {
                contactWrappers.get(i).setIsFirstInGroup(true);
            }
        }

    }

    /**
     * Asks whether to remove the favorite. Removal updates local storage at once, clears the
     * favorite on the server on a background thread, and then reloads the list.
     */
    public void showRemoveFavoriteDialog(final ZangiFavoriteNumber favorite) {
        AlertDialog.Builder dialogBuilder = AlertDialogs.createBuilder(this.getActivity());
        dialogBuilder.setTitle(R.string.favorites);
        dialogBuilder.setMessage(R.string.favorite_long_click_text);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A favorite without a number is left alone even after the user presses remove.
                if (favorite != null && favorite.getNumber() != null) {
                    ContactsFragment.getContactService().removeFavorite(favorite);
                    // The contact is looked up on the UI thread before the thread starts, and
                    // addToFavorite with false is then sent for it on the network.
                    final ZangiContact contact = ContactsFragment.getStorageService().getContactById(Long.valueOf(favorite.getContactExtId()));
                    (new Thread("ContactFavorite") {
                        public void run() {
                            try {
                                ServiceResult<String> result = NetworkService.getInstance().addToFavorite(contact, false);
                                // The success broadcast goes out only for an OK server result; an
                                // IOException is only logged, and the local removal stays.
                                if (result != null && result.isOk()) {
                                    ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.info_contact_delete_favorite_success"));
                                }
                            } catch (IOException e) {
                                Logger.exception(ContactsFragment.TAG, e.getMessage(), e);
                            }

                        }
                    }).start();
                    // Another fall-through: zangi mode schedules a count 500 ms later, and every
                    // mode searches the current query again.
                    switch (ContactsFragment.this.listMode) {
                        case zangi:
                            ContactsFragment.this.scheduleContactLoad(500L);
                        default:
                            ContactsFragment.this.searchContacts(ContactsFragment.this.getSearchQuery());
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        AlertDialogs.applyStyle(alertDialog);
    }

    /**
     * Rebinds the on-screen row of one contact so an updated name or avatar shows without waiting
     * for the full reload.
     */
    public void refreshRow(Long contactId) {
        // getChildAt counts only the rows now on screen, so the adapter position is shifted by the
        // first visible position. A row scrolled off screen gives an out-of-range index, for which
        // getChildAt returns null and nothing is redrawn.
        int index = this.contactAdapter.getItemPosition(contactId) - this.contactListView.getFirstVisiblePosition();
        View row = this.contactListView.getChildAt(index);
        if (row != null) {
            // Clearing the tag makes the adapter treat the row as new when it rebinds it.
            row.setTag(null);
            this.contactAdapter.getView(index, row, null);
            this.contactAdapter.notifyDataSetChanged();
        }

    }

    public ContactsFragment.FavoriteActionListener getFavoriteListener() {
        return this.favoriteListener;
    }

    public void finishScreen() {
        this.closeActivity();
    }

    public void openAddToFavorites() {
        Intent intent = new Intent();
        // The add-to-favorites screen opens in zangi or all mode to match zangiFilter.
        intent.putExtra(AppConstants.FAVORITES_LOAD_TYPE, this.zangiFilter == 1 ? FavoritesScreenMode.ADD_TO_FAVORITES_ZANGI : FavoritesScreenMode.ADD_TO_FAVORITES_All);
        MainApp.getInstance().getScreenService().showActivity(AddToFavoritesScreen.class, intent, null, false);
    }

    public int getZangiFilter() {
        return this.zangiFilter;
    }

    public void setSelectionListener(ResultCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Returns the first key whose number equals the given one. A miss returns 0, which idCounter
     * never hands out.
     */
    private static int findKeyForNumber(Map<Integer, ZangiNumber> map, ZangiNumber number) {
        for (Map.Entry<Integer, ZangiNumber> entry : map.entrySet()) {
            if (number.equals(entry.getValue())) {
                return entry.getKey().intValue();
            }
        }

        return 0;
    }

    /**
     * Adds the number, or removes it when already picked, while keeping the chips, the map and the
     * panel position in step. It returns whether the number ended up added, and false when the
     * 50-number limit blocks it.
     */
    private Boolean toggleGroupMember(final ContactWrapper contactWrapper, final ZangiContact contact, final ZangiNumber zangiNumber) {
        boolean isAdded = false;
        int prevCount = this.selectedNumbers.size();
        // Removal finds the chip by the key, since createMemberView gave the chip the same id.
        if (this.selectedNumbers.values().contains(zangiNumber)) {
            int key = findKeyForNumber(this.selectedNumbers, zangiNumber);
            View viewToRemove = this.groupMembersLayout.findViewById(key);
            this.groupMembersLayout.removeView(viewToRemove);
            this.selectedNumbers.remove(key);
        } else {
            if (this.selectedNumbers.size() == this.groupMemberLimit) {
                return false;
            }

            // addAndGet and the get on the next line read the same new value; that value is the
            // map key and the chip's view id, for example 1 for the first pick and 2 for the
            // second.
            this.selectedNumbers.put(this.idCounter.addAndGet(1), zangiNumber);
            this.groupMembersLayout.addView(this.createMemberView(contactWrapper, contact, zangiNumber, this.idCounter.get()));
            isAdded = true;
        }

        // The panel moves only at the empty edge: going from 1 number to 0 calls
        // showGroupMembersPanel, going from 0 to 1 calls hideGroupMembersPanel, and counts like 2
        // to 3 leave it where it is.
        if (this.selectedNumbers.size() == 0 && prevCount == 1) {
            this.showGroupMembersPanel();
        } else if (this.selectedNumbers.size() == 1 && prevCount == 0) {
            this.hideGroupMembersPanel();
        }

        this.updateConversationBar();
        return isAdded;
    }

    /**
     * Slides the member strip, the list and the letter badge up by 80 dp, and resizes the list
     * once the slide ends. animating blocks taps until then.
     */
    private void showGroupMembersPanel() {
        final int deltaY = ScreenUtils.dpToPx(80);
        this.animating = true;
        this.membersScrollView.animate().translationYBy(-deltaY);
        this.contactListView.animate().translationYBy(-deltaY).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                ContactsFragment.this.adjustListHeight(deltaY);
                super.onAnimationEnd(animation);
                ContactsFragment.this.animating = false;
            }
        });
        this.abcLetterContainer.animate().translationYBy(-deltaY);
    }

    /**
     * Mirror of showGroupMembersPanel: slides the same three views down by 80 dp and resizes the
     * list by the negative amount when done.
     */
    private void hideGroupMembersPanel() {
        final int deltaY = ScreenUtils.dpToPx(80);
        this.animating = true;
        this.membersScrollView.animate().translationYBy(deltaY);
        this.contactListView.animate().translationYBy(deltaY).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                ContactsFragment.this.adjustListHeight(-deltaY);
                super.onAnimationEnd(animation);
                ContactsFragment.this.animating = false;
            }
        });
        this.abcLetterContainer.animate().translationYBy(deltaY);
    }

    /**
     * Adds deltaY to the list's current height and uses the result as its minimum height too. The
     * badge's top margin is set to deltaY, not added to it.
     */
    private void adjustListHeight(int deltaY) {
        ViewGroup.LayoutParams params = this.contactListView.getLayoutParams();
        params.height = this.contactListView.getHeight() + deltaY;
        this.contactListView.setMinimumHeight(params.height);
        this.contactListView.setLayoutParams(params);
        RelativeLayout.LayoutParams letterParams = (RelativeLayout.LayoutParams) this.abcLetterContainer.getLayoutParams();
        letterParams.setMargins(0, deltaY, 0, 0);
        this.abcLetterContainer.setLayoutParams(letterParams);
        this.contactListView.requestLayout();
    }

    /**
     * Inflates one chip for a picked number. Its view id is the number's key in selectedNumbers. A
     * contact gives a name and avatar; a bare number gives only its text.
     */
    private RelativeLayout createMemberView(final ContactWrapper contactWrapper, final ZangiContact contact, final ZangiNumber number, int index) {
        RelativeLayout buttonLayout = (RelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.group_chat_round_avatar, null);
        buttonLayout.setId(index);
        buttonLayout.setClickable(true);
        final ImageView avatarImageView = (ImageView) buttonLayout.findViewById(R.id.avatar_image);
        final ImageView deleteImageView = (ImageView) buttonLayout.findViewById(R.id.delete_image);
        TextView name = (TextView) buttonLayout.findViewById(R.id.contact_name);
        if (contact == null) {
            name.setText(number.getNumber());
        } else {
            name.setText(contact.getName());
            this.avatarLoader.loadContactAvatar(contact, avatarImageView, 0);
        }

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap only shows the delete mark. A second tap toggles the number again,
                // which removes it because it is already picked, and then unchecks the row.
                if (deleteImageView.getVisibility() == View.GONE) {
                    deleteImageView.setVisibility(View.VISIBLE);
                } else {
                    ContactsFragment.this.updateContactChecked(contactWrapper, ContactsFragment.this.toggleGroupMember(contactWrapper, contact, number));
                }
            }
        });
        return buttonLayout;
    }

    /**
     * Clearing the query with submit set fires onQueryTextChange, which starts a fresh empty
     * search. The contact row's picked flag is then set to match isAdded.
     */
    private void updateContactChecked(ContactWrapper contactWrapper, boolean isAdded) {
        if (this.isSearchExpanded()) {
            SearchView searchView = (SearchView) this.searchItem.getActionView();
            searchView.setQuery("", true);
        }

        // Favorites and typed numbers pass no wrapper or no contact, so for them only the search
        // is cleared.
        if (contactWrapper != null && contactWrapper.getContactObj() != null) {
            if (!isAdded) {
                contactWrapper.getContactObj().setAddGroup(false);
            } else {
                contactWrapper.getContactObj().setAddGroup(true);
            }

            this.contactAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Group info removes rows whose contact owns a number in zangiNumbers. Other picking screens
     * keep all rows but flag the contacts that own an already picked number.
     */
    private void removeOrMarkAdded(List<ContactWrapper> contactWrappers) {
        if (this.screenType.ordinal() == ContactsFragment.ContactsPurpose.GROUP_INFO.ordinal()) {
            for (ZangiNumber zangiNumber : this.zangiNumbers) {
                ListIterator<ContactWrapper> it = contactWrappers.listIterator();

                while (it.hasNext()) {
                    ContactWrapper row = it.next();
                    if (row.getContactObj() != null && row.getContactObj().getExtId().equals(zangiNumber.getContactExtId())) {
                        it.remove();
                    }
                }
            }
        } else {
            // Matching goes by the contact's extId, so any picked number of a contact flags that
            // contact's row.
            for (ZangiNumber selectedNumber : this.selectedNumbers.values()) {
                for (ContactWrapper row : contactWrappers) {
                    ZangiContact rowContact = row.getContactObj();
                    if (selectedNumber != null && rowContact != null && rowContact.getExtId().equals(selectedNumber.getContactExtId())) {
                        rowContact.setAddGroup(true);
                    }
                }
            }
        }

    }

    /**
     * Appends every zangi number of the given contacts, tagging each with its contact's extId. The
     * list is not cleared first, so a second call adds repeat entries. A null or empty list does
     * nothing.
     */
    public void collectZangiNumbers(List<ZangiContact> contacts) {
        if (contacts != null && contacts.size() != 0) {
            for (ZangiContact zangiContact : contacts) {
                List<ZangiNumber> zangiNumbers = zangiContact.getNumbers();

                for (ZangiNumber zangiNumber : zangiNumbers) {
                    if (zangiNumber.isZangi()) {
                        zangiNumber.setContactExtId(zangiContact.getExtId());
                        this.zangiNumbers.add(zangiNumber);
                    }
                }
            }

        }
    }

    /**
     * A null id is ignored. Otherwise the contact info screen opens with the id as the
     * selectedcontactextid extra.
     */
    public void openContactDetail(final Long extId) {
        if (extId != null) {
            this.getScreenService().showActivity(ContactInfoScreen.class, (new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class)).putExtra("com.zalrebex.wisp.selectedcontactextid", extId), this.getActivity(), true);
        }

    }

    public void updateAdapter(List<ContactWrapper> contactWrappers, String searchQuery, boolean haveFavorite) {
        this.contactAdapter.update(contactWrappers, searchQuery, haveFavorite);
    }

    /**
     * Builds a new mutable list, one row per contact in the same order, which searchContacts then
     * extends with its other rows.
     */
    public static List<ContactWrapper> wrapContacts(List<ZangiContact> filteredContacts) {
        List<ContactWrapper> wrappedContacts = new ArrayList<>();

        for (ZangiContact zangiContact : filteredContacts) {
            ContactWrapper wrapper = new ContactWrapper();
            wrapper.setContactObj(zangiContact);
            wrappedContacts.add(wrapper);
        }

        return wrappedContacts;
    }

    /**
     * Handles a tap on a picking screen. Taps while the panel is sliding, and null items, are
     * ignored.
     */
    private void onItemSelected(Object itemValue) {
        if (itemValue != null) {
            if (!this.animating) {
                if (itemValue instanceof ZangiFavoriteNumber) {
                    ZangiFavoriteNumber favoriteNumber = (ZangiFavoriteNumber) itemValue;
                    // Only zangi favorites can be picked, and only when their contact is still
                    // stored. The favorite itself is toggled as the number.
                    if (itemValue != null && favoriteNumber.isZangi()) {
                        ZangiContact contact = getStorageService().getContactById(Long.valueOf(favoriteNumber.getContactExtId()));
                        if (contact != null) {
                            this.updateContactChecked(null, this.toggleGroupMember(null, contact, favoriteNumber));
                        }
                    }
                } else if (itemValue instanceof ContactWrapper) {
                    final ContactWrapper contactWrapper = (ContactWrapper) itemValue;
                    if (contactWrapper.getContactObj() != null) {
                        ZangiContact cacheContact = contactWrapper.getContactObj();
                        // The contact is read again from storage, so its numbers are current; if
                        // it has been deleted, the tap is ignored.
                        final ZangiContact contact = getStorageService().getContactById(cacheContact.getExtId());
                        // The contact may have been deleted since the list was loaded.
                        if (contact == null) {
                            return;
                        }
                        final List<ZangiNumber> numbers = contact.getNumbers();
                        // A contact with one number toggles it only when it is zangi. With several
                        // numbers, the zangi ones are counted.
                        if (numbers.size() == 1) {
                            if (numbers.get(0).isZangi()) {
                                this.updateContactChecked(contactWrapper, this.toggleGroupMember(contactWrapper, contact, numbers.get(0)));
                            }
                        } else if (numbers.size() > 1) {
                            int zangiCount = 0;
                            int indexOfZangiNumber = -1;

                            for (ZangiNumber number : numbers) {
                                if (number.isZangi()) {
                                    ++zangiCount;
                                    indexOfZangiNumber = numbers.indexOf(number);
                                }
                            }

                            // Exactly one zangi number is toggled directly. Two or more open a
                            // chooser. None does nothing.
                            if (zangiCount == 1) {
                                this.updateContactChecked(contactWrapper, this.toggleGroupMember(contactWrapper, contact, numbers.get(indexOfZangiNumber)));
                            } else if (zangiCount != 0) {
                                // The chooser's pick is taken from contact.getNumbers() at the
                                // index the user taps.
                                final AlertDialogAdapter adapter = new AlertDialogAdapter(this.getActivity(), contact, AlertDialogAdapter.Mode.ZANGI_CONTACTS);
                                AlertDialog.Builder dialogBuilder = AlertDialogs.createBuilder(this.getActivity());
                                dialogBuilder.setTitle(R.string.choose_number);
                                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContactsFragment.this.updateContactChecked(contactWrapper, ContactsFragment.this.toggleGroupMember(contactWrapper, contact, numbers.get(which)));
                                    }
                                });
                                AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.setCanceledOnTouchOutside(true);
                                alertDialog.show();
                                AlertDialogs.applyStyle(alertDialog);
                            }
                        }
                    } else if (contactWrapper.getFavoriteObj() != null) {
                        ZangiFavoriteNumber favoriteNumber = contactWrapper.getFavoriteObj();
                        if (favoriteNumber != null && favoriteNumber.isZangi()) {
                            ZangiContact contact = getStorageService().getContactById(Long.valueOf(favoriteNumber.getContactExtId()));
                            if (contact != null) {
                                this.updateContactChecked(contactWrapper, this.toggleGroupMember(contactWrapper, contact, favoriteNumber));
                            }
                        }
                    } else if (contactWrapper.getNotFoundObj() != null) {
                        // The not-found row carries the typed text. A number already stored is
                        // toggled if it is zangi and ignored otherwise. An unknown number is
                        // checked with the server first.
                        final String typedNumber = contactWrapper.getNotFoundObj();
                        ZangiNumber zangiNumber = getStorageService().getNumberByValue(typedNumber);
                        if (zangiNumber == null) {
                            // A typed text with no plus-less full form is rejected right away,
                            // without a network call.
                            final String fullNumber = PhoneNumbers.toNumberWithoutPlus(typedNumber, this.getCountryCode());
                            if (fullNumber != null) {
                                // The progress layout stays up until the check returns. The
                                // network call runs on its own thread, and every UI change goes
                                // back through runOnUiThread.
                                this.progressLayout.setVisibility(View.VISIBLE);
                                (new Thread(new Runnable() {
                                    public void run() {
                                        List<String> phones = new ArrayList<>();
                                        phones.add(fullNumber);
                                        ServiceResult<List<String>> result = NetworkService.getInstance().checkNumbers(phones, false);
                                        ContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                ContactsFragment.this.progressLayout.setVisibility(View.GONE);
                                            }
                                        });
                                        if (result != null && result.isOk()) {
                                            // An OK body containing INVALID means an invalid
                                            // number. A non-empty body means a zangi number. An
                                            // empty body means the number is not on zangi.
                                            if (result.getBody().contains("INVALID")) {
                                                ContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        ContactsFragment.this.showInfoMessage(R.string.invalid_number);
                                                    }
                                                });
                                            } else if (result.getBody().size() > 0) {
                                                // The new number keeps the typed text for display
                                                // and the full form for the service. It is toggled
                                                // with no contact, so its chip shows the text.
                                                final ZangiNumber newNumber = new ZangiNumber();
                                                newNumber.setNumber(typedNumber);
                                                newNumber.setZangi(true);
                                                newNumber.setFullNumber(fullNumber);
                                                ContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        ContactsFragment.this.updateContactChecked(contactWrapper, ContactsFragment.this.toggleGroupMember(contactWrapper, null, newNumber));
                                                    }
                                                });
                                                // The full number is also stored through the contact
                                                // service, so a later tap on the same text finds a
                                                // stored number.
                                                List<String> numbersList = new ArrayList<>();
                                                numbersList.add(fullNumber);
                                                ContactsFragment.getContactService().addZangiNumbers(numbersList);
                                            } else {
                                                ContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        ContactsFragment.this.showInfoMessage(R.string.titel_not_zangi_number);
                                                    }
                                                });
                                            }
                                        } else {
                                            ContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ContactsFragment.this.showInfoMessage(R.string.not_connected_system_error);
                                                }
                                            });
                                        }

                                    }
                                })).start();
                            } else {
                                this.showInfoMessage(R.string.invalid_number);
                            }
                        } else if (zangiNumber.isZangi()) {
                            // No contact is passed, so the chip for a stored bare number shows
                            // only its number text.
                            this.updateContactChecked(contactWrapper, this.toggleGroupMember(contactWrapper, null, zangiNumber));
                        }
                    }
                }

            }
        }
    }

    public void setConversationCallback(ConversationActivity.HeaderCallback conversationCallback) {
        this.conversationCallback = conversationCallback;
    }

    /**
     * Does nothing until a conversation header callback is set; when one is set it clears the
     * title and subtitle.
     */
    private void updateConversationBar() {
        if (this.conversationCallback != null) {
            this.selectedNumbers.size();
            this.conversationCallback.setTitle("");
            this.conversationCallback.setSubtitle("", R.color.color_black);
        }

    }

    /**
     * Unregisters the two receivers registered in onViewCreated; onPause handles the other two.
     */
    public void onDestroyView() {
        super.onDestroyView();
        this.getActivity().unregisterReceiver(this.favoriteAddReceiver);
        this.getActivity().unregisterReceiver(this.contactUpdateReceiver);
    }

    /**
     * Stops any pending search and count so neither touches this fragment after it is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        this.cancelSearchThread();
        this.cancelLoadTask();
    }

    /**
     * Callbacks the adapter gets through getFavoriteListener for taps and long taps on favorite
     * rows.
     */
    public interface FavoriteActionListener {
        void onFavoriteLongClick(ZangiFavoriteNumber favorite);

        void onFavoriteClick(ZangiFavoriteNumber favorite);
    }

    /**
     * Counts zangi contacts in the background, then on the UI thread chooses between the invite
     * layout and the list. The raw AsyncTask methods just cast to and from the typed helpers.
     */
    class ContactLoadTask extends AsyncTask {

        /**
         * Runs on the background thread; the params are not used.
         */
        protected Integer countZangiContacts(Void... params) {
            return ContactsFragment.getContactService().getZangiContactsCount();
        }

        /**
         * Called from onPostExecute on the UI thread, so updateListLayout may change view
         * visibility.
         */
        protected void publishCount(Integer count) {
            super.onPostExecute(count);
            ContactsFragment.this.updateListLayout(count.intValue());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.countZangiContacts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object count) {
            this.publishCount((Integer) count);
        }
    }

    /**
     * The fragment's purpose. Code compares values by ordinal or by case, and every value other
     * than CONTACTS_TAB counts as a picking screen in searchContacts.
     */
    public enum ContactsPurpose {
        CONTACTS_TAB,
        FORWARD_SCREEN,
        SINGLE_CHAT,
        GROUP_CHAT,
        GROUP_INFO
    }

    /**
     * The list kind set by the last search that reached the UI thread.
     */
    enum ListMode {
        all,
        zangi,
        favorite,
        search
    }
}
