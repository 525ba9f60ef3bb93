package com.zalrebex.zangi.core.model.contact;

import java.util.List;

/**
 * The user's contacts on the service: those changed since a sync, the ids deleted since, and the new sync time.
 */
public class ZangiContactsSet {
    public List<ZangiContact> contacts;
    public List<Long> deleted;
    public long lastSyncTime;
}
