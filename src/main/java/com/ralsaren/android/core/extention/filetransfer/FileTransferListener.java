/*
 * Callbacks for a file transfer session: how the transfer ended (completed, failed or cancelled,
 * each with its attachment), the result of the echo check, and the session closing. A failure
 * comes either as an exception or as a code with a message.
 */
package com.ralsaren.android.core.extention.filetransfer;

import com.ralsaren.android.core.database.Attachment;

/**
 * Told what becomes of a file transfer session and of the attachment it carries.
 */
public interface FileTransferListener {
	void onFileTransferSessionCompleted(FileTransferSession fileTransferSession, Attachment attachment);

	void onFileTransferSessionError(FileTransferSession fileTransferSession, Attachment attachment, Exception ex);

	void onFileTransferSessionError(FileTransferSession fileTransferSession, Attachment attachment, int code, String message);

	void onFileTransferSessionClosed(FileTransferSession fileTransferSession);

	void onFileTransferSessionEchoSetupSuccess(FileTransferSession fileTransferSession);

	void onFileTransferSessionEchoSetupTimeout(FileTransferSession fileTransferSession);

	void onFileTransferSessionCancelled(FileTransferSession fileTransferSession, Attachment attachment);
}
