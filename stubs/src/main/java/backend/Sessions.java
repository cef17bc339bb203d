package backend;

import static backend.Store.arr;
import static backend.Store.byId;
import static backend.Store.has;
import static backend.Store.list;
import static backend.Store.now;
import static backend.Store.obj;
import static backend.Store.page;
import static backend.Store.put;
import static backend.Store.state;
import static backend.Store.stateSet;
import static backend.Store.sub;
import static backend.Store.toggle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The session services: the schedule with the user's favourites, questions to the speaker (one
 * vote per user), polls (votes tallied), feedback with session rates, the survey and the forum.
 */
final class Sessions {

	private final BackendServer server;
	private final Store st;

	Sessions(BackendServer server) {
		this.server = server;
		this.st = server.store;
	}

	void register() {
		BackendServer s = server;
		s.on("GET", "schedule", this::schedule);
		s.on("POST", "session/*/favourite", this::favourite);
		s.on("GET", "session/*/questions", this::questions);
		s.on("POST", "session/*/questions", this::ask);
		s.on("POST", "session/*/questions/*/vote", this::voteQuestion);
		s.on("GET", "vote/questions", this::poll);
		s.on("POST", "vote", this::vote);
		s.on("GET", "feedback", this::feedback);
		s.on("GET", "feedback/*", this::feedback);
		s.on("POST", "feedback", this::saveFeedback);
		s.on("GET", "survey", this::survey);
		s.on("POST", "survey", this::saveSurvey);
		s.on("GET", "forum", this::topics);
		s.on("GET", "forum/*", this::topic);
		s.on("POST", "forum", this::post);
	}

	// ---- schedule and sessions

	private static JSONObject session(JSONObject ev, int id) {
		JSONObject s = byId(arr(ev, "sessions"), id);
		if (s == null) {
			throw new ApiError(4, "No such session");
		}
		return s;
	}

	/**
	 * schedule?list_version_session=&list_version_people=: the sessions with the user's favourites
	 * and the speakers, always whole, with the current versions (the app reads its cached copy
	 * while session_version is unchanged); up_to_date tells whether the versions sent are current.
	 */
	private Object schedule(Req r) {
		JSONObject ev = r.ev();
		JSONArray favourites = stateSet(ev, "favourites", r.myId());
		List<JSONObject> sessions = list(arr(ev, "sessions"));
		sessions.sort(Comparator.comparingLong((JSONObject s) -> Store.time(s.optString("start"))));
		JSONArray out = new JSONArray();
		Set<Integer> speakers = new HashSet<Integer>();
		for (JSONObject s : sessions) {
			JSONObject place = byId(arr(ev, "places"), s.optInt("place_id"));
			int questions = 0;
			for (JSONObject q : list(arr(ev, "questions"))) {
				questions += q.optInt("session_id") == s.optInt("id") ? 1 : 0;
			}
			JSONArray ids = arr(s, "speakers");
			for (int i = 0; i < ids.length(); i++) {
				speakers.add(ids.optInt(i));
			}
			out.put(obj("session_id", s.optInt("id"), "session_title", st.tx(s, "title"),
					"session_subtitle", st.tx(s, "subtitle"), "session_is_favourite", has(favourites, s.optInt("id")) ? 1 : 0,
					"session_start_date", s.optString("start"), "session_end_date", s.optString("end"),
					"session_address", s.has("address") ? st.tx(s, "address") : place == null ? "" : st.tx(place, "name"),
					"session_info", st.tx(s, "info"), "session_speakers", ids, "session_questions_count", questions,
					"category_id", s.optInt("category_id"), "session_www", s.optString("www"),
					"in_feedback", s.optInt("in_feedback")));
		}
		List<JSONObject> people = new ArrayList<JSONObject>();
		for (JSONObject u : list(arr(st.seed, "users"))) {
			if (u.optString("type").equals("speaker") || speakers.contains(u.optInt("id"))) {
				people.add(u);
			}
		}
		JSONArray peopleOut = st.persons(people, 1, Integer.MAX_VALUE, r.myId());
		int sessionVersion = ev.optInt("session_version", 1), peopleVersion = ev.optInt("people_version", 1);
		return obj("session_version", sessionVersion, "people_version", peopleVersion,
				"up_to_date", r.i("list_version_session", -1) == sessionVersion && r.i("list_version_people", -1) == peopleVersion ? 1 : 0,
				"session", out, "people", peopleOut);
	}

