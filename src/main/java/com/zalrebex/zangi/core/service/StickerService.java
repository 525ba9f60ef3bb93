package com.zalrebex.zangi.core.service;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.StickerCategory;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.model.sticker.StickerInfo;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.service.impl.StickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends BaseService {

    List<StickerGroup> getStickerGroups();

    StickerGroup getStickerGroup(int groupId);

    String getStickerPath(String stickerName);

    String getStickerUrl(String stickerName);

    String getStickerName(String stickerName);

    List<StickerItem> getStickerItems(int stickerId);

    boolean isStickerDownloaded(String stickerPath);

    /**
     * Argument order differs between the overloads: this one takes the name before the URL, while
     * the five-argument form takes the URL first. All are Strings, so a swap still compiles.
     */
    void downloadSticker(String stickerName, String url, String path);

    void downloadSticker(String url, String name, String path, int flags, Activity activity);

    boolean isStickerAvailable(String fileName);

    void addStickerGroup(StickerGroup stickerGroup);

    ArrayList<StickerInfo> getDownloadedStickers();

    String getStickerHash(String stickerName);

    ArrayList<StickerCategory> getCategories();

    void updateSticker(StickerInfo sticker, boolean download);

    void removeStickerGroup(StickerGroup stickerGroup);

    ServiceResult<StickersServiceResultItem> fetchStickers(String hash);

    File getStickerFile(String sticker, Context context);

    /**
     * Returns a type nested in StickerServiceImpl, so callers of this interface depend on that
     * class too.
     */
    StickerServiceImpl.StickerDownloadInfo getDownloadInfo(String url);

    File getStickerThumb(String sticker, Context context);
}
