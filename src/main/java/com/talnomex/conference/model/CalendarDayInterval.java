/*
 * Pairs a timestamp with the list of appointments that belong to it.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

public class CalendarDayInterval {

	long timestamp;
	List<CalendarDayAppointment> appointments; 

	/**
	 * Starts with an empty ArrayList, so callers can add appointments without a null check.
	 */
	public CalendarDayInterval() {
		appointments = new ArrayList<CalendarDayAppointment>();
	}
	/**
	 * Keeps the caller's list by reference, so later changes to that list show through
	 * getAppointments.
	 */
	public CalendarDayInterval(long timestamp, List<CalendarDayAppointment> appointments) {
		super();
		this.timestamp = timestamp;
		this.appointments = appointments;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public List<CalendarDayAppointment> getAppointments() {
		return appointments;
	}
	public void setAppointments(List<CalendarDayAppointment> appointments) {
		this.appointments = appointments;
	}

}
