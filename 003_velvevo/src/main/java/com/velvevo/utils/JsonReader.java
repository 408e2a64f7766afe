package com.velvevo.utils;

/**
 * Event-driven JSON parser that pushes values to an IJsonHandler. The parse position lives in
 * fields, so one instance must not parse two inputs at once.
 */
public class JsonReader {

	/**
	 * Returns pSeq itself when it holds no backslash. Otherwise it returns a new StringBuilder
	 * with the escapes resolved.
	 */
	public static CharSequence unescapeJsString(CharSequence pSeq) {
		int vOffset = 0;
		final int vLen = pSeq.length();
		for (; vOffset < vLen; vOffset++) {
			final char vC = pSeq.charAt(vOffset);
			if (vC <= 0x1F) {
				throw new RuntimeException("Json string contains control character : " + pSeq);
			}
			if (vC == '\\') {
				break;
			}
		}
		if (vOffset == vLen) {
			return pSeq;
		}
		// vLen is always enough, since every escape decodes to fewer chars than it spans.
		final StringBuilder vSb = new StringBuilder(vLen);
		vSb.append(pSeq, 0, vOffset);
		while (vOffset < vLen) {
			char vC = pSeq.charAt(vOffset++);
			switch (vC) {
				case '\\':
					if (vOffset >= vLen) {
						throw new RuntimeException("Unterminated json string : " + pSeq);
					}
					vC = pSeq.charAt(vOffset++);
					switch (vC) {
						case '"':
							vSb.append('"');
							break;
						case '\'':
							vSb.append('\'');
							break;
						case '/':
							vSb.append('/');
							break;
						case '\\':
							vSb.append('\\');
							break;
						case 'b':
							vSb.append('\b');
							break;
						case 'f':
							vSb.append('\f');
							break;
						case 'n':
							vSb.append('\n');
							break;
						case 'r':
							vSb.append('\r');
							break;
						case 't':
							vSb.append('\t');
							break;
						case 'u':
							if (vLen - vOffset < 4) {
								throw new RuntimeException("Json string : invalid character code: \\u" + pSeq.subSequence(vOffset, vLen));
							}
							try {
								vC = (char) HexaUtils.decodeHexa(pSeq.charAt(vOffset++), pSeq.charAt(vOffset++), pSeq.charAt(vOffset++), pSeq.charAt(vOffset++));
							} catch (NumberFormatException nfx) {
								throw new RuntimeException("Json string : invalid character code: \\u" + pSeq.subSequence(vOffset, vOffset + 4));
							}
							vSb.append(vC);
							break;
						default:
							throw new RuntimeException("Json string : unexpected character in string: '\\" + vC + "'");
					}
					break;
				default:
					if (vC <= 0x1F) {
						throw new RuntimeException("Json string contains control character : " + pSeq);
					}
					vSb.append(vC);
			}
		}
		return vSb;
	}

	protected int fPos;
	protected int fLength;
	protected CharSequence fSrc;
	protected IJsonHandler fHandler;
	/**
	 * One buffer is shared by keys, strings and numbers. Each token overwrites it, so handlers
	 * must copy what they keep.
	 */
	protected StringBuilder fBuf = new StringBuilder(64);

	public JsonReader() {
	}

	public JsonReader(IJsonHandler pHandler) {
		this.fHandler = pHandler;
	}

	/**
	 * Parse the first JSON value present in {@code pJson} string beginning at the first character, and calling the {@link #getJsonHandler() handler} along the way.
	 *
	 * <p>
	 * Note that there may be more JSON data after the end of the first value, data which won't be checked or parsed. To parse all the JSON data which may be present in {@code pJson}, consider calling {@link #parseValue(CharSequence, int)} until it returns the length of {@code pJson}. Or provide an {@link IJsonHandler} object which will throw an exception if it is called more than once.
	 * </p>
	 *
	 * @param pJson the Json source string. Not null.
	 * @return the offset in pJson after the end of the first parsed value
	 * @throws RuntimeException if there is at least one syntax error in the parsed data
	 *
	 * @see #parseValue(CharSequence, int)
	 */
	public int parseValue(CharSequence pJson) {
		return parseValue(pJson, 0);
	}

