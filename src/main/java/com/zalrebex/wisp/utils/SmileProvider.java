package com.zalrebex.wisp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.extended.EmoticonSpan;
import com.zalrebex.wisp.model.SmileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The emoticon set of the chat's smile panel: each code with its icon, in panel order. */
public class SmileProvider {
    private final List<SmileItem> smiles = new ArrayList<SmileItem>();

    public SmileProvider() {
        smiles.add(new SmileItem(":)", R.drawable.smile_happy));
        smiles.add(new SmileItem(":(", R.drawable.smile_sad));
        smiles.add(new SmileItem(";)", R.drawable.smile_wink));
        smiles.add(new SmileItem(":D", R.drawable.smile_laugh));
        smiles.add(new SmileItem(":P", R.drawable.smile_tongue));
        smiles.add(new SmileItem(":O", R.drawable.smile_surprised));
        smiles.add(new SmileItem(":*", R.drawable.smile_kiss));
        smiles.add(new SmileItem("<3", R.drawable.smile_heart));
    }

    /**
     * The text with each emoticon code in it shown as its icon (an EmoticonSpan over the code), as the
     * input shows a picked one.
     */
    public CharSequence addSmileSpans(Context context, CharSequence text) {
        SpannableString spanned = new SpannableString(text);
        String plain = text.toString();
        for (SmileItem smile : smiles) {
            for (int start = plain.indexOf(smile.getCode()); start >= 0; start = plain.indexOf(smile.getCode(), start + smile.getCode().length())) {
                Drawable icon = ContextCompat.getDrawable(context, smile.getIconResId());
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                spanned.setSpan(new EmoticonSpan(icon, smile.getCode()), start, start + smile.getCode().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }

    /** The emoticons in panel order, for the panel's adapter. */
    public List<SmileItem> getSmiles() {
        return Collections.unmodifiableList(smiles);
    }
}
