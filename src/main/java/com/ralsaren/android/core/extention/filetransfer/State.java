/*
 * Session lifecycle states for FileTransferSession; the error paths return to established.
 */
package com.ralsaren.android.core.extention.filetransfer;

public enum State {
	opening, establishing, established, sendInitiated, sending, sendFinishing, downloadInitiated, downloading, closed
}
