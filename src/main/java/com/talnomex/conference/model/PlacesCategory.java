package com.talnomex.conference.model;

/**
 * A category inside a places group; position is its index in the group's list.
 */
public class PlacesCategory {

	int id;
	int groupId;
	int position;
	String name;

	public PlacesCategory(int id, int groupId, int position, String name) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.position = position;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
