package com.evdetra.api;

/**
 * Class HexString. Converts between bytes and their hex text: two upper-case digits per byte,
 * with no separators, so {0x0A, 0xFF} is "0AFF".
 */
class HexString {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexString() {
	}

	/**
	 * Method bufferToHex. Hex text of the whole array.
	 */
	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	/**
	 * Method bufferToHex. Hex text of length bytes starting at offset.
	 */
	public static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]);
			hex.append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/**
	 * Method hexToBuffer. Bytes of the hex text, in either case. Text of odd length is read as if
	 * it had a leading 0, so Integer.toHexString(500), "1f4", gives {0x01, 0xF4}.
	 */
	public static byte[] hexToBuffer(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return buffer;
	}

	/**
	 * Method hexToString. The text whose characters are the bytes of the hex text, one character
	 * per byte, so "4142" is "AB".
	 */
	public static String hexToString(String hex) {
		byte[] bytes = hexToBuffer(hex);
		StringBuilder text = new StringBuilder(bytes.length);
		for (byte b : bytes)
			text.append((char) (b & 0xFF));
		return text.toString();
	}

	/**
	 * Method stringToHex. Hex text of the characters' low bytes, so "AB" is "4142".
	 */
	public static String stringToHex(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) text.charAt(i);
		return bufferToHex(bytes);
	}
}
