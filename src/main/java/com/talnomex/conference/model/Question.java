/*
 * A session question that can be built complete or empty. votes and myVote have setters, so a vote
 * can be recorded on an existing object, while message, secondsago and person have no setters and
 * keep the values the constructor gave them.
 */
package com.talnomex.conference.model;

/**
 * A question asked in a session. myVote is the user's own vote, 0 when the user has not voted.
 */
public class Question {

	int id;
	long secondsago;
	String message;
	int votes;
	int myVote;
	Person person;

	public Question() {
		super();
	}

	public Question(int id, long secondsago, String message, int votes, int myVote, Person person) {
		super();
		this.id = id;
		this.secondsago = secondsago;
		this.message = message;
		this.votes = votes;
		this.myVote = myVote;
		this.person = person;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The getter is named getSecondsAgo although the field is secondsago; both refer to the same
	 * value.
	 */
	public long getSecondsAgo() {
		return secondsago;
	}

	public String getMessage() {
		return message;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public int getMyVote() {
		return myVote;
	}

	public void setMyVote(int myVote) {
		this.myVote = myVote;
	}

	public Person getPerson() {
		return person;
	}

}
