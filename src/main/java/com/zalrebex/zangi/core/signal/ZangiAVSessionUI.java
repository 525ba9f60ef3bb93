package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The remote party of a call, as the call screens see it.
 */
public class ZangiAVSessionUI {
    private final String remotePartyNumber;

    public ZangiAVSessionUI(String remotePartyNumber) {
        this.remotePartyNumber = remotePartyNumber;
    }

    public String getRemotePartyNumber() {
        return remotePartyNumber;
    }

    /**
     * The stored contact owning the remote number, or null.
     */
    public ZangiContact getRemoteContact() {
        return App.getInstance().getStorageService().getContact(remotePartyNumber);
    }
}
