/*
 * Hosts the app's main tabbed screen: a TabLayout and a ViewPager with three pages (0 messages, 1
 * recent, 2 contacts), where the floating button, toolbar title and several stored flags follow
 * the selected page. The chosen page is kept in MainZangiActivity.getArguments() under
 * CURRENT_TAB_POSITION; checkCalling, the tab listener and onPause write it, while
 * setupTabsWithBadge and setMissedBadge read it. Broadcast receivers are built and registered in
 * onResume and removed in onPause. They refresh the unread and missed-call badges, start calls,
 * and react to login and to successful registration. In-app billing is set up in onStart and
 * disposed in onStop. After registration succeeds, owned products are queried, checked by the
 * network service and then consumed.
 */
package com.zalrebex.wisp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.NavigationManagerActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.WakeUpActivity;
import com.zalrebex.wisp.adapter.TabsAdapter;
import com.zalrebex.wisp.billing.utils.BillingResult;
import com.zalrebex.wisp.billing.utils.IabHelper;
import com.zalrebex.wisp.billing.utils.Inventory;
import com.zalrebex.wisp.billing.utils.Purchase;
import com.zalrebex.wisp.billing.utils.SkuDetails;
import com.zalrebex.wisp.extended.BadgeView;
import com.zalrebex.wisp.extended.ScrollingFABBehavior;
import com.zalrebex.wisp.gallery.GalleryMainActivity;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.screens.contacts.ContactInfoScreen;
import com.zalrebex.wisp.screens.contacts.ContactsFragment;
import com.zalrebex.wisp.screens.phone.ScreenDialerActivity;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.wisp.screens.sms.FilePickerActivity;
import com.zalrebex.wisp.screens.sms.HistoryFragment;
import com.zalrebex.wisp.screens.sms.TakePhotoActivity;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.wisp.screens.ui.BackgroundDimmer;
import com.zalrebex.wisp.utils.PlayServicesHelper;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * sInstance points at this activity from onCreate until onDestroy, and tabLayout is reassigned
 * each time setupTabsWithBadge runs.
 */
public class HomeActivity extends AbstractZangiActivity {

    private static final String TAG = HomeActivity.class.getCanonicalName();

    /**
     * Static, so it holds the tab strip of the most recently created instance; the BadgeView
     * objects are anchored to it by tab index.
     */
    public static TabLayout tabLayout;
    /**
     * Page indices match tab indices 0 to 2. The field stays null until setupTabsWithBadge runs,
     * which is why setMissedBadge checks it.
     */
    private ViewPager viewPager;
    /**
     * Set right after super.onCreate and cleared in onDestroy; the drawer-open callback reaches
     * the input method service through it.
     */
    public static HomeActivity sInstance;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private TabsAdapter mTabsAdapter;
    private FloatingActionButton mFABButton;

    /**
     * The signalling receiver is created lazily and nulled on deinit; the other four are rebuilt
     * on every onResume by initBroadcastReceivers.
     */
    private BroadcastReceiver mMissedCallReceiver, mSMSReceiver, mSignallingBroadcastReceiver, mMakeCallReceiver, mLoginSuccessReceiver;

    /**
     * The badges are attached to tab 1 (recent) and tab 0 (messages). They are null until
     * setupTabsWithBadge, so the badge setters return early before then.
     */
    private BadgeView recentBadge, smsBadge;
    /**
     * Created by initIab when billing is enabled, and set back to null by destroyIab.
     */
    private IabHelper iabHelper;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout rootLayout;
    /**
     * Holds the app bar behavior fetched by the last collapseToolbar or expandToolbar call.
     */
    private AppBarLayout.Behavior behavior;

    /**
     * Becomes true only in the setup-finished callback on success. It gates both dispose and
     * inventory queries.
     */
    private Boolean iabStarted = false;

    /**
     * Raw list of product ids, rebuilt with four entries on every initIab; entries are cast to
     * String when read.
     */
    List skus = new ArrayList();
    /**
     * Cleared in initIab and filled by the inventory query callback; validatePurchase looks up
     * price and currency here by sku.
     */
    List<SkuDetails> skudLst = new ArrayList<>();

