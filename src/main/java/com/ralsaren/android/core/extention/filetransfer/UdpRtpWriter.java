/*
 * UDP transport that sends each raw packet as one datagram to the remote address. The same socket
 * is handed to UdpRtpReader, so close() here also ends the reader's socket.
 */
package com.ralsaren.android.core.extention.filetransfer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpRtpWriter extends RtpWriter {

	private final DatagramSocket mDatagramSocket;

	public UdpRtpWriter(InetAddress address, int remotePort) throws SocketException {
		super(address, remotePort);
		// The no-argument constructor binds to any free local port, which is the source port the
		// peer replies to.
		mDatagramSocket = new DatagramSocket();
	}

	public DatagramSocket getDatagramSocket() {
		return mDatagramSocket;
	}

	@Override
	void write(RtpPacket rtpPacket) throws IOException {
		byte[] data = rtpPacket.getRawPacket();
		DatagramPacket sendPacket = new DatagramPacket(data, data.length, getAddress(), getPort());
		mDatagramSocket.send(sendPacket);
	}

	@Override
	void close() {
		mDatagramSocket.close();
	}
}
