/*
 * Copies a contact's numbers once, in the constructor, keeping only those with text and applying
 * the Filter. Each row shows the number and whether it is on the service. getZangiNumbers hands
 * back the list the rows are drawn from, so an index in it matches a row position.
 */
package com.zalrebex.wisp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the numbers sheet: a contact's numbers to pick one from, all of them or those not yet
 * favourites.
 */
public class NumbersBottomSheetAdapter extends BaseAdapter {

    /**
     * ALL keeps every number that has text, while NO_FAVORITES also drops numbers marked
     * favourite.
     */
    public enum Filter {
        ALL,
        NO_FAVORITES
    }

    private final LayoutInflater inflater;
    private final List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();

    public NumbersBottomSheetAdapter(Activity activity, ZangiContact contact, Filter filter) {
        inflater = LayoutInflater.from(activity);
        // A null contact leaves the sheet with no rows.
        if (contact != null) {
            for (ZangiNumber number : contact.getNumbers()) {
                // For three numbers where one is a favourite and one has null text, ALL keeps 2
                // and NO_FAVORITES keeps 1.
                if (number.getNumber() != null && (filter == Filter.ALL || !number.isFavorite())) {
                    zangiNumbers.add(number);
                }
            }
        }
    }

    /**
     * The numbers in row order.
     */
    public List<ZangiNumber> getZangiNumbers() {
        // The list itself is returned, so a caller that changes it changes what the rows show.
        return zangiNumbers;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they are not tied to a particular number.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.numbers_bottom_sheet_item, parent, false);
        ZangiNumber number = getItem(position);
        ((TextView) view.findViewById(R.id.number_text)).setText(number.getNumber());
        ((TextView) view.findViewById(R.id.number_type)).setText(number.isZangi() ? R.string.app_name : R.string.number_not_on_service);
        return view;
    }
}
