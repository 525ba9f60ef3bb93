package com.zalrebex.wisp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalrebex.wisp.screens.contacts.ContactsFragment;
import com.zalrebex.wisp.screens.recent.RecentFragment;
import com.zalrebex.wisp.screens.sms.HistoryFragment;

/**
 * The home screen's tab pages: 0 the chats (HistoryFragment), 1 the recent calls (RecentFragment),
 * 2 the contacts (ContactsFragment); getFragment gives the page's fragment once it is made.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private static final String TAG = TabsAdapter.class.getCanonicalName();

    private final int tabCount;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public TabsAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HistoryFragment();
            case 1:
                return new RecentFragment();
            default:
                return new ContactsFragment();
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Also keeps the fragments the fragment manager restores, which getItem never makes.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page's fragment, or null while the page is not made.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
