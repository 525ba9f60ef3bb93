package com.zalrebex.wisp.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Wording of a contact's last-seen time: today, yesterday or the date, with the time. */
public class DateFormatter {

    /**
     * "last seen today at 14:05", "last seen yesterday at 9:30", "last seen 3 Mar at 18:00", or
     * "last seen 3 Mar 2015" for an earlier year, counted in calendar days of the phone's zone.
     */
    public static String formatLastSeen(Calendar lastSeen) {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(lastSeen.getTime());
        if (sameDay(lastSeen, today)) {
            return "last seen today at " + time;
        }
        if (sameDay(lastSeen, yesterday)) {
            return "last seen yesterday at " + time;
        }
        if (lastSeen.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return "last seen " + new SimpleDateFormat("d MMM", Locale.getDefault()).format(lastSeen.getTime()) + " at " + time;
        }
        return "last seen " + new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(lastSeen.getTime());
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
