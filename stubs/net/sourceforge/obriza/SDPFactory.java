/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

public final class SDPFactory {
    private SDPFactory() {
    }

    public static Connection createConnection(String address) {
        return new Connection(address);
    }

    public static Media createMedia(String mediaType, int port, String protocol, String format) {
        return new Media(mediaType, port, protocol, format);
    }

    /**
     * Reads an SDP text; lines of types the program does not use (i=, b=, k=, ...) are skipped,
     * and a text without an o= line gives a description without origin.
     */
    public static SessionDescription parseSessionDescription(String text) throws SDPParseException {
        if (text == null || !text.trim().startsWith("v=0"))
            throw new SDPParseException("Not an SDP text: " + text);
        SessionDescription sd = new SessionDescription(Version.DEFAULT_VERSION, null, new SessionName("-"),
                new TimeDescription());
        MediaDescription md = null;
        for (String line : text.trim().split("\\r?\\n")) {
            line = line.trim();
            if (line.length() < 2 || line.charAt(1) != '=')
                throw new SDPParseException("Invalid SDP line: " + line);
            switch (line.charAt(0)) {
                case 'o':
                    sd.setOrigin(Origin.parse(line));
                    break;
                case 'c':
                    if (md != null)
                        md.setConnection(Connection.parse(line));
                    else
                        sd.setConnection(Connection.parse(line));
                    break;
                case 'm':
                    md = new MediaDescription(Media.parse(line));
                    sd.addMediaDescription(md);
                    break;
                case 'a':
                    if (md != null)
                        md.addAttribute(Attribute.parse(line));
                    break;
                default:
                    break;
            }
        }
        return sd;
    }
}
