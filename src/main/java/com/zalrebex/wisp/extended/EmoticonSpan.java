package com.zalrebex.wisp.extended;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** Shows an emoticon's icon over its text code, which stays the text that is sent. */
public class EmoticonSpan extends ImageSpan {

    public EmoticonSpan(Drawable icon, String code) {
        super(icon, code, ImageSpan.ALIGN_BOTTOM);
    }
}
