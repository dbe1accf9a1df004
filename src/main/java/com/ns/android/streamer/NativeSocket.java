package com.ns.android.streamer;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Class that represents a native socket.
 */
public class NativeSocket{

    /** A pointer to the native instance of this class */
    private final long ptr;

    private final InetAddress mLocalAddress;

    /**
     *
     * @param localAddress
     * @throws SocketException if it was not possible to create the underline native socket
     * @throws UnknownHostException if the received local address is invalid
     */
    public NativeSocket(String localAddress) throws SocketException, UnknownHostException {
    	// Resolving first means an invalid address throws before any native socket is created.
    	mLocalAddress = InetAddress.getByName(localAddress);
    	ptr = create(localAddress);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The native socket is freed only when the object is garbage collected; close() is
        // separate and must be called to release it earlier.
        destroy(ptr);
    }

    public InetAddress getLocalAddress(){
    	return mLocalAddress;
    }

    private static native long create(String localAddress) throws SocketException;
    private static native void destroy(long ptr);
    public native int getLocalPort();
    public native void close();
}
