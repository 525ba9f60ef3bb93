/*
 * Previews one sticker package and offers to download it. onCreateView reads the package id and
 * name from the shared MainZangiActivity arguments, builds the grid and starts loadPackage, which
 * fetches the package and then each sticker image on a background thread and posts each bitmap to
 * the main thread through handler. The button hands the package to the sticker service, whose
 * result arrives as a broadcast caught only between onResume and onPause. showDownloadState
 * derives the button and progress from the service's groups and its downloading set. The volatile
 * closed flag, set in onDestroyView, stops the loader's loop and its status posts.
 */
package com.zalrebex.wisp.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The preview of one sticker package, the one named by StickerListFragment.PACKAGE_ID in the shared
 * MainZangiActivity arguments: its name and stickers from the service, and a button that downloads
 * it through the sticker service, or tells that it is already on this device.
 */
public class StickerBucketFragment extends Fragment {
    private static final String TAG = StickerBucketFragment.class.getSimpleName();

    /**
     * Bound to the main looper, so every view change the loader asks for runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled only inside runnables posted to handler, so PreviewAdapter reads it on the same
     * thread that changes it.
     */
    private final List<Bitmap> previews = new ArrayList<Bitmap>();
    private int packageId;
    private String packageName;
    private Button downloadButton;
    private View progress;
    private BaseAdapter previewAdapter;
    /**
     * Written on the main thread and read by the loader thread, hence volatile; once true, the
     * loop stops before the next image.
     */
    private volatile boolean closed;

    private final BroadcastReceiver bucketReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast without it is shown as a failed
            // download.
            boolean success = intent.getBooleanExtra(AppConstants.stickerBucketReadyKey, false);
            progress.setVisibility(View.GONE);
            Toast.makeText(context, success ? R.string.sticker_download_done : R.string.sticker_download_failed, Toast.LENGTH_SHORT).show();
            // Progress is hidden in either case; the button is derived again from the sticker
            // service.
            showDownloadState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_bucket_fragment, container, false);
        Bundle arguments = MainZangiActivity.getArguments();
        // Without the id, getInt gives 0.
        packageId = arguments.getInt(StickerListFragment.PACKAGE_ID);
        packageName = arguments.getString(StickerListFragment.PACKAGE_NAME, "");
        ((TextView) root.findViewById(R.id.sticker_bucket_name)).setText(packageName);
        progress = root.findViewById(R.id.sticker_bucket_progress);
        downloadButton = (Button) root.findViewById(R.id.sticker_bucket_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        previewAdapter = new PreviewAdapter();
        ((GridView) root.findViewById(R.id.sticker_bucket_grid)).setAdapter(previewAdapter);
        // The thread gets the application context, so the toasts it shows later do not use an
        // activity that may have closed.
        loadPackage(getActivity().getApplicationContext());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(AppConstants.stickerBucketReadyAction);
        // The app's own broadcast: from Android 13 a receiver says it takes none from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(bucketReadyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(bucketReadyReceiver, filter);
        }
        // The receiver is off while paused, so a download that ended in that time is only seen
        // here.
        showDownloadState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(bucketReadyReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closed = true;
    }

    /**
     * A package missing from the service's groups counts as not downloaded.
     */
    private boolean isDownloaded() {
        for (StickerGroup group : MainApp.getInstance().getStickerService().getStickerGroups()) {
            if (group.getId() == packageId) {
                return group.isDownloaded();
            }
        }
        return false;
    }

    private void showDownloadState() {
        // Example: not downloaded and still downloading gives the download text, a disabled button
        // and visible progress. Progress is only ever shown here; the receiver and the loader hide
        // it.
        boolean downloading = MainApp.getInstance().getStickerService().getDownloadingGroups().contains(packageId);
        if (isDownloaded()) {
            downloadButton.setText(R.string.sticker_downloaded);
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setText(R.string.sticker_download);
            downloadButton.setEnabled(!downloading);
        }
        if (downloading) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void download() {
        Activity activity = getActivity();
        // Disabling the button and showing progress before the call stops a second tap from
        // starting another download.
        downloadButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // The first argument is the id followed by the density suffix, so package 12 gives "12"
        // plus that suffix.
        MainApp.getInstance().getStickerService().downloadSticker(packageId + AppInitializer.getDensitySuffix(activity),
                packageName, "", packageId, activity);
    }

    /**
     * Reads the package from the service, then its sticker images one by one, adding each to the
     * grid as it comes.
     */
    private void loadPackage(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServiceResult<StickerListItem> result = NetworkService.getInstance().getStickerPackage(String.valueOf(packageId),
                        Locale.getDefault().getLanguage(), false, "android");
                // No answer, a failed answer or an empty body all end loading with a toast; the
                // grid stays empty.
                if (result == null || !result.isOk() || result.getBody() == null) {
                    Logger.e(TAG, "package " + packageId + " not loaded: " + (result != null ? result.getMessage() : "no answer"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed) {
                                progress.setVisibility(View.GONE);
                                Toast.makeText(context, R.string.sticker_list_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return;
                }
                // Progress goes as soon as the package itself is read, before any image, and the
                // button is refreshed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) {
                            progress.setVisibility(View.GONE);
                            showDownloadState();
                        }
                    }
                });
                // Each image address is this base, the sticker number and ".png": sticker 7 gives
                // url + "7.png".
                String url = NetworkService.toServerUrl(result.getBody().url);
                for (Integer sticker : result.getBody().stickers) {
                    // Checked before each blocking read, so a closed screen stops after the read
                    // in progress at most.
                    if (closed) {
                        return;
                    }
                    final Bitmap bitmap = readImage(url + sticker + ".png");
                    // Images that fail are skipped, so the grid can hold fewer stickers than the
                    // package lists.
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previews.add(bitmap);
                                previewAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking read, so it runs only on the loader thread. An IOException gives null; the stream
     * is closed whether decoding succeeds or throws.
     */
    private static Bitmap readImage(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "sticker image not read: " + e.getMessage());
            return null;
        }
    }

    private class PreviewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return previews.size();
        }

        @Override
        public Object getItem(int position) {
            return previews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;
            // A recycled ImageView is reused; anything else gets a new one.
            if (convertView instanceof ImageView) {
                image = (ImageView) convertView;
            } else {
                image = new ImageView(getActivity());
                // Each cell is 72 dp high and as wide as its column; the image is fitted inside.
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(72)));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            image.setImageBitmap(previews.get(position));
            return image;
        }
    }
}
