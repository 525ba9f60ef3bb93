package com.zalrebex.wisp.enums;

/** Which contacts the add-to-favourites screen offers: the service's users only, or all contacts. */
public enum FavoritesScreenMode {
    ADD_TO_FAVORITES_ZANGI,
    ADD_TO_FAVORITES_All
}
