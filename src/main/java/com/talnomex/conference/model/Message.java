package com.talnomex.conference.model;

import java.util.Date;

/**
 * A private message. toMe is true for a message received by the user, false for one the user
 * sent.
 */
public class Message {

	int id;
	Date when;
	boolean toMe;
	String message;

	public Message() {
		super();
	}

	public Message(int id, Date when, boolean toMe, String message) {
		super();
		this.id = id;
		this.when = when;
		this.toMe = toMe;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public boolean isToMe() {
		return toMe;
	}

	public void setToMe(boolean toMe) {
		this.toMe = toMe;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
