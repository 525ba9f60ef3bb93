package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;

import java.util.List;

/**
 * The phone's contacts, kept in step with the storage, with the numbers that are the service's
 * users marked.
 */
public interface ContactService extends BaseService {

    void onAppResumed();

    void reloadContacts();

    void removeFavorite(ZangiFavoriteNumber favorite);

    void addZangiNumbers(List<String> numbers);

    int getZangiContactsCount();

    /**
     * Reads the phone's contacts again and asks the service which of their numbers are its users,
     * off the caller's thread; marks the contacts synced when the service answered.
     */
    void syncContacts();
}
