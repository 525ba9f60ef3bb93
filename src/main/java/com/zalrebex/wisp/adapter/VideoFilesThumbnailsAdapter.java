package com.zalrebex.wisp.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.gallery.VideoFilesFoldersFragment;

import java.util.ArrayList;

/**
 * The videos of one folder as square cells, each showing the video's thumbnail from the media
 * store.
 */
public class VideoFilesThumbnailsAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<VideoFilesFoldersFragment.VideoEntry> videos;
    private final GridView gridView;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoFilesFoldersFragment.VideoEntry> videos,
                                       FragmentActivity activity, GridView gridView) {
        this.context = context;
        this.videos = videos != null ? videos : new ArrayList<VideoFilesFoldersFragment.VideoEntry>();
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoFilesFoldersFragment.VideoEntry getItem(int position) {
        return videos.get(position);
    }

    /** The video's id in the media store. */
    @Override
    public long getItemId(int position) {
        return videos.get(position).id;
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
        loadThumbnail(context, videos.get(position).id, image);
        return cell;
    }

    /**
     * Shows the media store's small thumbnail of the video in view, read off the main thread. A
     * later load into the same view wins over an earlier one.
     */
    public static void loadThumbnail(Context context, final long videoId, final ImageView view) {
        final ContentResolver resolver = context.getContentResolver();
        view.setImageDrawable(null);
        view.setTag(videoId);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                } catch (RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && Long.valueOf(videoId).equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
