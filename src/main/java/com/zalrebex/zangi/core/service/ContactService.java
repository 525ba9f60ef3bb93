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
}
