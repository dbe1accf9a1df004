package com.ralsaren.android.core.extention.filetransfer;

import com.ralsaren.android.core.extention.message.parameters.LostData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Writes the file data packets of one SSRC into a file of the announced size, each at the offset
 * its timestamp gives, and keeps track of what has arrived, so that tryFinish() can tell which
 * ranges are still missing.
 */
public class FileReceiver implements RtpReader.Listener {
	interface Listener {
		void onBlockReceived(FileReceiver receiver, long downloadedLength, long overallLength);

		void onError(FileReceiver receiver, Exception ex);
	}

	private final RtpReader mReader;
	private final long mSsrc;
	private final RandomAccessFile mFile;
	private final Listener mListener;
	private final long mSize;
	/** Received ranges, start offset to end offset (exclusive), kept merged. */
	private final TreeMap<Long, Long> mReceived = new TreeMap<>();
	private long mReceivedLength;

	public FileReceiver(RtpReader reader, long ssrc, File file, Listener listener, long size) throws FileNotFoundException {
		mReader = reader;
		mSsrc = ssrc;
		// "rw" creates the file if it is missing and keeps any existing content.
		mFile = new RandomAccessFile(file, "rw");
		mListener = listener;
		mSize = size;
		reader.addListener(this);
	}

	@Override
	public void onRtpPacketReceived(RtpPacket packet) {
		// Ignores short or non-version-2 packets, echo packets and other transfers' SSRCs.
		if (!packet.isValid() || packet.getPayloadType() != FileSender.PAYLOAD_TYPE || packet.getSsrc() != mSsrc)
			return;
		long received;
		try {
			synchronized (this) {
				byte[] data = packet.getPayload();
				long from = packet.getTimestamp();
				// The timestamp is the byte offset. Data past the announced size is cut: offset
				// 1000 with 500 bytes and size 1200 writes 200 bytes.
				long to = Math.min(from + data.length, mSize);
				// An empty payload, or an offset at or beyond the size, changes nothing.
				if (to <= from)
					return;
				mFile.seek(from);
				mFile.write(data, 0, (int) (to - from));
				add(from, to);
				received = mReceivedLength;
			}
		} catch (IOException ex) {
			// The listener is called outside the lock. An I/O error does not close the file.
			mListener.onError(this, ex);
			return;
		}
		mListener.onBlockReceived(this, received, mSize);
	}

	private void add(long from, long to) {
		java.util.Map.Entry<Long, Long> before = mReceived.floorEntry(from);
		// End offsets are exclusive, so touching ranges merge as well: [0,100) plus [100,200)
		// becomes [0,200).
		if (before != null && before.getValue() >= from) {
			from = before.getKey();
			to = Math.max(to, before.getValue());
		}
		java.util.Map.Entry<Long, Long> after;
		// Swallows every following range that starts at or before the new end.
		while ((after = mReceived.ceilingEntry(from)) != null && after.getKey() <= to) {
			to = Math.max(to, after.getValue());
			mReceived.remove(after.getKey());
		}
		mReceived.put(from, to);
		// The total is recounted from the merged ranges, so a duplicate packet never counts twice.
		mReceivedLength = 0;
		for (java.util.Map.Entry<Long, Long> range : mReceived.entrySet())
			mReceivedLength += range.getValue() - range.getKey();
	}

	/** The ranges still missing; none means the file is whole, and it is then closed. */
	public synchronized ArrayList<LostData> tryFinish() {
		ArrayList<LostData> lost = new ArrayList<>();
		long at = 0;
		for (java.util.Map.Entry<Long, Long> range : mReceived.entrySet()) {
			// LostData bounds are inclusive. With [0,100) and [200,300) received and size 400, the
			// lost ranges are 100..199 and 300..399.
			if (range.getKey() > at)
				lost.add(new LostData(at, range.getKey() - 1));
			at = range.getValue();
		}
		if (at < mSize)
			lost.add(new LostData(at, mSize - 1));
		if (lost.isEmpty())
			close();
		return lost;
	}

	public synchronized void close() {
		mReader.removeListener(this);
		try {
			// Trims or pads the file to exactly the announced size.
			mFile.setLength(mSize);
			mFile.close();
		} catch (IOException ignored) {
		}
	}
}
