/*
 * Holds the core's services for the whole process. The constructor stores itself as the static
 * instance and then builds each service once; other classes reach them through getInstance and the
 * getters. It also tracks the screen in front, which the Application's lifecycle callbacks clear
 * when that screen stops and which decides whether the app counts as in the background. The
 * services are built from ZangiApplication.getContext(), so that context must be set before the
 * constructor runs.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import com.zalrebex.zangi.core.messaging.service.BlockedNumberManager;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.messaging.service.MessagingService;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.service.impl.ConfigurationServiceImpl;
import com.zalrebex.zangi.core.service.impl.SignallingServiceImpl;
import com.zalrebex.zangi.core.service.impl.ContactServiceImpl;
import com.zalrebex.zangi.core.service.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.service.ConversationService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.impl.ConversationServiceImpl;
import com.zalrebex.zangi.core.service.CallMediaService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.SoundService;
import com.zalrebex.zangi.core.service.impl.CallMediaServiceImpl;
import com.zalrebex.zangi.core.service.impl.RecentServiceImpl;
import com.zalrebex.zangi.core.service.impl.SoundServiceImpl;

/**
 * The engine: the one instance, created by the Application, that holds the core's services.
 */
public class App {
    /**
     * Null until the constructor runs; getInstance then returns the latest App created, with no
     * check.
     */
    private static App instance;

    private final ConfigurationService configurationService;
    private final StorageService storageService;
    private final ContactService contactService;
    private final SignallingService signallingService;
    private final BlockNumberService blockListService;
    private final StickerService stickerService;
    private final ProfileService profileService;
    private final ConversationService notificationService;
    private final MessageService messagingService;
    private final SoundService soundService;
    private final CallMediaService audioService;
    private final RecentService recentService;
    /**
     * Not final, unlike the services: null means no screen of the app is in front, which
     * ZangiApplication.isAppInBackground reads as being in the background.
     */
    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    /**
     * Created by the Application when the process starts.
     */
    protected App() {
        // Set first, so a service constructor below that calls App.getInstance() gets this object
        // instead of null, though the services after it are not yet assigned.
        instance = this;
        // These services take the application context, which ZangiApplication.onCreate stores
        // before it creates MainApp.
        configurationService = new ConfigurationServiceImpl(ZangiApplication.getContext());
        storageService = new DataManager();
        contactService = new ContactServiceImpl(ZangiApplication.getContext());
        signallingService = new SignallingServiceImpl();
        blockListService = new BlockedNumberManager();
        stickerService = new StickerServiceImpl();
        profileService = new ProfileManager();
        notificationService = new ConversationServiceImpl();
        messagingService = new MessagingService();
        soundService = new SoundServiceImpl(ZangiApplication.getContext());
        audioService = new CallMediaServiceImpl(ZangiApplication.getContext());
        recentService = new RecentServiceImpl();
    }

    /**
     * Each getter returns the same object for the whole process, because the fields are final and
     * set only in the constructor.
     */
    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public ContactService getContactService() {
        return contactService;
    }

    public SignallingService getSignallingService() {
        return signallingService;
    }

    public BlockNumberService getBlockListService() {
        return blockListService;
    }

    public StickerService getStickerService() {
        return stickerService;
    }

    public ProfileService getProfileService() {
        return profileService;
    }

    public ConversationService getNotificationService() {
        return notificationService;
    }

    public MessageService getMessagingService() {
        return messagingService;
    }

    public SoundService getSoundService() {
        return soundService;
    }

    public CallMediaService getAudioService() {
        return audioService;
    }

    public RecentService getRecentService() {
        return recentService;
    }

    /**
     * The screen the user sees, or null while the app is in the background.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Accepts null. ZangiApplication's onActivityStopped passes null only when the stopped screen
     * is still the current one, so a screen that took its place is kept.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * True while the lock screen is locked; it uses the application context, so it needs no screen
     * of the app in front.
     */
    public boolean isScreenLocked() {
        return ((KeyguardManager) ZangiApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
