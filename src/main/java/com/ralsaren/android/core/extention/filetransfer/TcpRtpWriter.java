/*
 * TCP transport that connects on construction with a 5000 ms timeout. Each packet is written with
 * a length prefix that TcpRtpReader reads back; getSocket lets that reader share the connection.
 */
package com.ralsaren.android.core.extention.filetransfer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TcpRtpWriter extends RtpWriter {

	private final DataOutputStream mOutputStream;
	private final Socket mSocket = new Socket();

	public TcpRtpWriter(InetAddress address, int port) throws IOException {
		super(address, port);
		mSocket.connect(new InetSocketAddress(getAddress(), getPort()), 5000);
		mOutputStream = new DataOutputStream(mSocket.getOutputStream());
	}

	public Socket getSocket() {
		return mSocket;
	}

	@Override
	void write(RtpPacket rtpPacket) throws IOException {
		// each packet is framed with a 2-byte length prefix
		byte[] data = rtpPacket.getRawPacket();
		// The reader decodes the prefix with readUnsignedShort. Example: a 1036-byte packet gets
		// the big-endian prefix 0x04 0x0C.
		short len = (short) data.length;
		byte[] value = new byte[len + 2];
		byte[] len_b = ByteBuffer.allocate(2).putShort(len).array();
		System.arraycopy(data, 0, value, 2, len);
		System.arraycopy(len_b, 0, value, 0, 2);

		// Writes prefix and body in a single call, so the frame leaves as one buffer.
		mOutputStream.write(value);
	}

	@Override
	void close() {
		try {
			mOutputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
