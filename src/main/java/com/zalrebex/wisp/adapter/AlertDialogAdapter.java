/*
 * Turns a contact into the rows of a number-picking dialog: the constructor copies the contact's
 * numbers once, filtered by the mode, and the BaseAdapter methods serve that fixed list with one
 * text line per row.
 */
package com.zalrebex.wisp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a "choose a number" dialog: a contact's numbers, all of them or only those on the service.
 */
public class AlertDialogAdapter extends BaseAdapter {

    /**
     * Which of the contact's numbers the dialog offers.
     */
    public enum Mode {
        /**
         * ALL keeps every number; ZANGI_CONTACTS keeps only those whose isZangi is true.
         */
        ALL, ZANGI_CONTACTS
    }

    private final Activity activity;
    private final List<ZangiNumber> numbers = new ArrayList<>();

    public AlertDialogAdapter(Activity activity, ZangiContact contact, Mode mode) {
        this.activity = activity;
        // A null contact or a null number list leaves the dialog with no rows.
        if (contact != null && contact.getNumbers() != null) {
            for (ZangiNumber number : contact.getNumbers()) {
                if (mode == Mode.ALL || number.isZangi()) {
                    numbers.add(number);
                }
            }
        }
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
        View view = convertView;
        if (view == null) {
            // The platform's one-line layout is inflated only when there is no recycled row to
            // reuse.
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ZangiNumber number = numbers.get(position);
        // The full number is preferred, and the plain number shows only when the full number is
        // null.
        String text = number.getFullNumber() != null ? number.getFullNumber() : number.getNumber();
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
