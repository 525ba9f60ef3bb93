/*
 * Shows one sticker screen at a time, chosen by an int state that callers store under
 * STICKERS_SCREEN_STATE in the shared MainZangiActivity.getArguments() bundle rather than in the
 * intent. onCreate sets up the toolbar as the action bar, and onNewIntent reruns replaceFragment.
 * Setting the state first and then starting or re-delivering to this activity therefore switches
 * the fragment. The same state decides what the home button does: the settings state finishes the
 * activity, the list state only falls through to the default handling, and the other states go
 * back.
 */
package com.zalrebex.wisp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.wisp.screens.sms.ChatSubActivity;
import com.zalrebex.wisp.screens.stikers.StickerBucketFragment;
import com.zalrebex.wisp.screens.stikers.StickerFreeGetFragment;
import com.zalrebex.wisp.screens.stikers.StickerInviteFragment;
import com.zalrebex.wisp.screens.stikers.StickerListFragment;
import com.zalrebex.wisp.screens.stikers.StickerSettingsFragment;
import com.zalrebex.zangi.core.util.Logger;

public class StickerMarketActivity extends ChatSubActivity {
    /**
     * Screen states; DEFAULT_STATE and STATE_STICKERS_BUCKET_PREVIEW show the same fragment with
     * the same title.
     */
    public static final int DEFAULT_STATE = 0;
    public static final int STATE_STICKERS_LIST = 1;
    public static final int STATE_STICKERS_SETTINGS = 2;
    public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
    public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
    public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;

    private static String TAG = StickerMarketActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "!!!!!onCreate");

        setContentView(R.layout.sticker_market_activity);

        // On API 21 and above, the separate shadow view is hidden when the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        replaceFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        replaceFragment();
    }

    public void replaceFragment() {
        // The state comes from the shared arguments and defaults to DEFAULT_STATE, so this
        // activity's own intent has no effect. A value outside 0 to 5 matches no case and leaves
        // the current fragment and title in place, with the action bar shown.
        Bundle arguments = MainZangiActivity.getArguments();
        int state = arguments.getInt("com.zalrebex.wisp.STICKERS_SCREEN_STATE", DEFAULT_STATE);
        String tag = TAG;

        Fragment movingToFragment;
        // Shown again for a state after the list state, which hides it.
        getSupportActionBar().show();
        switch (state) {
            case DEFAULT_STATE:
                getSupportActionBar().setTitle(R.string.sticker_pac);
                movingToFragment = new StickerBucketFragment();
                // Each case replaces whatever is in sticker_market_activity_layout with the new
                // fragment under the same tag. commit only schedules the change, so it applies
                // after this method returns.
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
            case STATE_STICKERS_LIST:
                // The list state hides the action bar and sets no title.
                getSupportActionBar().hide();
                movingToFragment = new StickerListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
            case STATE_STICKERS_SETTINGS:
                getSupportActionBar().setTitle(R.string.title_stickers_settings);
                movingToFragment = new StickerSettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
            case STATE_STICKERS_BUCKET_PREVIEW:
                getSupportActionBar().setTitle(R.string.sticker_pac);
                movingToFragment = new StickerBucketFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
            case STATE_STICKERS_FREE_GET_PREVIEW:
                getSupportActionBar().setTitle(R.string.get_free_title);
                movingToFragment = new StickerFreeGetFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
            case STATE_STICKERS_INVITE_FRAGMENT:
                getSupportActionBar().setTitle(R.string.select_contact);
                movingToFragment = new StickerInviteFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, movingToFragment, tag).commit();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home button is handled here, and super.onOptionsItemSelected is called
        // afterwards for every item, including home.
        switch (item.getItemId()) {
            case android.R.id.home:
                Bundle arguments = MainZangiActivity.getArguments();
                int state = arguments.getInt("com.zalrebex.wisp.STICKERS_SCREEN_STATE", DEFAULT_STATE);

                // State 2 finishes the activity outright, and states 0, 3, 4 and 5 go through
                // onBackPressed; the list state, 1, has no case.
                switch (state) {
                    case DEFAULT_STATE:
                        onBackPressed();
                        break;
                    case STATE_STICKERS_SETTINGS:
                        finish();
                        break;
                    case STATE_STICKERS_BUCKET_PREVIEW:
                        onBackPressed();
                        break;
                    case STATE_STICKERS_FREE_GET_PREVIEW:
                        onBackPressed();
                        break;
                    case STATE_STICKERS_INVITE_FRAGMENT:
                        onBackPressed();
                        break;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
