/*
 * Shows one album's photo entries as a selectable thumbnail grid and hands the chosen paths back
 * to ZangiImagesGalleryFragmentActivity. onCreateView reads the entries from the screen bundle. It
 * also pulls the earlier selection lists from the activity's static getters and flags the entries
 * that match them. Each tap goes through toggleItem, which keeps selectedFlags, selectedPaths and
 * selectedIds indexed by grid position and applies the selection limit. The done button calls
 * confirmSelection, which merges the new picks into the shared lists, stores them on the activity
 * and restarts it with a send or profile-photo state.
 */
package com.zalrebex.wisp.screens.sms.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.phone.CallState;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.SignalManager;

import java.util.ArrayList;

public class GalleryThumbnailFragment extends BaseScreenFragment {

    GalleryImageThumbnailAdapter thumbnailAdapter;

    private GridView thumbnailGrid;
    private TextView selectButton;
    private TextView selectedCountView;
    private TextView selectedLimitText;
    private LinearLayout loadingLayout;

    ArrayList<GalleryFoldersFragment.PhotoEntry> photoEntries;

    /**
     * Number of picked images. It starts from the size of the activity's stored URI list, so
     * earlier picks count toward the limit in toggleItem.
     */
    private int selectedCount = 0;
    private int itemCount;

    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private ArrayList<String> selectedUris = new ArrayList<String>();
    private ArrayList<String> selectedImageIds = new ArrayList<String>();
    /**
     * These three arrays run in parallel and are indexed by grid position, sized to the adapter
     * count in onCreateView. selectedFlags marks a pick, and selectedIds and selectedPaths hold
     * its row id and file path.
     */
    private long[] selectedIds;
    private String[] selectedPaths;
    private boolean[] selectedFlags;
    boolean fromMyAccount = false;

    private static String screenTag = GalleryThumbnailFragment.class.getCanonicalName();

    public GalleryThumbnailFragment() {
        setScreenType(ScreenType.THUMBNAIL_GALLERRY_FRAGMENT);
        setScreenTag(screenTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read once here. In toggleItem it narrows the limit to a single image.
        fromMyAccount = isFromMyAccount();

        View view = inflater.inflate(R.layout.gallery_albums_grid_layout, null);

        thumbnailGrid = (GridView) view.findViewById(R.id.items_tumbnails_grid);
        photoEntries = getScreenBundle().getParcelableArrayList("com.zalrebex.wisp.ZANGI_GALLERY_STATE_OBJECT");
        selectButton = (TextView) view.findViewById(R.id.selectBtn);
        selectedCountView = (TextView) view.findViewById(R.id.selected_image_count);
        selectedLimitText = (TextView) view.findViewById(R.id.selected_image_limit_text);
        loadingLayout = (LinearLayout) view.findViewById(R.id.wating_trans_layout);

        thumbnailAdapter = new GalleryImageThumbnailAdapter(ZangiApplication.getContext(), photoEntries, getActivity(), thumbnailGrid);
        thumbnailGrid.setAdapter(thumbnailAdapter);
        thumbnailAdapter.notifyDataSetChanged();
        // The arrays below are sized from this count, so it must be read after the adapter is set
        // up.
        itemCount = thumbnailAdapter.getCount();
        selectedPaths = new String[itemCount];
        selectedIds = new long[itemCount];
        selectedFlags = new boolean[itemCount];
        thumbnailGrid.setOnItemClickListener(itemClickListener);

        // The three lists are shared with the activity through static accessors. When the URI list
        // is null a fresh one is made and the count stays 0.
        selectedPositions = ZangiImagesGalleryFragmentActivity.getSelectedImagePosition();
        selectedImageIds = ZangiImagesGalleryFragmentActivity.getSelectedImageId();
        selectedUris = ZangiImagesGalleryFragmentActivity.getUriArray();

        if (selectedUris != null) {
            selectedCount = selectedUris.size();
        } else {
            selectedUris = new ArrayList<String>();
        }

        // Done is enabled only with at least one pick. For example, three stored URIs give a count
        // of 3, the text "3" and an enabled button.
        if (selectedCount > 0) {
            selectButton.setEnabled(true);
        } else {
            selectButton.setEnabled(false);
        }
        selectedCountView.setText(""+selectedCount);
        selectButton.setOnClickListener(doneClickListener);

        // Runs last because it needs both photoEntries and the newly created selectedFlags.
        markSelectedItems();
        return view;
    }

    /**
     * Returns true only when the arguments hold a Boolean true under the my-account key. Missing
     * arguments, a missing key or a value of another type all give false.
     */
    public boolean isFromMyAccount() {
        Bundle arguments = getArguments();
        boolean result = false;
        if (arguments != null) {
            if (arguments.get("com.zalrebex.wisp.IS_FROM_MY_ACCOUNT") instanceof Boolean) {
                Boolean value = (Boolean) arguments.get("com.zalrebex.wisp.IS_FROM_MY_ACCOUNT");
                if (value != null) {
                    result = value;
                }
            }
        }

        return result;
    }

    /**
     * Flags every entry whose path equals a stored URI. Only selectedFlags is set, so these
     * entries have null in selectedPaths and confirmSelection skips them, while their URIs are
     * already in selectedUris.
     */
    private void markSelectedItems() {
        if (selectedUris != null && selectedUris.size() > 0) {
            for (int i = 0; i < selectedUris.size(); i++) {
                for (int j = 0; j < photoEntries.size(); j++) {
                    if(photoEntries.get(j).path.equals(selectedUris.get(i))) {
                        selectedFlags[j] = true;
                    }
                }
            }
        }
    }

    /**
     * For each flagged position with a non-null path, any equal entry already in selectedUris is
     * dropped first, then the path, the position and the row id are appended. Nothing is stored or
     * started when the URI list ends up empty.
     */
    public void confirmSelection(boolean showGallery) {

        loadingLayout.setVisibility(View.VISIBLE);

        int i = 0;
        int count = selectedFlags.length;
        for (i = 0; i < count; i++) {
            if (selectedFlags[i]) {
                if (selectedPaths[i] != null) {
                    if (selectedUris.size() > 0) {
                        for (int j = 0; j < selectedUris.size(); j++) {
                            if(selectedUris.get(j).equals(selectedPaths[i])) {
                                selectedUris.remove(j);
                            }
                        }
                    }
                    // Appended after the removal above, so a re-picked path is placed at the end
                    // instead of beside an equal entry.
                    selectedUris.add("" + selectedPaths[i]);
                    selectedPositions.add(i);
                    selectedImageIds.add("" + selectedIds[i]);
                }
            }
        }

        if (selectedUris.size() > 0) {

            ZangiImagesGalleryFragmentActivity.setUriArray(selectedUris);
            ZangiImagesGalleryFragmentActivity.setSelectedImageId(selectedImageIds);
            ZangiImagesGalleryFragmentActivity.setSelectedImagePosition(selectedPositions);

            // Only the done button passes false, so only it restarts the activity, with CLEAR_TOP
            // and the first URI as the intent data.
            if (!showGallery) {
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The state goes into the screen bundle before startActivity: profile photo when
                // opened from my account, image send otherwise.
                getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", fromMyAccount ? ZangiImagesGalleryFragmentActivity.STATE_PROFILE_PHOTO : ZangiImagesGalleryFragmentActivity.STATE_IMAGE_SEND);
                intent.setData(Uri.parse(selectedUris.get(0)));
                getActivity().startActivity(intent);
            }
        }
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmSelection(false);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When the tapped position is outside the arrays, they are reallocated to the
            // adapter's current count, all unflagged, before the toggle.
            if (selectedFlags.length > position) {
                toggleItem(position, id);
            } else {
                selectedFlags = new boolean[thumbnailAdapter.getCount()];
                selectedPaths = new String[thumbnailAdapter.getCount()];
                selectedIds = new long[thumbnailAdapter.getCount()];
                toggleItem(position, id);
            }
        }
    };