	/**
	 * Parse the first JSON value present in {@code pJson} string beginning at offset {@code pStart}, and calling the {@link #getJsonHandler() handler} along the way.
	 *
	 * <p>
	 * Note that there may be more JSON data after the end of the first value, data which won't be checked or parsed. To parse all the JSON data which may be present in {@code pJson}, consider calling {@code parseValue(pJson, ...)} until it returns the length of {@code pJson}. Or provide an {@link IJsonHandler} object which will throw an exception if it is called more than once.
	 * </p>
	 *
	 * @param pJson the Json source string. Not null.
	 * @param pStart the start offset in the source string
	 * @return the offset in pJson after the end of the first parsed value
	 * @throws RuntimeException if there is at least one syntax error in the parsed data
	 *
	 * @see #parseValue(CharSequence)
	 */
	public int parseValue(CharSequence pJson, int pStart) {
		if (pJson == null) {
			throw new RuntimeException("Input string may not be null");
		}
		// State is reset on every call, so one instance can parse several inputs one after
		// another.
		fPos = pStart;
		fLength = pJson.length();
		fSrc = pJson;
		readValue();
		// Trailing whitespace is skipped, so the result equals the length when only whitespace
		// follows the value.
		consumeWhitespace();
		return fPos;
	}

	public JsonReader setJsonHandler(IJsonHandler pHandler) {
		fHandler = pHandler;
		return this;
	}

	public IJsonHandler getJsonHandler() {
		return fHandler;
	}

	/**
	 * The value's first char is consumed here. The read methods start just after it, except
	 * readNumber, which gets it as pFirst.
	 */
	protected void readValue() {
		consumeWhitespace();
		if (fPos < fLength) {
			char c = fSrc.charAt(fPos++);
			switch (c) {
				case '{':
					readObject();
					break;
				case '[':
					readArray();
					break;
				case '"':
					readString();
					break;
				case 't':
					readTrue();
					break;
				case 'f':
					readFalse();
					break;
				case 'n':
					readNull();
					break;
				case '-':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					readNumber(c);
					break;
				default:
					throw new RuntimeException("Unexpected token: " + c);
			}
		} else {
			// Also reached for whitespace-only input or a start offset at the end.
			throw new RuntimeException("Empty JSON string");
		}
	}

	/**
	 * Entered just after '{'. vNeedsComma is true after a member, so only ',' or '}' may follow
	 * it.
	 */
	protected void readObject() {
		fHandler.startObject();
		boolean vNeedsComma = false;
		consumeWhitespace();
		while (fPos < fLength) {
			char vCar = fSrc.charAt(fPos++);
			switch (vCar) {
				case '}':
					fHandler.endObject();
					return;
				case ',':
					consumeWhitespace();
					if (vNeedsComma && (fPos >= fLength || fSrc.charAt(fPos) != '}')) {
						vNeedsComma = false;
					} else {
						throw new RuntimeException("Unexpected comma in object literal");
					}
					break;
				case '"':
					if (vNeedsComma) {
						throw new RuntimeException("Missing comma in object literal");
					}
					// setKey receives the buffer before readValue reuses it for the member's
					// value.
					fillStringBuffer();
					fHandler.setKey(fBuf);
					consume(':');
					readValue();
					vNeedsComma = true;
					break;
				default:
					throw new RuntimeException("Unexpected token in object literal");
			}
			consumeWhitespace();
		}
		throw new RuntimeException("Unterminated object literal");
	}

	protected void readArray() {
		fHandler.startArray();
		boolean vNeedsComma = false;
		consumeWhitespace();
		while (fPos < fLength) {
			// This only peeks. A value's first char must stay for readValue, which consumes it
			// itself.
			char vCar = fSrc.charAt(fPos);
			switch (vCar) {
				case ']':
					fPos++;
					fHandler.endArray();
					return;
				case ',':
					fPos++;
					consumeWhitespace();
					if (vNeedsComma && (fPos >= fLength || fSrc.charAt(fPos) != ']')) {
						vNeedsComma = false;
					} else {
						throw new RuntimeException("Unexpected comma in array literal");
					}
					break;
				default:
					if (vNeedsComma) {
						throw new RuntimeException("Missing comma in array literal");
					}
					readValue();
					vNeedsComma = true;
			}
			consumeWhitespace();
		}
		throw new RuntimeException("Unterminated array literal");
	}

	protected void readString() {
		fillStringBuffer();
		fHandler.setString(fBuf);
	}

