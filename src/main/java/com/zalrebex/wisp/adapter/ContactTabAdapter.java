/*
 * Draws the contacts list that ContactsFragment assembles as ContactWrapper rows. update swaps in
 * the rows together with the search query and the favourite flag, getItemViewType sorts each row
 * into one of five view types, and getView builds the view for that type. Favourite rows and some
 * section titles handle their own taps and call back into the fragment, while contact rows and the
 * typed-number row are left to the list's item click. The purpose given at construction decides
 * whether the list acts as a picker, which shows check marks and hides the favourite actions.
 */
package com.zalrebex.wisp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.avatars.AvatarLoader;
import com.zalrebex.wisp.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the contacts list as ContactsFragment builds them: the invite header, the favourites
 * under their title with the row that adds more, the contacts' title with the all / users-only
 * switch, the contacts (with their letter, and a check on the pickers) and the typed number that
 * matched no contact.
 */
public class ContactTabAdapter extends BaseAdapter {
    private static final String TAG = ContactTabAdapter.class.getSimpleName();

    /**
     * These are the five row kinds. getViewTypeCount must stay equal to their number and each
     * value must lie in 0..4, because the list recycles views per type.
     */
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_FAVORITE = 1;
    private static final int TYPE_TITLE = 2;
    private static final int TYPE_DIVIDER = 3;
    private static final int TYPE_NOT_FOUND = 4;

    private final ContactsFragment fragment;
    private final Activity activity;
    private final ContactsFragment.ContactsPurpose purpose;
    private final AvatarLoader avatarLoader;
    /**
     * The list is kept by reference and not copied, so the list handed to update is the one shown.
     */
    private List<ContactWrapper> rows = new ArrayList<ContactWrapper>();
    private String searchQuery = "";
    private boolean haveFavorite;

    public ContactTabAdapter(ContactsFragment fragment, Activity activity, ContactsFragment.ContactsPurpose purpose) {
        this.fragment = fragment;
        this.activity = activity;
        this.purpose = purpose;
        this.avatarLoader = new AvatarLoader(activity, R.drawable.chat_default_avatar);
    }

    /**
     * Shows the rows built for searchQuery; haveFavorite tells whether favourites are among them.
     */
    public void update(List<ContactWrapper> contactWrappers, String searchQuery, boolean haveFavorite) {
        // A null list shows no rows and a null query counts as empty, so titleView can call
        // isEmpty on it.
        this.rows = contactWrappers == null ? new ArrayList<ContactWrapper>() : contactWrappers;
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.haveFavorite = haveFavorite;
        notifyDataSetChanged();
    }

