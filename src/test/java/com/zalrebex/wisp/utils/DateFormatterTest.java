/*
 * Checks DateFormatter.formatLastSeen wording for today, for yesterday and for a date in an
 * earlier year. The default locale is set to the UK so the day, month abbreviation and order are
 * fixed, and tearDown restores the locale that was there before.
 */
package com.zalrebex.wisp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFormatterTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void lastSeenTodayYesterdayOrDate() {
        Locale.setDefault(Locale.UK);
        Calendar now = new GregorianCalendar();
        Calendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // March 3 at 18:00 in the previous year is expected to read "last seen 3 Mar" followed by
        // that year.
        Calendar earlierYear = new GregorianCalendar(now.get(Calendar.YEAR) - 1, Calendar.MARCH, 3, 18, 0);

        assertTrue(DateFormatter.formatLastSeen(now).startsWith("last seen today at "));
        assertTrue(DateFormatter.formatLastSeen(yesterday).startsWith("last seen yesterday at "));
        assertEquals("last seen 3 Mar " + (now.get(Calendar.YEAR) - 1), DateFormatter.formatLastSeen(earlierYear));
    }
}