	/** Toggles the session in the user's favourites; data.favourite is the new state. */
	private Object favourite(Req r) {
		int me = r.me().optInt("id"), id = session(r.ev(), r.var(0)).optInt("id");
		JSONArray favourites = stateSet(r.ev(), "favourites", me);
		boolean now = !has(favourites, id);
		toggle(favourites, id, now);
		return obj("session_id", id, "favourite", now ? 1 : 0);
	}

	private JSONObject question(JSONObject q, int me) {
		JSONArray votes = arr(q, "votes");
		return obj("id", q.optInt("id"), "secondsago", st.secondsAgo(q), "message", q.optString("message"),
				"votes", votes.length(), "myvote", has(votes, me) ? 1 : 0, "person", st.person(st.someone(q.optInt("person_id")), me));
	}

	/** session/<id>/questions?limit=&sort=new|popular */
	private Object questions(Req r) {
		int id = session(r.ev(), r.var(0)).optInt("id");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject q : list(arr(r.ev(), "questions"))) {
			if (q.optInt("session_id") == id) {
				found.add(q);
			}
		}
		Comparator<JSONObject> newest = Comparator.comparingLong(st::t).thenComparingInt(q -> q.optInt("id")).reversed();
		found.sort(r.p("sort").equals("popular")
				? Comparator.comparingInt((JSONObject q) -> -arr(q, "votes").length()).thenComparing(newest) : newest);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject q : found) {
			out.add(question(q, r.myId()));
		}
		return page(out, 1, r.i("limit", 50));
	}

	private Object ask(Req r) {
		int me = r.me().optInt("id"), id = session(r.ev(), r.var(0)).optInt("id");
		String text = r.p("message");
		if (text.length() == 0) {
			throw new ApiError(1, "The question is empty");
		}
		JSONObject q = obj("id", st.newId(), "session_id", id, "person_id", me, "message", text, "votes", new JSONArray(), "t", now());
		arr(r.ev(), "questions").put(q);
		// the schedule's question counts changed
		put(r.ev(), "session_version", r.ev().optInt("session_version", 1) + 1);
		return obj("id", q.optInt("id"));
	}

	/** myvote=1 adds the user's one vote, myvote=0 takes it back. */
	private Object voteQuestion(Req r) {
		int me = r.me().optInt("id"), id = session(r.ev(), r.var(0)).optInt("id");
		JSONObject q = byId(arr(r.ev(), "questions"), r.var(1));
		if (q == null || q.optInt("session_id") != id) {
			throw new ApiError(4, "No such question");
		}
		int vote = r.i("myvote", -1);
		if (vote != 0 && vote != 1) {
			throw new ApiError(1, "myvote must be 0 or 1");
		}
		toggle(arr(q, "votes"), me, vote == 1);
		return obj("id", q.optInt("id"), "votes", arr(q, "votes").length(), "myvote", vote);
	}

	// ---- polls

	private static JSONObject poll(JSONObject ev, int sessionId) {
		for (JSONObject p : list(arr(ev, "polls"))) {
			if (p.optInt("session_id") == sessionId && p.optBoolean("active", true)) {
				return p;
			}
		}
		throw new ApiError(4, "There is no poll for this session");
	}

	/** vote/questions?session_id= */
	private Object poll(Req r) {
		JSONObject p = poll(r.ev(), r.i("session_id", 0));
		JSONArray answers = new JSONArray();
		for (JSONObject a : list(arr(p, "answers"))) {
			answers.put(obj("id", a.optInt("id"), "title", st.tx(a, "title")));
		}
		return obj("id", p.optInt("id"), "question", st.tx(p, "question"), "answers", answers,
				"myvote", sub(p, "votes").optInt(String.valueOf(r.myId())));
	}

	/** vote with answer and session: one vote per user (a new vote replaces it); data.msg tallies the answers. */
	private Object vote(Req r) {
		int me = r.me().optInt("id"), n = r.i("answer", -1);
		JSONObject p = poll(r.ev(), r.i("session", 0));
		List<JSONObject> answers = list(arr(p, "answers"));
		JSONObject answer = byId(arr(p, "answers"), n);
		if (answer == null && n >= 1 && n <= answers.size()) {
			answer = answers.get(n - 1);
		}
		if (answer == null) {
			throw new ApiError(1, "Unknown answer");
		}
		JSONObject votes = sub(p, "votes");
		put(votes, String.valueOf(me), answer.optInt("id"));
		int total = votes.length();
		StringBuilder msg = new StringBuilder("Thank you for voting! " + total + (total == 1 ? " vote" : " votes") + ":");
		JSONArray voters = votes.names();
		for (JSONObject a : answers) {
			int count = 0;
			for (int i = 0; i < voters.length(); i++) {
				count += votes.optInt(voters.optString(i)) == a.optInt("id") ? 1 : 0;
			}
			msg.append(a == answers.get(0) ? " " : ", ").append(st.tx(a, "title")).append(' ').append(count)
					.append(" (").append(Math.round(100.0 * count / total)).append("%)");
		}
		return obj("msg", msg.toString(), "answer", answer.optInt("id"), "total", total);
	}

	// ---- feedback and survey

	/**
	 * feedback[/<category>]: the questions with the user's answers and every session to rate (the
	 * rates screens list each session open for feedback, whatever the category).
	 */
	private Object feedback(Req r) {
		JSONObject ev = r.ev();
		int me = r.myId();
		JSONObject answers = state(ev, "feedback", me), rates = state(ev, "rates", me), comments = state(ev, "rate_comments", me);
		JSONObject data = new JSONObject();
		for (String section : new String[] { "overall_assessment", "additional_questions" }) {
			JSONObject sec = sub(sub(ev, "feedback"), section);
			JSONArray closed = new JSONArray(), open = new JSONArray();
			for (JSONObject q : list(arr(sec, "closed"))) {
				closed.put(obj("question_id", q.optInt("id"), "question_text", st.tx(q, "text"),
						"question_answer", answers.optInt(String.valueOf(q.optInt("id")))));
			}
			for (JSONObject q : list(arr(sec, "open"))) {
				open.put(obj("question_id", q.optInt("id"), "question_text", st.tx(q, "text"),
						"question_answer", answers.optString(String.valueOf(q.optInt("id")))));
			}
			put(data, section, obj("closed_questions", closed, "open_questions", open));
		}
		JSONArray panels = new JSONArray();
		for (JSONObject s : list(arr(ev, "sessions"))) {
			if (s.optInt("in_feedback") == 1) {
				String id = String.valueOf(s.optInt("id"));
				panels.put(obj("session_id", s.optInt("id"), "question_rate", rates.optInt(id), "comment", comments.optString(id)));
			}
		}
		put(data, "rate_panels", panels);
		return data;
	}

	private static Set<Integer> feedbackQuestions(JSONObject ev) {
		Set<Integer> ids = new HashSet<Integer>();
		for (String section : new String[] { "overall_assessment", "additional_questions" }) {
			for (String kind : new String[] { "closed", "open" }) {
				for (JSONObject q : list(arr(sub(sub(ev, "feedback"), section), kind))) {
					ids.add(q.optInt("id"));
				}
			}
		}
		return ids;
	}

	/**
	 * JSON body {"date", "answers": [{question_id, question_answer}], "rate_panels": [{session_id, question_rate}]};
	 * answers with the feedback as saved (the session screens parse it with getFeedback).
	 */
	private Object saveFeedback(Req r) {
		JSONObject ev = r.ev(), body = body(r);
		int me = r.me().optInt("id");
		List<JSONObject> answers = list(arr(body, "answers")), panels = list(arr(body, "rate_panels"));
		for (JSONObject a : answers) {
			if (!feedbackQuestions(ev).contains(a.optInt("question_id"))) {
				throw new ApiError(1, "Unknown question " + a.opt("question_id"));
			}
		}
		for (JSONObject p : panels) {
			JSONObject s = byId(arr(ev, "sessions"), p.optInt("session_id"));
			if (s == null || s.optInt("in_feedback") != 1) {
				throw new ApiError(1, "Session " + p.opt("session_id") + " cannot be rated");
			}
		}
		for (JSONObject a : answers) {
			put(state(ev, "feedback", me), String.valueOf(a.optInt("question_id")), a.optString("question_answer"));
		}
		for (JSONObject p : panels) {
			String id = String.valueOf(p.optInt("session_id"));
			put(state(ev, "rates", me), id, p.optInt("question_rate"));
			if (p.has("comment")) {
				put(state(ev, "rate_comments", me), id, p.optString("comment"));
			}
		}
		return feedback(r);
	}

	private static JSONObject body(Req r) {
		if (r.json == null) {
			throw new ApiError(1, "A JSON body is expected");
		}
		return r.json;
	}

	private Object survey(Req r) {
		JSONObject mine = state(r.ev(), "survey", r.myId());
		JSONArray out = new JSONArray();
		for (JSONObject q : list(arr(r.ev(), "survey"))) {
			JSONArray answers = new JSONArray(), chosen = new JSONArray();
			for (JSONObject a : list(arr(q, "answers"))) {
				answers.put(obj("id", a.optInt("id"), "text", st.tx(a, "text")));
			}
			if (mine.has(String.valueOf(q.optInt("id")))) {
				chosen.put(mine.optString(String.valueOf(q.optInt("id"))));
			}
			out.put(obj("id", q.optInt("id"), "type", q.optInt("type", 4), "question_text", st.tx(q, "text"),
					"question_answer", chosen, "answers", answers));
		}
		return out;
	}

	/** JSON body {"date", "answers": [{id, answer}]}: the user's answer to each question, replacing an earlier one. */
	private Object saveSurvey(Req r) {
		JSONObject ev = r.ev(), body = body(r);
		int me = r.me().optInt("id");
		List<JSONObject> answers = list(arr(body, "answers"));
		for (JSONObject a : answers) {
			JSONObject q = byId(arr(ev, "survey"), a.optInt("id"));
			if (q == null || byId(arr(q, "answers"), a.optInt("answer")) == null) {
				throw new ApiError(1, "Unknown question or answer: " + a);
			}
		}
		for (JSONObject a : answers) {
			put(state(ev, "survey", me), String.valueOf(a.optInt("id")), a.optInt("answer"));
		}
		return obj("answers", answers.size());
	}

	// ---- forum

	/** forum?limit=&page=: the topics, the most recently active first. */
	private Object topics(Req r) {
		int me = r.myId();
		List<JSONObject> topics = list(arr(r.ev(), "forum"));
		topics.sort(Comparator.comparingLong((JSONObject t) -> st.t(lastPost(t))).thenComparingInt(t -> t.optInt("id")).reversed());
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : topics) {
			Set<Integer> authors = new HashSet<Integer>();
			for (JSONObject m : list(arr(t, "messages"))) {
				authors.add(m.optInt("author"));
			}
			out.add(obj("id", t.optInt("id"), "secondsago", st.secondsAgo(lastPost(t)), "attendees_count", authors.size(),
					"replies_count", Math.max(0, arr(t, "messages").length() - 1), "title", st.tx(t, "title"),
					"author", st.person(st.someone(t.optInt("author")), me)));
		}
		return page(out, r.i("page", 1), r.i("limit", 20));
	}

	private JSONObject lastPost(JSONObject topic) {
		JSONObject last = topic;
		for (JSONObject m : list(arr(topic, "messages"))) {
			last = last == topic || st.t(m) >= st.t(last) ? m : last;
		}
		return last;
	}

	/** forum/<topic>/?limit=&older_than=: the latest posts (before older_than), oldest first. */
	private Object topic(Req r) {
		JSONObject t = byId(arr(r.ev(), "forum"), r.var(0));
		if (t == null) {
			throw new ApiError(4, "No such topic");
		}
		List<JSONObject> posts = new ArrayList<JSONObject>();
		for (JSONObject m : list(arr(t, "messages"))) {
			if (m.optInt("id") < r.i("older_than", Integer.MAX_VALUE)) {
				posts.add(m);
			}
		}
		posts.sort(Comparator.comparingLong(st::t).thenComparingInt(m -> m.optInt("id")));
		JSONArray out = new JSONArray();
		for (JSONObject m : posts.subList(Math.max(0, posts.size() - r.i("limit", 20)), posts.size())) {
			out.put(obj("id", m.optInt("id"), "secondsago", st.secondsAgo(m), "author",
					st.person(st.someone(m.optInt("author")), r.myId()), "message", m.optString("message")));
		}
		return out;
	}

	/** forum with message and thread_id; thread_id 0 with a title starts a topic. */
	private Object post(Req r) {
		int me = r.me().optInt("id"), thread = r.i("thread_id", 0);
		String text = r.p("message");
		if (text.length() == 0) {
			throw new ApiError(1, "The message is empty");
		}
		JSONObject topic;
		if (thread == 0) {
			topic = obj("id", st.newId(), "title", r.need("title"), "author", me, "messages", new JSONArray());
			arr(r.ev(), "forum").put(topic);
		} else {
			topic = byId(arr(r.ev(), "forum"), thread);
			if (topic == null) {
				throw new ApiError(4, "No such topic");
			}
		}
		JSONObject m = obj("id", st.newId(), "author", me, "message", text, "t", now());
		arr(topic, "messages").put(m);
		return obj("id", m.optInt("id"), "thread_id", topic.optInt("id"));
	}
}
