/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

/** The t= line of a session that is not bounded in time: "t=0 0". */
public final class TimeDescription {
    @Override
    public String toString() {
        return "t=0 0";
    }
}
