/*
 * Modes are matched by name() against DataSession.getMode() strings in
 * FileTransferSession.process.
 */
package com.ralsaren.android.core.extention.filetransfer;

public enum Mode {
	open, close, upload, download, finish, cancel;
}
