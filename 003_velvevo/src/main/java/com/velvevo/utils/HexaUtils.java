/*
 * Converts between ints and upper-case hexadecimal digit chars. Decoding accepts upper and lower
 * case and throws RuntimeException on any other char, while encoding masks each digit to four
 * bits.
 */
package com.velvevo.utils;

import java.io.IOException;

public class HexaUtils {

	public static final char[] HEXA_DIGIT = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static boolean isHexaChar(char pChar1) {
		int vDigit = pChar1 - '0';
		if (vDigit > 9) {
			// 'A' gives 17-7 = 10 and 'a' gives 49-7-32 = 10; chars between '9' and 'A', such as
			// ':' (10-7 = 3), land below 10 and are forced to -1.
			vDigit -= 7;
			if (vDigit > 15) {
				vDigit -= 32;
			}
			if (vDigit < 10) {
				vDigit = -1;
			}
		}
		return (vDigit >= 0 && vDigit <= 15);
	}
	
	public static int decodeHexa(char pChar1) {
		int vDigit = pChar1 - '0';
		if (vDigit > 9) {
			vDigit -= 7;
			if (vDigit > 15) {
				vDigit -= 32;
			}
			if (vDigit < 10) {
				vDigit = -1;
			}
		}
		if (vDigit >= 0 && vDigit <= 15) {
			return vDigit;
		}
		throw new RuntimeException("Not an hexadecimal character : " + pChar1);
	}

	public static int decodeHexa(char pChar1, char pChar2) {
		return (decodeHexa(pChar1) << 4) + decodeHexa(pChar2);
	}

	public static int decodeHexa(char pChar1, char pChar2, char pChar3, char pChar4) {
		return (decodeHexa(pChar1) << 12) + (decodeHexa(pChar2) << 8) + (decodeHexa(pChar3) << 4) + decodeHexa(pChar4);
	}

	public static char encodeHexa1char(int pVal) {
		// Only the low four bits are used, so 0x1C encodes as 'C'; the two- and four-char variants
		// shift right before each digit.
		return HEXA_DIGIT[pVal & 0x0F];
	}

	public static void encodeHexa2Chars(int pVal, Appendable pResult) throws IOException {
		pResult.append(encodeHexa1char(pVal >> 4));
		pResult.append(encodeHexa1char(pVal));
	}

	public static void encodeHexa4Chars(int pVal, Appendable pResult) throws IOException {
		pResult.append(encodeHexa1char(pVal >> 12));
		pResult.append(encodeHexa1char(pVal >> 8));
		pResult.append(encodeHexa1char(pVal >> 4));
		pResult.append(encodeHexa1char(pVal));
	}

}
