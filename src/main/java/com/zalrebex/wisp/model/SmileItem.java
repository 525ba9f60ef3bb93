package com.zalrebex.wisp.model;

/** One emoticon: the text code sent in messages and the drawable that shows it. */
public class SmileItem {
    private final String code;
    private final int iconResId;

    public SmileItem(String code, int iconResId) {
        this.code = code;
        this.iconResId = iconResId;
    }

    public String getCode() {
        return code;
    }

    public int getIconResId() {
        return iconResId;
    }
}
