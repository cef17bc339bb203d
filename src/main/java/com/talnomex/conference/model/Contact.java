/*
 * Mutable record of one event contact: each field has its own setter and is read back unchanged,
 * with the ints at 0 and the strings null until set.
 */
package com.talnomex.conference.model;

/**
 * An event contact. The timestamp versions its photo.
 */
public class Contact {

	int id;
	String name;
	String email;
	String phone;
	/**
	 * Stays 0 until setTimestamp runs.
	 */
	int timestamp;
	String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
