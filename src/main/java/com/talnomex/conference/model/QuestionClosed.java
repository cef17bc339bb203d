/*
 * Mutable feedback question with an int answer, which stays 0 until the constructor or setAnswer
 * gives it a value; the no-argument form also leaves text null.
 */
package com.talnomex.conference.model;

/**
 * Feedback question answered with a mark; the answer is the chosen value.
 */
public class QuestionClosed {

	int id;
	String text;
	int answer;

	public QuestionClosed() {
		super();
	}

	public QuestionClosed(int id, String text, int answer) {
		super();
		this.id = id;
		this.text = text;
		this.answer = answer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}

}
