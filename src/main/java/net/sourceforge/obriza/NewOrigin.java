/*
 * Extends the SDP origin field type so that a rejected user name is replaced by "-" instead of
 * failing. parse strips the "o=" prefix and matches the rest against a fixed pattern. It then
 * builds a NewOrigin from the captured groups and checks that the address type the object reports
 * equals the declared IP4 or IP6 token.
 */
package net.sourceforge.obriza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a Origin with a very small difference: it does not fail in case of wrong userName value.
 */
public class NewOrigin extends Origin {

    public NewOrigin(String userName, long sessionId, long sessionVersion,
                     String address) throws SDPException {

        super(userName, sessionId, sessionVersion, address);
    }

    @Override
    public void setUser(String userName) throws SDPException {
        try {
            super.setUser(userName);
        } catch (SDPException ex) {
            // "-" is the fallback value whenever the base class rejects the given name.
            super.setUser("-");
        }
    }

    /**
     * Groups: 1 user, 2 session id, 3 session version, 4 address type, 5 address; tokens are
     * separated by single spaces.
     */
    private static final Pattern fieldPattern =
            Pattern.compile("([^ ]+) (\\d+) (\\d+) IN (IP4|IP6) (([^ ]+))");

    public static Origin parse(String field) throws SDPParseException {

        // A null field throws NullPointerException here.
        if (!field.startsWith("o="))
            throw new SDPParseException("The string \"" + field
                    + "\" isn't an origin field");

        Matcher matcher = fieldPattern.matcher(field.substring(2));
        // matches() requires the whole remainder to fit, so extra trailing tokens fail.
        if (!matcher.matches())
            throw new SDPParseException("The string \"" + field
                    + "\" isn't a valid origin field");

        try {
            String addressType = matcher.group(4);
            // \\d+ admits only digits, but a value above Long.MAX_VALUE still makes parseLong
            // throw NumberFormatException.
            Origin result = new NewOrigin(matcher.group(1),
                    Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)), matcher
                    .group(5));
            if (!result.getAddressType().equals(addressType))
                throw new SDPParseException("The address " + result.getAddress()
                        + " isn't an " + addressType + " address");
            return result;
        } catch (SDPException ex) {
            // The original SDPException is kept as the cause.
            throw new SDPParseException("The string \"" + field
                    + "\" isn't a valid origin field", ex);
        }
    }
}
