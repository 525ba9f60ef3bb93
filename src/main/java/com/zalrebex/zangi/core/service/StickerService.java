/*
 * Declares the sticker operations. It covers reading and saving the sticker groups, which group
 * ids are downloading, downloading one sticker from a url into a path for a group, and fetching
 * the sticker list for a language.
 */
package com.zalrebex.zangi.core.service;

import android.app.Activity;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;

import java.util.Collection;
import java.util.List;

public interface StickerService extends BaseService {

    List<StickerGroup> getStickerGroups();

    void saveStickerGroups(List<StickerGroup> groups);

    Collection<Integer> getDownloadingGroups();

    void downloadSticker(String url, String name, String path, int groupId, Activity activity);

    ServiceResult<StickersServiceResultItem> fetchStickers(String language);
}
