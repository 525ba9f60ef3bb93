package com.zalrebex.zangi.core.service.impl;

import android.app.Activity;
import android.content.Intent;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sticker packages: lists the service's, downloads one into the stickers folder, and keeps the
 * downloaded groups, in the user's order and with the hidden ones marked, as a setting.
 */
public class StickerServiceImpl implements StickerService {
    private static final String TAG = StickerServiceImpl.class.getSimpleName();

    private final Set<Integer> downloadingGroups = Collections.synchronizedSet(new HashSet<Integer>());
    private final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * The downloaded groups, in the order the user set.
     */
    @Override
    public synchronized List<StickerGroup> getStickerGroups() {
        try {
            return mapper.readValue(App.getInstance().getConfigurationService().getString(AppConstants.stickerGroupsKey, "[]"),
                    new TypeReference<List<StickerGroup>>() {});
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Keeps the groups in this order, shown or hidden as each is enabled.
     */
    @Override
    public synchronized void saveStickerGroups(List<StickerGroup> groups) {
        try {
            App.getInstance().getConfigurationService().putString(AppConstants.stickerGroupsKey, mapper.writeValueAsString(groups), true);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public Collection<Integer> getDownloadingGroups() {
        return downloadingGroups;
    }

    /**
     * Gets package groupId from the service and writes its images, one PNG per sticker and the
     * first again as other/icon.png, into the stickers folder under url (the group id and the
     * density suffix); then adds the group and broadcasts stickerBucketReadyAction. The service
     * once sent a package as one file: name and path named it and are not needed now.
     */
    @Override
    public void downloadSticker(final String url, String name, String path, final int groupId, final Activity activity) {
        if (!downloadingGroups.add(groupId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = download(new File(DataManager.stickersDir + url), groupId);
                downloadingGroups.remove(groupId);
                activity.sendBroadcast(new Intent(AppConstants.stickerBucketReadyAction).putExtra(AppConstants.stickerBucketReadyKey, success));
            }
        }).start();
    }

    private boolean download(File dir, int groupId) {
        ServiceResult<StickerListItem> result = NetworkService.getInstance().getStickerPackage(String.valueOf(groupId), Locale.getDefault().getLanguage(), false, "android");
        if (result == null || !result.isOk()) {
            return false;
        }
        String url = NetworkService.toServerUrl(result.getBody().url);
        List<Integer> stickers = result.getBody().stickers;
        try {
            for (int sticker : stickers) {
                save(url + sticker + ".png", new File(dir, sticker + ".png"));
            }
            save(url + stickers.get(0) + ".png", new File(dir, "other/icon.png"));
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        synchronized (this) {
            List<StickerGroup> groups = getStickerGroups();
            for (StickerGroup group : groups) {
                if (group.getId() == groupId) {
                    return true;
                }
            }
            groups.add(new StickerGroup(groupId));
            saveStickerGroups(groups);
        }
        return true;
    }

    private static void save(String url, File file) throws IOException {
        file.getParentFile().mkdirs();
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickers(String language) {
        return NetworkService.getInstance().getPackageByLanguage(language, "android", false);
    }
}
