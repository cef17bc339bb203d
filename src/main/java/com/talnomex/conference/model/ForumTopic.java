/*
 * Summary of a forum topic whose six values are set only by the constructor. There are no setters,
 * so code outside the package cannot change it, and a changed topic needs a new object.
 */
package com.talnomex.conference.model;

/**
 * A forum topic with its number of participants (users) and replies.
 */
public class ForumTopic {

	int id;
	long secondsAgo;
	int users;
	int replies;
	String title;
	Person author;

	public ForumTopic(int id, long secondsAgo, int users, int replies, String title, Person author) {
		super();
		this.id = id;
		this.secondsAgo = secondsAgo;
		this.users = users;
		this.replies = replies;
		this.title = title;
		this.author = author;
	}

	public int getId() {
		return id;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}

	public int getUsers() {
		return users;
	}

	public int getReplies() {
		return replies;
	}

	public String getTitle() {
		return title;
	}

	public Person getAuthor() {
		return author;
	}

}
