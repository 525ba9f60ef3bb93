/*
 * Reorders an in-memory copy of the sticker service's packs shown in a ListView. A long press sets
 * draggedPosition, which turns on the list's touch handler. Each move then calls moveTo, which
 * scrolls near the edges and moves the pack to the row under the finger. Lifting or cancelling
 * calls drop, which clears the drag, saves the whole list through the sticker service and
 * broadcasts so open chats rebuild their tabs. The adapter reads the same groups list and fades
 * the row at draggedPosition, so both must be updated before notifyDataSetChanged.
 */
package com.zalrebex.wisp.extended.dragndrop;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.ChatSubActivity;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the downloaded sticker packs in the order the chat's sticker tabs show them: a long press
 * picks a pack up, moving the finger carries it, and letting go keeps the new order.
 */
public class DragNDropListActivity extends ChatSubActivity {
    private static final String TAG = DragNDropListActivity.class.getSimpleName();

    /**
     * A local copy; the service sees the new order only when drop saves it.
     */
    private final List<StickerGroup> groups = new ArrayList<StickerGroup>();
    private ListView list;
    private BaseAdapter adapter;
    /**
     * Holds INVALID_POSITION while nothing is carried; otherwise it is the index in groups of the
     * carried pack.
     */
    private int draggedPosition = AdapterView.INVALID_POSITION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drag_n_drop_list_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_stickers_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groups.addAll(MainApp.getInstance().getStickerService().getStickerGroups());
        list = (ListView) findViewById(R.id.drag_n_drop_list);
        adapter = new GroupsAdapter();
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                draggedPosition = position;
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (draggedPosition == AdapterView.INVALID_POSITION) {
                    // While nothing is carried, the event goes on to the ListView, which scrolls
                    // and clicks as usual.
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        moveTo((int) event.getX(), (int) event.getY());
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        drop();
                        return true;
                    default:
                        // While a pack is carried, every other event is consumed so the list does
                        // not scroll under the finger.
                        return true;
                }
            }
        });
    }

    /**
     * Moves the carried pack to the row under the finger, scrolling the list near its edges.
     */
    private void moveTo(int x, int y) {
        // The edge zone is one eighth of the height: in an 800 px list, a finger within 100 px of
        // the top or bottom scrolls 100 px over 100 ms on each move event.
        int edge = list.getHeight() / 8;
        if (y < edge) {
            list.smoothScrollBy(-edge, 100);
        } else if (y > list.getHeight() - edge) {
            list.smoothScrollBy(edge, 100);
        }
        // The listener sits on the list itself, so the event's coordinates are already in the
        // list's space; over blank space below the last row the result is INVALID_POSITION and
        // nothing moves.
        int position = list.pointToPosition(x, y);
        if (position != AdapterView.INVALID_POSITION && position != draggedPosition) {
            // Remove, then insert at the target. With A,B,C,D and A carried to index 2, the list
            // becomes B,C,D and then B,C,A,D, so A lands under the finger.
            groups.add(position, groups.remove(draggedPosition));
            // Tracks the pack to its new index so the next move and the faded row follow it.
            draggedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    private void drop() {
        draggedPosition = AdapterView.INVALID_POSITION;
        adapter.notifyDataSetChanged();
        // Saves the complete order on every drop, even when the pack was put back where it
        // started.
        MainApp.getInstance().getStickerService().saveStickerGroups(groups);
        // An open chat rebuilds its sticker tabs on this broadcast.
        sendBroadcast(new Intent(AppConstants.stickerBucketReadyAction).putExtra(AppConstants.stickerBucketReadyKey, true));
        Logger.d(TAG, "sticker packs reordered");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow only closes the screen; any order change was already saved by drop.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GroupsAdapter extends BaseAdapter {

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
            // The pack's id serves as the row's stable id.
            return groups.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.sticker_group_row, parent, false);
            // Every bind reads the icon from the pack's folder for the screen's density; if the
            // file cannot be decoded, the image view gets null and shows nothing.
            StickerGroup group = groups.get(position);
            ((ImageView) row.findViewById(R.id.sticker_group_icon)).setImageBitmap(BitmapFactory.decodeFile(
                    DataManager.stickersDir + group.getId() + AppInitializer.getDensitySuffix(DragNDropListActivity.this) + "/other/icon.png"));
            ((TextView) row.findViewById(R.id.sticker_group_name)).setText(getString(R.string.sticker_pack_name, group.getId()));
            // The row layout's enabled control has no use here, so it is hidden.
            row.findViewById(R.id.sticker_group_enabled).setVisibility(View.GONE);
            // The carried pack is shown faded.
            row.setAlpha(position == draggedPosition ? 0.4f : 1f);
            return row;
        }
    }
}
