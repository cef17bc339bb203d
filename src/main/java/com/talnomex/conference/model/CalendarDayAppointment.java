/*
 * A plain data holder for one appointment in a calendar day: the meeting time and status string,
 * the other person's id, name, position and company, two place ids with place text and address,
 * and a note. Fields are package-private and are set either all at once by the full constructor or
 * one at a time through the setters. The only derived value is a localized label for the status,
 * which reads string resources through the application context.
 */
package com.talnomex.conference.model;

import com.talnomex.conference.App;
import com.talnomex.vr.R;

public class CalendarDayAppointment {

	int id;
	long meetingDate;
	String meetingStatus, personName;
	int personId;
	String personPosition, personCompany;
	int placeId, customPlaceId;
	String place, placeAddress, note;

	public CalendarDayAppointment() {
		super();
	}

	/**
	 * Takes the twelve values in field declaration order and stores each one as given, with no
	 * checks; strings may be null.
	 */
	public CalendarDayAppointment(int id, long meetingDate,
			String meetingStatus, String personName, int personId,
			String personPosition, String personCompany, int placeId,
			int customPlaceId, String place, String placeAddress, String note) {
		super();
		this.id = id;
		this.meetingDate = meetingDate;
		this.meetingStatus = meetingStatus;
		this.personName = personName;
		this.personId = personId;
		this.personPosition = personPosition;
		this.personCompany = personCompany;
		this.placeId = placeId;
		this.customPlaceId = customPlaceId;
		this.place = place;
		this.placeAddress = placeAddress;
		this.note = note;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getMeetingDate() {
		return meetingDate;
	}

	public void setMeetingDate(long meetingDate) {
		this.meetingDate = meetingDate;
	}

	public String getMeetingStatus() {
		return meetingStatus;
	}

	/**
	 * Maps the status strings "pending", "waiting", "confirmed" and "busy", each to its own string
	 * resource, and returns "" for any other status. Because equals is called on the stored
	 * status, a null status throws NullPointerException rather than reaching the "" case.
	 */
	public String getMeetingStatusText() {
		return getMeetingStatus().equals("pending") ? App.getContext()
				.getString(R.string.email) : getMeetingStatus().equals(
				"waiting") ? App.getContext().getString(R.string.enter)
				: getMeetingStatus().equals("confirmed") ? App.getContext()
						.getString(R.string.edit_skills) : getMeetingStatus()
						.equals("busy") ? App.getContext().getString(
						R.string.edit_description) : "";
	}

	public void setMeetingStatus(String meetingStatus) {
		this.meetingStatus = meetingStatus;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getPersonPosition() {
		return personPosition;
	}

	public void setPersonPosition(String personPosition) {
		this.personPosition = personPosition;
	}

	public String getPersonCompany() {
		return personCompany;
	}

	public void setPersonCompany(String personCompany) {
		this.personCompany = personCompany;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getCustomPlaceId() {
		return customPlaceId;
	}

	public void setCustomPlaceId(int customPlaceId) {
		this.customPlaceId = customPlaceId;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	public void setPlaceAddress(String placeAddress) {
		this.placeAddress = placeAddress;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
