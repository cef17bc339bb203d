package com.jalvito.util;

import com.talnomex.conference.model.RSSItem;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for an RSS 2.0 feed: one RSSItem per &lt;item&gt; with its title, link,
 * description (as text) and pubDate (as date). Channel-level elements are skipped.
 */
public class RSSParseHandler extends DefaultHandler {

	private final List<RSSItem> items = new ArrayList<RSSItem>();
	private RSSItem current;
	private final StringBuilder chars = new StringBuilder();

	public List<RSSItem> getItems() {
		return items;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (name(localName, qName).equalsIgnoreCase("item")) {
			current = new RSSItem();
		}
		chars.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		if (current != null) {
			String value = chars.toString().trim();
			if (name.equalsIgnoreCase("item")) {
				items.add(current);
				current = null;
			} else if (name.equalsIgnoreCase("title")) {
				current.setTitle(value);
			} else if (name.equalsIgnoreCase("link")) {
				current.setLink(value);
			} else if (name.equalsIgnoreCase("description")) {
				current.setText(value);
			} else if (name.equalsIgnoreCase("pubDate")) {
				current.setDate(value);
			}
		}
		chars.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		chars.append(ch, start, length);
	}

	// without namespace awareness the name arrives in qName only
	private static String name(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}
}
