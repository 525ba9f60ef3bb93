package com.zalrebex.zangi.core.util;

/**
 * Build-time switches of the call screens.
 */
public class Config {
    public static final boolean videoEnabled = true;

    public static final boolean noCreditDialogEnabled = true;
}
