/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

/** The v= line; SDP has only version 0. */
public final class Version {
    public static final Version DEFAULT_VERSION = new Version();

    @Override
    public String toString() {
        return "v=0";
    }
}
