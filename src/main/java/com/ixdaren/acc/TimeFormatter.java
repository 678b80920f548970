/*
 * Formats a playback position or duration in milliseconds as clock text, dropping any fraction of
 * a second.
 */
package com.ixdaren.acc;

import java.util.Locale;

final class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00".
     */
    static String format(int millis) {
        // Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s, shown as "1:02:05"; 10000
        // ms gives "0:10".
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
