/*
 * Shows the chat attachment menu as a six-cell grid and sends each tapped cell to the screen that
 * picks or captures that content. onCreateView adds the items in a fixed order, and the click
 * listener's switch depends on that order: positions 0 to 5 are camera, video, gallery, file,
 * audio and location. Every action first asks ZangiApplication for the needed runtime permission;
 * camera and video also obey the shared static flag
 * CallingFragmentActivity.chatScreenButtonsState. Gallery, file and audio pass their mode to the
 * gallery activity through the screen bundle, while capture and location pickers are started for a
 * result on the host activity.
 */
package com.zalrebex.wisp.screens.sms;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.CustomGridViewAdapter;
import com.zalrebex.wisp.model.GridItem;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.utils.process.ActiveProcessTracker;

import java.util.ArrayList;

public class FileTransferFragment extends BaseScreenFragment {
    private static final String TAG = FileTransferFragment.class.getSimpleName();

    /**
     * Registers the tag and screen type with the base screen class when the fragment is
     * constructed, before any view exists.
     */
    public FileTransferFragment() {
        super();
        setScreenTag(TAG);
        setScreenType(ScreenType.FILE_TANS_FRAGMENT);
    }

     GridView gridView;
     /**
      * This is a field: onCreateView empties it before adding the six items.
      */
     ArrayList<GridItem> gridItems = new ArrayList<>();
     CustomGridViewAdapter gridAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_transfer_functional, container, false);
        gridItems.clear();
        Bitmap camera = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_photo);
        Bitmap takeVideo = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_video);
        Bitmap file = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_file);
        Bitmap gallery = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_gallery);
        Bitmap location = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_location);
        Bitmap music = BitmapFactory.decodeResource(getResources(),
                R.drawable.conversation_music);
        // The static flag is read once per view creation, so a change to it is only reflected in
        // the icons after the view is rebuilt; the click handler reads the flag again on every
        // tap.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            // Both cells share one drawable while the flag is set, so camera and video then look
            // the same apart from their bitmap and title.
            gridItems.add(new GridItem(camera, getString(R.string.camera_title), R.drawable.camera_disable_enable_button_conversation_screen));
            gridItems.add(new GridItem(takeVideo, " " + getString(R.string.take_video_title) + "  ", R.drawable.camera_disable_enable_button_conversation_screen));
        } else {
            gridItems.add(new GridItem(camera, getString(R.string.camera_title), R.drawable.camera_button_conversation_screen));
            gridItems.add(new GridItem(takeVideo, " " + getString(R.string.take_video_title) + "  ", R.drawable.video_button_conversation_screen));
        }
        // From here the add order fixes the positions the switch reads: gallery 2, file 3, audio
        // 4, location 5. The file bitmap is decoded before gallery but added after it, so
        // reordering these calls changes which action a cell triggers.
        gridItems.add(new GridItem(gallery, " " + getString(R.string.gallery_title) + "  ", R.drawable.gallery_button_conversation_screen));
        gridItems.add(new GridItem(file, getString(R.string.file_title), R.drawable.file_button_conversation_screen));
        gridItems.add(new GridItem(music, " " + getString(R.string.audio_title) + " ", R.drawable.audio_button_conversation_screen));
        gridItems.add(new GridItem(location, " " + getString(R.string.location_title_grid) + " ", R.drawable.location_button_conversation_screen));

        gridView = (GridView) view.findViewById(R.id.chat_fiutcher_grid);
        gridAdapter = new CustomGridViewAdapter(getActivity(), R.layout.conversation_func_grid_row, gridItems);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Positions above 5 cannot occur with six items and fall to the default, which
                // does nothing.
                switch (position) {
                    case 0:
                        // The permission call comes first in the && expression, so it still runs,
                        // with its true argument, while the buttons are disabled; capture starts
                        // only when it passes and the flag is false.
                        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true) && !CallingFragmentActivity.chatScreenButtonsState) {
                            startPhotoCapture();
                        }
                        break;
                    case 1:
                        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true) && !CallingFragmentActivity.chatScreenButtonsState) {
                            // Video capture is refused with a message while ActiveProcessTracker
                            // reports another process busy; photo capture at position 0 has no
                            // such check.
                            if (ActiveProcessTracker.getInstance().isBusy()) {
                                showInfoMessage(R.string.is_on_another_process);
                            } else {
                                startVideoCapture();
                            }
                        }
                        break;
                    case 2:
                        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                            showGalleryDialog();
                        }
                        break;
                    // The braces give each case its own scope, since cases 3 and 4 both declare a
                    // local named intent.
                    case 3: {
                        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                            Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                            // The gallery activity's mode goes through the screen bundle, not
                            // the intent, and is written before the activity starts. 5 is used for the file
                            // cell, 6 for audio, and 0 and 7 for the photo and video gallery
                            // choices.
                            getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_FILES);
                            getActivity().startActivity(intent);
                        }
                    }
                    break;
                    case 4: {
                        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                            Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                            getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_AUDIO);
                            getActivity().startActivity(intent);
                        }
                    }
                    break;
                    case 5:
                        // Location only needs the location permission; the provider check happens
                        // inside openLocationPicker.
                        if (ZangiApplication.haveLocationPermission(getActivity(), true)) {
                            openLocationPicker();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Offers a two-item list: index 0 opens the gallery in photo album mode, index 1 in video
     * folder mode. Like the grid, each choice writes the mode into the screen bundle before
     * starting the activity.
     */
    private void showGalleryDialog() {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
        builder.setTitle(R.string.open_galery);
        CharSequence[] items = {ZangiApplication.getContext().getString(R.string.photo_galery),
                ZangiApplication.getContext().getString(R.string.vieo_galery)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_PHOTO_ALBUMS);
                    getActivity().startActivity(intent);
                }
                if (item == 1) {
                    // As with video capture, the video gallery is blocked while another process is
                    // busy; the photo gallery choice is not.
                    if (ActiveProcessTracker.getInstance().isBusy()) {
                        showInfoMessage(R.string.is_on_another_process);
                    } else {
                        Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                        getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_VIDEO_FOLDERS);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside the list closes the dialog without starting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Styling is applied after show(), on the dialog that is already displayed.
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Starts TakePhotoActivity in video mode, told apart from photo mode only by the
     * capture_from_camera extra, since both use the same request code.
     */
    private void startVideoCapture() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "video");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // 0 is MediaStore's low-quality value for EXTRA_VIDEO_QUALITY.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Started through the activity rather than the fragment, so the result reaches the host
        // activity's onActivityResult under captureRequestCode.
        getActivity().startActivityForResult(intent, AppConstants.captureRequestCode);
    }

    private void startPhotoCapture() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "photo");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(intent, AppConstants.captureRequestCode);
    }

    //location select
    private void openLocationPicker() {
        // Reads the comma-separated list of enabled location providers from secure settings.
        String allowedLocationProviders = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A null setting is treated as allowed, so the picker opens; otherwise the list must
        // contain the GPS provider name, for example a value of "network" alone leads to the
        // dialog below.
        if (allowedLocationProviders == null || allowedLocationProviders.contains(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(getActivity(), MapLocationPicker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            getActivity().startActivityForResult(intent, AppConstants.locationPickerRequestCode);
        } else {
            AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
            builder.setTitle(R.string.GPS_title);
            builder.setMessage(R.string.GPS_text);
            builder.setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Uses the fragment's own startActivity; FLAG_ACTIVITY_NO_HISTORY keeps the
                    // settings screen off the back stack once the user leaves it.
                    startActivity(intent);
                }
            });
            // A null listener means Cancel only closes the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();

            dialog.show();
            AlertDialogs.applyStyle(dialog);
        }
    }
}
