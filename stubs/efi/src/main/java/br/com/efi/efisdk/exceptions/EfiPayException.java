// Stand-in for the exception of Efí's Java SDK: an error answer of the Efí API (code, error, description).
package br.com.efi.efisdk.exceptions;

import org.json.JSONObject;

public class EfiPayException extends Exception {

	private final int code;
	private final String error;
	private final String errorDescription;

	public EfiPayException(JSONObject body) {
		super(body.optString("error_description"));
		this.code = body.optInt("code");
		this.error = body.optString("error");
		this.errorDescription = body.optString("error_description");
	}

	public int getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
