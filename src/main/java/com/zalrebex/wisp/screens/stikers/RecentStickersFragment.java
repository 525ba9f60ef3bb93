package com.zalrebex.wisp.screens.stikers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wisp.R;

/**
 * The "recent" page of the chat's sticker panel. Sent stickers are not recorded anywhere, so it
 * tells that there are no recent stickers.
 */
public class RecentStickersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_stickers_fragment, container, false);
    }
}
