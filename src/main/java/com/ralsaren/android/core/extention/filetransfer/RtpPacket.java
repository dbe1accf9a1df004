/*
 * Reads and writes the header fields in place on the byte array it was given, which is kept
 * without copying, so the setters change the caller's array. Multi-byte fields are big-endian and
 * are read as unsigned.
 */
package com.ralsaren.android.core.extention.filetransfer;

import java.util.Arrays;

/**
 * An RTP packet (RFC 3550) over its raw bytes: the 12-byte fixed header, then the payload. In a
 * file transfer the timestamp carries the byte offset of the payload in the file.
 */
public class RtpPacket {
	private static final int HEADER_LENGTH = 12;

	private final byte[] mRaw;

	public RtpPacket(byte[] raw) {
		mRaw = raw;
	}

	public byte[] getRawPacket() {
		return mRaw;
	}

	public boolean isValid() {
		// Arrays shorter than the header are invalid, and the getters would throw on them.
		return mRaw.length >= HEADER_LENGTH && getVersion() == 2;
	}

	public int getVersion() {
		// The version is the top two bits of byte 0. Shifting a negative byte sign-extends, and
		// the mask drops those extra bits.
		return (mRaw[0] >> 6) & 0x03;
	}

	public void setVersion(int version) {
		mRaw[0] = (byte) ((mRaw[0] & 0x3F) | (version << 6));
	}

	public boolean getMarker() {
		return (mRaw[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		mRaw[1] = (byte) (marker ? mRaw[1] | 0x80 : mRaw[1] & 0x7F);
	}

	public int getPayloadType() {
		return mRaw[1] & 0x7F;
	}

	public void setPayloadType(int payloadType) {
		mRaw[1] = (byte) ((mRaw[1] & 0x80) | (payloadType & 0x7F));
	}

	public int getSequenceNumber() {
		return (int) get(2, 2);
	}

	public void setSequenceNumber(int sequenceNumber) {
		set(2, 2, sequenceNumber);
	}

	public long getTimestamp() {
		return get(4, 4);
	}

	public void setTimestamp(long timestamp) {
		set(4, 4, timestamp);
	}

	public long getSsrc() {
		return get(8, 4);
	}

	public void setSscr(long ssrc) {
		set(8, 4, ssrc);
	}

	public byte[] getPayload() {
		// Returns a copy, so changing it leaves the packet as it is.
		return Arrays.copyOfRange(mRaw, HEADER_LENGTH, mRaw.length);
	}

	private long get(int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (mRaw[offset + i] & 0xFF);
		return value;
	}

	private void set(int offset, int length, long value) {
		for (int i = length - 1; i >= 0; i--) {
			// The lowest byte is written last, giving big-endian order. Bits beyond length bytes
			// are dropped, so a timestamp of 2^32 + 5 is stored as 5.
			mRaw[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	@Override
	public String toString() {
		return "RtpPacket{pt=" + getPayloadType() + ", seq=" + getSequenceNumber() + ", ts=" + getTimestamp()
				+ ", ssrc=" + getSsrc() + ", length=" + (mRaw.length - HEADER_LENGTH) + "}";
	}
}
