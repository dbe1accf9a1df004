/*
 * A Target that sends encoded audio to a peer. Native init receives the peer as a text IP from
 * getHostAddress, the port, the packet size and, optionally, a RemoteSource. The address and port
 * are also kept in Java so callers can compare them against a new peer.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

import java.net.InetAddress;

public class RemoteTarget extends Target {
    private final InetAddress mAddress;
    private final int mPort;

    private native void init(RemoteSource source, String peer, int port, int packetSize);

    synchronized native void close() throws IllegalStateException;

    native void open() throws IllegalStateException;

    native void setAudioCodec(AudioCodec audioCodec) throws IllegalStateException;

    native void setPacketSize(int packetSize) throws IllegalStateException;

    public RemoteTarget(InetAddress address, int port, int packetSize, AudioCodec audioCodec) {
        super(audioCodec);
        init(null, address.getHostAddress(), port, packetSize);
        mAddress = address;
        mPort = port;
    }

    /**
     * This form ties the target to a RemoteSource; RtpSession always uses it and passes its own
     * receiving source.
     */
    public RemoteTarget(RemoteSource source, InetAddress address, int port, int packetSize, AudioCodec audioCodec) {
        super(audioCodec);
        init(source, address.getHostAddress(), port, packetSize);
        mAddress = address;
        mPort = port;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

}
