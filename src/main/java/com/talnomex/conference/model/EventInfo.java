/*
 * Holds an event's descriptive data: title, details, place and contact text with their lists,
 * speakers, and four sponsor collections. Each sponsor collection is a list of lists, so every
 * outer entry is one group of Sponsor objects. The full constructor fills everything up to the
 * lead sponsors. Exhibitors, speakers and the two shopping lists stay null until their setters
 * run, and none of the lists are copied.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

public class EventInfo {
	
	String title;
	String details;
	String placesInfo;
	List<Place> places;
	String contactInfo;
	List<Contact> contacts;
	ArrayList<Person> speakers;
	/**
	 * Outer list holds the groups and each inner list holds the sponsors of one group; the same
	 * shape is used by exhibitors, shoppingn and shoppingc.
	 */
	private List<List<Sponsor>> leadSponsors;
	private List<List<Sponsor>> exhibitors;
	private List<List<Sponsor>> shoppingn;
	private List<List<Sponsor>> shoppingc;
	
	
	public EventInfo(String title, String details, String placesInfo,
			List<Place> places, String contactInfo, List<Contact> contacts, List<List<Sponsor>> leadSponsors,
			List<Sponsor> coSponsors) {
		super();
		this.title = title;
		this.details = details;
		this.placesInfo = placesInfo;
		this.places = places;
		this.contactInfo = contactInfo;
		this.contacts = contacts;
		setLeadSponsors(leadSponsors);
	}

	/**
	 * Leaves every field null, for callers that fill the object through setters.
	 */
	public EventInfo(){}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getPlacesInfo() {
		return placesInfo;
	}

	public void setPlacesInfo(String placesInfo) {
		this.placesInfo = placesInfo;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<List<Sponsor>> getLeadSponsors() {
		return leadSponsors;
	}

	public void setLeadSponsors(List<List<Sponsor>> leadSponsors) {
		this.leadSponsors = leadSponsors;
	}

	public List<List<Sponsor>> getExhibitors() {
		return exhibitors;
	}

	public void setExhibitors(List<List<Sponsor>> exhibitors) {
		this.exhibitors = exhibitors;
	}

	public List<List<Sponsor>> getShoppingn() {
		return shoppingn;
	}

	public void setShoppingn(List<List<Sponsor>> shoppingn) {
		this.shoppingn = shoppingn;
	}

	public List<List<Sponsor>> getShoppingc() {
		return shoppingc;
	}

	public void setShoppingc(List<List<Sponsor>> shoppingc) {
		this.shoppingc = shoppingc;
	}

	/**
	 * Lets a caller pick between the two grouped lists with a single flag: true returns
	 * leadSponsors and false returns exhibitors. The stored list itself is returned, so it may be
	 * null, and changes made to it change this object.
	 */
	public List<List<Sponsor>> getSponsorsOrExhibitors(boolean sponsorsList){
		if (sponsorsList)
			return leadSponsors;
		else
			return exhibitors;
	}

	public ArrayList<Person> getSpeakers() {
		return speakers;
	}

	public void setSpeakers(ArrayList<Person> speakers) {
		this.speakers = speakers;
	}
	
}
