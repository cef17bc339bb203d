/*
 * Mutable holder for one configured event. Each field starts at Java's default (0, false or null)
 * and is filled by its own setter, and each getter hands back exactly what was stored. Lists are
 * kept by reference: a list passed to a setter and later changed by the caller changes this event
 * too, and a list returned by a getter is the live one, not a copy. Nothing here checks the values
 * or ties one field to another, so a consumer must cope with any of them being unset.
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.List;

/**
 * One event of the client configuration, with everything the app stores when the event is
 * opened. color is an opaque ARGB int, and startDate may be null.
 */
public class ConfigEvent {

	int id;
	int version;
	String token;
	String apiVersion;
	String title;
	int eventType;
	int color;
	boolean usePin;
	String menuTitle;
	int iconTimestamp;
	List<MenuElement> menuElements;
	/**
	 * placesGroups reuses MenuElement, so its entries carry the same id, type, position and name
	 * fields as the entries in menuElements.
	 */
	List<MenuElement> placesGroups;
	List<Page> pages;
	/**
	 * The four link and tag strings are declared together but set and read one by one; each stays
	 * null unless its own setter runs.
	 */
	String facebookUrl, starpinUrl, twitterUrl, twitterTag;
	List<ColorCategory> categories;
	Date startDate;
	String place;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isUsePin() {
		return usePin;
	}

	public void setUsePin(boolean usePin) {
		this.usePin = usePin;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public int getIconTimestamp() {
		return iconTimestamp;
	}

	public void setIconTimestamp(int iconTimestamp) {
		this.iconTimestamp = iconTimestamp;
	}

	public List<MenuElement> getMenuElements() {
		return menuElements;
	}

	public void setMenuElements(List<MenuElement> menuElements) {
		this.menuElements = menuElements;
	}

	public List<MenuElement> getPlacesGroups() {
		return placesGroups;
	}

	public void setPlacesGroups(List<MenuElement> placesGroups) {
		this.placesGroups = placesGroups;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public String getStarpinUrl() {
		return starpinUrl;
	}

	public void setStarpinUrl(String starpinUrl) {
		this.starpinUrl = starpinUrl;
	}

	public String getTwitterUrl() {
		return twitterUrl;
	}

	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl = twitterUrl;
	}

	public String getTwitterTag() {
		return twitterTag;
	}

	public void setTwitterTag(String twitterTag) {
		this.twitterTag = twitterTag;
	}

	public List<ColorCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<ColorCategory> categories) {
		this.categories = categories;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Stores the Date reference itself, so changing that Date object afterwards also moves this
	 * event's start.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

}
