package com.lorvivex.fartsoundsprank;

import java.util.Locale;

/** Formats a playback position. */
public class TimeFormatter {
    /** Milliseconds as m:ss. */
    public static String format(int positionMillis) {
        // Negative positions show as 0:00 and minutes are not capped: 125999 gives 125 s, "2:05",
        // and 3600000 gives "60:00".
        int seconds = Math.max(positionMillis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
