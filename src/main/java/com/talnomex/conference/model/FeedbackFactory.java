package com.talnomex.conference.model;

import com.jalvito.util.IOUtil;
import com.talnomex.conference.parser.JSonParser;

public class FeedbackFactory {

	/**
	 * Parses the cached feedback.json, which JSonParser.getFeedback writes. Returns null when the file is
	 * missing or does not parse.
	 */
	public static Feedback getOfflineFeedback() {
		byte[] bytes = IOUtil.readContentFile("feedback.json");
		return bytes == null ? null : new JSonParser().getFeedback(bytes);
	}

}
