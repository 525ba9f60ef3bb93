package com.zalrebex.wisp.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

/** Set-up shared by the screens' views: text inputs, typefaces and avatar sizes. */
public class ViewUtils {
    private static final int AVATAR_SIZE_DP = 48;

    /** A message or caption field: sentences capitalised, several lines, suggestions on. */
    public static void prepareEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        editText.setHorizontallyScrolling(false);
    }

    /** The light typeface of large names, as on the call screen. */
    public static void applyTypeface(TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /** The side in pixels of the avatars in contact lists, for the image loader's bitmaps. */
    public static int getImageSize(Activity activity) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AVATAR_SIZE_DP,
                activity.getResources().getDisplayMetrics()));
    }
}
