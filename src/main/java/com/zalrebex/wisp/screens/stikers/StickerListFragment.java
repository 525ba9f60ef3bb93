/*
 * Shows the sticker packages the sticker service offers, each marked as on the device or not, and
 * opens StickerMarketActivity on a package preview or on the free-stickers screen. A background
 * LoadTask fetches the list in the device's language, while downloaded holds the ids of the groups
 * already stored; both feed PackagesAdapter. Data passes to the next screen through
 * MainZangiActivity's shared arguments Bundle: the package id, name and screen state go there
 * before the activity starts. While the fragment is resumed, a receiver for the bucket-ready
 * broadcast refreshes the downloaded marks.
 */
package com.zalrebex.wisp.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.StickerMarketActivity;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The sticker store: the packages the service offers, each marked when it is on this device; a
 * tap opens the package's preview, and the button above opens the free-stickers screen.
 */
public class StickerListFragment extends Fragment {
    private static final String TAG = StickerListFragment.class.getSimpleName();

    /**
     * The shared MainZangiActivity arguments' keys of the package a preview shows.
     */
    public static final String PACKAGE_ID = "com.zalrebex.wisp.STICKER_PACKAGE_ID";
    public static final String PACKAGE_NAME = "com.zalrebex.wisp.STICKER_PACKAGE_NAME";
    /**
     * Key in the shared arguments for the screen StickerMarketActivity should open; open sets it.
     */
    static final String SCREEN_STATE = "com.zalrebex.wisp.STICKERS_SCREEN_STATE";

    /**
     * Filled only in onPostExecute, so it stays empty until the fetch returns.
     */
    private final List<StickerListItem> packages = new ArrayList<StickerListItem>();
    /**
     * Ids of the groups the sticker service holds locally, re-read on creation, on resume and on
     * each bucket-ready broadcast.
     */
    private final Set<Integer> downloaded = new HashSet<Integer>();
    private PackagesAdapter adapter;
    private View progress;
    private TextView empty;
    /**
     * Kept so that onDestroyView can cancel it.
     */
    private LoadTask loadTask;

    /**
     * Registered only between onResume and onPause, after onCreateView has set adapter.
     */
    private final BroadcastReceiver bucketReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readDownloaded();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_list_fragment, container, false);
        progress = root.findViewById(R.id.sticker_list_progress);
        empty = (TextView) root.findViewById(R.id.sticker_list_empty);
        ListView list = (ListView) root.findViewById(R.id.sticker_list);
        adapter = new PackagesAdapter(inflater);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StickerListItem item = packages.get(position);
                // The id and name travel in the shared arguments bundle; the intent that open
                // builds carries no extras.
                Bundle arguments = MainZangiActivity.getArguments();
                arguments.putInt(PACKAGE_ID, item.id);
                arguments.putString(PACKAGE_NAME, item.name);
                open(StickerMarketActivity.STATE_STICKERS_BUCKET_PREVIEW);
            }
        });
        root.findViewById(R.id.get_free_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(StickerMarketActivity.STATE_STICKERS_FREE_GET_PREVIEW);
            }
        });
        // Read before the fetch starts, so rows show their status as soon as the packages arrive.
        readDownloaded();
        loadTask = new LoadTask();
        loadTask.execute();
        return root;
    }

    /**
     * Opens StickerMarketActivity on the given screen.
     */
    private void open(int state) {
        // The state goes into the shared bundle too, so the intent names only the class.
        MainZangiActivity.getArguments().putInt(SCREEN_STATE, state);
        startActivity(new Intent(getActivity(), StickerMarketActivity.class));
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
        // A download finished while paused sent its broadcast with no receiver registered, so the
        // marks are re-read here.
        readDownloaded();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(bucketReadyReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(false) does not interrupt a running fetch, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so the destroyed view's widgets are not touched.
        loadTask.cancel(false);
    }

    private void readDownloaded() {
        downloaded.clear();
        for (StickerGroup group : MainApp.getInstance().getStickerService().getStickerGroups()) {
            downloaded.add(group.getId());
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>> {

        @Override
        protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
            // The device's language code, such as "en", selects the language of the package list.
            return MainApp.getInstance().getStickerService().fetchStickers(Locale.getDefault().getLanguage());
        }

        @Override
        protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
            // The spinner is hidden whether or not loading succeeded.
            progress.setVisibility(View.GONE);
            packages.clear();
            // Any missing link, whether no result, a failed result, no body or no package list,
            // counts as failure and shows the empty notice.
            if (result != null && result.isOk() && result.getBody() != null && result.getBody().packages != null) {
                packages.addAll(result.getBody().packages);
            } else {
                Logger.e(TAG, "sticker packages not loaded: " + (result != null ? result.getMessage() : "no answer"));
                empty.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class PackagesAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        PackagesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The package id serves as the row id.
            return packages.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and both texts are set on every bind so no stale values remain.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.sticker_package_row, parent, false);
            StickerListItem item = packages.get(position);
            ((TextView) row.findViewById(R.id.sticker_package_name)).setText(item.name);
            ((TextView) row.findViewById(R.id.sticker_package_status)).setText(
                    downloaded.contains(item.id) ? R.string.sticker_downloaded : R.string.sticker_not_downloaded);
            return row;
        }
    }
}
