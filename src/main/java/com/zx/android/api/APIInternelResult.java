package com.zx.android.api;

import java.io.Serializable;

/**
 * The result a plug-in screen hands back to the host; it rides in the result broadcast as the
 * "result" extra. Code 0 is success, and data then holds the result's JSON text.
 */
public class APIInternelResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private int code;
	private String message;
	private String data;

	public APIInternelResult(int code, String message, String data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return code + "/" + message + "/" + data;
	}
}
