package com.talnomex.conference.model;

/**
 * One selectable answer of a survey question.
 */
public class Answer {

	int id;
	String text;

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

}
