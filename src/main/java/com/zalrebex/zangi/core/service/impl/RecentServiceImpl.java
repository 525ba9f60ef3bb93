/*
 * Hands the call log to callers by reading it from the storage service on each request; start and
 * stop do nothing and keep no state.
 */
package com.zalrebex.zangi.core.service.impl;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.RecentService;

import java.util.List;

/**
 * The call log, as the storage keeps it.
 */
public class RecentServiceImpl implements RecentService {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public List<RecentItem> getRecentItems(boolean missedOnly) {
        StorageService storage = App.getInstance().getStorageService();
        // missedOnly true returns only the missed calls kept in storage, false the whole log.
        return missedOnly ? storage.getMissedRecents() : storage.getRecents();
    }
}
