/*
 * Formats a millisecond duration as a clock-style string with US digits.
 */
package com.obmelix.nada.adzan.kids;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    // Milliseconds as "m:ss", or "h:mm:ss" from one hour on
    public static String format(int millis)
    {
        // Zero or negative input gives 0:00; for example, 3725000 ms is 3725 s, which formats as
        // 1:02:05.
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
