/*
 * Feeds a JSON document to JsonReader with a handler that records each callback as a compact
 * token. The order of events can then be compared with a single string, and a syntax error must
 * raise an exception.
 */
package com.velvevo.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JsonReaderTest {

	@Test
	public void parsesNestedDocumentInOrderAndRejectsSyntaxError() {
		final StringBuilder vEvents = new StringBuilder();
		IJsonHandler vHandler = new IJsonHandler() {
			public void startObject() { vEvents.append('{'); }
			public void endObject() { vEvents.append('}'); }
			public void startArray() { vEvents.append('['); }
			public void endArray() { vEvents.append(']'); }
			public void setKey(CharSequence pKey) { vEvents.append(pKey).append(':'); }
			public void setString(CharSequence pValue) { vEvents.append('"').append(pValue).append('"'); }
			public void setNumber(double pValue) { vEvents.append(pValue); }
			public void setBoolean(boolean pValue) { vEvents.append(pValue); }
			public void setNull() { vEvents.append("null"); }
		};
		new JsonReader(vHandler).parseValue("{\"a\":[true,{\"b\":2}],\"c\":\"x\\ny\",\"d\":null}");
		// Numbers arrive as double, so 2 reads as 2.0, and the \n escape becomes a real newline.
		assertEquals("{a:[true{b:2.0}]c:\"x\ny\"d:null}", vEvents.toString());
		// The missing colon after key "a" must produce an error that says what was expected.
		RuntimeException vError = assertThrows(RuntimeException.class, () -> new JsonReader(vHandler).parseValue("{\"a\" 1}"));
		assertTrue(vError.getMessage().startsWith("Expected :"), vError.getMessage());
	}
}
