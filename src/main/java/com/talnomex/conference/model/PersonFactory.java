package com.talnomex.conference.model;

import com.jalvito.util.IOUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.parser.JSonParser;

import java.util.ArrayList;
import java.util.List;

public class PersonFactory {

	/**
	 * Returns the speakers and featured speakers of App's person list, in list order. An empty
	 * person list is first refilled from the cached speakers.json, which JSonParser writes with
	 * every session list. Never null: no people gives an empty list.
	 */
	public static List<Person> getSpeakers() {
		if (App.getPersonList().size() == 0) {
			loadOfflinePeople();
		}
		List<Person> speakers = new ArrayList<Person>();
		for (Person p : App.getPersonList()) {
			if (p.getType() == Person.PersonTypeSpeaker || p.getType() == Person.PersonTypeSpeakerFeatured) {
				speakers.add(p);
			}
		}
		return speakers;
	}

	/**
	 * getSpeakersList refills App's person map and list as it parses.
	 */
	private static void loadOfflinePeople() {
		byte[] bytes = IOUtil.readContentFile("speakers.json");
		if (bytes != null) {
			new JSonParser().getSpeakersList(bytes);
		}
	}

}
