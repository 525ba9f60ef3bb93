/*
 * Lists conversations, contacts and messages matching a search, and reloads them on a background
 * task when the search text changes, the screen resumes, or one of several broadcasts arrives.
 * Each call to loadConversations first cancels the previous task. It then loads with the current
 * query and the showAllChats flag, may put a search header first, and hands the result to the
 * adapter on the main thread. Broadcast receivers are registered in onResume and unregistered in
 * onPause, so those two calls must stay paired. Taps open or mark an item read, long presses offer
 * to delete a conversation, and the delete-all menu item is enabled only while the unfiltered list
 * has items.
 */
package com.zalrebex.wisp.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.ConversationAdapter;
import com.zalrebex.wisp.listeners.ViewItemListener;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.groups.GroupManager;
import com.zalrebex.wisp.screens.items.SearchHeaderItem;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ConversationLoader;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ListItem;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseScreenFragment {

    private static final String TAG = HistoryFragment.class.getCanonicalName();

    private ConversationAdapter adapter;
    /**
     * The only background load in flight; cancelLoad cancels it before a new one is started.
     */
    private AsyncTask loadTask;
    /**
     * Passed to the loader, switched by the search header's two buttons, and also chooses which
     * storage call delete-all makes.
     */
    private boolean showAllChats = false;

    /**
     * Reset to an empty list in onCreateView; loads build and return their own local list instead.
     */
    List<Object> items;

    private MenuItem deleteHistoryItem;
    private MenuItem searchItem;

    /**
     * Can be supplied through setItemListener before the view is created; otherwise onCreateView
     * builds a default one.
     */
    ViewItemListener itemListener;
    /**
     * The last search text; every reload, including reloads started by broadcasts, reuses it so
     * the filter is kept.
     */
    private String searchQuery = "";

    /**
     * Remembers the enabled state so that a menu created after a load still starts in the right
     * state.
     */
    private boolean deleteEnabled = false;
    /**
     * Only when true can a search header be added for queries that look like phone numbers.
     */
    private boolean contactsMode = false;

    private BroadcastReceiver inboxReceiver;
    private BroadcastReceiver messagesReceiver;

    public HistoryFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenType.TAB_SMS_T);
    }

    /**
     * Returns this so it can be chained; it affects only loads that start after it is called.
     */
    public HistoryFragment setContactsMode(boolean contactsMode) {
        this.contactsMode = contactsMode;
        return this;
    }

    /**
     * The state is stored even when the item is null, because the menu may not exist yet.
     */
    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        deleteEnabled = enabled;
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.tab_sms_menu, menu);

        // Get the SearchView and set the searchable configuration
        deleteHistoryItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);
        // The searchable configuration is looked up later from the activity's component name.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout layout = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);

        // If the edit frame is found, its layout params, with left and right margins set to zero,
        // are applied to the text field.
        if (layout != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            searchAutoComplete.setLayoutParams(lp);
        }

        // Clears the horizontal padding and keeps the vertical padding.
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new load; the query is stored first so later broadcast
                // reloads use the same filter.
                searchQuery = newText;
                loadConversations(searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves SearchView to perform its default submit action.
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_button:
                openSettings();
                break;

            case R.id.delete_history_list:
                showDeleteAllDialog();
                break;

            default:
                break;
        }
        // Always passes the item to super, whether or not it was handled here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "OnCreateView");

        Bundle args = getArguments();
        // The options menu is shown unless the arguments hold this key set to false; with no
        // arguments, or no such key, it is shown.
        setHasOptionsMenu(args != null && args.containsKey("com.zalrebex.wisp.HAS_OPTIONS_MENU") ? args.getBoolean("com.zalrebex.wisp.HAS_OPTIONS_MENU", true) : true);

        View root = inflater.inflate(R.layout.screen_sms, container, false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.tab_sms_recycler_view);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);

        items = new ArrayList<>();

        // A default listener is built only when none was injected, and it survives view recreation
        // because the field keeps it.
        if (itemListener == null) {
            itemListener = new ViewItemListener() {

                @Override
                public void onItemClick(View v, int position) {

                    // searchItem is null until the options menu has been created.
                    if (searchItem != null) {
                        hideKeyboard(searchItem.getActionView());
                    }
                    handleItemClick(position);
                    // The click is handled first, while the adapter still shows the filtered
                    // results that the position refers to, and the search collapses only
                    // afterwards.
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                }

                @Override
                public void onItemLongClick(View v, int position) {
                    deleteConversation(position);
                }
            };
        }

        adapter = new ConversationAdapter(getActivity(), itemListener);
        recyclerView.setAdapter(adapter);

        // These receivers are only created here; onResume registers them and onPause unregisters
        // them.
        inboxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadConversations(searchQuery);
            }
        };

        messagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadConversations(searchQuery);
            }
        };
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, because broadcasts sent while the screen was paused are not
        // received.
        loadConversations(searchQuery);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG");
        filter.addAction("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.zalrebex.wisp.ScreenTabSms.badge");
        filter.addAction("com.zalrebex.wisp.GROUP_CHAT_UPDATED");
        filter.addAction("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA");
        // Rebuilt on each resume; onPause unregisters whichever instance is current.
        groupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For an avatar change, the room is refreshed in GroupManager before the list
                // reloads.
                if (intent.getAction().equals("com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA")) {
                    // String.valueOf turns a missing extra into the text "null" instead of a null
                    // reference.
                    String roomId = String.valueOf(intent.getStringExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID"));
                    GroupManager.getInstance().updateRoom(roomId);
                }
                loadConversations(searchQuery);
                Logger.d(TAG, "!!!!!Recive " + intent.getAction());
            }
        };
        getActivity().registerReceiver(groupReceiver, filter);

        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "contct change recent update");
                // Contact changes only refresh the adapter's contact data; they do not reload the
                // list.
                if (adapter != null) {
                    adapter.refreshContacts();
                }
            }
        };
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects the broadcast to carry a MuteChangeType extra under this key.
                Attachment.MuteChangeType changeType = (Attachment.MuteChangeType) intent.getSerializableExtra("com.zalrebex.wisp.MUTE_CHANGED_TYPE");
                if (changeType.equals(Attachment.MuteChangeType.NOT_MUTED)) {
                    // Only a change to NOT_MUTED triggers a reload, with the current search query.
                    loadConversations(searchQuery);
                }
            }
        };

        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.wisp.MUTE_CHANGED"));
        getActivity().registerReceiver(contactReceiver, new IntentFilter("com.zalrebex.wisp.updateImageCache"));
        getActivity().registerReceiver(inboxReceiver, new IntentFilter("com.zalrebex.wisp.INST_SEEN"));
        getActivity().registerReceiver(messagesReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_MESSAGES_UPDATE"));

        // Started on resume and stopped in onPause, so tracking covers only the time the screen is
        // in front.
        getScreenTracker().start();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "!!! onPause");
        super.onPause();
        // Cancelling before the receivers are removed means a load that finishes after the pause
        // does not reach onPostExecute.
        cancelLoad();
        // Each receiver registered in onResume is unregistered here; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(groupReceiver);
        getActivity().unregisterReceiver(contactReceiver);
        getActivity().unregisterReceiver(inboxReceiver);
        getActivity().unregisterReceiver(messagesReceiver);
        getActivity().unregisterReceiver(muteReceiver);
        getScreenTracker().stop();
    }

    BroadcastReceiver groupReceiver;
    BroadcastReceiver contactReceiver;
    private BroadcastReceiver muteReceiver;

    /**
     * Only CHAT_CONTACTS rows can be deleted. The dialog title is the group title, or "Group" when
     * group info is missing; for other chats it is the contact's name, then its display number,
     * then the raw conversation number.
     */
    private void deleteConversation(int position) {
        ListItem item = (ListItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                final Conversation conversation = (Conversation) item;
                String title = null;
                if (conversation.isGroup()) {
                    GroupInfo groupInfo = conversation.getGroupInfo();
                    if (groupInfo != null) {
                        title = groupInfo.getTitle();
                    } else {
                        title = "Group";
                    }
                } else {
                    // The number is converted to E.164 with the user's country code before the
                    // contact lookup.
                    ZangiContact contact = getStorageService().getContact(PhoneNumbers.toE164(conversation.getNumber(), getCountryCode()));
                    if (contact != null) {
                        if (contact.getName() != null) {
                            title = contact.getName();
                        } else {
                            title = contact.getDisplayNumber();
                        }
                    } else {
                        title = conversation.getNumber();
                    }
                }

                AlertDialogs.createBuilder(getActivity()).setTitle(title)
                        .setMessage(R.string.delete_conversation)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getStorageService().deleteConversation(conversation);
                                // This action is in groupReceiver's filter, so while the screen is
                                // resumed the broadcast also reloads the list.
                                getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));

                                if (isSearchExpanded()) {
                                    collapseSearch();
                                }

                                // This only redraws the adapter's current items; new data arrives
                                // through the reload started by the broadcast.
                                adapter.notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();

                break;
            default:
                break;
        }
    }

    /**
     * A conversation row is marked read in place and passed to updateChatRead. A contact row opens
     * that contact. A message row finds its conversation by the message's chat id and, if it
     * exists, opens the chat at that message; if no conversation is found, nothing happens.
     */
    private void handleItemClick(int position) {
        ListItem item = (ListItem) adapter.getItem(position);

        switch (item.getType()) {
            case CHAT_CONTACTS: {
                final Conversation conversation = (Conversation) item;
                // The unread count is reset only when it is positive.
                if (conversation.getUnreadCount() > 0) {
                    conversation.setUnreadCount(0);
                }
                conversation.setRead(true);
                updateChatRead(conversation);

                Logger.trace(TAG, "CHAT_CONTACTS");
                break;
            }
            case ZANGI_CONTACT: {
                Logger.trace(TAG, "OTHER_CONTACTS");
                openContact((ZangiContact) item);
                break;
            }
            case ZANGI_MESSAGE: {
                Logger.trace(TAG, "MESSAGES");
                ZangiMessage message = (ZangiMessage) item;
                Conversation conversation = getStorageService().getConversationByJid(message.getChat());
                if (conversation != null) {
                    if (conversation.getUnreadCount() > 0) {
                        conversation.setUnreadCount(0);
                    }
                    conversation.setRead(true);
                    openChat(conversation, message.getId());
                }
                break;
            }
            default:
                Logger.trace(TAG, "default");
        }
    }

    /**
     * The query is captured as final, so the background load and the adapter update use the same
     * text even if searchQuery changes in the meantime.
     */
    public void loadConversations(final String query) {
        cancelLoad();
        loadTask = new AsyncTask<Void, Void, List<Object>>() {

            @Override
            protected List<Object> doInBackground(Void... params) {
                // Shadows the items field; each load works on its own list.
                List<Object> items = ConversationLoader.loadConversationList(query, showAllChats);
                // A header is put at index 0 only when contacts mode is on, the query looks like a
                // phone number, and the global flag allows it.
                if (contactsMode && PhoneUtils.isPhoneNumber(query)) {
                    if (AppConstants.searchHeaderEnabled) {
                        addSearchHeader(items, query);
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<Object> items) {
                super.onPostExecute(items);
                if (adapter != null) {
                    adapter.setItems(items, query);
                    // The delete item is updated only for an empty or null query, so filtered
                    // results never disable it. An unfiltered result with 0 items disables it, and
                    // a null result leaves it enabled.
                    if (query == null || query.isEmpty()) {
                        setMenuItemEnabled(deleteHistoryItem, items == null || items.size() != 0);
                    }
                }
            }
        }.execute();
    }

    /**
     * The header's first button sets showAllChats to false and the second sets it to true; both
     * then reload with the query captured here.
     */
    private void addSearchHeader(List<Object> items, final String query) {
        items.add(0, new SearchHeaderItem(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllChats = false;
                loadConversations(query);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllChats = true;
                loadConversations(query);
            }
        }));
    }

    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            // cancel(false) does not interrupt a running doInBackground, but onPostExecute is
            // skipped for a cancelled task.
            loadTask.cancel(false);
        }
    }

    public void showDeleteAllDialog() {

        AlertDialogs.createBuilder(getActivity())
                .setTitle(R.string.delete_all)
                .setMessage(R.string.delete_all_conversations)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // showAllChats chooses between the two storage deletions.
                        if (showAllChats) {
                            getStorageService().deleteAllConversations();
                        } else {
                            getStorageService().clearAll();
                        }

                        getActivity().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
                        // The badge broadcast above also triggers a reload; each load cancels the
                        // one before it, so only the latest result is applied.
                        loadConversations(searchQuery);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public void openSettings() {
        getScreenService().show(SettingsFragment.class);
    }

    public ConversationAdapter getAdapter() {
        return this.adapter;
    }

    public void setItemListener(ViewItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public boolean isSearchExpanded() {
        // Returns false before the menu exists, because searchItem is still null.
        if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
            return true;
        }

        return false;
    }

    public boolean collapseSearch() {
        // Returns true only when a search view was actually collapsed.
        if (searchItem != null && MenuItemCompat.collapseActionView(searchItem)) {
            return true;
        }

        return false;
    }
}
