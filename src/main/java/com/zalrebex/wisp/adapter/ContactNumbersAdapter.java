/*
 * Lists a contact's numbers on its info screen and ties each row to that screen. update filters
 * and stores the numbers, then sets the ListView's height to the sum of its rows, and getView
 * binds each row's tap and long tap to ContactInfoScreen. The constructor fills nothing, so rows
 * appear only after setZangiContact or update.
 */
package com.zalrebex.wisp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of the contact on its info screen. A number of the service's user opens the chat
 * with it, another number is called out (when call-out is on); a long tap edits the contact. The
 * list sits in the screen's scroll view, so it is as tall as its rows.
 */
public class ContactNumbersAdapter extends BaseAdapter {

    private final Activity activity;
    private final ListView listView;
    private final ContactInfoScreen screen;
    /**
     * This field is not final because setZangiContact replaces it, and the click handlers read it
     * at tap time, so a tap after a change uses the new contact's name.
     */
    private ZangiContact contact;
    private final List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

    public ContactNumbersAdapter(Activity activity, ListView listView, ZangiContact contact, ContactInfoScreen screen) {
        this.activity = activity;
        this.listView = listView;
        this.contact = contact;
        this.screen = screen;
    }

    public void setZangiContact(ZangiContact contact) {
        this.contact = contact;
        // The contact must not be null here, because its numbers are read straight away.
        update(contact.getNumbers());
    }

    public void update(List<ZangiNumber> list) {
        numbers.clear();
        if (list != null) {
            for (ZangiNumber number : list) {
                // Numbers whose text is null are dropped, and a null list leaves no rows.
                if (number.getNumber() != null) {
                    numbers.add(number);
                }
            }
        }
        notifyDataSetChanged();
        fitListHeight();
    }

    private void fitListHeight() {
        if (listView == null) {
            return;
        }
        int height = 0;
        // Before layout the list's width is 0, so the screen width is used as the limit the rows
        // are measured against.
        int width = listView.getWidth() > 0 ? listView.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < getCount(); i++) {
            View row = getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Three rows of 48 px with a 1 px divider give 144 + 2 =
        // 146, and no rows give 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, getCount() - 1);
        listView.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.contact_number_item, parent, false);
        final ZangiNumber number = getItem(position);
        ((TextView) view.findViewById(R.id.number_text)).setText(number.getNumber());
        ((TextView) view.findViewById(R.id.number_type)).setText(number.isZangi() ? R.string.app_name : R.string.number_not_on_service);
        // Listeners are set on every bind, so a reused row acts on its own number and not on the
        // one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service user's number opens the chat, with the contact's name when there is a
                // contact. Any other number is called out only when CALL_OUT_ENABLED is set, and
                // otherwise the tap does nothing.
                if (number.isZangi()) {
                    screen.openConversation(number.getNumber(), contact != null ? contact.getName() : null, contact, false);
                } else if (AppConstants.CALL_OUT_ENABLED) {
                    screen.callOutNumber(number.getNumber());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                screen.editContact();
                // Returning true consumes the long tap, so no ordinary tap follows it.
                return true;
            }
        });
        return view;
    }
}
