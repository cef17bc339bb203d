/*
 * A forum post that can be built complete through the four-argument constructor, or empty and then
 * filled by setters; the empty form leaves id and secondsAgo at 0 and author and message null.
 */
package com.talnomex.conference.model;

/**
 * A post in a forum topic. secondsAgo is the post's age when it was received.
 */
public class ForumMessage {

	int id;
	long secondsAgo;
	/**
	 * Holds the Person reference it is given, not a copy.
	 */
	Person author;
	String message;

	public ForumMessage() {
		super();
	}

	public ForumMessage(int id, long secondsAgo, Person author, String message) {
		super();
		this.id = id;
		this.secondsAgo = secondsAgo;
		this.author = author;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}

	public void setSecondsAgo(long secondsAgo) {
		this.secondsAgo = secondsAgo;
	}

	public Person getAuthor() {
		return author;
	}

	public void setAuthor(Person author) {
		this.author = author;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
