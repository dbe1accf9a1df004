/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

import java.util.ArrayList;
import java.util.List;

/** The m= line: media type, port, protocol and the formats (payload types) offered. */
public final class Media {
    private final String mMediaType;
    private final int mPort;
    private final String mProtocol;
    private final List<String> mFormats = new ArrayList<>();

    public Media(String mediaType, int port, String protocol, String format) {
        mMediaType = mediaType;
        mPort = port;
        mProtocol = protocol;
        mFormats.add(format);
    }

    public String getMediaType() {
        return mMediaType;
    }

    public int getPort() {
        return mPort;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void addMediaFormat(String format) {
        mFormats.add(format);
    }

    static Media parse(String field) throws SDPParseException {
        String[] parts = field.substring(2).trim().split(" +");
        try {
            Media media = new Media(parts[0], Integer.parseInt(parts[1].split("/")[0]), parts[2], parts[3]);
            for (int i = 4; i < parts.length; i++)
                media.addMediaFormat(parts[i]);
            return media;
        } catch (RuntimeException ex) {
            throw new SDPParseException("Invalid media field: " + field, ex);
        }
    }

    @Override
    public String toString() {
        return "m=" + mMediaType + " " + mPort + " " + mProtocol + " " + String.join(" ", mFormats);
    }
}
