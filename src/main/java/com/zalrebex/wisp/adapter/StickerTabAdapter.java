package com.zalrebex.wisp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zalrebex.wisp.screens.stikers.StickerGroupFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the chat's emoticon and sticker panel: each tab of the TabHost has one page in the
 * ViewPager, and picking a tab or swiping a page moves the other along, scrolling the tab strip so
 * the chosen tab stays in sight.
 */
public class StickerTabAdapter extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private static final String TAG = StickerTabAdapter.class.getSimpleName();

    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final HorizontalScrollView tabScroll;
    private final List<TabInfo> tabs = new ArrayList<TabInfo>();

    private static final class TabInfo {
        private final Class<?> fragmentClass;
        private final Bundle args;

        TabInfo(Class<?> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /**
     * The tab's own content is an empty view: what the tab shows is its page in the ViewPager.
     */
    private static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    /**
     * messageList is the chat's message list that the panel sits under; the pages do not use it.
     */
    public StickerTabAdapter(FragmentActivity activity, TabHost tabHost, ViewPager viewPager, Fragment messageList, HorizontalScrollView tabScroll) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabScroll = tabScroll;
        tabHost.setOnTabChangedListener(this);
        // Set, not added: the chat makes a new adapter for the same pager each time its sticker
        // groups change, and only the newest follows the pages.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Adds a tab whose page is a new fragment of the class, made with the arguments.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        add(tabSpec, new TabInfo(fragmentClass, args));
    }

    /**
     * Adds a tab whose page shows the given sticker group's fragment: a page that was scrolled away
     * is made again from the fragment's class and arguments.
     */
    public void addFragmentTab(TabHost.TabSpec tabSpec, StickerGroupFragment fragment) {
        add(tabSpec, new TabInfo(fragment.getClass(), fragment.getArguments()));
    }

    private void add(TabHost.TabSpec tabSpec, TabInfo info) {
        // An Intent as tab content needs a LocalActivityManager; the pages are fragments instead.
        tabSpec.setContent(new EmptyTabFactory(context));
        tabs.add(info);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        scrollToTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Setting the current tab moves the focus to the tab strip; it is given back afterwards so
        // the message input keeps the keyboard.
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        scrollToTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void scrollToTab(int position) {
        if (tabScroll == null) {
            return;
        }
        View tab = tabHost.getTabWidget().getChildTabViewAt(position);
        if (tab == null) {
            Logger.d(TAG, "no tab view at " + position);
            return;
        }
        tabScroll.smoothScrollTo(tab.getLeft() - (tabScroll.getWidth() - tab.getWidth()) / 2, 0);
    }
}
