/*
 * Callbacks that receive JSON parse events in order: object and array bounds, keys and scalar
 * values.
 */
package com.velvevo.utils;

public interface IJsonHandler {

	void startObject();

	void endObject();

	void startArray();

	void endArray();

	void setKey(CharSequence pKey);
	
	void setString(CharSequence pValue);

	void setNumber(double pValue);

	void setBoolean(boolean pValue);

	void setNull();

}
