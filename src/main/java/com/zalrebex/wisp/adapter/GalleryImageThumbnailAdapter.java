package com.zalrebex.wisp.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.screens.sms.gallery.GalleryFoldersFragment;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.wisp.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * The photos of one album as square cells, a chosen one framed. A photo counts as chosen when it
 * was marked here, or, unmarked, when the gallery holds it among the photos chosen before.
 * VideoFilesThumbnailsAdapter shows a folder's videos the same way.
 */
public class GalleryImageThumbnailAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<? extends GalleryFoldersFragment.PhotoEntry> photos;
    private final GridView gridView;
    private final ImageLoader imageLoader;
    /** The choices made on this screen, by position. */
    private final SparseBooleanArray marks = new SparseBooleanArray();

    public GalleryImageThumbnailAdapter(Context context, ArrayList<? extends GalleryFoldersFragment.PhotoEntry> photos,
                                        FragmentActivity activity, GridView gridView) {
        this.context = context;
        this.photos = photos != null ? photos : new ArrayList<GalleryFoldersFragment.PhotoEntry>();
        this.gridView = gridView;
        this.imageLoader = ImageLoader.create(activity, ScreenUtils.dpToPx(120), 0);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public GalleryFoldersFragment.PhotoEntry getItem(int position) {
        return photos.get(position);
    }

    /** The photo's id in the media store. */
    @Override
    public long getItemId(int position) {
        return photos.get(position).id;
    }

    /** Marks the photo at position chosen or not. */
    public void markSelected(boolean selected, int position) {
        marks.put(position, selected);
    }

    /** Shows the photo's cell again, with its chosen frame as it is now. */
    public void updateItem(GalleryFoldersFragment.PhotoEntry entry) {
        int position = photos.indexOf(entry);
        int first = gridView.getFirstVisiblePosition();
        View cell = position >= 0 ? gridView.getChildAt(position - first) : null;
        if (cell != null) {
            bind(position, cell);
        } else {
            notifyDataSetChanged();
        }
    }

    private boolean isSelected(int position) {
        if (marks.indexOfKey(position) >= 0) {
            return marks.get(position);
        }
        return ZangiImagesGalleryFragmentActivity.getUriArray().contains(photos.get(position).path);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.gallery_thumbnail_item, parent, false);
        ImageView image = (ImageView) cell.findViewById(R.id.gallery_thumbnail_image);
        int size = gridView.getWidth() / Math.max(1, gridView.getNumColumns());
        if (size > 0 && image.getLayoutParams().height != size) {
            image.getLayoutParams().height = size;
            image.requestLayout();
        }
        loadImage(getItem(position), image);
        bind(position, cell);
        return cell;
    }

    protected void loadImage(GalleryFoldersFragment.PhotoEntry entry, ImageView image) {
        image.setImageDrawable(null);
        imageLoader.loadImage(entry.path, image, 0);
    }

    private void bind(int position, View cell) {
        cell.findViewById(R.id.gallery_thumbnail_selected).setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);
    }
}
