package com.talnomex.conference.model;

import java.util.List;

/**
 * A sponsor, exhibitor or shop, with the name and param of the group it was listed in. isMain
 * is the server's flag, 1 for a main sponsor. Entries flagged as category are group headers that
 * carry only the group name.
 */
public class Sponsor {

	int id;
	int timestamp;
	String name;
	String description;
	String email;
	String phone;
	String url;
	int isMain;
	String groupName;
	int groupParam;
	List<Person> peopleGroups;
	boolean category;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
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

	public int getIsMain() {
		return isMain;
	}

	public void setIsMain(int isMain) {
		this.isMain = isMain;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupParam() {
		return groupParam;
	}

	public void setGroupParam(int groupParam) {
		this.groupParam = groupParam;
	}

	public List<Person> getPeopleGroups() {
		return peopleGroups;
	}

	public void setPeopleGroups(List<Person> peopleGroups) {
		this.peopleGroups = peopleGroups;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

}
