/*
 * Reads RTP datagrams on the writer's own socket, so replies to the port the packets were sent
 * from arrive here. Each datagram is copied into an exact-length array before it becomes an
 * RtpPacket.
 */
package com.ralsaren.android.core.extention.filetransfer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpRtpReader extends RtpReader {
	/**
	 * DatagramSocket truncates datagrams longer than this buffer.
	 */
	protected static final int BUFFER_SIZE = 16384;
	private final DatagramSocket mDatagramSocket;

	public UdpRtpReader(UdpRtpWriter writer) throws SocketException {
		mDatagramSocket = writer.getDatagramSocket();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		while (!isInterrupted()) {
			try {
				DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
				mDatagramSocket.receive(receivePacket);
				byte[] packet = new byte[receivePacket.getLength()];
				System.arraycopy(buffer, 0, packet, 0, receivePacket.getLength());
				onReceived(new RtpPacket(packet));
			}
			catch (SocketException ex) {
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// Closing the socket makes the blocked receive throw SocketException. That exception is
		// swallowed, and the loop then sees the interrupt flag and exits.
		mDatagramSocket.close();
	}
}
