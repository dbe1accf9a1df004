/*
 * Moves message attachments to and from the peer over a small pool of file-transfer sessions.
 * Pending attachments from the database pass through performSendAttachment, which resolves a local
 * path, may rescale outgoing images, and then gives the attachment to an established session or
 * opens a new one. Incoming responses reach the right session through process, matched by session
 * id. A listener reports each session's completion, errors, closure and setup back here; it
 * updates the database, sends broadcasts and starts the next round of sends. All paths lock this
 * manager, which guards the shared mSessions set.
 */
package com.ralsaren.android.core.extention.filetransfer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.ns.sip.util.FileUtils;
import com.ns.sip.util.ScaleImageThread;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.message.messages.DataSession;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class FileTransferManager {
    /**
     * createSession runs only while fewer than this many sessions exist, so at most three are open
     * at once.
     */
    private static final int MAX_SESSION_COUNT = 3;
    /**
     * A failure that raises attemptsCount to this value stops automatic retries. The error hub is
     * told only when the count goes past it, for example on a manual resend that fails again,
     * because sendAttachment does not reset the count.
     */
    private static final int MAX_ATTEMPTS_COUNT = 10;

    public static final String ACTION_ATTACHMENT_UPDATE = "com.ralsaren.android.attachment.ACTION_UPDATE";
    public static final String ACTION_ATTACHMENT_PERCENTAGE = "com.ralsaren.android.attachment.ACTION_PERCENTAGE";

    public static final String EXTRA_ATTACHMENT_ID = "EXTRA_ATTACHMENT_ID";
    public static final String EXTRA_PERCENTAGE = "EXTRA_PERCENTAGE";

    private final TrboManager mTrboManager;
    private final Context mContext;
    private final DatabaseHelper mDatabaseHelper;
    private final Handler mHandler;
    /**
     * Insertion order makes handle prefer the earliest-created established session. Sessions are
     * added in createSession and removed only by onFileTransferSessionClosed.
     */
    private final Set< FileTransferSession > mSessions = new LinkedHashSet<>();

    /**
     * Every callback synchronizes on the manager, the same monitor as its synchronized methods, so
     * session events and public calls never interleave.
     */
    private final FileTransferListener mFileTransferListener = new FileTransferListener() {
        @Override
        public void onFileTransferSessionCompleted(FileTransferSession fileTransferSession, final Attachment attachment) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("" + fileTransferSession);

                // A finished transfer is marked done and no longer manual, then saved and
                // broadcast before the session is closed. sendAttachments then picks up whatever
                // is still pending.
                attachment.setTransferred(true);
                attachment.setTransferManually(false);
                mDatabaseHelper.update(attachment);

                sendAttachmentUpdateBroadcast(mContext, attachment);

                fileTransferSession.close(true);

                sendAttachments();
            }
        }

        @Override
        public void onFileTransferSessionError(FileTransferSession fileTransferSession, Attachment attachment, Exception ex) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("", ex);
                // Delegates with code 0 and the exception text, so both error paths share the
                // retry logic.
                onFileTransferSessionError(fileTransferSession, attachment, 0, ex.getMessage());
            }
        }

        @Override
        public void onFileTransferSessionError(FileTransferSession fileTransferSession, final Attachment attachment, int code, String message) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug(fileTransferSession + ", [" + code + "] " + message);

                if (attachment != null) {
                    // Counts every failure, including failures after a manual resend.
                    attachment.setAttemptsCount((short) (attachment.getAttemptsCount() + 1));
                    sendAttachmentUpdateBroadcast(mContext, attachment);

                    if (attachment.getAttemptsCount() < MAX_ATTEMPTS_COUNT) {
                        // Outgoing retries follow after 500 ms and incoming after 15 s. The retry
                        // runs later on the handler's thread and takes the lock again.
                        // performSendAttachment re-checks every flag, so a retry that fires after
                        // the transfer completed does nothing.
                        long delay = attachment.getOutgoing() ? 500 : 15000;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (FileTransferManager.this) {
                                    performSendAttachment(attachment);
                                }
                            }
                        }, delay);

                    } else {
                        if(attachment.getAttemptsCount() > MAX_ATTEMPTS_COUNT) {
                            mTrboManager.getErrorHub().broadcastSipErrorCode(mContext, code, message);
                        }
                        // The manual flag blocks performSendAttachment until sendAttachment clears
                        // it on a user request.
                        attachment.setTransferManually(true);
                        mContext.sendBroadcast(new Intent("com.ralsaren.action.ACTION_TEXT_DELIVERY_CHANGE"));
                    }

                    mDatabaseHelper.update(attachment);
                }

                // The session is closed even when no attachment was involved.
                fileTransferSession.close(true);

                sendAttachments();
            }
        }

        @Override
        public void onFileTransferSessionClosed(FileTransferSession fileTransferSession) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("" + fileTransferSession);

                // The only place sessions leave the pool, which frees a slot for createSession.
                mSessions.remove(fileTransferSession);
            }
        }

        @Override
        public void onFileTransferSessionEchoSetupSuccess(FileTransferSession fileTransferSession) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("" + fileTransferSession);
                // Setup succeeded, so pending attachments get a new chance to be assigned to a
                // session.
                sendAttachments();
            }
        }

        @Override
        public void onFileTransferSessionEchoSetupTimeout(FileTransferSession fileTransferSession) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("" + fileTransferSession);

                // A setup timeout only closes the session. Pending work waits for the next
                // sendAttachments call.
                fileTransferSession.close(true);
            }

        }

        @Override
        public void onFileTransferSessionCancelled(FileTransferSession fileTransferSession, Attachment attachment) {
            synchronized (FileTransferManager.this) {
                LoggerFactory.getLogger(getClass()).debug("" + fileTransferSession);

                // Cancellation leaves the attachment record untouched.
                fileTransferSession.close(true);
            }
        }
    };

    public FileTransferManager(Context context, TrboManager trboManager) {
        this.mTrboManager = trboManager;
        this.mContext = context;
        this.mDatabaseHelper = DatabaseHelper.get(context);
        // The no-argument Handler binds to the Looper of the constructing thread, so the manager
        // must be built on a thread that has one. Retries are posted there.
        this.mHandler = new Handler();
    }

    public synchronized DataSession process(int code, String message, String to, DataSession dataSession) {
        // Only code 200 is treated as success. Any other code is routed as an error to the session
        // whose id equals to.
        return code == 200 ? process(dataSession) : processErrorResponse(code, message, to);
    }

    public synchronized void sendAttachments() {
        // Every pending attachment is offered. performSendAttachment decides which ones actually
        // start.
        for(Attachment attachment : mDatabaseHelper.getPendingAttachmentList()) {
            performSendAttachment(attachment);
        }
    }

    public synchronized void closeAllSessions(boolean sendClose) {
        // Iterates a copy because close may call back onFileTransferSessionClosed on the same
        // thread. The lock is reentrant, and that callback removes from mSessions, which would
        // otherwise break this loop.
        for (FileTransferSession fileTransferSession : new HashSet<>(mSessions)) {
            fileTransferSession.close(sendClose);
        }
    }

    public synchronized void sendAttachment(final Attachment attachment) {
        // A user-requested send clears the manual flag so performSendAttachment will accept the
        // attachment. Attachments already done or in flight are ignored.
        if (!attachment.getTransferred() && !isTransferring(attachment)) {
            attachment.setTransferManually(false);
            mDatabaseHelper.update(attachment);

            Intent intent = new Intent(ACTION_ATTACHMENT_UPDATE);
            intent.putExtra(EXTRA_ATTACHMENT_ID, attachment.getAttachId());
            mContext.sendBroadcast(intent);

            performSendAttachment(attachment);
        }
    }

    public synchronized void destroy() {
        closeAllSessions(true);
        // Drops pending retry runnables so none fire after teardown.
        mHandler.removeCallbacksAndMessages(null);
    }

    private FileTransferSession getFileTransferSession(String callId) {
        for (FileTransferSession fileTransferSession : mSessions) {
            // Sessions without an id yet are skipped.
            if (fileTransferSession.getSessionId() != null && fileTransferSession.getSessionId().equals(callId)) {
                return fileTransferSession;
            }
        }
        return null;
    }

    private FileTransferSession getFileTransferSession() {
        for (FileTransferSession fileTransferSession : mSessions) {
            // The first session not yet given an id. Open-mode responses are matched to it.
            if (fileTransferSession.getSessionId() == null) {
                return fileTransferSession;
            }
        }
        return null;
    }

    private DataSession processErrorResponse(int code, String message, String to) {
        // Lookup or processing failures are broadcast through the error hub, and null is returned.
        try {
            FileTransferSession fileTransferSession = getFileTransferSession(to);
            if (fileTransferSession != null) {
                return fileTransferSession.processErrorResponse(code, message, to);
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
            mTrboManager.getErrorHub().broadcastException(mContext, ex);
        }
        return null;
    }

    private DataSession process(DataSession dataSession) {
        try {
            // An open-mode response carries the id to be assigned, so it goes to the session that
            // has none. Other modes match by their session id.
            FileTransferSession fileTransferSession = Mode.open.name().equals(dataSession.getMode()) ? getFileTransferSession() : getFileTransferSession(dataSession.getSessionId());
            if (fileTransferSession != null) {
                return fileTransferSession.process(dataSession);
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).debug("", ex);
            mTrboManager.getErrorHub().broadcastException(mContext, ex);
        }
        return null;
    }

    /**
     * The first established session takes the attachment. Returns false when none is established.
     */
    private boolean handle(Attachment attachment) {
        for (FileTransferSession session : mSessions) {
            if (session.getState() == State.established) {
                handle(session, attachment);
                return true;
            }
        }
        return false;
    }

    private void handle(FileTransferSession session, Attachment attachment) {
        if (session.getState() == State.established) {
            if (attachment.getOutgoing()) {
                session.upload(attachment);
            } else {
                session.download(attachment);
            }
            sendAttachmentUpdateBroadcast(mContext, attachment);
        } else {
            // Reached only through a direct call on a session that is not established. The message
            // names the required state.
            throw new IllegalStateException("State = " + State.established);
        }
    }

    private void createSession() {
        FileTransferSession session = new FileTransferSession(mContext, mTrboManager, mFileTransferListener);
        mSessions.add(session);
        // The session is registered before its open message is sent, so the response can find it
        // in mSessions.
        mTrboManager.sendMessage(session.open());
    }

    private boolean isTransferring(Attachment attachement) {
        for (FileTransferSession session : mSessions) {
            Attachment sessionAttachement = session.getAttachment();
            // Compares by attachment id against each session's current attachment.
            if (sessionAttachement != null && attachement.getAttachId().equals(sessionAttachement.getAttachId())) {
                return true;
            }
        }
        return false;
    }



    private void performSendAttachment(final Attachment attachment) {
        TextMessage message = mDatabaseHelper.getTextMessageByAttachment(attachment);
        // Nothing is transferred without external-storage write permission.
        boolean storagePermissionGranted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Incoming attachments are accepted right away. Outgoing ones wait until their message is
        // marked delivered.
        boolean incomeMessage = message != null && message.getSenderType() != Subscriber.TYPE_LOCAL;
        boolean outgoingMessageDelivered = message != null && message.getSendStatus() == DatabaseContstants.MSG_DELIVERED;

        if (!attachment.getTransferred() && !attachment.getTransferManually() && !isTransferring(attachment)
                        && (incomeMessage || outgoingMessageDelivered) && storagePermissionGranted) {
            // Without a path, a per-sender subfolder of the working dir is used, but only if it
            // canonically stays inside. A sender name such as ".." fails the check and falls back
            // to the working dir itself.
            if (TextUtils.isEmpty(attachment.getPath())) {
                String subdirName = (message != null) ? message.getSenderName() : null;
                File workingDir;
                File senderDir = !TextUtils.isEmpty(subdirName) ? new File(mTrboManager.getWorkingDir(), subdirName) : null;
                if (senderDir != null && isInsideDir(mTrboManager.getWorkingDir(), senderDir)) {
                    workingDir = senderDir;
                    workingDir.mkdirs();
                } else {
                    workingDir = mTrboManager.getWorkingDir();
                }

                // The generated name is checked again. If it escapes, no path is set and the
                // attachment stays pending.
                File file = FileUtils.generateIncrementalFileName(workingDir, attachment.getAttachName());
                if (!isInsideDir(workingDir, file)) {
                    LoggerFactory.getLogger(getClass()).debug("Attachment name resolves outside of working directory: " + attachment.getAttachId());
                    return;
                }
                attachment.setPath(file.getAbsolutePath());
            }

            // The rescaled copy is written as <attachId>.jpg beside the original, within 1920 by
            // 1920. On IOException the path stays unchanged and shouldCompress stays true, so
            // scaling is tried again next time.
            if (attachment.getOutgoing() && attachment.getShouldCompress()) {
                final String attachmentScaledName = attachment.getAttachId() + ".jpg";
                File attachmentFile = new File(attachment.getPath());
                File attachmentScaledFile = new File(attachmentFile.getParentFile(), attachmentScaledName);
                try {
                    ScaleImageThread.resizeFile(attachmentFile, attachmentScaledFile, 1920, 1920);
                    attachment.setPath(attachmentScaledFile.getAbsolutePath());
                    attachment.setShouldCompress(false);
                    mDatabaseHelper.update(attachment);
                } catch (IOException ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
            }

            // With no established session and fewer than three open, a new session is opened.
            // Otherwise the attachment waits for a later sendAttachments trigger.
            if (!handle(attachment) && (mSessions.size() < MAX_SESSION_COUNT)) {
                createSession();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator keeps base /data/work
     * from matching /data/work2. The base itself does not count as inside, and any IOException
     * yields false.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Static so that code holding only a Context can send the same update broadcast.
     */
    public static void sendAttachmentUpdateBroadcast(Context context, Attachment attachment) {
        Intent intent = new Intent(ACTION_ATTACHMENT_UPDATE);
        intent.putExtra(EXTRA_ATTACHMENT_ID, attachment.getAttachId());
        context.sendBroadcast(intent);
    }
}
