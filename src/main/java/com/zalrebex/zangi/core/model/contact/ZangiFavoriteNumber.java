package com.zalrebex.zangi.core.model.contact;

/**
 * A number marked as favourite, as the favourites list shows it. Favourites sort by their
 * contact's name, ignoring case, then by number.
 */
public class ZangiFavoriteNumber extends ZangiNumber implements Comparable<ZangiFavoriteNumber> {
    private static final long serialVersionUID = 1L;

    private final String contactName;

    public ZangiFavoriteNumber(String contactName) {
        this.contactName = contactName == null ? "" : contactName;
    }

    @Override
    public int compareTo(ZangiFavoriteNumber other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(contactName, other.contactName);
        if (result == 0) {
            result = contactName.compareTo(other.contactName);
        }
        if (result == 0) {
            String number = getNumber() == null ? "" : getNumber();
            String otherNumber = other.getNumber() == null ? "" : other.getNumber();
            result = number.compareTo(otherNumber);
        }
        return result;
    }

    public String getContactName() {
        return contactName;
    }
}
