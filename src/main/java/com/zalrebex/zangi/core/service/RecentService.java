package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

public interface RecentService extends BaseService {
    /**
     * Returns RecentEntry values, while updateRecent takes a RecentItem; the two types are
     * distinct.
     */
    List<RecentEntry> getRecentItems(boolean includeGroups);

    void clearRecent();

    void removeRecent(String peer);

    boolean updateRecent(RecentItem item, boolean notify);
}
