/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

import java.util.Date;

public final class Time {
    /** Seconds from 1900 to 1970, the offset of NTP time from Unix time. */
    private static final long NTP_OFFSET = 2208988800L;

    private Time() {
    }

    public static long getNTP(Date date) {
        return date.getTime() / 1000 + NTP_OFFSET;
    }
}
