/*
 * Holds a protocol and a port, and converts them to and from the text protocol:port. Parcels carry
 * that text.
 */
package com.ralsaren.android.core.extention.message.parameters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the server takes a file session's RTP: protocol and port on the server, e.g. "tcp:5004".
 */
public class Path extends AttributeType {

    public static final Parcelable.Creator<Path> CREATOR = new Parcelable.Creator<Path>() {
        @Override
        public Path createFromParcel(Parcel in) {
            return new Path(in.readString());
        }

        @Override
        public Path[] newArray(int size) {
            return new Path[size];
        }
    };

    private final String mProtocol;
    private final int mPort;

    public Path(String protocol, int port) {
        mProtocol = protocol;
        mPort = port;
    }

    public Path(String value) {
        // The last colon splits, so the protocol may itself contain colons: "a:b:5004" gives
        // protocol a:b and port 5004. With no colon, substring(0, -1) throws. A port that is not
        // numeric throws NumberFormatException.
        int colon = value.lastIndexOf(':');
        mProtocol = value.substring(0, colon);
        mPort = Integer.parseInt(value.substring(colon + 1));
    }

    public String getProtocol() {
        return mProtocol;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mProtocol + ":" + mPort;
    }
}
