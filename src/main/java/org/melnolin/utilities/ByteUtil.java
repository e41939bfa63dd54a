package org.melnolin.utilities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Hex formatting and parsing of byte arrays, and the big-endian number encoding of the record files.
 */
public final class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	/**
	 * @return the bytes as upper case hex pairs separated by spaces, e.g. "7F 01 2A"; "" for null
	 */
	public static String bytesToHex(byte[] data) {
		return data == null ? "" : bytesToHex(data, 0, data.length);
	}

	/**
	 * @return the first length bytes as hex pairs separated by spaces
	 */
	public static String bytesToHex(byte[] data, int length) {
		return bytesToHex(data, 0, length);
	}

	/**
	 * @return length bytes from start as hex pairs separated by spaces; the range is clamped to the array
	 */
	public static String bytesToHex(byte[] data, int start, int length) {
		return toHex(data, start, length, true);
	}

	/**
	 * @return the bytes as upper case hex digits without separators, e.g. "7F012A"; "" for null
	 */
	public static String bytesToHexNoSpaces(byte[] data) {
		return data == null ? "" : toHex(data, 0, data.length, false);
	}

	/**
	 * @return the text of {@link #bytesToHexNoSpaces(byte[])} as ASCII bytes
	 */
	public static byte[] bytesToByteHexNoSpaces(byte[] data) {
		return bytesToHexNoSpaces(data).getBytes(StandardCharsets.US_ASCII);
	}

	private static String toHex(byte[] data, int start, int length, boolean spaces) {
		if (data == null)
			return "";
		int from = Math.max(0, Math.min(start, data.length));
		int to = Math.max(from, Math.min(data.length, start + length));
		StringBuilder sb = new StringBuilder((to - from) * 3);
		for (int i = from; i < to; i++) {
			if (spaces && i > from)
				sb.append(' ');
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Parses hex digits, upper or lower case; white space is ignored.
	 * @throws IllegalArgumentException on an odd digit count or a character that is not a hex digit
	 */
	public static byte[] hexStringToByte(String text) {
		String hex = text.replaceAll("\\s", "");
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd number of hex digits: " + text);
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not a hex digit in: " + text);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * @return length bytes from start as text: printable ASCII, newline, carriage return and tab as they are,
	 * any other byte as its hex value in angle brackets, e.g. "&lt;81&gt;"
	 */
	public static String formatArrayWithInvalidCharacters(byte[] data, int start, int length) {
		StringBuilder sb = new StringBuilder(length);
		int to = Math.min(data.length, start + length);
		for (int i = Math.max(0, start); i < to; i++) {
			int c = data[i] & 0xFF;
			if ((c >= 0x20 && c < 0x7F) || c == '\n' || c == '\r' || c == '\t')
				sb.append((char) c);
			else
				sb.append('<').append(HEX[c >> 4]).append(HEX[c & 0x0F]).append('>');
		}
		return sb.toString();
	}

	/** @return the value as 4 big-endian bytes */
	public static byte[] toByta(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** @return the value as 8 big-endian bytes */
	public static byte[] toByta(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** @return the big-endian int at offset, as written by {@link #toByta(int)} */
	public static int toInt(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, Integer.BYTES).getInt();
	}

	/** @return the big-endian long at offset, as written by {@link #toByta(long)} */
	public static long toLong(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, Long.BYTES).getLong();
	}
}
