/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

/** The s= line. */
public final class SessionName {
    private final String mName;

    public SessionName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "s=" + mName;
    }
}
