package com.zalrebex.wisp.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

import com.zalrebex.zangi.core.util.PhoneNumbers;

/** Screen measures, dp conversion and the number forms the screens show and look up. */
public class ScreenUtils {

    /** dp to pixels at the screen's density. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Milliseconds to whole seconds, rounded to the nearest: 700 ms counts as one second. */
    public static int toSeconds(long millis) {
        return (int) ((millis + 500L) / 1000L);
    }

    /** The number as plain digits, the form profiles are kept under: "+374 99-123@msg.example" gives "37499123". */
    public static String formatNumber(String number) {
        if (number == null) {
            return null;
        }
        return PhoneNumbers.stripMsgDomain(number).replaceAll("[^0-9]", "");
    }

    /** The address a video call is placed to: the callee's number as plain digits, as for an audio call. */
    public static String getVideoCallTarget(String phoneNumber) {
        return formatNumber(phoneNumber);
    }

    /** Width and height in pixels of the area apps draw in, without the system bars. */
    public static int[] getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return new int[]{size.x, size.y};
    }

    /** Width and height in pixels of the whole display, system bars included. */
    public static int[] getRealScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return new int[]{size.x, size.y};
    }

    public static int getScreenWidth(Activity activity) {
        return getScreenSize(activity)[0];
    }

    /**
     * The display's size class: Configuration.SCREENLAYOUT_SIZE_SMALL (1) to _XLARGE (4), or 0
     * when the system does not say.
     */
    public static int getDisplaySize(Activity activity) {
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
