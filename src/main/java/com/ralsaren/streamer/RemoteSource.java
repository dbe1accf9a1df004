/*
 * A Source that receives remote audio. The constructor passes the packet size and the number of
 * packets to precache to native init, then binds a socket to the given local address. getLocalPort
 * reports the port the native side bound.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;

import java.net.InetAddress;
import java.net.SocketException;

public class RemoteSource extends Source {
    private final InetAddress mAddress;

    private native void init(int packetSize, int precachePackets);

    private native void createSocket(String address) throws SocketException;

    synchronized native void close() throws IllegalStateException;

    native void open() throws IllegalStateException;

    native void setAudioCodec(AudioCodec audioCodec) throws IllegalStateException;

    native void setPacketSize(int packetSize) throws IllegalStateException;

    public native int getLocalPort();

    public RemoteSource(InetAddress address, int packetSize, int precachePackets, AudioCodec audioCodec) throws SocketException {
        super(audioCodec);
        init(packetSize, precachePackets);
        // If socket creation throws SocketException the constructor fails, so mAddress is set only
        // on instances whose socket was created.
        createSocket(address.getHostAddress());
        mAddress = address;
    }

    public InetAddress getAddress() {
        return mAddress;
    }
}
