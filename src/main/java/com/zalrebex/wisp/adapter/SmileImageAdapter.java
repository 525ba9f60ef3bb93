/*
 * Shows the provider's emoticons as square icon views built in code, with no inflated layout. The
 * list is taken from the provider once, in the constructor, and every count and bind reads from
 * that same list.
 */
package com.zalrebex.wisp.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wisp.model.SmileItem;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.utils.SmileProvider;

import java.util.List;

/**
 * The cells of the emoticon grid: one icon for each emoticon of the provider, in its order.
 */
public class SmileImageAdapter extends BaseAdapter {
    private static final String TAG = SmileImageAdapter.class.getSimpleName();

    private final FragmentActivity activity;
    private final List<SmileItem> smiles;

    public SmileImageAdapter(FragmentActivity activity, SmileProvider provider) {
        this.activity = activity;
        this.smiles = provider.getSmiles();
    }

    @Override
    public int getCount() {
        return smiles.size();
    }

    @Override
    public Object getItem(int position) {
        return smiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView icon;
        // Only a recycled ImageView is reused; any other view, or null, leads to a new icon being
        // built.
        if (convertView instanceof ImageView) {
            icon = (ImageView) convertView;
        } else {
            icon = new ImageView(activity);
            // A 40dp square with 6dp of padding on each side leaves 28dp for the icon.
            // CENTER_INSIDE shrinks a larger icon to fit without cropping it.
            int size = ScreenUtils.dpToPx(40);
            // AbsListView.LayoutParams is the params type that list and grid parents expect for
            // their children.
            icon.setLayoutParams(new AbsListView.LayoutParams(size, size));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = ScreenUtils.dpToPx(6);
            icon.setPadding(padding, padding, padding, padding);
        }
        SmileItem smile = smiles.get(position);
        icon.setImageResource(smile.getIconResId());
        // The emoticon's code becomes the content description, which accessibility services read
        // aloud in place of the image.
        icon.setContentDescription(smile.getCode());
        return icon;
    }
}
