package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * An event place, or a user's own place when customPlace is true; a custom place carries only
 * its customId (negative for one typed in but not yet saved) and its name. lat and lon are kept
 * as the text the server sent. Serializable, because places travel in intents.
 */
public class Place implements Serializable {

	int id;
	int customId;
	boolean customPlace;
	String name;
	String description;
	String address;
	String lat, lon;
	String email;
	String phone;
	String url;
	int timestamp;
	int categoryId;
	int size;
	String imgUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	public boolean isCustomPlace() {
		return customPlace;
	}

	public void setCustomPlace(boolean customPlace) {
		this.customPlace = customPlace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Image size in pixels; the image URL ends in "<id>/<size>.jpg".
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

}
