/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The o= line: user name, session id and version, and the address of the originator. */
public class Origin {
    /** RFC 4566 token characters, of which a user name is made. */
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9!#$%&'*+\\-.^_`{|}~]+");
    private static final Pattern FIELD = Pattern.compile("(\\S+) (\\d+) (\\d+) IN (IP4|IP6) (\\S+)");

    private String mUser;
    private final long mSessionId;
    private final long mSessionVersion;
    private final String mAddress;

    public Origin(String userName, long sessionId, long sessionVersion, String address) throws SDPException {
        setUser(userName);
        mSessionId = sessionId;
        mSessionVersion = sessionVersion;
        mAddress = address;
    }

    public void setUser(String userName) throws SDPException {
        if (userName == null || !USER.matcher(userName).matches())
            throw new SDPException("Invalid user name: " + userName);
        mUser = userName;
    }

    public String getUser() {
        return mUser;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public long getSessionVersion() {
        return mSessionVersion;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAddressType() {
        return Connection.addressType(mAddress);
    }

    public static Origin parse(String field) throws SDPParseException {
        Matcher matcher = FIELD.matcher(field.startsWith("o=") ? field.substring(2) : "");
        if (!matcher.matches())
            throw new SDPParseException("Invalid origin field: " + field);
        try {
            return new Origin(matcher.group(1), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)),
                    matcher.group(5));
        } catch (SDPException ex) {
            throw new SDPParseException("Invalid origin field: " + field, ex);
        }
    }

    @Override
    public String toString() {
        return "o=" + mUser + " " + mSessionId + " " + mSessionVersion + " IN " + getAddressType() + " " + mAddress;
    }
}
