package com.ns.android.streamer;

import java.net.InetAddress;

public class RtpKeepAlive {

	/** The default keep alive interval(in milliseconds) */
	public static final int DEFAULT_INTERVAL = 1000;

	/**
	 * Stays -1 and the address stays null until setDestination is called.
	 */
	private int port = -1;
	private InetAddress address;

	/** A pointer to the native instance of this class */
	private final long ptr;

	/**
	 * Creates a new object to send keep alive packets at an specific interval.
	 * The interval is in milliseconds.
	 *
	 * @param mills the interval between each packet send
	 * @param socket the socket that will be used to send the packets
	 */
	public RtpKeepAlive(int mills, NativeSocket socket) {
		// The native object holds the socket; the Java side keeps no reference to it.
		ptr = create(mills, socket);
	}

	/**
	 * Creates a new object to send keep alive packets every 1 second( 1000 milliseconds).
	 *
	 * @param socket the socket that will be used to send the packets
	 */
	public RtpKeepAlive(NativeSocket socket) {
		this(DEFAULT_INTERVAL, socket);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The native sender is destroyed only on finalization, so stop or close should be called
		// earlier to end sending.
		destroy(ptr);
	}

	/** Method to create the native object */
	private static native long create(int interval, NativeSocket socket);

	/** Method to destroy the native object */
	private static native void destroy(long ptr);

	/** Method that sends a keep alive packet */
	public final native void sendKeepAlive();

	public int getPort(){
		return port;
	}

	public InetAddress getAddress(){
		return address;
	}

	/**
	 * Sets the destination where the packets will be send.
	 *
	 * @param port The port of the destination
	 * @param address The address of the destination
	 */
	public void setDestination(InetAddress address, int port){
	    this.port = port;
	    this.address = address;
	    // Passes the numeric host address so that native code does no name lookup; a null address
	    // throws NullPointerException before anything is stored natively.
	    setDestinationNative(address.getHostAddress(), port);
	}

	private native void setDestinationNative(String address, int port);
	public final native void start();
	public final native void stop();
	public final native void open();
	public final native void close();

	public final native boolean isOpened();
	public final native boolean isStarted();
}
