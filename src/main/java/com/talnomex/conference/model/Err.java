package com.talnomex.conference.model;

/**
 * Error envelope of a web-service response: the "error.code" and "error.message" pair.
 */
public class Err {

	int code;
	String message;

	public Err(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}


}
