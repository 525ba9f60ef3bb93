package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One phone number of a contact. number is the number as the address book holds it, fullNumber
 * the same number in international form without the plus. Two numbers are equal when their number
 * text is equal, whichever contact they belong to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiNumber implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String fullNumber;
    private boolean zangi;
    private boolean favorite;
    private Long contactExtId;
    private Profile profile;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    /**
     * True when the number belongs to a registered user of the service.
     */
    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * The address-book id of the contact the number belongs to, or null for a number stored
     * without a contact.
     */
    public Long getContactExtId() {
        return contactExtId;
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }

    /**
     * The user's profile as the service sends it with the number in its contacts answers, or null.
     */
    public Profile getProfile() {
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZangiNumber)) {
            return false;
        }
        String other = ((ZangiNumber) o).number;
        return number == null ? other == null : number.equals(other);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }
}
