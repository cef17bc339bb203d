package com.talnomex.conference.model;

/**
 * An entry of the event menu. type is 1 for a module and 2 for a places group, and position is
 * the entry's index in the list it came from.
 */
public class MenuElement {

	int id;
	int type;
	int position;
	String name;

	public MenuElement(int id, int type, int position, String name) {
		super();
		this.id = id;
		this.type = type;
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
