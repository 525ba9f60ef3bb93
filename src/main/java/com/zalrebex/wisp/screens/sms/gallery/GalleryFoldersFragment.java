/*
 * Lists the device's media albums in a grid and opens one album's items in the gallery. loadAlbums
 * queries the store returned by mediaUri, newest first, and groups the rows by bucket name. The
 * cell adapter shows each album's first, and therefore newest, item as its cover. A tap stores
 * that album's list in the screen bundle through openAlbum and then starts the gallery activity.
 * mediaUri, newEntry, loadCover and openAlbum are protected, so a subclass can change the source,
 * the entry type, the cover and the hand-off.
 */
package com.zalrebex.wisp.screens.sms.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photo albums, newest photo first, each with its cover and its number of photos.
 * Tapping one opens its photos (GalleryThumbnailFragment) in the gallery. VideoFilesFoldersFragment lists
 * the videos the same way.
 */
public class GalleryFoldersFragment extends BaseScreenFragment {
    private static final String TAG = GalleryFoldersFragment.class.getSimpleName();

    /** One photo of the device: its id in the media store and its file. */
    public static class PhotoEntry implements Parcelable {
        /**
         * The media store's _ID of the item.
         */
        public long id;
        public String path;

        public PhotoEntry(long id, String path) {
            this.id = id;
            this.path = path;
        }

        /**
         * Reads the fields in the order writeToParcel writes them, id first and then path; the two
         * must stay in step.
         */
        protected PhotoEntry(Parcel in) {
            id = in.readLong();
            path = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(path);
        }

        /**
         * Needed so the list put with putParcelableArrayList can be rebuilt as PhotoEntry objects.
         */
        public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
            @Override
            public PhotoEntry createFromParcel(Parcel in) {
                return new PhotoEntry(in);
            }

            @Override
            public PhotoEntry[] newArray(int size) {
                return new PhotoEntry[size];
            }
        };
    }

    /** An album: its name and its photos. */
    private static class Album {
        final String name;
        /**
         * Items are kept in query order, so index 0 is the newest; an album is created only when
         * its first item is added, so the list is never empty.
         */
        final ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

        Album(String name) {
            this.name = name;
        }
    }

    private final List<Album> albums = new ArrayList<Album>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_layout, container, false);
        GridView grid = (GridView) view.findViewById(R.id.gallery_folders_grid);
        // Albums load before the empty view is set, so the empty text shows only when the query
        // found nothing.
        loadAlbums();
        view.findViewById(R.id.gallery_folders_empty).setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        // Created before the adapter, whose cells call loadCover and therefore use this loader.
        imageLoader = ImageLoader.create(getActivity(), ScreenUtils.dpToPx(160), 0);
        grid.setAdapter(new AlbumAdapter(getActivity(), albums));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The bundle is filled before the activity starts.
                openAlbum(albums.get(position).photos);
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                // With CLEAR_TOP, if the gallery activity is already in the task, the activities
                // above it close and that instance is reused.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    /** Hands the album's photos to the gallery, which shows them next. */
    protected void openAlbum(ArrayList<PhotoEntry> photos) {
        // The gallery is handed the album's list together with a state value that selects its
        // thumbnail view.
        getScreenBundle().putParcelableArrayList("com.zalrebex.wisp.ZANGI_GALLERY_STATE_OBJECT", photos);
        getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_PHOTO_THUMBNAILS);
    }

    protected Uri mediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    protected PhotoEntry newEntry(long id, String path) {
        return new PhotoEntry(id, path);
    }

    protected void loadCover(PhotoEntry entry, ImageView cover) {
        // Clears the image first, so a recycled cell does not show the previous album's cover
        // while the new one loads.
        cover.setImageDrawable(null);
        imageLoader.loadImage(entry.path, cover, 0);
    }

    private ImageLoader imageLoader;

    /** Reads the photos (the columns are the videos' too) from the media store, newest first, grouped by their album. */
    private void loadAlbums() {
        albums.clear();
        Map<String, Album> byName = new LinkedHashMap<String, Album>();
        // The column order here fixes the cursor indexes used below: 0 is the id, 1 is the file
        // path and 2 is the album name.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(mediaUri(), projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows without a file path are skipped.
                if (path == null) {
                    continue;
                }
                // Items with no album name are grouped together under the empty name.
                String name = cursor.getString(2) != null ? cursor.getString(2) : "";
                Album album = byName.get(name);
                if (album == null) {
                    album = new Album(name);
                    byName.put(name, album);
                }
                album.photos.add(newEntry(cursor.getLong(0), path));
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cannot read " + mediaUri() + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // LinkedHashMap keeps albums in the order of their first, and so newest, row: rows Camera
        // t3, Shots t2, Camera t1 give Camera [t3, t1] and then Shots [t2].
        albums.addAll(byName.values());
    }

    /** An album's cell: its newest photo, its name and its number of photos. */
    private class AlbumAdapter extends ArrayAdapter<Album> {

        AlbumAdapter(Context context, List<Album> albums) {
            // The resource id is 0 because getView inflates the cell layout itself.
            super(context, 0, albums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.gallery_folder_item, parent, false);
            Album album = getItem(position);
            ((TextView) view.findViewById(R.id.gallery_folder_name)).setText(album.name + " (" + album.photos.size() + ")");
            // Index 0 is the album's newest item, and it always exists, because albums are never
            // empty.
            loadCover(album.photos.get(0), (ImageView) view.findViewById(R.id.gallery_folder_cover));
            return view;
        }
    }
}
