/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

public class SDPException extends Exception {
    public SDPException(String message) {
        super(message);
    }

    public SDPException(String message, Throwable cause) {
        super(message, cause);
    }
}
