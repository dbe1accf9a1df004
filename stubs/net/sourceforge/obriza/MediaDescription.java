/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

import java.util.ArrayList;
import java.util.List;

/**
 * An m= line with its attributes. getAttribute("fmtp" + payload type) gives the format parameters
 * of that payload type alone, without the type.
 */
public final class MediaDescription {
    private final Media mMedia;
    private final List<Attribute> mAttributes = new ArrayList<>();
    private Connection mConnection;

    public MediaDescription(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    /** The media's own c= line, or null. */
    public Connection getConnection() {
        return mConnection;
    }

    public void setConnection(Connection connection) {
        mConnection = connection;
    }

    public void addAttribute(Attribute attribute) {
        mAttributes.add(attribute);
    }

    public void removeAttribute(String name) {
        for (int i = mAttributes.size() - 1; i >= 0; i--) {
            if (mAttributes.get(i).getName().equals(name))
                mAttributes.remove(i);
        }
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    public Attribute getAttribute(String name) {
        for (Attribute attribute : mAttributes) {
            if (attribute.getName().equals(name))
                return attribute;
        }
        if (name.matches("fmtp\\d+")) {
            String prefix = name.substring(4) + " ";
            for (Attribute attribute : getAttributes("fmtp")) {
                if (attribute.getValue() != null && attribute.getValue().startsWith(prefix))
                    return new Attribute("fmtp", attribute.getValue().substring(prefix.length()).trim());
            }
        }
        return null;
    }

    public Attribute[] getAttributes(String name) {
        List<Attribute> result = new ArrayList<>();
        for (Attribute attribute : mAttributes) {
            if (attribute.getName().equals(name))
                result.add(attribute);
        }
        return result.toArray(new Attribute[0]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mMedia.toString());
        if (mConnection != null)
            sb.append(SessionDescription.CRLF).append(mConnection);
        for (Attribute attribute : mAttributes)
            sb.append(SessionDescription.CRLF).append(attribute);
        return sb.toString();
    }
}
