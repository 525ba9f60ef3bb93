package com.zalrebex.zangi.core.model.contact;

/**
 * A row of the contacts list: a contact, a favourite number, the search text that found no
 * contact, or one of the list's marker rows (header, sub-list titles, divider, ABC start).
 */
public class ContactWrapper {
    private enum Marker {
        HEADER, SUB_LIST_INVITE, SUB_LIST_FAVORITE, FAVORITE_DIVIDER, ABC
    }

    private ZangiContact contactObj;
    private ZangiFavoriteNumber favoriteObj;
    private String notFoundObj;
    private Marker marker;
    private boolean isFirstInGroup;

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public void setContactObj(ZangiContact contactObj) {
        this.contactObj = contactObj;
    }

    public ZangiFavoriteNumber getFavoriteObj() {
        return favoriteObj;
    }

    public void setFavoriteObj(ZangiFavoriteNumber favoriteObj) {
        this.favoriteObj = favoriteObj;
    }

    public String getNotFoundObj() {
        return notFoundObj;
    }

    public void setNotFoundObj(String notFoundObj) {
        this.notFoundObj = notFoundObj;
    }

    public void setHeaderObj() {
        marker = Marker.HEADER;
    }

    public void setSubListInvite() {
        marker = Marker.SUB_LIST_INVITE;
    }

    public void setSubListFavorite() {
        marker = Marker.SUB_LIST_FAVORITE;
    }

    public void setFavoriteDivider() {
        marker = Marker.FAVORITE_DIVIDER;
    }

    public void setABCObj() {
        marker = Marker.ABC;
    }

    public void setIsFirstInGroup(boolean isFirstInGroup) {
        this.isFirstInGroup = isFirstInGroup;
    }

    /**
     * The letter the row is indexed under: the first letter of the contact's name in upper case,
     * " " for a contact without a name, "" for any other row. Never null.
     */
    public String getIndexLetter() {
        if (contactObj == null) {
            return "";
        }
        String name = contactObj.getName() == null ? "" : contactObj.getName().trim();
        return name.isEmpty() ? " " : name.substring(0, 1).toUpperCase();
    }

    public boolean isHeaderObj() {
        return marker == Marker.HEADER;
    }

    public boolean isSubListInvite() {
        return marker == Marker.SUB_LIST_INVITE;
    }

    public boolean isSubListFavorite() {
        return marker == Marker.SUB_LIST_FAVORITE;
    }

    public boolean isFavoriteDivider() {
        return marker == Marker.FAVORITE_DIVIDER;
    }

    public boolean isABCObj() {
        return marker == Marker.ABC;
    }

    public boolean isFirstInGroup() {
        return isFirstInGroup;
    }
}
