/*
 * Builds one list row per eligible contact number and keeps rowContacts, rowNumbers and labels in
 * step, so a row position indexes all three. A number is eligible when it is not a favourite yet,
 * has a number string, and, in service-only mode, is marked as a service number. A tap marks it
 * favourite in storage, sends "com.zalrebex.wisp.favoriteAdd", hands the server update to a
 * background thread, and closes the screen without waiting for that thread.
 */
package com.zalrebex.wisp.screens.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.enums.FavoritesScreenMode;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts' numbers that are not favourites yet (of the service's users only, or of all
 * contacts, as the FAVORITES_LOAD_TYPE extra says); the number tapped becomes a favourite, here
 * and on the service, and the screen closes.
 */
public class AddToFavoritesScreen extends BaseScreenFragment {
    private static final String TAG = AddToFavoritesScreen.class.getCanonicalName();

    /**
     * Parallel lists: index i describes row i, so a contact with two eligible numbers fills two
     * rows.
     */
    private final List<ZangiContact> rowContacts = new ArrayList<ZangiContact>();
    private final List<ZangiNumber> rowNumbers = new ArrayList<ZangiNumber>();

    public AddToFavoritesScreen() {
        setScreenTag(TAG);
        setScreenType(ScreenType.TAB_CONTACTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_to_favorites_screen, container, false);
        ListView list = (ListView) view.findViewById(R.id.favorite_candidates_list);
        TextView empty = (TextView) view.findViewById(R.id.favorite_candidates_empty);
        list.setEmptyView(empty);

        // Read from the host activity's intent, not from fragment arguments; only
        // ADD_TO_FAVORITES_All selects all contacts, so a missing extra (null) means service-only.
        FavoritesScreenMode mode = (FavoritesScreenMode) getActivity().getIntent().getSerializableExtra(AppConstants.FAVORITES_LOAD_TYPE);
        boolean zangiOnly = mode != FavoritesScreenMode.ADD_TO_FAVORITES_All;
        List<String> labels = new ArrayList<String>();
        List<ZangiContact> contacts = zangiOnly ? getStorageService().getRegisteredContacts() : getStorageService().getContacts();
        for (ZangiContact contact : contacts) {
            for (ZangiNumber number : contact.getNumbers()) {
                // In service-only mode a number not marked as a service number is skipped even on
                // a registered contact.
                if (!number.isFavorite() && number.getNumber() != null && (!zangiOnly || number.isZangi())) {
                    rowContacts.add(contact);
                    rowNumbers.add(number);
                    // Each row shows the contact name and the number on two lines.
                    labels.add(contact.getName() + "\n" + number.getNumber());
                }
            }
        }
        // The rows are built once here; the screen closes after a pick, so they are never rebuilt.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                addToFavorites(rowContacts.get(position), rowNumbers.get(position));
            }
        });
        return view;
    }

    /**
     * Every number of the contact equal to the picked one is marked, so equality decides which
     * numbers become favourites.
     */
    private void addToFavorites(final ZangiContact contact, ZangiNumber picked) {
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.equals(picked)) {
                number.setFavorite(true);
            }
        }
        // Storage is updated before the broadcast, so listeners that react to
        // "com.zalrebex.wisp.favoriteAdd" read the new state.
        getStorageService().updateContact(contact, false);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.favoriteAdd"));
        // The server call runs on its own thread; its outcome and any IOException are only logged,
        // and the favourite stays set in storage either way.
        new Thread("ContactFavorite") {
            @Override
            public void run() {
                try {
                    ServiceResult<String> result = NetworkService.getInstance().addToFavorite(contact, false);
                    Logger.d(TAG, "addToFavorite ok=" + (result != null && result.isOk()));
                } catch (IOException e) {
                    Logger.exception(TAG, e.getMessage(), e);
                }
            }
        }.start();
        // Runs right after the thread starts, not after it finishes.
        closeScreen();
    }
}
