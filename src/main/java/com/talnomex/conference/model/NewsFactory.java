package com.talnomex.conference.model;

import com.jalvito.util.IOUtil;
import com.talnomex.conference.parser.JSonParser;

import java.util.List;

public class NewsFactory {

	/**
	 * Parses the cached news.json, which JSonParser.getNews writes. Returns null when the file is
	 * missing or does not parse.
	 */
	public static List<News> getOfflineNews() {
		byte[] bytes = IOUtil.readContentFile("news.json");
		return bytes == null ? null : new JSonParser().getNews(bytes);
	}

}