    /**
     * Unpicks a picked position, or picks an unpicked one if the limit allows. Either way it then
     * refreshes the count text, the done button and the adapter item.
     */
    private void toggleItem(int position, long id) {
        if (selectedFlags[position]) {
            selectedCount--;
            thumbnailAdapter.markSelected(false, position);
            selectedFlags[position] = false;
            for (int j = 0; j < selectedUris.size(); j++) {
                if (selectedUris.get(j).equals(photoEntries.get(position).path)) {
                    selectedUris.remove(j);
                }
            }
            // Set to an empty string rather than null. The flag is already false, so
            // confirmSelection skips this position either way.
            selectedPaths[position] = "";
        } else {
            // Only a single image may be picked in these modes, otherwise up to 10
            if (CallState.callInProgress || SignalManager.isInCall() || fromMyAccount) {
                // With one image already counted, a tap here changes nothing except the refresh
                // below; at count 1 the new item stays unpicked.
                if (selectedCount < 1) {
                    selectedCount ++;
                    thumbnailAdapter.markSelected(true, position);
                    selectedFlags[position] = true;
                    selectedPaths[position] = photoEntries.get(position).path;
                    selectedIds[position] = id;
                }
            } else {
                // At count 10 this branch is skipped, so an eleventh tap only refreshes the
                // display.
                if (selectedCount < 10) {
                    selectedCount ++;
                    selectedFlags[position] = true;
                    thumbnailAdapter.markSelected(true, position);
                    selectedPaths[position] = photoEntries.get(position).path;
                    selectedIds[position] = id;
                }
            }
        }
        selectedCountView.setText(""+selectedCount);
        if (selectedCount > 0) {
            selectButton.setEnabled(true);
        } else {
            selectButton.setEnabled(false);
        }
        // Runs for ignored taps too, so the item is redrawn even when nothing changed.
        thumbnailAdapter.updateItem(photoEntries.get(position));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
