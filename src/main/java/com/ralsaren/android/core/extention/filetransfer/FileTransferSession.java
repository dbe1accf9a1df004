/*
 * Runs one file-transfer session as a state machine driven by DataSession messages. open()
 * registers for connectivity broadcasts and returns the open request. The first open reply to
 * process() fixes the session id, opens TCP or UDP RTP sockets and starts an echo setup. After
 * that, process() moves the upload and download handshakes forward by command mode and current
 * state, while FileSender and FileReceiver move the blocks using the block size and interval kept
 * current from connectivity changes. Completion, cancellation, errors and closing go to the
 * FileTransferListener, and every error path returns the state to established.
 */
package com.ralsaren.android.core.extention.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.extention.message.messages.DataSession;
import com.ralsaren.android.core.extention.message.parameters.LostData;
import com.ralsaren.android.core.extention.message.parameters.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class FileTransferSession implements EchoSetup.Listener {

	static {
		// Raises this class's logback logger to ERROR, so debug calls logged under
		// FileTransferSession are dropped; the anonymous listeners' getClass() names a different
		// logger.
		Logger root = (Logger) LoggerFactory.getLogger(FileTransferSession.class);
		root.setLevel(Level.ERROR);
	}

	/**
	 * Block size per network class, picked by updateBlockSizeAndInterval and exposed through
	 * getRecommendedBlockSize; the default of 1024 applies until a mobile subtype or Wi-Fi is
	 * recognised.
	 */
	private static final int BLOCK_SIZE_GPRS = 256;
	private static final int BLOCK_SIZE_EDGE = 256;
	private static final int BLOCK_SIZE_EVDO = 512;
	private static final int BLOCK_SIZE_HSPA = 1024;
	private static final int BLOCK_SIZE_LTE = 1024;
	private static final int BLOCK_SIZE_WIFI = 2048;
	private static final int DEFAULT_BLOCK_SIZE = 1024;

	/**
	 * Interval paired with each block size above and exposed through getRecommendedInterval; the
	 * mobile classes sharing the 256 block size are split here, with CDMA, iDEN, EDGE and 1xRTT
	 * taking 40 and GPRS taking 20.
	 */
	private static final int INTERVAL_GPRS = 20;
	private static final int INTERVAL_EDGE = 40;
	private static final int INTERVAL_EVDO = 20;
	private static final int INTERVAL_HSPA = 20;
	private static final int INTERVAL_LTE = 10;
	private static final int INTERVAL_WIFI = 5;
	private static final int DEFAULT_INTERVAL = 20;

	private RtpWriter mRtpWriter;
	private RtpReader mRtpReader;
	private EchoSetup mEchoSetup;
	private FileSender mFileSender;
	private FileReceiver mFileReceiver;

	private final Context mContext;
	private final TrboManager mTrboManager;

	/**
	 * Null until an open reply arrives; while null, process() accepts only that reply and
	 * processErrorResponse reports errors for any session id.
	 */
	private String mSessionId;
	private long mSsrc;
	private Attachment mAttachment;
	/**
	 * Null until open() is called.
	 */
	private State mState;
	private final FileTransferListener mListener;
	/**
	 * Set when close(false) is called during an active transfer; completion paths then call
	 * close(true).
	 */
	private boolean mCloseOnFinish;
	private int mBlockSize;
	private int mInterval;
	private ConnectivityReceiver mConnectivityReceiver;
	private ConnectivityManager mConnectivityManager;

	/**
	 * Recomputes block size and interval on every connectivity broadcast, which also reschedules a
	 * running sender.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateBlockSizeAndInterval();
		}
	}

	public FileTransferSession(Context context, TrboManager trboManager, FileTransferListener listener) {
		mBlockSize = DEFAULT_BLOCK_SIZE;
		mInterval = DEFAULT_INTERVAL;
		LoggerFactory.getLogger(this.getClass()).debug("");
		mConnectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		mTrboManager = trboManager;
		mContext = context;
		mListener = listener;
		// Runs before open() registers the receiver, so the first values reflect the network at
		// construction time.
		updateBlockSizeAndInterval();
	}

	/**
	 * Sets the opening state and returns the request for the caller to send. The null check keeps
	 * repeated calls from registering a second receiver.
	 */
	public synchronized DataSession open() {
		LoggerFactory.getLogger(this.getClass()).debug("");
		mState = State.opening;
		if (mConnectivityReceiver == null) {
			mConnectivityReceiver = new ConnectivityReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mConnectivityReceiver, intentFilter);
		}
		return DataSession.open();
	}

	/**
	 * Always returns null because an error produces no reply. Status 100 is ignored only while
	 * sendFinishing; any other matching error is reported through fireErrorListener, which returns
	 * the state to established.
	 */
	public synchronized DataSession processErrorResponse(int sipStatusCode, String statusLine, String sessionId) {
		LoggerFactory.getLogger(this.getClass()).debug(sipStatusCode + " " + statusLine + ", sess=" + sessionId);
		// Before a session id is known every error is reported; afterwards errors for any other
		// session id are ignored.
		if ((mSessionId == null) || mSessionId.equals(sessionId)) {
			if (!((mState == State.sendFinishing) && (sipStatusCode == 100))) {
				if (mState == State.sendInitiated) {
					mState = State.established;
				}
				else if (mState == State.downloadInitiated) {
					mState = State.established;
				}
				fireErrorListener(sipStatusCode, statusLine);
			}
		}
		return null;
	}

	/**
	 * Returns a reply only when a download finishes; every other path returns null, and unexpected
	 * modes or states are logged and ignored.
	 */
	public synchronized DataSession process(DataSession command) throws IOException {
		LoggerFactory.getLogger(this.getClass()).debug(command.toString());
		if (mSessionId == null) {
			if (Mode.open.name().equals(command.getMode())) {
				mSessionId = command.getSessionId();
				mState = State.establishing;
				// May throw IOException, or IllegalArgumentException for an unknown protocol,
				// after the session id and state have already been set.
				openRtpSockets(command.getPath());
				echoSetup();
			}
		}
		else if (mSessionId.equals(command.getSessionId())) {
			// Cancel stops the sender and receiver but keeps their references and leaves the
			// session open in the established state.
			if (Mode.cancel.name().equals(command.getMode())) {
				mState = State.established;
				mListener.onFileTransferSessionCancelled(this, mAttachment);
				if (mFileSender != null) {
					mFileSender.close();
				}
				if (mFileReceiver != null) {
					mFileReceiver.close();
				}
			}
			else if (Mode.close.name().equals(command.getMode())) {
				mState = State.established;
				close(true);
			}
			else if (mState == State.sendInitiated) {
				if (Mode.upload.name().equals(command.getMode())) {
					mState = State.sending;
					beginSending();
				}
				else {
					LoggerFactory.getLogger(this.getClass()).error(
							"unexpected state change: state = " + mState + " mode = " + command.getMode());
				}
			}
			else if (mState == State.sendFinishing) {
				if (Mode.finish.name().equals(command.getMode())) {
					// A non-empty lost-data list starts a new sender for those parts and returns
					// to sending; when that sender completes, finishSending runs again. A null or
					// empty list completes the upload.
					if ((command.getLostDatas() != null) && (command.getLostDatas().size() != 0)) {
						mState = State.sending;
						processLostDatas(command.getLostDatas());
					}
					else {
						mState = State.established;
						if (mListener != null) {
							mListener.onFileTransferSessionCompleted(this, mAttachment);
							// The attachment is cleared only when a listener is present.
							mAttachment = null;
						}
						if (mCloseOnFinish) {
							close(true);
						}
					}
				}
				else {
					LoggerFactory.getLogger(this.getClass()).error(
							"unexpected state change: state = " + mState + " mode = " + command.getMode());
				}
			}
			else if (mState == State.downloadInitiated) {
				if (Mode.download.name().equals(command.getMode())) {
					mState = State.downloading;
					beginDownloading(command.getLength());
				}
				else {
					LoggerFactory.getLogger(this.getClass()).error(
							"unexpected state change: state = " + mState + " mode = " + command.getMode());
				}
			}
			else if (mState == State.downloading) {
				if (Mode.finish.name().equals(command.getMode())) {
					// The finish reply carries the receiver's lost-data list back to the peer.
					return finishDownloading();
				}
				else {
					LoggerFactory.getLogger(this.getClass()).error(
							"unexpected state change: state = " + mState + " mode = " + command.getMode());
				}
			}
			else {
				LoggerFactory.getLogger(this.getClass()).error(
						"unexpected state change: state = " + mState + " mode = " + command.getMode());
			}

		}
		else {
			LoggerFactory.getLogger(this.getClass()).error(
					"wrong session id: local = " + mSessionId + " dataSession = " + command.getSessionId());
		}
		return null;
	}

	/**
	 * Long.hashCode folds the millisecond clock into an int, for example high ^ low. Math.abs
	 * keeps Integer.MIN_VALUE negative, and two calls in the same millisecond give the same value.
	 */
	private int generateSsrc() {
		return Math.abs(Long.valueOf(System.currentTimeMillis()).hashCode());
	}

	public synchronized void download(Attachment attachment) throws IllegalStateException {
		LoggerFactory.getLogger(this.getClass()).debug("");
		// Only an idle, established session can start a transfer, so a second transfer cannot
		// overlap the first.
		if (mState != State.established) {
			throw new IllegalStateException(mState.name());
		}
		mAttachment = attachment;
		mState = State.downloadInitiated;
		mSsrc = generateSsrc();
		mTrboManager.sendMessage(DataSession.buildDownloadRequest(mSessionId, mSsrc, mAttachment.getAttachId()));
	}

	public synchronized void upload(Attachment attachment) {
		LoggerFactory.getLogger(this.getClass()).debug("");
		if (mState != State.established) {
			throw new IllegalStateException(mState.name());
		}
		mAttachment = attachment;
		mState = State.sendInitiated;
		mSsrc = generateSsrc();
		// The announced length is read from disk now; File.length gives 0 for a missing file.
		mTrboManager.sendMessage(DataSession.buildUploadRequest(mSessionId, mSsrc, mAttachment.getAttachId(), new File(
				mAttachment.getPath()).length()));
	}

	public synchronized void finishSending() {
		// sendFinishing is allowed so that finish can be re-sent after a lost-data resend round.
		if ((mState != State.sending) && (mState != State.sendFinishing)) {
			throw new IllegalStateException(mState.name());
		}
		long fileLen = new File(mAttachment.getPath()).length();
		mState = State.sendFinishing;
		mTrboManager.sendMessage(DataSession.buildFinishRequest(mSessionId, fileLen));
	}

	public synchronized DataSession finishDownloading() {
		LoggerFactory.getLogger(this.getClass()).debug("");
		if (mState != State.downloading) {
			throw new IllegalStateException(mState.name());
		}
		// An empty list means every block arrived. Otherwise the state stays downloading so that a
		// later finish retries.
		ArrayList<LostData> lostDatas = mFileReceiver.tryFinish();
		if (lostDatas.size() == 0) {
			mState = State.established;
			mListener.onFileTransferSessionCompleted(this, mAttachment);
			if (mCloseOnFinish) {
				close(true);
			}
			// Cleared after close(true), so the completed and closed callbacks both run before the
			// attachment is dropped.
			mAttachment = null;
		}
		return DataSession.buildFinishRequest(mSessionId, lostDatas);
	}

	/**
	 * Both callbacks close the sender and drop it, so that close() and connectivity changes no
	 * longer touch a finished sender.
	 */
	private final FileSender.Listener mFileSenderListener = new FileSender.Listener() {
		@Override
		public void onCompleted(FileSender sender) {
			LoggerFactory.getLogger(this.getClass()).debug("");
			// Sends the finish request and moves to sendFinishing; the peer's finish reply then
			// decides between completion and a resend.
			finishSending();
			mFileSender.close();
			mFileSender = null;
		}

		@Override
		public void onError(FileSender sender, Exception ex) {
			LoggerFactory.getLogger(this.getClass()).debug("");
			fireErrorListener(ex);
			mFileSender.close();
			mFileSender = null;
		}
	};

	private void beginSending() {
		LoggerFactory.getLogger(this.getClass()).debug("");
		try {
			mFileSender = new FileSender(this, mSsrc, mAttachment.getPath(), mFileSenderListener);
			mFileSender.schedule();
		}
		catch (FileNotFoundException ex) {
			fireErrorListener(ex);
		}
	}

	private void processLostDatas(ArrayList<LostData> lostDatas) {
		LoggerFactory.getLogger(this.getClass()).debug("");
		try {
			// Same as beginSending, except the peer's lost-data list is passed to the sender.
			mFileSender = new FileSender(this, mSsrc, mAttachment.getPath(), mFileSenderListener, lostDatas);
			mFileSender.schedule();
		}
		catch (FileNotFoundException ex) {
			fireErrorListener(ex);
		}
	}

	private void beginDownloading(long size) {
		LoggerFactory.getLogger(this.getClass()).debug("");
		try {
			// Receives through the already started RTP reader and filters by the SSRC sent in the
			// download request.
			mFileReceiver = new FileReceiver(mRtpReader, mSsrc, new File(mAttachment.getPath()),
					new FileReceiver.Listener() {
				private int updates = 0;

				@Override
						public void onBlockReceived(FileReceiver receiver, long downloadedLength, long overallLength) {
							// Example: 512 of 2048 bytes gives 25.0. With updates at 1 the
							// threshold is 10, so it broadcasts and updates becomes 2. Each block
							// can broadcast at most once, so a large jump advances the step count
							// only by one.
							float percentage = (float) (100.0 * downloadedLength / overallLength);
							// broadcast progress once per 10% step
							if (percentage >= (updates * 10)) {
								Intent intent = new Intent("com.ralsaren.android.attachment.ACTION_PERCENTAGE");
								intent.putExtra("EXTRA_PERCENTAGE", percentage);
								intent.putExtra("EXTRA_ATTACHMENT_ID",
										mAttachment.getAttachId());
								mContext.sendBroadcast(intent);
								updates++;
							}
						}

						@Override
						public void onError(FileReceiver receiver, Exception ex) {
							FileTransferSession.this.fireErrorListener(ex);
						}
					}, size);
		}
		catch (FileNotFoundException ex) {
			fireErrorListener(ex);
		}
	}

	public synchronized void close(boolean immediately) {
		LoggerFactory.getLogger(this.getClass()).debug("");
		// When a transfer is running and immediately is false, the close is deferred until
		// completion through mCloseOnFinish.
		if (immediately || (mState == State.established) || (mState == State.establishing) || (mState == State.opening)) {
			if (mConnectivityReceiver != null) {
				mContext.unregisterReceiver(mConnectivityReceiver);
				mConnectivityReceiver = null;
			}
			if (mEchoSetup != null) {
				mEchoSetup.close();
			}
			closeRtpSockets();
			if (mFileSender != null) {
				mFileSender.close();
			}
			if (mFileReceiver != null) {
				mFileReceiver.close();
			}
			// The sender is closed before and after the receiver; the reference is kept, so both
			// calls reach the same instance.
			if (mFileSender != null) {
				mFileSender.close();
			}
			// Only an active transfer sends a cancel and moves to closed; an idle session keeps
			// its current state after closing.
			if ((mState == State.sending) || (mState == State.sendInitiated) || (mState == State.sendFinishing)
					|| (mState == State.downloading) || (mState == State.downloadInitiated)) {
				mTrboManager.sendMessage(DataSession.buildCancelRequest(mSessionId, ""));
				mState = State.closed;
			}
			// The close message and the closed callback follow in every non-deferred case.
			mTrboManager.sendMessage(DataSession.close(mSessionId));
			mListener.onFileTransferSessionClosed(this);
		}
		else {
			mCloseOnFinish = true;
		}
	}

	public State getState() {
		return mState;
	}

	RtpReader getRtpReader() {
		return mRtpReader;
	}

	RtpWriter getRtpWriter() {
		return mRtpWriter;
	}

	Attachment getAttachment() {
		return mAttachment;
	}

	/**
	 * Both values change whenever connectivity changes while a sender is scheduled.
	 */
	int getRecommendedBlockSize() {
		return mBlockSize;
	}

	int getRecommendedInterval() {
		return mInterval;
	}

	@Override
	public void onEchoSetupSuccess(FileTransferSession session) {
		LoggerFactory.getLogger(this.getClass()).debug("");
		// Upload and download are allowed only after this success callback.
		mState = State.established;
		if (mListener != null) {
			mListener.onFileTransferSessionEchoSetupSuccess(session);
		}
	}

	@Override
	public void onEchoSetupTimeout(FileTransferSession session) {
		// A timeout leaves the state at establishing, so upload and download keep throwing until
		// the session is reopened.
		LoggerFactory.getLogger(this.getClass()).debug("");
		if (mListener != null) {
			mListener.onFileTransferSessionEchoSetupTimeout(session);
		}
	}

	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * Resetting to established lets the caller retry upload or download on the same session.
	 */
	private void fireErrorListener(Exception ex) {
		mState = State.established;
		if (mListener != null) {
			mListener.onFileTransferSessionError(this, mAttachment, ex);
		}
	}

	private void fireErrorListener(int sipStatusCode, String statusLine) {
		mState = State.established;
		if (mListener != null) {
			mListener.onFileTransferSessionError(this, mAttachment, sipStatusCode, statusLine);
		}
	}

	/**
	 * The server address comes from TrboManager and the port from the open reply's path. The
	 * reader shares the writer's socket and is started here, before any download begins.
	 */
	private void openRtpSockets(Path path) throws IOException {
		if ("tcp".equals(path.getProtocol())) {
			mRtpWriter = new TcpRtpWriter(InetAddress.getByName(mTrboManager.getServerAddress()), path.getPort());
			mRtpReader = new TcpRtpReader((TcpRtpWriter) mRtpWriter);
		}
		else if ("udp".equals(path.getProtocol())) {
			mRtpWriter = new UdpRtpWriter(InetAddress.getByName(mTrboManager.getServerAddress()), path.getPort());
			mRtpReader = new UdpRtpReader((UdpRtpWriter) mRtpWriter);
		}
		else {
			throw new IllegalArgumentException("Unknown protocol " + path.getProtocol());
		}
		mRtpReader.start();
	}

	private void closeRtpSockets() {
		if (mRtpReader != null) {
			mRtpReader.close();
			mRtpReader = null;
		}
		if (mRtpWriter != null) {
			mRtpWriter.close();
			mRtpWriter = null;
		}
	}

	private void echoSetup() {
		mEchoSetup = new EchoSetup(this);
		// Results arrive through onEchoSetupSuccess or onEchoSetupTimeout, because this session is
		// passed as the listener.
		mEchoSetup.setup(this, 3, 500L);
	}

	private void updateBlockSizeAndInterval() {
		NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
		// With no active network the previous values are kept and no reschedule happens.
		if (activeNetwork == null) {
			LoggerFactory.getLogger(this.getClass()).debug("activeNetwork == null");
		}
		else {
			int type = activeNetwork.getType();
			int subType = activeNetwork.getSubtype();
			LoggerFactory.getLogger(this.getClass()).debug(
					activeNetwork.getTypeName() + " " + activeNetwork.getSubtypeName() + " "
							+ activeNetwork.getExtraInfo() + " connected: " + activeNetwork.isConnected()
							+ " available: " + activeNetwork.isAvailable() + " failover: " + activeNetwork.isFailover());
			// Network types other than Wi-Fi and mobile keep the previous values but still
			// reschedule a running sender.
			if (type == ConnectivityManager.TYPE_WIFI) {
				mBlockSize = BLOCK_SIZE_WIFI;
				mInterval = INTERVAL_WIFI;
			}
			else if (type == ConnectivityManager.TYPE_MOBILE) {
				if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
					mBlockSize = BLOCK_SIZE_EDGE;
					mInterval = INTERVAL_EDGE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_IDEN) {
					mBlockSize = BLOCK_SIZE_EDGE;
					mInterval = INTERVAL_EDGE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
					mBlockSize = BLOCK_SIZE_EDGE;
					mInterval = INTERVAL_EDGE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_1xRTT) {
					mBlockSize = BLOCK_SIZE_EDGE;
					mInterval = INTERVAL_EDGE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
					mBlockSize = BLOCK_SIZE_GPRS;
					mInterval = INTERVAL_GPRS;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
					mBlockSize = BLOCK_SIZE_EVDO;
					mInterval = INTERVAL_EVDO;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_UMTS) {
					mBlockSize = BLOCK_SIZE_EVDO;
					mInterval = INTERVAL_EVDO;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
					mBlockSize = BLOCK_SIZE_EVDO;
					mInterval = INTERVAL_EVDO;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_HSPA) {
					mBlockSize = BLOCK_SIZE_HSPA;
					mInterval = INTERVAL_HSPA;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_HSUPA) {
					mBlockSize = BLOCK_SIZE_HSPA;
					mInterval = INTERVAL_HSPA;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_EHRPD) {
					mBlockSize = BLOCK_SIZE_HSPA;
					mInterval = INTERVAL_HSPA;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA) {
					mBlockSize = BLOCK_SIZE_HSPA;
					mInterval = INTERVAL_HSPA;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
					mBlockSize = BLOCK_SIZE_LTE;
					mInterval = INTERVAL_LTE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_HSPAP) {
					mBlockSize = BLOCK_SIZE_LTE;
					mInterval = INTERVAL_LTE;
				}
				else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
					mBlockSize = BLOCK_SIZE_LTE;
					mInterval = INTERVAL_LTE;
				}
				else {
					mBlockSize = DEFAULT_BLOCK_SIZE;
					mInterval = DEFAULT_INTERVAL;
				}
			}
			// Rescheduling lets a running sender use the new block size and interval.
			if (mFileSender != null) {
				mFileSender.schedule();
			}
		}
	}

	@Override
	public String toString() {
		return "FileTransferSession{" + "mSessionId='" + mSessionId + '\'' + '}';
	}
}
