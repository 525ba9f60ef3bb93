package com.zalrebex.wisp.screens.sms.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import com.zalrebex.wisp.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's video folders, newest video first, each with its cover and its number of videos.
 * Tapping one opens its videos (VideoThumbnailFragment) in the gallery.
 */
public class VideoFilesFoldersFragment extends BaseScreenFragment {
    private static final String TAG = VideoFilesFoldersFragment.class.getSimpleName();

    /** One video of the device: its id in the media store and its file. */
    public static class VideoEntry implements Parcelable {
        public long id;
        public String path;

        public VideoEntry(long id, String path) {
            this.id = id;
            this.path = path;
        }

        private VideoEntry(Parcel in) {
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

    /** A folder: its name and its videos. */
    private static class Folder {
        final String name;
        final ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();

        Folder(String name) {
            this.name = name;
        }
    }

    private final List<Folder> folders = new ArrayList<Folder>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_layout, container, false);
        GridView grid = (GridView) view.findViewById(R.id.gallery_folders_grid);
        loadFolders();
        view.findViewById(R.id.gallery_folders_empty).setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
        grid.setAdapter(new FolderAdapter(getActivity(), folders));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                getScreenBundle().putParcelableArrayList("com.zalrebex.wisp.ZANGI_GALLERY_VIDEO_OBJECT", folders.get(position).videos);
                getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", 8);
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    /** Reads the videos from the media store, newest first, grouped by their folder. */
    private void loadFolders() {
        folders.clear();
        Map<String, Folder> byName = new LinkedHashMap<String, Folder>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null) {
                    continue;
                }
                String name = cursor.getString(2) != null ? cursor.getString(2) : "";
                Folder folder = byName.get(name);
                if (folder == null) {
                    folder = new Folder(name);
                    byName.put(name, folder);
                }
                folder.videos.add(new VideoEntry(cursor.getLong(0), path));
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cannot read the videos: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        folders.addAll(byName.values());
    }

    /** A folder's cell: its newest video's thumbnail, its name and its number of videos. */
    private static class FolderAdapter extends ArrayAdapter<Folder> {

        FolderAdapter(Context context, List<Folder> folders) {
            super(context, 0, folders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.gallery_folder_item, parent, false);
            Folder folder = getItem(position);
            ((TextView) view.findViewById(R.id.gallery_folder_name)).setText(folder.name + " (" + folder.videos.size() + ")");
            VideoFilesThumbnailsAdapter.loadThumbnail(getContext(), folder.videos.get(0).id,
                    (ImageView) view.findViewById(R.id.gallery_folder_cover));
            return view;
        }
    }
}
