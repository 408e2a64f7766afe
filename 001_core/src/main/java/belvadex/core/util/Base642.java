/*
 * Encodes and decodes standard Base64 with '=' padding and no line breaks, using an alphabet and a
 * reverse table filled by the static block. The String helpers turn text into bytes with the
 * platform default charset or a named one. They then delegate to encodeBytes or decodeChars, which
 * pack 3 bytes into 4 characters and back.
 */
package belvadex.core.util;

import java.io.UnsupportedEncodingException;

public class Base642 {
	private final static char alphabet[] = new char[64];
	/**
	 * Indexed by character codes 0 to 127. Each entry holds the 6-bit value, or -1 for characters
	 * outside the alphabet, '=' included.
	 */
	private final static byte[] decodeTable;

	public static String encode(String txt) {
		return new String(encodeToChars(txt.getBytes()));
	}

	public static String encode(String txt, String encoding)
			throws UnsupportedEncodingException {
		return new String(encodeToChars(txt.getBytes(encoding)));
	}

	public static char[] encodeToChars(byte data[]) {
		return encodeBytes(data, data.length);
	}

	/**
	 * Only the first numBytes bytes are encoded, and unpaddedLength counts the characters that
	 * carry data. Example: numBytes 1 gives unpaddedLength 2 and 4 chars, so the output ends in
	 * "=="; numBytes 2 gives 3, so it ends in one '='.
	 */
	public static char[] encodeBytes(byte databytes[], int numBytes) {
		int unpaddedLength = (numBytes * 4 + 2) / 3;
		char charArray[] = new char[(numBytes + 2) / 3 * 4];
		int i = 0;
		int index = 0;
		while (i < numBytes) {
			int b1 = databytes[i++] & 255;
			// Missing bytes at the end count as zero, so the last group still splits into four
			// 6-bit values.
			int b2 = i < numBytes ? databytes[i++] & 255 : 0;
			int b3 = i < numBytes ? databytes[i++] & 255 : 0;
			int byte1 = b1 >>> 2;
			int byte2 = (b1 & 3) << 4 | b2 >>> 4;
			int byte3 = (b2 & 15) << 2 | b3 >>> 6;
			int byte4 = b3 & 63;
			charArray[index++] = alphabet[byte1];
			charArray[index++] = alphabet[byte2];
			charArray[index] = index < unpaddedLength ? alphabet[byte3] : '=';
			index++;
			charArray[index] = index < unpaddedLength ? alphabet[byte4] : '=';
			index++;
		}
		return charArray;
	}

	public static String decodeToString(String encodedData) {
		return new String(decodeToBytes(encodedData));
	}

	public static String decodeToString(String encodedData, String encoding)
			throws UnsupportedEncodingException {
		return new String(decodeToBytes(encodedData), encoding);
	}

	public static byte[] decodeToBytes(String encodedData) {
		return decodeChars(encodedData.toCharArray());
	}

	public static byte[] decodeChars(char encodedData[]) {
		int unpaddedLength;
		int encodedDataLength;
		// Rejects input whose length is not a multiple of 4; empty input passes and decodes to an
		// empty array.
		for (encodedDataLength = encodedData.length; encodedDataLength % 4 != 0;) {
			throw new IllegalArgumentException(
					"Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Trailing '=' characters are left out of the count, while an '=' anywhere else later
		// fails the table lookup.
		for (unpaddedLength = encodedDataLength; unpaddedLength > 0; unpaddedLength--)
			if (encodedData[unpaddedLength - 1] != '=')
				break;

		// Example: "QQ==" gives unpaddedLength 2 and numBytes 1, while "QUI=" gives 3 and 2.
		int numBytes = unpaddedLength * 3 / 4;
		byte decodedData[] = new byte[numBytes];
		int index = 0;
		int byteIndex = 0;
		while (index < unpaddedLength) {
			char char1 = encodedData[index++];
			char char2 = encodedData[index++];
			// Missing characters in the last group are read as 'A', value 0, and the numBytes
			// checks below keep their bits out of the output.
			char char3 = index < unpaddedLength ? encodedData[index++] : 'A';
			char char4 = index < unpaddedLength ? encodedData[index++] : 'A';
			// This check comes before the lookup because decodeTable covers only codes below 128.
			if (char1 > '\177' || char2 > '\177' || char3 > '\177'
					|| char4 > '\177') {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			byte byte1 = decodeTable[char1];
			byte byte2 = decodeTable[char2];
			byte byte3 = decodeTable[char3];
			byte byte4 = decodeTable[char4];
			if (byte1 < 0 || byte2 < 0 || byte3 < 0 || byte4 < 0) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			int b1 = byte1 << 2 | byte2 >>> 4;
			int b2 = (byte2 & 15) << 4 | byte3 >>> 2;
			int b3 = (byte3 & 3) << 6 | byte4;
			decodedData[byteIndex++] = (byte) b1;
			if (byteIndex < numBytes) {
				decodedData[byteIndex++] = (byte) b2;
			}
			if (byteIndex < numBytes) {
				decodedData[byteIndex++] = (byte) b3;
			}
		}
		return decodedData;
	}

	private Base642() {
	}

	static {
		// Fills A-Z, a-z, 0-9, '+' and '/' as values 0 to 63, then builds the reverse table from
		// that alphabet.
		int index = 0;
		for (char c = 'A'; c <= 'Z'; c = (char) (c + '\001')) {
			alphabet[index++] = c;
		}

		for (char c = 'a'; c <= 'z'; c = (char) (c + '\001')) {
			alphabet[index++] = c;
		}

		for (char c = '0'; c <= '9'; c = (char) (c + '\001')) {
			alphabet[index++] = c;
		}

		alphabet[index++] = '+';
		alphabet[index++] = '/';
		decodeTable = new byte[128];

		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}

		for (int i = 0; i < 64; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}
}
