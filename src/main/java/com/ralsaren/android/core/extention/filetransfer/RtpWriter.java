/*
 * Wraps payloads in RTP packets and passes them to a transport-specific write(); the TCP and UDP
 * subclasses supply write and close and send to the stored remote address and port.
 */
package com.ralsaren.android.core.extention.filetransfer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.LoggerFactory;

public abstract class RtpWriter {

	static {
		Logger root = (Logger) LoggerFactory.getLogger(RtpWriter.class);
		root.setLevel(Level.ERROR);
	}

	private final InetAddress mAddress;
	private final int mPort;

	public RtpWriter(InetAddress address, int remotePort) {
		mAddress = address;
		mPort = remotePort;
	}

	public RtpPacket send(byte[] data, int payloadType, long ssrc, int seq, long offset, boolean mark)
			throws IOException {
		LoggerFactory.getLogger(this.getClass()).debug("ssrc=" + ssrc + ", seq=" + seq);
		// Reserves the 12-byte fixed RTP header in front of the payload; the setters below fill
		// that header in place.
		byte[] packetData = new byte[data.length + 12];
		System.arraycopy(data, 0, packetData, 12, data.length);
		RtpPacket packet = new RtpPacket(packetData);
		packet.setVersion(2);
		packet.setSscr(ssrc);
		packet.setSequenceNumber(seq);
		// The caller's byte offset is carried in the timestamp field.
		packet.setTimestamp(offset);
		packet.setPayloadType(payloadType);
		packet.setMarker(mark);
		send(packet);
		return packet;
	}

	public void send(RtpPacket packet) throws IOException {
		LoggerFactory.getLogger(this.getClass()).debug("packet=" + packet);
		write(packet);
	}

	protected InetAddress getAddress() {
		return mAddress;
	}

	protected int getPort() {
		return mPort;
	}

	abstract void write(RtpPacket bytes) throws IOException;

	abstract void close();
}
