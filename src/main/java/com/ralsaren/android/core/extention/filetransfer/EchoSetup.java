package com.ralsaren.android.core.extention.filetransfer;

import android.os.Handler;
import android.os.Looper;

import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Checks the RTP path of a new file session before any file goes over it: sends echo packets,
 * one per interval, and succeeds as soon as the server sends one back; after the given number of
 * unanswered attempts it reports a timeout.
 */
public class EchoSetup implements RtpReader.Listener {
	/** The payload type of echo packets; the server returns them as they are. */
	public static final int PAYLOAD_TYPE = 97;

	interface Listener {
		void onEchoSetupSuccess(FileTransferSession session);

		void onEchoSetupTimeout(FileTransferSession session);
	}

	private final FileTransferSession mSession;
	/**
	 * Attempts are posted to the main looper, so every retry runs on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * A random 32-bit SSRC tells this setup's echoes apart from other packets on the same reader.
	 */
	private final long mSsrc = (long) (Math.random() * 0xFFFFFFFFL);
	private Listener mListener;
	private int mAttemptsLeft;
	private long mInterval;
	private boolean mDone;

	public EchoSetup(FileTransferSession session) {
		mSession = session;
	}

	public synchronized void setup(Listener listener, int attempts, long interval) {
		mListener = listener;
		mAttemptsLeft = attempts;
		mInterval = interval;
		mSession.getRtpReader().addListener(this);
		attempt();
	}

	private synchronized void attempt() {
		if (mDone)
			return;
		// The post-decrement means attempts = 3 sends 3 packets and reports a timeout on the
		// fourth run, one interval after the last packet. attempts = 0 times out at once.
		if (mAttemptsLeft-- <= 0) {
			finish(false);
			return;
		}
		try {
			// The payload is empty and the sequence number is the count left: 2, 1, 0 for three
			// attempts. A failed send is only logged and still uses up an attempt.
			mSession.getRtpWriter().send(new byte[0], PAYLOAD_TYPE, mSsrc, mAttemptsLeft, 0, false);
		} catch (IOException ex) {
			LoggerFactory.getLogger(getClass()).debug("", ex);
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				attempt();
			}
		}, mInterval);
	}

	@Override
	public void onRtpPacketReceived(RtpPacket packet) {
		// Runs on the reader's thread without the lock. finish() guards against a race with a
		// timeout.
		if (packet.getPayloadType() == PAYLOAD_TYPE && packet.getSsrc() == mSsrc)
			finish(true);
	}

	private void finish(boolean success) {
		// Only the first of success or timeout reaches the listener. The callback runs outside the
		// lock.
		synchronized (this) {
			if (mDone)
				return;
			mDone = true;
		}
		close();
		if (success)
			mListener.onEchoSetupSuccess(mSession);
		else
			mListener.onEchoSetupTimeout(mSession);
	}

	public synchronized void close() {
		mDone = true;
		// Drops pending attempts. Calling close() directly cancels the setup without telling the
		// listener.
		mHandler.removeCallbacksAndMessages(null);
		RtpReader reader = mSession.getRtpReader();
		if (reader != null)
			reader.removeListener(this);
	}
}