	/**
	 * Collects number chars greedily and leaves full validation to Double.parseDouble. Values are
	 * always passed to the handler as double.
	 */
	protected void readNumber(char pFirst) {
		fBuf.setLength(0);
		fBuf.append(pFirst);
		while (fPos < fLength) {
			char c = fSrc.charAt(fPos);
			if (Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
				fPos++;
				fBuf.append(c);
			} else {
				break;
			}
		}
		String vNum = fBuf.toString();
		try {
			int vNumLength = vNum.length();
			for (int i = 0; i < vNumLength; i++) {
				char vC = vNum.charAt(i);
				// Examples: "0.5" passes, while "007" and "-01" are rejected.
				if (Character.isDigit(vC)) {
					// This check only rejects leading zeros; some invalid syntax such as 1. is still accepted
					if (vC == '0' && vNumLength > i + 1 && Character.isDigit(vNum.charAt(i + 1))) {
						throw new RuntimeException("Unsupported number format: " + vNum);
					}
					break;
				}
			}
			fHandler.setNumber(Double.parseDouble(vNum));
		} catch (NumberFormatException e) {
			throw new RuntimeException("Unsupported number format: " + vNum);
		}
	}

	/**
	 * The 't' is already consumed, so exactly "rue" must follow.
	 */
	protected void readTrue() {
		if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'r' && fSrc.charAt(fPos + 1) == 'u'
				&& fSrc.charAt(fPos + 2) == 'e') {
			fPos += 3;
			fHandler.setBoolean(true);
		} else {
			throw new RuntimeException("Unexpected token: t");
		}
	}

	protected void readFalse() {
		if (fLength - fPos >= 4 && fSrc.charAt(fPos) == 'a' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 's'
				&& fSrc.charAt(fPos + 3) == 'e') {
			fPos += 4;
			fHandler.setBoolean(false);
		} else {
			throw new RuntimeException("Unexpected token: f");
		}
	}

	protected void readNull() {
		if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'u' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 'l') {
			fPos += 3;
			fHandler.setNull();
		} else
			throw new RuntimeException("Unexpected token: n");
	}

	/**
	 * Only space, tab, CR and LF are skipped.
	 */
	protected void consumeWhitespace() {
		while (fPos < fLength) {
			char c = fSrc.charAt(fPos);
			switch (c) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					fPos++;
					break;
				default:
					return;
			}
		}
	}

	protected void consume(char chr) {
		consumeWhitespace();
		if (fPos < fLength) {
			char c = fSrc.charAt(fPos++);
			if (c != chr) {
				throw new RuntimeException("Expected " + chr + " found " + c);
			}
		} else {
			throw new RuntimeException("Expected " + chr + " but reached end of stream");
		}
	}

	/**
	 * Starts just after the opening quote and consumes the closing quote. Raw control chars are
	 * rejected.
	 */
	protected void fillStringBuffer() {
		fBuf.setLength(0);
		while (fPos < fLength) {
			char c = fSrc.charAt(fPos++);
			if (c <= '\u001F') {
				throw new RuntimeException("String contains control character");
			}
			switch (c) {
				case '"':
					return;
				case '\\':
					if (fPos >= fLength) {
						throw new RuntimeException("Unterminated string");
					}
					c = fSrc.charAt(fPos++);
					switch (c) {
						case '"':
							fBuf.append('"');
							break;
						case '\\':
							fBuf.append('\\');
							break;
						case '/':
							fBuf.append('/');
							break;
						case 'b':
							fBuf.append('\b');
							break;
						case 'f':
							fBuf.append('\f');
							break;
						case 'n':
							fBuf.append('\n');
							break;
						case 'r':
							fBuf.append('\r');
							break;
						case 't':
							fBuf.append('\t');
							break;
						case '\'':
							fBuf.append('\'');
							break;
						case 'u':
							if (fLength - fPos < 5) {
								throw new RuntimeException("Invalid character code: \\u" + fSrc.subSequence(fPos, fLength));
							}
							try {
								c = (char) HexaUtils.decodeHexa(fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++));
							} catch (NumberFormatException nfx) {
								throw new RuntimeException("Invalid character code: " + fSrc.subSequence(fPos, fPos + 4));
							}
							fBuf.append(c);
							break;
						default:
							throw new RuntimeException("Unexpected character in string: '\\" + c + "'");
					}
					break;
				default:
					fBuf.append(c);
					break;
			}
		}
		throw new RuntimeException("Unterminated string literal");
	}

}
