/*
 * Holds the five lists of a feedback form, each stored and returned by reference with no copying
 * or checking. Because the getters hand out the live lists, filling in answers through a
 * QuestionClosed, QuestionOpen or Rate taken from them changes this form in place.
 */
package com.talnomex.conference.model;

import java.util.List;

/**
 * The feedback form: overall assessment and additional questions, each split into closed and
 * open ones, plus one rate panel per session. Every list stays null until its setter runs.
 */
public class Feedback {

	/**
	 * Closed and open questions are kept in separate lists in each section because their answers
	 * differ in type: an int mark for QuestionClosed and free text for QuestionOpen.
	 */
	List<QuestionClosed> overallAssessmentClosedQuestions;
	List<QuestionOpen> overallAssessmentOpenQuestions;
	List<QuestionClosed> additionalClosedQuestions;
	List<QuestionOpen> additionalOpenQuestions;
	/**
	 * One Rate per session, matched by the Rate's id.
	 */
	List<Rate> ratePanels;

	public List<QuestionClosed> getOverallAssessmentClosedQuestions() {
		return overallAssessmentClosedQuestions;
	}

	public void setOverallAssessmentClosedQuestions(List<QuestionClosed> overallAssessmentClosedQuestions) {
		this.overallAssessmentClosedQuestions = overallAssessmentClosedQuestions;
	}

	public List<QuestionOpen> getOverallAssessmentOpenQuestions() {
		return overallAssessmentOpenQuestions;
	}

	public void setOverallAssessmentOpenQuestions(List<QuestionOpen> overallAssessmentOpenQuestions) {
		this.overallAssessmentOpenQuestions = overallAssessmentOpenQuestions;
	}

	public List<QuestionClosed> getAdditionalClosedQuestions() {
		return additionalClosedQuestions;
	}

	public void setAdditionalClosedQuestions(List<QuestionClosed> additionalClosedQuestions) {
		this.additionalClosedQuestions = additionalClosedQuestions;
	}

	public List<QuestionOpen> getAdditionalOpenQuestions() {
		return additionalOpenQuestions;
	}

	public void setAdditionalOpenQuestions(List<QuestionOpen> additionalOpenQuestions) {
		this.additionalOpenQuestions = additionalOpenQuestions;
	}

	public List<Rate> getRatePanels() {
		return ratePanels;
	}

	public void setRatePanels(List<Rate> ratePanels) {
		this.ratePanels = ratePanels;
	}

}
