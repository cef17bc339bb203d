package com.talnomex.conference.model;

/**
 * Filled field by field from an error envelope, so a field that was not read keeps its default
 * (code 0, message null).
 */
public class ConnectionError {

	int code;
	String message;


	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
