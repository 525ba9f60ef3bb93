/*
 * Hosts two tabs in a ViewPager under a toolbar with an up arrow: the package list from the
 * service and the packs stored on the device. FragmentPagerAdapter calls getItem only when the
 * FragmentManager has no fragment yet for a position, and TabLayout takes the tab titles from
 * getPageTitle.
 */
package com.zalrebex.wisp.screens.stikers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.ChatSubActivity;

/**
 * The sticker store opened from the chat: a tab with the packs the service offers and a tab with
 * the packs on this device.
 */
public class StickersTabActivity extends ChatSubActivity {
    private static final String TAG = StickersTabActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_tab_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sticker_pac);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = (ViewPager) findViewById(R.id.stickers_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Exactly two pages; getItem and getPageTitle test only for position 0 and treat
                // any other position as the second page.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // The fragments get no arguments because each loads its own data.
                return position == 0 ? new StickerListFragment() : new StickerSettingsFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.sticker_store_tab : R.string.my_stickers_tab);
            }
        });
        ((TabLayout) findViewById(R.id.stickers_tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this activity, returning to whatever screen lies
        // below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
