/*
 * A poll question's text with its answers, each holding an id and text.
 */
package com.talnomex.conference.model;

import java.util.List;

public class PollQuestion {

	public String question;
	public List<PollAnswer> answers;

	public static class PollAnswer {
		public int id;
		public String text;
	}

}
