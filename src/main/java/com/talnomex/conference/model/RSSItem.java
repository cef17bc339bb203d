package com.talnomex.conference.model;

/**
 * One item of an RSS feed. All fields are the element texts as read, the date included.
 */
public class RSSItem {

	String title;
	String link;
	String text;
	String date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
