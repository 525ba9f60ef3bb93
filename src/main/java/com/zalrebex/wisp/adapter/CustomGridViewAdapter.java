/*
 * Binds each cell of a grid from a GridItem, reusing a recycled row when one is given and
 * otherwise inflating the layout id passed to the constructor. Each item sets three things on its
 * cell: a background drawable, a bitmap drawn over it, and a title.
 */
package com.zalrebex.wisp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.model.GridItem;

import java.util.ArrayList;

/**
 * The cells of the chat's attach grid: each item's image on its button drawable, and its title,
 * in the row layout given.
 */
public class CustomGridViewAdapter extends ArrayAdapter<GridItem> {
    private final int layoutResourceId;

    public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<GridItem> items) {
        super(context, layoutResourceId, items);
        // The id is kept here because getView inflates rows itself rather than using
        // ArrayAdapter's own view creation.
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the parent AdapterView add the row itself, while
        // the parent still supplies its layout params.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        GridItem item = getItem(position);
        ImageView image = (ImageView) row.findViewById(R.id.grid_item_image);
        // The drawable resource is set as the background and the bitmap as the image content, so
        // the bitmap is drawn over it.
        image.setBackgroundResource(item.getDrawableRes());
        image.setImageBitmap(item.getImage());
        ((TextView) row.findViewById(R.id.grid_item_title)).setText(item.getTitle());
        return row;
    }
}
