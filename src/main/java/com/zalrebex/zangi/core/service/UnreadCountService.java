package com.zalrebex.zangi.core.service;

public interface UnreadCountService extends BaseService {

    void clearUnread();

    /**
     * setUnreadCount replaces the total, while addUnread and removeUnread each take a count to
     * apply.
     */
    void setUnreadCount(int count);

    void markAllRead();

    void addUnread(int count);

    void removeUnread(int count);

    void setBadgeCount(int count);

    void resetBadge();

    void updateBadge(int count);

    void notifyUnreadChanged();

    void refreshUnread();
}
