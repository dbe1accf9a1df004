/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

/** The c= line: where the media go. */
public final class Connection {
    private final String mAddress;

    public Connection(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    static String addressType(String address) {
        return address.indexOf(':') >= 0 ? "IP6" : "IP4";
    }

    static Connection parse(String field) throws SDPParseException {
        String[] parts = field.substring(2).trim().split(" ");
        if (parts.length != 3 || !"IN".equals(parts[0]))
            throw new SDPParseException("Invalid connection field: " + field);
        return new Connection(parts[2].split("/")[0]);
    }

    @Override
    public String toString() {
        return "c=IN " + addressType(mAddress) + " " + mAddress;
    }
}
