/*
 * Formats epoch milliseconds as yyyyMMddHHmmss in the device's default time zone.
 */
package com.veltefen.idocr.card;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    public static String format(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }
}
