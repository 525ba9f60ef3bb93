/*
 * Shows one sticker group's PNG files as a grid and sends the tapped sticker to the open chat.
 * onCreateView reads the group id that newInstance stored in the arguments and fills the shared
 * stickers list through loadStickers. Only then does it attach the adapter and click listener,
 * which both index that same list, so a grid position and a list index always name the same file.
 * loadStickers orders the files by the number in each name, and decode samples every image down to
 * about the cell size before it is shown.
 */
package com.zalrebex.wisp.screens.stikers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.ChatHost;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * One downloaded sticker group as a page of the chat's sticker panel: a grid of its stickers, and a
 * tap sends the sticker to the open chat as "groupId/stickerId".
 */
public class StickerGroupFragment extends Fragment {
    private static final String TAG = StickerGroupFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the group id and onCreateView reads it back.
     */
    private static final String GROUP_ID = "com.zalrebex.wisp.STICKER_GROUP_ID";

    private int groupId;
    /**
     * Filled by loadStickers before the adapter is set; the adapter and the click listener both
     * read positions from it.
     */
    final List<File> stickers = new ArrayList<File>();

    public static StickerGroupFragment newInstance(int groupId) {
        StickerGroupFragment fragment = new StickerGroupFragment();
        Bundle args = new Bundle();
        args.putInt(GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment created without arguments, that is not through newInstance, falls back to
        // group 0.
        groupId = getArguments() != null ? getArguments().getInt(GROUP_ID) : 0;
        GridView grid = (GridView) inflater.inflate(R.layout.sticker_group_fragment, container, false);
        // Loaded before the adapter is attached, so the grid's first getCount already sees the
        // files.
        loadStickers();
        grid.setAdapter(new StickersAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = stickers.get(position).getName();
                // Strips the ".png" suffix, which loadStickers' filter guarantees is present: with
                // group 5, "12.png" gives stickerId "12" and the message "5/12".
                String stickerId = name.substring(0, name.length() - ".png".length());
                Logger.d(TAG, "send sticker " + groupId + "/" + stickerId);
                ((ChatHost) getActivity()).getChatFragment().sendSticker(groupId + "/" + stickerId);
            }
        });
        return grid;
    }

    /**
     * The group's PNG files, in the order of their sticker ids.
     */
    void loadStickers() {
        // Cleared first so that a second call does not double the list.
        stickers.clear();
        // The path joins the stickers root, the group id and this screen's density suffix; no
        // separator is added here.
        File dir = new File(DataManager.stickersDir + groupId + AppInitializer.getDensitySuffix(getActivity()));
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".png");
            }
        });
        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // empty and the grid shows nothing.
        if (files == null) {
            Logger.e(TAG, "no stickers in " + dir);
            return;
        }
        // Numeric order, so "2.png" comes before "10.png", which a plain name sort would reverse.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(idOf(a), idOf(b));
            }
        });
        stickers.addAll(Arrays.asList(files));
    }

    /**
     * The number before ".png". Non-numeric names get Long.MAX_VALUE, so they sort after every
     * numbered sticker and keep among themselves the order listFiles gave, because Arrays.sort on
     * objects is stable.
     */
    private static long idOf(File file) {
        String name = file.getName().substring(0, file.getName().length() - ".png".length());
        try {
            return Long.parseLong(name);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private class StickersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return stickers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;
            // Each cell is 72dp tall, and the same pixel size is the target passed to decode.
            int size = ScreenUtils.dpToPx(72);
            // A recycled cell already carries the layout params and scale type, so only a new
            // ImageView needs them set.
            if (convertView instanceof ImageView) {
                image = (ImageView) convertView;
            } else {
                image = new ImageView(getActivity());
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The bitmap is decoded again from disk each time a cell is bound.
            image.setImageBitmap(decode(stickers.get(position).getAbsolutePath(), size));
            return image;
        }
    }

    /**
     * Reads the image scaled down by powers of two to about size pixels.
     */
    static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still leaves both sides at least size.
        // For a 300x300 file with size 72: 300/2=150 gives 2, 300/4=75 gives 4, and 300/8=37 stops
        // the loop, so the image decodes at 75x75.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels with the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
