package com.zalrebex.wisp.screens.stikers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.screens.ChatHost;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.util.AppInitializer;

import java.io.File;
import java.util.List;

/**
 * The "recent" page of the chat's sticker panel: the stickers the user sent last (the sent sticker
 * messages), newest first, in the sticker groups' grid; a tap sends one again.
 */
public class RecentStickersFragment extends StickerGroupFragment {
    private static final int RECENT_COUNT = 24;

    private List<String> recent;
    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = (GridView) super.onCreateView(inflater, container, savedInstanceState);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ChatHost) getActivity()).getChatFragment().sendSticker(recent.get(position));
            }
        });
        return grid;
    }

    /**
     * The page stays made while its neighbours are shown: it reads the sent stickers again each time it is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && grid != null) {
            loadStickers();
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    void loadStickers() {
        stickers.clear();
        recent = MainApp.getInstance().getStorageService().getRecentStickers(RECENT_COUNT);
        for (String sticker : recent) {
            String[] groupAndId = sticker.split("/");
            stickers.add(new File(DataManager.stickersDir + groupAndId[0] + AppInitializer.getDensitySuffix(getActivity()), groupAndId[1] + ".png"));
        }
    }
}
