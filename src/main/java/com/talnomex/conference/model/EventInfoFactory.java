package com.talnomex.conference.model;

import com.jalvito.util.IOUtil;
import com.talnomex.conference.parser.JSonParser;

public class EventInfoFactory {

	/**
	 * Parses the cached eventinfo.json, which JSonParser.getEventInfo writes. Returns null when the file is
	 * missing or does not parse.
	 */
	public static EventInfo getOfflineEventInfo() {
		byte[] bytes = IOUtil.readContentFile("eventinfo.json");
		return bytes == null ? null : new JSonParser().getEventInfo(bytes);
	}

}
