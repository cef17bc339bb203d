package com.talnomex.conference.model;

/**
 * A content page of the menu. position is the page's index in its list, and body holds what the
 * page shows (for floor plans, the URL to load).
 */
public class Page {

	int id;
	int position;
	String name;
	String body;

	public Page(int id, int position, String name, String body) {
		super();
		this.id = id;
		this.position = position;
		this.name = name;
		this.body = body;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
