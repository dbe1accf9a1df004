/*
 * Streams a file from disk as RTP packets on a timer thread. The constructor opens the file and
 * queues inclusive byte ranges, and schedule() starts a Timer that calls sendNextBlock once per
 * interval. Each tick cuts at most one block off the front range. The timer is stopped before the
 * listener hears onCompleted (queue empty) or onError (any exception).
 */
package com.ralsaren.android.core.extention.filetransfer;

import com.ralsaren.android.core.extention.message.parameters.LostData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a file (or only its lost ranges) over the session's RTP writer in blocks of the session's
 * recommended size, one block per recommended interval; each packet carries the block's offset as
 * its timestamp, and the last block of the file is marked.
 */
public class FileSender {
	/** The payload type of file data. */
	public static final int PAYLOAD_TYPE = 96;

	interface Listener {
		void onCompleted(FileSender sender);

		void onError(FileSender sender, Exception ex);
	}

	private final FileTransferSession mSession;
	private final long mSsrc;
	private final RandomAccessFile mFile;
	private final Listener mListener;
	private final ArrayList<LostData> mRanges = new ArrayList<>();
	private Timer mTimer;
	private int mSequence;

	public FileSender(FileTransferSession session, long ssrc, String path, Listener listener) throws FileNotFoundException {
		this(session, ssrc, path, listener, null);
	}

	public FileSender(FileTransferSession session, long ssrc, String path, Listener listener, ArrayList<LostData> lostDatas)
			throws FileNotFoundException {
		mSession = session;
		mSsrc = ssrc;
		mFile = new RandomAccessFile(path, "r");
		mListener = listener;
		try {
			long length = mFile.length();
			// With no lost ranges the whole file is one range. An empty file leaves the queue
			// empty, so the first tick completes without sending a packet.
			if (lostDatas == null) {
				if (length > 0)
					mRanges.add(new LostData(0, length - 1));
			} else {
				mRanges.addAll(lostDatas);
			}
		} catch (IOException ex) {
			throw new FileNotFoundException(ex.getMessage());
		}
	}

	public synchronized void schedule() {
		mTimer = new Timer("TrboFileSender");
		// The first block goes out at once, and the period is at least 1 ms even if the session
		// recommends 0.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendNextBlock();
			}
		}, 0, Math.max(1, mSession.getRecommendedInterval()));
	}

	private void sendNextBlock() {
		boolean completed;
		synchronized (this) {
			// Null after stop or close, so a tick that was already queued does nothing.
			if (mTimer == null)
				return;
			try {
				completed = mRanges.isEmpty();
				if (!completed) {
					LostData range = mRanges.remove(0);
					long length = mFile.length();
					// Example: with block size 1000 and range 0..2499, the ticks send 0..999, then
					// 1000..1999, then the 500 bytes 2000..2499, re-queuing the rest in front each
					// time.
					int size = (int) Math.min(mSession.getRecommendedBlockSize(), range.getTo() - range.getFrom() + 1);
					byte[] block = new byte[size];
					mFile.seek(range.getFrom());
					mFile.readFully(block);
					long next = range.getFrom() + size;
					if (next <= range.getTo())
						mRanges.add(0, new LostData(next, range.getTo()));
					// The sequence number wraps to 16 bits. The marker is set only when a block
					// ends exactly at the file's end.
					mSession.getRtpWriter().send(block, PAYLOAD_TYPE, mSsrc, mSequence++ & 0xFFFF, range.getFrom(),
							next == length);
					completed = mRanges.isEmpty();
				}
				if (completed)
					stop();
			} catch (Exception ex) {
				stop();
				mListener.onError(this, ex);
				return;
			}
		}
		// Called after the lock is released.
		if (completed)
			mListener.onCompleted(this);
	}

	private void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public synchronized void close() {
		stop();
		try {
			mFile.close();
		} catch (IOException ignored) {
		}
	}
}