    /**
     * The position of the contact's row, or -1 when it is not listed.
     */
    public int getItemPosition(Long contactId) {
        // The first row whose contact has this external id wins. Title and favourite rows have no
        // contact and are passed over, and a null id matches nothing.
        for (int i = 0; i < rows.size(); i++) {
            ZangiContact contact = rows.get(i).getContactObj();
            if (contact != null && contact.getExtId() != null && contact.getExtId().equals(contactId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the tests matters. A row carrying a contact is a contact row whatever else
        // it holds, and a row with no contact, favourite or typed number that is not the invite
        // sublist falls through to a title.
        ContactWrapper row = rows.get(position);
        if (row.getContactObj() != null) {
            return TYPE_CONTACT;
        } else if (row.getFavoriteObj() != null) {
            return TYPE_FAVORITE;
        } else if (row.getNotFoundObj() != null) {
            return TYPE_NOT_FOUND;
        } else if (row.isSubListInvite()) {
            return TYPE_DIVIDER;
        }
        return TYPE_TITLE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only contact and typed-number rows take the list's item click. Favourite and title rows
        // answer through their own listeners, and titles without a listener ignore taps.
        int type = getItemViewType(position);
        return type == TYPE_CONTACT || type == TYPE_NOT_FOUND;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactWrapper row = rows.get(position);
        switch (getItemViewType(position)) {
            case TYPE_CONTACT:
                return contactView(row, convertView, parent);
            case TYPE_FAVORITE:
                return favoriteView(row.getFavoriteObj(), convertView, parent);
            case TYPE_NOT_FOUND:
                return notFoundView(row.getNotFoundObj(), convertView, parent);
            case TYPE_DIVIDER:
                // The divider has nothing to bind, so a recycled one is returned as it is.
                return convertView != null ? convertView : inflate(R.layout.contact_list_divider, parent);
            default:
                return titleView(row, convertView, parent);
        }
    }

    private View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(layout, parent, false);
    }

    private boolean isPicker() {
        return purpose == ContactsFragment.ContactsPurpose.SINGLE_CHAT || purpose == ContactsFragment.ContactsPurpose.GROUP_CHAT
                || purpose == ContactsFragment.ContactsPurpose.GROUP_INFO;
    }

    private View contactView(ContactWrapper row, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.contact_list_item, parent);
        ZangiContact contact = row.getContactObj();
        TextView letter = (TextView) view.findViewById(R.id.contact_letter);
        // The index letter shows only on the first contact of its group. Other rows clear it,
        // because the view may be recycled from a first row.
        letter.setText(row.isFirstInGroup() ? row.getIndexLetter() : "");
        String name = contact.getName() != null && !contact.getName().isEmpty() ? contact.getName() : contact.getDisplayNumber();
        ((TextView) view.findViewById(R.id.contact_name)).setText(name);
        view.findViewById(R.id.contact_badge).setVisibility(contact.isZangi() ? View.VISIBLE : View.GONE);
        // The check shows only while picking, and only on contacts marked isAddGroup.
        view.findViewById(R.id.contact_check).setVisibility(isPicker() && contact.isAddGroup() ? View.VISIBLE : View.GONE);
        avatarLoader.loadContactAvatar(contact, (ImageView) view.findViewById(R.id.contact_avatar), R.drawable.chat_default_avatar);
        return view;
    }

    private View favoriteView(final ZangiFavoriteNumber favorite, View convertView, ViewGroup parent) {
        // Favourite rows share the contact layout but have their own view type, so their click
        // listeners never end up on a recycled contact row, which sets none.
        View view = convertView != null ? convertView : inflate(R.layout.contact_list_item, parent);
        ((TextView) view.findViewById(R.id.contact_letter)).setText("");
        // A favourite named Ann with number 555 reads "Ann 555"; with an empty name only "555"
        // shows.
        String name = favorite.getContactName().isEmpty() ? favorite.getNumber() : favorite.getContactName() + " " + favorite.getNumber();
        ((TextView) view.findViewById(R.id.contact_name)).setText(name);
        view.findViewById(R.id.contact_badge).setVisibility(favorite.isZangi() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.contact_check).setVisibility(View.GONE);
        avatarLoader.loadAvatar(favorite.getFullNumber() != null ? favorite.getFullNumber() : favorite.getNumber(),
                (ImageView) view.findViewById(R.id.contact_avatar), R.drawable.chat_default_avatar);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getFavoriteListener().onFavoriteClick(favorite);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While picking, the long tap is still consumed but opens nothing.
                if (!isPicker()) {
                    fragment.getFavoriteListener().onFavoriteLongClick(favorite);
                }
                return true;
            }
        });
        return view;
    }

    private View notFoundView(String query, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.contact_list_title, parent);
        ((TextView) view.findViewById(R.id.section_title)).setText(activity.getString(R.string.use_typed_number, query));
        // Setting a click listener, even a null one, makes a view clickable. setClickable(false)
        // follows so the tap reaches the list's item click, which is enabled for this row.
        view.setOnClickListener(null);
        view.setClickable(false);
        return view;
    }

    private View titleView(ContactWrapper row, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.contact_list_title, parent);
        TextView title = (TextView) view.findViewById(R.id.section_title);
        // A recycled title may carry another title's listener, so each bind starts with no
        // listener and a view that is not clickable. Only the invite header and the add-favourites
        // row get a listener back below.
        view.setOnClickListener(null);
        view.setClickable(false);
        if (row.isHeaderObj()) {
            title.setText(R.string.invite_friends);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteFriends();
                }
            });
        } else if (row.isFavoriteDivider()) {
            title.setText(R.string.favorites);
        } else if (row.isSubListFavorite()) {
            // While picking or searching, the add-favourites row is left blank and does not react
            // to taps.
            if (isPicker() || !searchQuery.isEmpty()) {
                title.setText("");
            } else {
                // The text depends on whether favourites are listed. Either way, a tap opens the
                // add-to-favourites screen through the fragment.
                title.setText(haveFavorite ? R.string.add_to_favorites : R.string.no_favorites_add);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.openAddToFavorites();
                    }
                });
            }
        } else if (row.isABCObj()) {
            if (purpose == ContactsFragment.ContactsPurpose.CONTACTS_TAB) {
                // A filter of 1 counts as users only: the title then offers all contacts and a tap
                // calls reloadContacts. Otherwise it offers users only and a tap calls
                // resetToZangi. The flag is fixed at bind time, so the listener acts on the filter
                // the title shows.
                final boolean zangiOnly = fragment.getZangiFilter() == 1;
                title.setText(zangiOnly ? R.string.contacts_show_all : R.string.contacts_show_users);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (zangiOnly) {
                            fragment.reloadContacts();
                        } else {
                            fragment.resetToZangi();
                        }
                    }
                });
            } else {
                title.setText(R.string.contacts_title);
            }
        } else {
            title.setText("");
        }
        return view;
    }

    private void inviteFriends() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_message_text));
        try {
            // The share chooser offers the apps that accept plain text, and an
            // ActivityNotFoundException is only logged.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.invite_friends)));
        } catch (android.content.ActivityNotFoundException e) {
            Logger.e(TAG, "no app to share the invitation: " + e.getMessage());
        }
    }
}
