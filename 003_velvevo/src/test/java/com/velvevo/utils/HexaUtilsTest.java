package com.velvevo.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class HexaUtilsTest {

	@Test
	public void unescapesJsStringThroughHexaCodes() throws Exception {
		assertEquals("aé\t\"", JsonReader.unescapeJsString("a\\u00e9\\t\\\"").toString());
		StringBuilder vHexa = new StringBuilder();
		HexaUtils.encodeHexa4Chars(0xBEEF, vHexa);
		assertEquals("BEEF", vHexa.toString());
		// Decoding accepts mixed-case digits, while encoding writes upper case.
		assertEquals(0xBEEF, HexaUtils.decodeHexa('b', 'E', 'e', 'F'));
		assertThrows(RuntimeException.class, () -> JsonReader.unescapeJsString("\\u00zz"));
	}
}
