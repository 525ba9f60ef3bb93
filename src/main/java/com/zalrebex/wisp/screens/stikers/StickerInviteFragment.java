/*
 * Lists the stored contacts who are not app users and have a display number, and on a tap opens an
 * SMS composer addressed to that number with the invitation text. The contacts list and the
 * adapter's names are filled in the same loop, so a row position picks the matching contact.
 */
package com.zalrebex.wisp.screens.stikers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a contact who does not use the app yet and opens the SMS app with an invitation to them.
 */
public class StickerInviteFragment extends Fragment {
    private static final String TAG = StickerInviteFragment.class.getSimpleName();

    /**
     * Kept parallel to the adapter's names: index i of each refers to the same contact.
     */
    private final List<ZangiContact> contacts = new ArrayList<ZangiContact>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_invite_fragment, container, false);
        List<String> names = new ArrayList<String>();
        for (ZangiContact contact : MainApp.getInstance().getStorageService().getContacts()) {
            String number = contact.getDisplayNumber();
            // Contacts without a number are skipped, since an invitation needs an address.
            if (!contact.isZangi() && number != null) {
                contacts.add(contact);
                String name = contact.getName();
                // Row text is "name\nnumber", or the number alone when the name is null or empty.
                names.add(name != null && name.length() > 0 ? name + "\n" + number : number);
            }
        }
        ListView list = (ListView) root.findViewById(R.id.sticker_invite_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                invite(contacts.get(position).getDisplayNumber());
            }
        });
        // The empty notice is switched on only when no contact qualifies; otherwise it keeps the
        // visibility the layout gives it.
        if (contacts.isEmpty()) {
            root.findViewById(R.id.sticker_invite_empty).setVisibility(View.VISIBLE);
        }
        return root;
    }

    private void invite(String number) {
        // The number is URI-encoded so that characters such as "+" or spaces survive in the smsto:
        // address; "sms_body" carries the prefilled text.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        sms.putExtra("sms_body", getString(R.string.invite_text));
        try {
            startActivity(sms);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no SMS app: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.no_sms_app, Toast.LENGTH_SHORT).show();
        }
    }
}
