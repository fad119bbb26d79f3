package com.evdetra.api;

/**
 * Class ByteBuffer. A growable byte array that frames and images are assembled in: bytes are
 * appended at the end and getBuffer returns a copy of everything appended so far.
 */
class ByteBuffer {

	/** Field buffer. Holds the bytes; only the first count are in use. */
	private byte[] buffer = new byte[64];
	/** Field count. Number of bytes appended. */
	private int count = 0;

	/**
	 * Method ensureCapacity. Grows the array, at least doubling it, so it holds extra more bytes.
	 */
	private void ensureCapacity(int extra) {
		if (count + extra > buffer.length) {
			byte[] grown = new byte[Math.max(buffer.length * 2, count + extra)];
			System.arraycopy(buffer, 0, grown, 0, count);
			buffer = grown;
		}
	}

	/**
	 * Method appendByte. Appends one byte.
	 */
	public void appendByte(byte b) {
		ensureCapacity(1);
		buffer[count++] = b;
	}

	/**
	 * Method appendBytes. Appends the whole array; a null array appends nothing.
	 */
	public void appendBytes(byte[] bytes) {
		if (bytes != null)
			appendBytes(bytes, bytes.length);
	}

	/**
	 * Method appendBytes. Appends the first length bytes of the array, as read into it by a
	 * stream; a null array or a length below 1 appends nothing.
	 */
	public void appendBytes(byte[] bytes, int length) {
		if (bytes == null || length <= 0)
			return;
		ensureCapacity(length);
		System.arraycopy(bytes, 0, buffer, count, length);
		count += length;
	}

	/**
	 * Method getBuffer. Returns a new array with the bytes appended so far, so later appends do
	 * not change it.
	 */
	public byte[] getBuffer() {
		byte[] out = new byte[count];
		System.arraycopy(buffer, 0, out, 0, count);
		return out;
	}
}
