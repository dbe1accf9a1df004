package net.sourceforge.obriza;

/**
 * Parses SDP as SDPFactory does, with a very small difference: the origin is read by NewOrigin,
 * so a user name that Origin rejects does not fail the whole text.
 */
public final class NewSDPFactory {
    private NewSDPFactory() {
    }

    public static SessionDescription parseSessionDescription(String text) throws SDPParseException {
        StringBuilder rest = new StringBuilder();
        Origin origin = null;
        // Takes LF or CRLF line ends, and the rest is passed on with CRLF. If there are several o=
        // lines, the last wins; if there are none, the origin set below is null.
        for (String line : text.trim().split("\r?\n")) {
            if (line.startsWith("o="))
                origin = NewOrigin.parse(line.trim());
            else
                rest.append(line).append("\r\n");
        }
        SessionDescription sd = SDPFactory.parseSessionDescription(rest.toString());
        // Always replaces whatever origin the rest held, even with null.
        sd.setOrigin(origin);
        return sd;
    }
}
