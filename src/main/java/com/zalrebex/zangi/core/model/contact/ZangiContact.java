package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalrebex.zangi.core.util.ListItem;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact and its numbers. extId is the contact's id in the address book and its
 * key in the store. Contacts sort by name, ignoring case; contacts with equal names sort by extId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContact implements Serializable, Comparable<ZangiContact>, ListItem {
    private static final long serialVersionUID = 1L;

    private Long extId;
    private String name;
    private List<ZangiNumber> numbers = new ArrayList<>();
    // selection state of the group member pickers, never stored
    private transient boolean addGroup;

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: a null list is kept as an empty one.
     */
    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers == null ? new ArrayList<ZangiNumber>() : numbers;
    }

    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    /**
     * Whether the contact is picked for the group being made (a mark of the picker list only).
     */
    @JsonIgnore
    public boolean isAddGroup() {
        return addGroup;
    }

    /**
     * True when at least one number belongs to a registered user of the service.
     */
    @JsonIgnore
    public boolean isZangi() {
        for (ZangiNumber number : numbers) {
            if (number.isZangi()) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> result = new ArrayList<>();
        for (ZangiNumber number : numbers) {
            if (number.isZangi()) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * True when some number is not a favourite yet, so the contact can still be added to the
     * favourites.
     */
    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        for (ZangiNumber number : numbers) {
            if (!number.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number to show when the contact has no name: its first registered number, else its
     * first number, else null.
     */
    @JsonIgnore
    public String getDisplayNumber() {
        List<ZangiNumber> zangiNumbers = getOnlyZangiNumbersList();
        if (!zangiNumbers.isEmpty()) {
            return zangiNumbers.get(0).getNumber();
        }
        return numbers.isEmpty() ? null : numbers.get(0).getNumber();
    }

    /**
     * Returns the contact's number, as the address book writes it, that is the same phone number
     * as buddy: both are brought to international form with zipCode before they are compared, so
     * buddy "+37499123456" finds "099 12 34 56" with zip code "374". Returns buddy when no number
     * matches or buddy is not a phone number.
     */
    public String getRealNumber(String buddy, String zipCode) {
        String wanted = PhoneNumbers.toNumberWithoutPlus(buddy, zipCode);
        if (wanted == null) {
            return buddy;
        }
        for (ZangiNumber number : numbers) {
            String full = number.getFullNumber() != null
                    ? number.getFullNumber() : PhoneNumbers.toNumberWithoutPlus(number.getNumber(), zipCode);
            if (wanted.equals(full) && number.getNumber() != null) {
                return number.getNumber();
            }
        }
        return buddy;
    }

    @Override
    public int compareTo(ZangiContact other) {
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        int result = String.CASE_INSENSITIVE_ORDER.compare(a, b);
        if (result == 0) {
            result = a.compareTo(b);
        }
        if (result == 0) {
            long id = extId == null ? Long.MIN_VALUE : extId;
            long otherId = other.extId == null ? Long.MIN_VALUE : other.extId;
            result = Long.compare(id, otherId);
        }
        return result;
    }

    @JsonIgnore
    @Override
    public Type getType() {
        return Type.ZANGI_CONTACT;
    }
}
