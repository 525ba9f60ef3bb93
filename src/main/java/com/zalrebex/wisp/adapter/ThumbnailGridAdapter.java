package com.zalrebex.wisp.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;

/**
 * The small thumbnails of the images about to be sent, below their cards; the one whose card is
 * in view is framed.
 */
public class ThumbnailGridAdapter extends BaseAdapter {
    private static final int SIZE_DP = 64;

    private final FragmentActivity activity;
    private final ArrayList<ZangiMessage> messages;
    private final ImageLoader imageLoader;
    private int currentPosition = 0;

    public ThumbnailGridAdapter(FragmentActivity activity, ArrayList<ZangiMessage> messages) {
        this.activity = activity;
        this.messages = messages;
        this.imageLoader = ImageLoader.create(activity, ScreenUtils.dpToPx(SIZE_DP), 0);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Frames the image at position as the one in view. */
    public void updateItem(int position) {
        currentPosition = position;
        notifyDataSetChanged();
    }

    /** Shows the list again after images were taken out: the frame stays on an image still there. */
    public void updateAdapter() {
        if (currentPosition >= messages.size()) {
            currentPosition = Math.max(0, messages.size() - 1);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        int size = ScreenUtils.dpToPx(SIZE_DP);
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int frame = position == currentPosition ? ScreenUtils.dpToPx(3) : 0;
        image.setPadding(frame, frame, frame, frame);
        image.setBackgroundResource(position == currentPosition ? R.color.app_main_color : 0);
        image.setImageDrawable(null);
        imageLoader.loadImage(messages.get(position).getFilePath(), image, 0);
        return image;
    }
}
