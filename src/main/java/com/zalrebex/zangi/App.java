package com.zalrebex.zangi;

import com.zalrebex.zangi.core.messaging.service.BlockedNumberManager;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.service.ProfileCallback;
import com.zalrebex.zangi.core.service.impl.ConfigurationServiceImpl;
import com.zalrebex.zangi.core.service.impl.CallStatusServiceImpl;
import com.zalrebex.zangi.core.service.impl.ContactServiceImpl;
import com.zalrebex.zangi.core.service.impl.StickerServiceImpl;

/**
 * The engine: the one instance, created by the Application, that holds the core's services.
 */
public class App {
    private static App instance;

    private final ConfigurationService configurationService;
    private final ContactMessageDao storageService;
    private final ContactService contactService;
    private final CallStatusService signallingService;
    private final BlockNumberService blockListService;
    private final StickerService stickerService;
    private final ProfileCallback profileService;

    public static App getInstance() {
        return instance;
    }

    /**
     * Created by the Application when the process starts.
     */
    protected App() {
        instance = this;
        configurationService = new ConfigurationServiceImpl(ZangiApplication.getContext());
        storageService = new DataManager();
        contactService = new ContactServiceImpl(ZangiApplication.getContext());
        signallingService = new CallStatusServiceImpl();
        blockListService = new BlockedNumberManager();
        stickerService = new StickerServiceImpl();
        profileService = new ProfileManager();
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public ContactMessageDao getStorageService() {
        return storageService;
    }

    public ContactService getContactService() {
        return contactService;
    }

    public CallStatusService getSignallingService() {
        return signallingService;
    }

    public BlockNumberService getBlockListService() {
        return blockListService;
    }

    public StickerService getStickerService() {
        return stickerService;
    }

    public ProfileCallback getProfileService() {
        return profileService;
    }
}
