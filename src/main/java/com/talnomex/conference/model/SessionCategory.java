/*
 * Holds one schedule group and its list of sessions. The list field starts as an empty ArrayList,
 * so a group made with the empty constructor can be filled through getSessions().add. The
 * seven-argument constructor replaces that list with the caller's, which may be null.
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of the schedule: either a time-slot header (category true, title only) or the sessions
 * of one colour category inside a slot.
 */
public class SessionCategory {

	int categoryId;
	String title;
	String subtitle;
	/**
	 * Both Date references are stored as given, not copied.
	 */
	Date startDate;
	Date endDate;
	boolean category;
	List<Session> sessions = new ArrayList<Session>();

	public SessionCategory() {
		super();
	}

	public SessionCategory(int categoryId, String title, String subtitle, Date startDate,
			Date endDate, boolean category, List<Session> sessions) {
		super();
		this.categoryId = categoryId;
		this.title = title;
		this.subtitle = subtitle;
		this.startDate = startDate;
		this.endDate = endDate;
		this.category = category;
		this.sessions = sessions;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

	/**
	 * Returns the live list, so adding or removing entries through it changes this group.
	 */
	public List<Session> getSessions() {
		return sessions;
	}

}
