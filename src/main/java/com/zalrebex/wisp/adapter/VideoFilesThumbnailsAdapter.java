package com.zalrebex.wisp.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.screens.sms.gallery.GalleryFoldersFragment;
import com.zalrebex.wisp.screens.sms.gallery.VideoFilesFoldersFragment;

import java.util.ArrayList;

/**
 * The videos of one folder as square cells, each showing the video's thumbnail from the media
 * store.
 */
public class VideoFilesThumbnailsAdapter extends GalleryImageThumbnailAdapter {

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoFilesFoldersFragment.VideoEntry> videos,
                                       FragmentActivity activity, GridView gridView) {
        super(context, videos, activity, gridView);
    }

    @Override
    protected void loadImage(GalleryFoldersFragment.PhotoEntry entry, ImageView image) {
        loadThumbnail(image.getContext(), entry.id, image);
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
