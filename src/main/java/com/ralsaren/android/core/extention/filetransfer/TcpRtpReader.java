package com.ralsaren.android.core.extention.filetransfer;

import java.io.DataInputStream;
import java.io.IOException;

public class TcpRtpReader extends RtpReader {
	private DataInputStream mDataInputStream;

	public TcpRtpReader(TcpRtpWriter writer) throws IOException {
		mDataInputStream = new DataInputStream(writer.getSocket().getInputStream());
	}

	@Override
	public void run() {
		int len;
		while (!isInterrupted()) {
			len = 0;
			try {
				// Each frame starts with a 2-byte unsigned big-endian length; a failed read ends
				// the loop so no packet is built.
				len = mDataInputStream.readUnsignedShort();
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (len > 0) {
				byte[] buffer = new byte[len];
				try {
					mDataInputStream.readFully(buffer);
				}
				catch (IOException e) {
					e.printStackTrace();
					return;
				}
				onReceived(new RtpPacket(buffer));
			}
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		try {
			// Closing the stream unblocks a read in progress so the loop can see the interrupt.
			mDataInputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
