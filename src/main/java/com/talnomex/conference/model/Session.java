/*
 * Holds one schedule session. The twelve-argument constructor fills every field except www and
 * category, which only their setters change. The empty constructor leaves every field at its
 * default, so a header can be made with it plus setTitle and setCategory(true).
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.List;

/**
 * A schedule session. endDate may be null. Entries flagged as category are list headers that
 * carry only a title. questions counts the session's questions (slide-deck lists reuse it as the
 * deck count).
 */
public class Session {

	int id;
	int categoryId;
	String title;
	String subtitle;
	/**
	 * favourite and inFeedback have getters only, so they keep the values given at construction.
	 */
	boolean favourite;
	Date startDate;
	Date endDate;
	String address;
	String info;
	/**
	 * Holds ids, not objects, stored by the reference the constructor received; it is null when
	 * the empty constructor is used.
	 */
	List<Integer> speakersIds;
	int questions;
	boolean inFeedback;
	String www;
	boolean category;

	public Session() {
		super();
	}

	public Session(int id, int categoryId, String title, String subtitle, boolean favourite,
			Date startDate, Date endDate, String address, String info, List<Integer> speakersIds,
			int questions, boolean inFeedback) {
		super();
		this.id = id;
		this.categoryId = categoryId;
		this.title = title;
		this.subtitle = subtitle;
		this.favourite = favourite;
		this.startDate = startDate;
		this.endDate = endDate;
		this.address = address;
		this.info = info;
		this.speakersIds = speakersIds;
		this.questions = questions;
		this.inFeedback = inFeedback;
	}

	public int getId() {
		return id;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Stores the Date reference, so the caller's later changes to that Date show up here; the same
	 * applies to setEndDate.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getAddress() {
		return address;
	}

	public String getInfo() {
		return info;
	}

	public List<Integer> getSpeakersIds() {
		return speakersIds;
	}

	public int getQuestions() {
		return questions;
	}

	/**
	 * Replaces the count outright; nothing here increments or checks it.
	 */
	public void setQuestions(int questions) {
		this.questions = questions;
	}

	public boolean isInFeedback() {
		return inFeedback;
	}

	public String getWww() {
		return www;
	}

	public void setWww(String www) {
		this.www = www;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

}