    /**
     * Back key handling in priority order: an open drawer is closed first, then an expanded search
     * on the messages (0) or contacts (2) page is collapsed. Returning true consumes the key, and
     * anything not handled falls through to the superclass. The recent page (1) has no search
     * step.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else {
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        // The null check covers a page whose fragment the adapter does not return
                        // yet.
                        HistoryFragment historyFragment = (HistoryFragment) mTabsAdapter.getFragment(0);
                        if (historyFragment != null && historyFragment.isSearchExpanded()) {
                            // The key is consumed only when collapseSearch reports success;
                            // otherwise control leaves the switch and reaches
                            // super.processKeyDown.
                            if (historyFragment.collapseSearch()) {
                                return true;
                            }
                        }
                        break;
                    case 2:
                        ContactsFragment contactsFragment = (ContactsFragment) mTabsAdapter.getFragment(2);
                        if (contactsFragment != null && contactsFragment.isSearchExpanded() && contactsFragment.collapseSearch())
                            return true;
                        break;
                    default:
                        break;
                }
            }
        }

        // Reached for every non-back key, and for back presses that neither the drawer nor a
        // search collapse consumed.
        return super.processKeyDown(keyCode, event);
    }


    /**
     * Order matters here. The locale is set before super.onCreate and setContentView, so whatever
     * MainZangiActivity.setLocale changes is in place before any layout is inflated. The engine is
     * started before any service is used. checkCalling runs before the tabs are built, because it
     * can rewrite the starting tab position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Resets the language-change flag to false whenever it is found true.
        if (MainApp.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            MainApp.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
        }

        // "default" means no language was chosen; the device language is then used. For example,
        // with a device locale in French, "fr" is passed.
        String defaultLangCode = getEngine().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!defaultLangCode.equals("default")) {
            MainZangiActivity.setLocale(this, defaultLangCode);
        } else {
            MainZangiActivity.setLocale(this, Locale.getDefault().getLanguage());
        }

        super.onCreate(savedInstanceState);
        sInstance = this;

        // The engine is started and its services initialized only when it is not already running;
        // onNewIntent repeats the same guard.
        if (!getEngine().isStarted()) {
            getEngine().start();
            getEngine().initServices();
        }

        BackgroundDimmer.init(getSupportFragmentManager(), 0.05f);
        // Sticker row width is the stored screen width divided by 4 using integer division. For
        // example, 1080 gives 270; with no stored width the result is 0.
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 4);


        // The getter defaults to true, so an unset key is also written as false here.
        if (getConfigurationService().getBoolean(AppConstants.showStatusIconKey, true)) {
            getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
        }

        // Starts with the numpad flag off; selecting tab 1 or 2 later turns it on.
        getConfigurationService().putBoolean(AppConstants.numpadKey, false, true);

        // The display size is measured once, and only while the stored value is 0 or missing.
        if (getConfigurationService().getInt(PreferenceKeys.displaySizeKey, 0) == 0) {
            getConfigurationService().putInt(PreferenceKeys.displaySizeKey, ScreenUtils.getDisplaySize(this), true);
        }

        // Only the Lollipop layout yields appbarLayout and rootLayout. On older versions both stay
        // null, and collapseToolbar and expandToolbar do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickListener);

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The initial title is the contacts one, matching the default starting page 2.
        setBarTitleByTab(2);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer; the callbacks below add work
        // when the drawer opens.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, //host Activity
                drawer,                    //NavigationDrawer
                toolbar,                  //Toolbar object
                R.string.open,            //Opened message
                R.string.close) {         //Closed Message

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard so it does not cover the drawer. sInstance was set in
                // onCreate before this listener existed.
                InputMethodManager imm = (InputMethodManager) sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (drawerView != null) {
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }

                // Every drawer opening sends a global balance request broadcast.
                sendBroadcast(new Intent("com.zalrebex.wisp.GET_BALANCE_REQUEST"));
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
            }
        };

        // syncState aligns the toolbar icon with the drawer's current open or closed state.
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Must come before setupTabsWithBadge: for a missed-call or contact-share intent it stores
        // tab 1 or 2 as CURRENT_TAB_POSITION, and that value picks the starting page.
        checkCalling(getIntent());
        setupTabsWithBadge();

        // Sends the action that mSMSReceiver handles, but that receiver is registered only later,
        // in onResume.
        notifyUnreadMessages();
        clearFirstLoginFlag();

        // First-session handling: runs while continue is not yet true, or while the first-login
        // flag is set.
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            // Arriving from login opens the contacts page and, if Google Play services is
            // unavailable, shows the library's error dialog with request code 69.
            if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.wisp.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
                if (status != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.getErrorDialog(status, HomeActivity.this, 69).show();
                }
            }
            // continue becomes true only once signalling reports registration; until then this
            // block runs again on the next onCreate.
            if (getSignallingService().isRegistered()) {
                getConfigurationService().putBoolean("continue", true, true);
            }
            getConfigurationService().putBoolean("isRegistred", true, true);
        }

        // Navigation extras are applied last, after the tabs and receivers' state exist.
        switchScreenIfNeeded(getIntent().getExtras());
    }


    /**
     * Acts only when extras carry a NAVIGATION_TYPE; null extras or a missing key do nothing. The
     * extra must hold a NavigationAction, because it is cast directly. SHOW_CHAT starts a
     * conversation screen with all extras, and SHOW_CONTACT shows the contact info fragment.
     */
    private void switchScreenIfNeeded(Bundle extras) {
        if (extras != null && extras.containsKey("com.zalrebex.wisp.NAVIGATION_TYPE")) {
            NavigationAction action;

            action = (NavigationAction) extras.get("com.zalrebex.wisp.NAVIGATION_TYPE");

            if (action != null) {
                switch (action) {
                    case SHOW_CHAT:
                        Intent intent = new Intent(this, ConversationActivity.class);

                        // An open conversation and its photo, gallery and file picker screens are
                        // finished before the new start. The picker screens are only checked when
                        // a conversation instance exists.
                        if (ConversationActivity.sInstance != null) {
                            ConversationActivity.sInstance.finish();

                            if (TakePhotoActivity.sInstance != null) {
                                TakePhotoActivity.sInstance.finish();
                            }

                            if (ZangiImagesGalleryFragmentActivity.sInstance != null) {
                                ZangiImagesGalleryFragmentActivity.sInstance.finish();
                            }

                            if (FilePickerActivity.sInstance != null) {
                                FilePickerActivity.sInstance.finish();
                            }

                            if (GalleryMainActivity.sInstance != null) {
                                GalleryMainActivity.sInstance.finish();
                            }
                        }

                        // Every extra is forwarded, including the navigation type. SINGLE_TOP
                        // keeps the activity from stacking a second copy when one is already at
                        // the top.
                        intent.putExtras(extras);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    case SHOW_CONTACT:
                        getScreenService().showFragment(ContactInfoScreen.class, extras);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The tab order set here defines the indices used throughout the class: 0 messages, 1 recent,
     * 2 contacts. The adapter is sized from the tab count, which is 3.
     */
    private void setupTabsWithBadge() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);

        // With only three pages, a limit of 3 keeps every page alive; older versions keep just one
        // neighbour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            viewPager.setOffscreenPageLimit(3);
        } else {
            viewPager.setOffscreenPageLimit(1);
        }

        // Swiping pages updates the selected tab; taps on tabs move the pager through the listener
        // below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The starting page comes from the stored position, defaulting to contacts (2).
        int tabNumber = MainZangiActivity.getArguments().getInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);
        viewPager.setCurrentItem(tabNumber);

        // On selection the toolbar is expanded, the FAB icon and title follow the tab, the pager
        // moves, and the position is stored. Tab 1 also clears the missed-call count and badge,
        // and tab 2 reloads contacts. The numpad flag is true for every tab but 0. For example,
        // selecting tab 1 stores 1, sets the count to 0, hides the recent badge and turns the
        // numpad flag on.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.animateFab(mFABButton, -1);
                int position = tab.getPosition();
                setBarTitleByTab(position);
                setFABButtonByTab(position);

                viewPager.setCurrentItem(tab.getPosition());

                MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", position);
                if (position == 1) {
                    getConfigurationService().putInt(AppConstants.missedCallsCountKey, 0);
                    setMissedBadge();
                }

                if (position == 2) {
                    getContactService().reloadContacts();
                }

                if (position != 0) {
                    getConfigurationService().putBoolean(AppConstants.numpadKey, true, true);
                } else {
                    getConfigurationService().putBoolean(AppConstants.numpadKey, false, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the recent tab while missed calls are pending also clears the count and
                // refreshes the badge.
                if ((tab.getPosition() == 1) && (getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0) > 0)) {
                    getConfigurationService().putInt(AppConstants.missedCallsCountKey, 0);
                    setMissedBadge();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The badges are created after the tabs exist, because they attach to tab indices 1 and 0.
        recentBadge = new BadgeView(this, tabLayout, 1);
        smsBadge = new BadgeView(this, tabLayout, 0);
    }

    /**
     * The billing helper lives from onStart until onStop, where destroyIab releases it.
     */
    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A dispose failure is printed, and onStop still completes.
        try {
            destroyIab();
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Clears sInstance. The engine is stopped on a background thread only when no main activity,
     * call screen or wake-up screen instance remains, so it keeps running while any of those
     * exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;

        if (getEngine().getMainActivity() == null && CallingFragmentActivity.sInstance == null && WakeUpActivity.sInstance == null) {
            Logger.debug(TAG, "!!!!! Main Activity=" + getEngine().getMainActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getEngine().stop();
                }
            }).start();
        } else {
            Logger.debug(TAG, "!!!!! CallingFragxomentActivity=" + CallingFragmentActivity.sInstance);
        }

    }

