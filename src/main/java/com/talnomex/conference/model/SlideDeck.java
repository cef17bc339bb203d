package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A slide deck of a session; session id 0 marks a deck that belongs to no session.
 * Serializable, because lists of decks travel in intents.
 */
public class SlideDeck implements Serializable {

	int slideId;
	int sessionId;
	String name;
	String url;


	public void setSlideId(int slideId) {
		this.slideId = slideId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
