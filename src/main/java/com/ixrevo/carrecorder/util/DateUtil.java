package com.ixrevo.carrecorder.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time text stored in the JOURNEY, VIDEO and VIDEO_LATLNG_INFO tables.
 */
public class DateUtil {

    /**
     * Formats a time as "yyyy-MM-dd HH:mm:ss", e.g. "2024-03-05 08:15:00". The text sorts in time
     * order and SQLite's date functions read it. Locale.US keeps the digits ASCII whatever the
     * phone's language. A new format per call, since SimpleDateFormat is not thread-safe and this
     * runs on several threads.
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
