package com.talnomex.conference.fragment;

/**
 * WebCalendarActivity as a screen of the main content: the calendar page at url, under title.
 * The menu lets only permitted, logged-in users open it.
 */
public class WebCalendarFragment extends WebPageFragment {

	public WebCalendarFragment() {
	}

	public WebCalendarFragment(String url, String title) {
		super(url, title);
	}
}
