package com.zalrebex.zangi.core.util.links;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Finds the web links in a message's text.
 */
public class LinkUtils {

    /**
     * The links in the text, in order, or null when it has none.
     */
    public static URLSpan[] findUrls(String text) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        if (!Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
            return null;
        }
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
