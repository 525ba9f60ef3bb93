/*
 * Shows the video entries from the screen bundle as a thumbnail grid and opens the preview for the
 * one that is tapped. A tap stores STATE_VIDEO_PREVIEW and the tapped VideoEntry in the screen
 * bundle, under the key VideoPreviewFragment reads. It then restarts
 * ZangiImagesGalleryFragmentActivity with CLEAR_TOP.
 */
package com.zalrebex.wisp.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.ZangiApplication;

import java.util.ArrayList;

public class VideoThumbnailFragment extends BaseScreenFragment {

    private GridView videoGrid;
    private ArrayList<VideoFilesFoldersFragment.VideoEntry> videoEntries;
    private VideoFilesThumbnailsAdapter videoAdapter;

    private final static String screenTag = VideoThumbnailFragment.class.getCanonicalName();

    public VideoThumbnailFragment() {
        setScreenType(ScreenType.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setScreenTag(screenTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_albums_layout, null);

        videoGrid = (GridView) view.findViewById(R.id.video_items_tumbnails_grid);
        videoEntries = getScreenBundle().getParcelableArrayList("com.zalrebex.wisp.ZANGI_GALLERY_VIDEO_OBJECT");
        // The adapter is built from the same videoEntries list that the click handler indexes by
        // position.
        videoAdapter = new VideoFilesThumbnailsAdapter(ZangiApplication.getContext(), videoEntries, getActivity(), videoGrid);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Both the state and the entry go into the screen bundle before the restart.
                getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_VIDEO_PREVIEW);
                getScreenBundle().putParcelable("com.zalrebex.wisp.ZANGI_GALLERY_VIDEO_OBJECT_PATH", videoEntries.get(position));
                getActivity().startActivity(intent);
            }
        });
        return view;
    }
}
