package com.talnomex.conference.model;

import java.util.List;

/**
 * One survey question. type picks how the adapter shows it, answers are the choices offered and
 * questionAnswer holds the texts the user picked or typed.
 */
public class Survey {

	int id;
	int type;
	String questionText;
	List<String> questionAnswer;
	List<Answer> answers;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public List<String> getQuestionAnswer() {
		return questionAnswer;
	}

	public void setQuestionAnswer(List<String> questionAnswer) {
		this.questionAnswer = questionAnswer;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

}
