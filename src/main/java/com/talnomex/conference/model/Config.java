package com.talnomex.conference.model;

import java.util.List;

/**
 * The client configuration: the events this app can open.
 */
public class Config {

	int eventsCount;
	List<ConfigEvent> eventsList;

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public void setEventsList(List<ConfigEvent> eventsList) {
		this.eventsList = eventsList;
	}

	public List<ConfigEvent> getEventsList() {
		return eventsList;
	}

}
