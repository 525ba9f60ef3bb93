/*
 * Lists the recent calls and keeps the list fresh. onCreateView builds the list and its adapter.
 * Each onResume registers the missed-call receiver and reloads, and onPause unregisters it, so the
 * receiver is live only while the tab is resumed. loadRecents replaces the adapter's rows with
 * what the recent service returns, and a tap is passed to the host activity's makeCall.
 */
package com.zalrebex.wisp.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's recent-calls tab: the call log, newest first, each row the name (or number),
 * the way the call went and when; a tap calls the number again. Refreshed when shown and when a
 * missed call is announced.
 */
public class RecentFragment extends BaseScreenFragment {

    private static final String TAG = RecentFragment.class.getCanonicalName();

    private ListView listView;
    private RecentAdapter adapter;

    /**
     * Because it is registered only between onResume and onPause, a broadcast reloads the list
     * only while the tab is in front.
     */
    private final BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecents();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_list_fragment, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new RecentAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecentItem item = adapter.getItem(position);
                // makeCall belongs to AbstractZangiActivity, so a tap does nothing when the
                // fragment is hosted by any other activity.
                if (item != null && getActivity() instanceof AbstractZangiActivity) {
                    ((AbstractZangiActivity) getActivity()).makeCall(item.getNumber());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so each resume adds it exactly once. The reload
        // then picks up calls logged while the tab was hidden.
        getActivity().registerReceiver(missedCallReceiver, new IntentFilter("com.zalrebex.wisp.ScreenRecent.badge"));
        loadRecents();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(missedCallReceiver);
    }

    private void loadRecents() {
        List<RecentItem> items = getRecentService().getRecentItems(false);
        Logger.d(TAG, "recent calls " + (items == null ? 0 : items.size()));
        adapter.clear();
        // A null list counts as empty, so old rows are cleared rather than left on screen.
        adapter.addAll(items == null ? new ArrayList<RecentItem>() : items);
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per call: name or number above, the call's way and time below.
     */
    private static class RecentAdapter extends ArrayAdapter<RecentItem> {

        RecentAdapter(Context context) {
            // Uses the platform's two-line row, which starts with an empty list that loadRecents
            // fills.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<RecentItem>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills text1 with the item's
            // toString; both lines are overwritten below.
            View view = super.getView(position, convertView, parent);
            RecentItem item = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            TextView subtitle = (TextView) view.findViewById(android.R.id.text2);
            String name = item.getName();
            // Falls back to the number when the name is null or empty.
            title.setText(name != null && !name.isEmpty() ? name : item.getNumber());
            // Any type other than INCOMING or MISSED is labelled as outgoing.
            int way = R.string.string_call_outgoing;
            if (item.getType() == RecentItem.CallType.INCOMING) {
                way = R.string.string_call_incoming;
            } else if (item.getType() == RecentItem.CallType.MISSED) {
                way = R.string.string_call_missed;
            }
            // The time is shown relative to now, with the minute as the smallest unit, so seconds
            // are never shown.
            subtitle.setText(getContext().getString(way) + ", "
                    + DateUtils.getRelativeTimeSpanString(item.getDate(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            return view;
        }
    }
}
