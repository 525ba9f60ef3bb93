package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

/**
 * The call log.
 */
public interface RecentService extends BaseService {
    /**
     * The calls, newest first; only the missed ones when missedOnly.
     */
    List<RecentItem> getRecentItems(boolean missedOnly);
}
