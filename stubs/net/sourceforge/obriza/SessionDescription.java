/*
 * Stand-in for the SDP library net.sourceforge.obriza (jSDP-like, not served by any registry): the
 * members that the program calls, reading and writing real SDP text (RFC 4566).
 */
package net.sourceforge.obriza;

import java.util.ArrayList;
import java.util.List;

/** A whole SDP text: the session lines, then one description for each medium. */
public final class SessionDescription {
    static final String CRLF = "\r\n";

    private final Version mVersion;
    private Origin mOrigin;
    private final SessionName mSessionName;
    private final TimeDescription mTimeDescription;
    private Connection mConnection;
    private final List<MediaDescription> mMediaDescriptions = new ArrayList<>();

    public SessionDescription(Version version, Origin origin, SessionName sessionName, TimeDescription timeDescription) {
        mVersion = version;
        mOrigin = origin;
        mSessionName = sessionName;
        mTimeDescription = timeDescription;
    }

    public Origin getOrigin() {
        return mOrigin;
    }

    public void setOrigin(Origin origin) {
        mOrigin = origin;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public void setConnection(Connection connection) {
        mConnection = connection;
    }

    public MediaDescription[] getMediaDescriptions() {
        return mMediaDescriptions.toArray(new MediaDescription[0]);
    }

    public void addMediaDescription(MediaDescription mediaDescription) {
        mMediaDescriptions.add(mediaDescription);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mVersion).append(CRLF);
        if (mOrigin != null)
            sb.append(mOrigin).append(CRLF);
        sb.append(mSessionName).append(CRLF);
        if (mConnection != null)
            sb.append(mConnection).append(CRLF);
        sb.append(mTimeDescription).append(CRLF);
        for (MediaDescription md : mMediaDescriptions)
            sb.append(md).append(CRLF);
        return sb.toString();
    }
}
