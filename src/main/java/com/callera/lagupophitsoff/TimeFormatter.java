/*
 * Turns a millisecond time into minutes-and-seconds text for the player's time labels.
 */
package com.callera.lagupophitsoff;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, so 65000 gives "1:05" and 0 gives "0:00". */
    static String format(int millis) {
        // Negative times clamp to 0 and partial seconds are dropped, so 65999 also gives "1:05";
        // minutes have no cap, so an hour gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        // Locale.US keeps the digits ASCII whatever the device's locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
