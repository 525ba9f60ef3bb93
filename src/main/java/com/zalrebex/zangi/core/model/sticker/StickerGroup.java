package com.zalrebex.zangi.core.model.sticker;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.util.AppInitializer;

import java.io.File;

/**
 * A sticker package on this device: its id and whether the user shows it among the chat's sticker
 * tabs. Its images are in the stickers folder under the id and the screen's density suffix.
 */
public class StickerGroup {
    private int id;
    private boolean enabled = true;

    public StickerGroup() {
    }

    public StickerGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * No group ships inside the app, so none is a default one.
     */
    public boolean isDefault() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True once the download has written the group's icon, its last file.
     */
    public boolean isDownloaded() {
        return new File(DataManager.stickersDir + id + AppInitializer.getDensitySuffix(ZangiApplication.getContext()), "other/icon.png").isFile();
    }
}
