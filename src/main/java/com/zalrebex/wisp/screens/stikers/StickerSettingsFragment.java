/*
 * Lists the sticker groups stored on this device with an icon, a name and an enabled check box. A
 * tap flips a group's enabled flag, saves the whole list through the sticker service and
 * broadcasts the bucket-ready action. The list is reloaded from the service on every resume, which
 * also picks up order changes made in DragNDropListActivity, and the adapter's rows index into it.
 */
package com.zalrebex.wisp.screens.stikers;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs on this device: a tap shows or hides a pack among the chat's sticker tabs, and
 * the button above opens DragNDropListActivity to change their order.
 */
public class StickerSettingsFragment extends Fragment {
    private static final String TAG = StickerSettingsFragment.class.getSimpleName();

    /**
     * Refilled in onResume. The adapter and the click listener index it, and the whole list is
     * saved back on each toggle, so its order is the order that gets saved.
     */
    private final List<StickerGroup> groups = new ArrayList<StickerGroup>();
    private BaseAdapter adapter;
    private View empty;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_settings_fragment, container, false);
        empty = root.findViewById(R.id.sticker_settings_empty);
        ListView list = (ListView) root.findViewById(R.id.sticker_settings_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return groups.size();
            }

            @Override
            public Object getItem(int position) {
                return groups.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The group id serves as the row id.
                return groups.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled; the icon, name and check state are all set again on every
                // bind.
                View row = convertView != null ? convertView : inflater.inflate(R.layout.sticker_group_row, parent, false);
                StickerGroup group = groups.get(position);
                ((ImageView) row.findViewById(R.id.sticker_group_icon)).setImageBitmap(BitmapFactory.decodeFile(
                        DataManager.stickersDir + group.getId() + AppInitializer.getDensitySuffix(getActivity()) + "/other/icon.png"));
                ((TextView) row.findViewById(R.id.sticker_group_name)).setText(getString(R.string.sticker_pack_name, group.getId()));
                ((CheckBox) row.findViewById(R.id.sticker_group_enabled)).setChecked(group.isEnabled());
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StickerGroup group = groups.get(position);
                // Flips the flag in memory first; saveStickerGroups then stores the full list,
                // current order included.
                group.setEnabled(!group.isEnabled());
                MainApp.getInstance().getStickerService().saveStickerGroups(groups);
                // An open chat rebuilds its sticker tabs on this broadcast.
                getActivity().sendBroadcast(new Intent(AppConstants.stickerBucketReadyAction).putExtra(AppConstants.stickerBucketReadyKey, true));
                // Redraws so the check box shows the new flag.
                adapter.notifyDataSetChanged();
            }
        });
        root.findViewById(R.id.sticker_settings_reorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is read back; onResume reloads the list when this screen returns.
                startActivity(new Intent(getActivity(), DragNDropListActivity.class));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order may have changed in DragNDropListActivity.
        groups.clear();
        groups.addAll(MainApp.getInstance().getStickerService().getStickerGroups());
        // Recomputed after each reload: visible only when no group is stored.
        empty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
