/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

/** An a= line: a property ("a=name") or a value ("a=name:value"). */
public final class Attribute {
    private final String mName;
    private final String mValue;

    public Attribute(String name) {
        this(name, null);
    }

    public Attribute(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    static Attribute parse(String field) {
        String text = field.substring(2);
        int colon = text.indexOf(':');
        return colon < 0 ? new Attribute(text) : new Attribute(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return "a=" + mName + (mValue != null ? ":" + mValue : "");
    }
}
