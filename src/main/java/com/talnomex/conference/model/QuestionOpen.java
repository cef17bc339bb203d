/*
 * Mutable feedback question whose answer is a String; when built empty, text and answer are null
 * and id is 0 until their setters run.
 */
package com.talnomex.conference.model;

/**
 * Feedback question answered with free text.
 */
public class QuestionOpen {

	int id;
	String text;
	String answer;

	public QuestionOpen() {
		super();
	}

	public QuestionOpen(int id, String text, String answer) {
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

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
