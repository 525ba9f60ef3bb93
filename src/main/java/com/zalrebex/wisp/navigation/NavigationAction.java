package com.zalrebex.wisp.navigation;

/** Where the app goes after a notification, a registration or another screen hands over control. */
public enum NavigationAction {
    SHOW_HOME_SCREEN,
    SHOW_CHAT,
    SHOW_CONTACT
}
