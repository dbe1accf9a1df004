/*
 * Base thread for incoming RTP. Subclasses read packets in run() and pass each one to onReceived,
 * which hands it to every registered listener. The copy-on-write set lets listeners be added or
 * removed while the reader thread iterates.
 */
package com.ralsaren.android.core.extention.filetransfer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class RtpReader extends Thread {

	interface Listener {
		void onRtpPacketReceived(RtpPacket packet);
	}

	private final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	public RtpReader() {
		super("TrboRtpReader");
	}

	public final void onReceived(RtpPacket rtpPacket) {
		for (Listener listener : mListeners) {
			listener.onRtpPacketReceived(rtpPacket);
		}
	}

	public final void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public final void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Subclasses override interrupt() to close their socket or stream, which unblocks a pending
	 * read.
	 */
	public final void close() {
		interrupt();
	}
}