    /**
     * Does nothing unless billing is enabled. dispose is called only after setup reported success;
     * in every case the helper reference is dropped.
     */
    private void destroyIab() throws IabHelper.IabException {
        if (AppConstants.billingEnabled) {
            if (iabHelper != null && iabStarted) {
                iabHelper.dispose();
                iabStarted = false;
            }
            iabHelper = null;
        }
    }

    /**
     * Reuses this instance for a new intent: same engine guard as onCreate, then the call check
     * and navigation. The tabs are not rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "!!!!!onNewIntent=" + intent);

        if (!getEngine().isStarted()) {
            getEngine().start();
            getEngine().initServices();
        }

        checkCalling(intent);
        switchScreenIfNeeded(intent.getExtras());
    }


    /**
     * The null check makes repeated calls register only one receiver. On REGISTRATION_OK it syncs
     * contacts, makes sure the user's own profile and avatar are loaded, and then queries billing
     * inventory.
     */
    private void initSignallingReceiver() {
        if (mSignallingBroadcastReceiver == null) {
            mSignallingBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                        if (args == null) {
                            Logger.error(TAG, "Invalid event args");
                        } else {
                            Logger.debug(TAG, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                            switch (args.getEventType()) {
                                case REGISTRATION_OK:
                                    getContactService().syncContacts();
                                    Profile profile;
                                    // The user's own identity is read from configuration, with an
                                    // empty string when unset.
                                    String identityDisplayName = MainApp.getInstance().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                                    ProfileService profileService = MainApp.getInstance().getProfileService();
                                    profile = profileService.getProfile(identityDisplayName);
                                    // With no cached profile a fetch is started. A cached profile
                                    // leads to an avatar download only in state 1, or in states 5
                                    // and 2 when no load is in progress for that identity.
                                    if (profile == null) {
                                        profileService.fetchUserProfile(identityDisplayName);
                                    } else if (profile.getState() == 1 || (!profileService.isLoading(identityDisplayName, true) && (profile.getState() == 5 || profile.getState() == 2))) {
                                        profileService.downloadProfileImage(profile, identityDisplayName, "avatar");
                                    }
                                    // A billing query failure is logged instead of being thrown
                                    // out of onReceive.
                                    try {
                                        queryIab();
                                    } catch (Exception e) {
                                        Logger.error(TAG, e.getMessage());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            };
            registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED"));
        }
    }


    /**
     * The null check lets onPause call this even when nothing is registered; clearing the field
     * lets the next onResume build a fresh receiver.
     */
    private void deinitSignallingReceiver() {
        if (mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
            mSignallingBroadcastReceiver = null;
        }
    }

    /**
     * Builds new receiver objects on every onResume, after onPause unregistered the previous ones.
     * It must run before registerBroadcastReceivers.
     */
    private void initBroadcastReceivers() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();
            }
        };

        mMakeCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the video flag so the call is a voice call. The requested number is also
                // stored in configuration after the call starts.
                BaseScreenFragment.setVideoCall(false);
                makeCall(intent.getStringExtra("number"));
                getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
            }
        };

        // When the user arrived from login during a first session, marks continue as true and
        // clears the first-login flag. It then checks Google Play services: it shows the error
        // dialog if they are unavailable and initializes PlayServicesHelper with the application
        // context if they are available.
        mLoginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!getConfigurationService().getBoolean("continue", false) ||
                        getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.wisp.fromLogin", false)) {
                        getConfigurationService().putBoolean("continue", true, true);
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }

                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
                if (status != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.getErrorDialog(status, HomeActivity.this, 69).show();
                } else {
                    PlayServicesHelper.init(ZangiApplication.getContext());
                }
            }
        };
    }

    /**
     * Three receivers listen for system-wide broadcasts; makeCall goes through
     * LocalBroadcastManager. unregisterBroadcastReceivers must mirror this split exactly.
     */
    private void registerBroadcastReceivers() {
        registerReceiver(mSMSReceiver, new IntentFilter("com.zalrebex.wisp.ScreenTabSms.badge"));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.wisp.ScreenRecent.badge"));
        // Only the app itself may ask for a call: another app's broadcast never reaches this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMakeCallReceiver, new IntentFilter("makeCall"));
        registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.zalrebex.wisp.LOGIN_SUCCESS"));
    }

    /**
     * unregisterReceiver throws if a receiver was never registered, so this relies on onResume
     * having run registerBroadcastReceivers before each onPause.
     */
    private void unregisterBroadcastReceivers() {
        unregisterReceiver(mSMSReceiver);
        unregisterReceiver(mMissedCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMakeCallReceiver);
        unregisterReceiver(mLoginSuccessReceiver);
    }

    /**
     * Afterwards IS_FROM_FIRST_LOGIN reads false in every case. When the condition fails, continue
     * is true and the flag was already false.
     */
    public void clearFirstLoginFlag() {
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }


    /**
     * Triggers a messages badge refresh through the same action mSMSReceiver listens to.
     */
    private void notifyUnreadMessages() {
        sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
    }

    /**
     * The zangiAction extra decides the case, and -1 means absent. An active call screen with any
     * action finishes this screen and shows the call screen. A missed-call action stores tab 1 and
     * requests a recent badge refresh. A contact-share action stores tab 2. The first matching
     * case wins.
     */
    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (CallingFragmentActivity.sInstance != null && intent.getIntExtra(AppConstants.zangiAction, -1) != -1) {
                finish();
                getScreenService().showCallScreen();
            } else if (NavigationManagerActivity.ACTION_SHOW_MISSED_CALL == intent.getIntExtra(AppConstants.zangiAction, -1)) {
                Logger.debug(TAG, "!!!!!Missed notification");
                MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 1);
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenRecent.badge"));
            } else if (NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN == intent.getIntExtra(AppConstants.zangiAction, -1)) {
                MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);
            }
        }
    }

    /**
     * Saves the current page so the next setupTabsWithBadge or setMissedBadge returns to it, then
     * removes every receiver that onResume added.
     */
    @Override
    protected void onPause() {
        super.onPause();
        deinitSignallingReceiver();
        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unregisterBroadcastReceivers();

    }

    /**
     * Badges are reread directly because broadcasts sent while paused had no receiver. Receivers
     * are then rebuilt and registered, and the current conversation is cleared. When
     * FROM_CALL_ACTIVITY is set, the dialer opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSignallingReceiver();
        setMessagesBadge();
        setMissedBadge();
        initBroadcastReceivers();
        registerBroadcastReceivers();

        Logger.debug("TAG", "Screen Home Resume!!!!!");
        getMessagingService().setCurrentConversation(null);

        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }
    }

    /**
     * Shows the unread message count from storage, or hides the badge when the count is 0 or less.
     * The pop effect scales from 0 to 1.2 over 300 ms around the centre, then settles from 1.2 to
     * 1 over 150 ms. For example, 3 unread messages show "3".
     */
    private void setMessagesBadge() {
        if (smsBadge == null) return;
        int smsNum = getStorageService().getUnreadMessagesCount();

        if (smsNum > 0) {
            smsBadge.setText(Integer.toString(smsNum));
            ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation settleAnim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            anim.setFillAfter(false);
            anim.setDuration(300);
            settleAnim.setDuration(150);
            smsBadge.show(anim, settleAnim);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Reads the missed-call count from configuration and does nothing if viewPager is still null.
     * A positive count shows it with the same pop animation and, unless page 2 is showing, moves
     * to the stored page. A count of 0 hides the badge, moves to the stored page and clears the
     * missed-call notification. For example, count 2 on page 0 with stored position 1 moves to
     * page 1 and shows "2".
     */
    private void setMissedBadge() {
        if (recentBadge == null) return;
        int missedCalls = getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);

        if (viewPager != null) {
            if (missedCalls > 0) {
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2));
                }
                recentBadge.setText(Integer.toString(missedCalls));
                ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ScaleAnimation settleAnim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(false);
                anim.setDuration(300);
                settleAnim.setDuration(150);
                recentBadge.show(anim, settleAnim);
            }

            if (missedCalls == 0) {
                recentBadge.hide();
                viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2));
                getEngine().clearMissedCallsNotification();
            }
        }
    }


    /**
     * Tab 0 and any unknown index keep the new-message icon; tab 1 shows the numpad and tab 2 the
     * add-contact icon, matching fabClickListener.
     */
    public void setFABButtonByTab(int tab) {
        int icon = R.drawable.new_message_btn;
        switch (tab) {
            case 0:
                break;
            case 1:
                icon = R.drawable.numpad_btn;
                break;
            case 2:
                icon = R.drawable.add_contact_btn;
                break;
        }
        mFABButton.setImageResource(icon);
    }

    /**
     * An unknown index keeps the generic title. Nothing happens before an action bar is set.
     */
    public void setBarTitleByTab(int tab) {
        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            int title = R.string.titel_zangi;
            switch (tab) {
                case 0:
                    title = R.string.indicator_messages;
                    break;
                case 1:
                    title = R.string.indicator_recent;
                    break;
                case 2:
                    title = R.string.indicator_contacts;
                    break;
            }
            bar.setTitle(title);
        }
    }

    /**
     * The action follows the current page. Page 0 clears the current conversation and opens a new
     * conversation fragment, page 1 opens the dialer, and page 2 starts the native add-contact
     * screen with an empty string. Other indices do nothing.
     */
    View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    MainApp.getInstance().getMessagingService().setCurrentConversation(null);
                    getScreenService().showFragment(ConversationFragment.class, new Bundle());
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    startNativeContactActivity(true, "");
                    break;
            }
        }
    };


    /**
     * Sends the app bar behavior a large positive fling marked as consumed, which makes
     * AppBarLayout.Behavior animate the bar closed. It acts only with the Lollipop layout.
     */
    public void collapseToolbar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Mirrors collapseToolbar with a negative, unconsumed fling, which makes the behavior animate
     * the bar open. Every tab selection calls it.
     */
    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }

    /**
     * Rebuilds the four product ids and clears cached details on each start, then begins
     * asynchronous setup. iabStarted is set only inside the callback, so queryIab does nothing
     * until setup succeeds.
     */
    private void initIab() {
        if (AppConstants.billingEnabled) {
            skus.clear();
            skudLst.clear();

            skus.add("zangi.inapp.consumable_0");
            skus.add("zangi.inapp.consumable_1");
            skus.add("zangi.inapp.consumable_2");
            skus.add("zangi.inapp.consumable_3");

            String base64EncodedPublicKey = AppConstants.rsaPublicKey;

            iabHelper = new IabHelper(this, base64EncodedPublicKey);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                        iabStarted = false;
                    } else {
                        iabStarted = true;
                    }
                }
            });
        }
    }

    /**
     * Runs only after successful setup. It asks asynchronously for details of every sku. For each
     * sku it caches the details and sends any owned purchase through validatePurchase. A failed
     * query is only logged.
     */
    private void queryIab() throws IabHelper.IabException {

        if (iabHelper != null && iabStarted && this != null) {
            Logger.debug(TAG, "Iab setup successful");
            iabHelper.queryInventoryAsync(true, skus, null,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                            if (result.isFailure()) {
                                Logger.error(TAG, "Query inventory error: " + result);
                            } else {

                                for (int i = 0; i < skus.size(); i++) {

                                    // The details are added before validatePurchase runs for the
                                    // same sku, so the price lookup there can find them.
                                    SkuDetails skuDetail = inv.getSkuDetails((String) skus.get(i));

                                    if (skuDetail != null) skudLst.add(skuDetail);
                                    // an owned purchase that was never consumed
                                    if (inv.hasPurchase((String) skus.get(i))) {
                                        Purchase unconsumedPurchase = inv.getPurchase((String) skus.get(i));
                                        try {
                                            validatePurchase(unconsumedPurchase, false);
                                        } catch (IabHelper.IabException e) {
                                            e.printStackTrace();
                                        }
                                        Logger.debug(TAG, "has not consumed prods");
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Looks up price and currency for the purchase's sku in the cached details, leaving both null
     * when none match. It then sends package, sku, token, price and currency to the network
     * purchase call. Only a result reporting ok shows the alert, requests a balance refresh and
     * consumes the purchase. A null argument does nothing.
     */
    private void validatePurchase(Purchase iabPurchase, boolean isRestore) throws IabHelper.IabException {

        ServiceResult<Boolean> isValid = null;

        String price = null;
        String priceCurrancy = null;

        if (iabPurchase != null) {
            for (int i = 0; i < skudLst.size(); i++) {
                if (iabPurchase.getSku().equals(skudLst.get(i).getSku())) {
                    // The loop stops at the first entry with the same sku.
                    price = String.valueOf(skudLst.get(i).getPriceAmount());
                    priceCurrancy = skudLst.get(i).getPriceCurrencyCode();
                    break;
                }

            }
            String packageName = getPackageName();
            String sku = iabPurchase.getSku();
            String token = iabPurchase.getToken();

            try {
                isValid = NetworkService.getInstance().purchase(packageName, sku, token, price, priceCurrancy);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }
            // A null result means the network call threw. The purchase stays owned, and the next
            // inventory query will offer it again.
            if (isValid != null) {

                if (isValid.isOk()) {
                    showCustomAlert(R.string.iab_purchase_earlier_purchase);

                    Intent intent = new Intent("com.zalrebex.wisp.GET_BALANCE_REQUEST");
                    sendBroadcast(intent);

                    // Consumption happens only after the server accepted the purchase; a rejected
                    // purchase stays owned and unconsumed.
                    iabHelper.consumeAsync(iabPurchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, BillingResult result) {
                        }
                    });

                    Logger.debug(TAG, "purchase validated successfully");
                } else {
                    Logger.debug(TAG, "!!!! purchase NOT validated successfully");
                }

            } else {
                Logger.debug(TAG, "no connection");
            }
        }
    }
}
