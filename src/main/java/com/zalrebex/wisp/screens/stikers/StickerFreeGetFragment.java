package com.zalrebex.wisp.screens.stikers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.StickerMarketActivity;

/**
 * The free-stickers screen: tells that the packs are free to get and offers to invite friends, who
 * are chosen on the invite screen.
 */
public class StickerFreeGetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_free_get_fragment, container, false);
        root.findViewById(R.id.sticker_invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainZangiActivity.getArguments().putInt(StickerListFragment.SCREEN_STATE, StickerMarketActivity.STATE_STICKERS_INVITE_FRAGMENT);
                startActivity(new Intent(getActivity(), StickerMarketActivity.class));
            }
        });
        return root;
    }
}
