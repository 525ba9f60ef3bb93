package com.zalrebex.wisp.screens.sms.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalrebex.wisp.adapter.VideoFilesThumbnailsAdapter;

import java.util.ArrayList;

/**
 * The device's video folders, newest video first, each with its cover and its number of videos.
 * Tapping one opens its videos (VideoThumbnailFragment) in the gallery.
 */
public class VideoFilesFoldersFragment extends GalleryFoldersFragment {

    /** One video of the device: its id in the media store and its file. */
    public static class VideoEntry extends PhotoEntry {

        public VideoEntry(long id, String path) {
            super(id, path);
        }

        private VideoEntry(Parcel in) {
            super(in);
        }

        public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
            @Override
            public VideoEntry createFromParcel(Parcel in) {
                return new VideoEntry(in);
            }

            @Override
            public VideoEntry[] newArray(int size) {
                return new VideoEntry[size];
            }
        };
    }

    @Override
    protected void openAlbum(ArrayList<PhotoEntry> videos) {
        getScreenBundle().putParcelableArrayList("com.zalrebex.wisp.ZANGI_GALLERY_VIDEO_OBJECT", videos);
        getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_VIDEO_THUMBNAILS);
    }

    @Override
    protected Uri mediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected PhotoEntry newEntry(long id, String path) {
        return new VideoEntry(id, path);
    }

    @Override
    protected void loadCover(PhotoEntry entry, ImageView cover) {
        VideoFilesThumbnailsAdapter.loadThumbnail(getContext(), entry.id, cover);
    }
}
