package backend;

import static backend.Store.arr;
import static backend.Store.byId;
import static backend.Store.has;
import static backend.Store.list;
import static backend.Store.now;
import static backend.Store.obj;
import static backend.Store.put;
import static backend.Store.sub;
import static backend.Store.toggle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The event content services: config (the event list), event info and a category's info, places,
 * maps, pages, news, the photo gallery, slide decks, device registration and the meetings calendar
 * (calendar2); and the plain pages: the RSS feed, the social walls and the content pages.
 */
final class Content {

	private final BackendServer server;
	private final Store st;

	Content(BackendServer server) {
		this.server = server;
		this.st = server.store;
	}

	void register() {
		BackendServer s = server;
		s.on("*", "config", this::config);
		s.on("GET", "event", this::event);
		s.on("GET", "schedule/category/*", this::category);
		s.on("GET", "places/categories", r -> filter(r.ev(), "place_categories", "group_id", r, false));
		s.on("GET", "places", r -> filter(r.ev(), "places", "category_id", r, true));
		s.on("GET", "maps", r -> filter(r.ev(), "places", "", r, true));
		s.on("GET", "pages", this::pages);
		s.on("GET", "news", this::news);
		s.on("GET", "gallery", this::gallery);
		s.on("POST", "gallery", this::upload);
		s.on("POST", "gallery/like/*", this::like);
		s.on("GET", "slide_decks", this::slideDecks);
		s.on("POST", "people/device/*", this::device);
		s.on("DELETE", "people/device/*", this::device);
		s.on("GET", "calendar2/days", this::days);
		s.on("GET", "calendar2/places", this::meetingPlaces);
		s.on("POST", "calendar2/meeting", this::request);
		s.on("GET", "calendar2/meeting/*", r -> appointment(r.ev(), meeting(r), r.myId()));
		s.on("DELETE", "calendar2/meeting/*", r -> answer(r, "cancelled"));
		s.on("*", "calendar2/meeting/*/accept", r -> answer(r, "confirmed"));
		s.on("*", "calendar2/meeting/*/reject", r -> answer(r, "rejected"));
		s.on("GET", "calendar2/*", this::day);
		s.page("rss", this::rss);
		s.page("social/*/*", this::wall);
		s.page("pages/*/*", this::page);
	}

	private Object config(Req r) {
		JSONArray events = new JSONArray();
		for (JSONObject ev : list(arr(st.seed, "events"))) {
			events.put(st.eventEntry(ev, server.base()));
		}
		return obj("events_list", events);
	}

	/** event?list_version=: the whole event info, with its version beside "data". */
	private Object event(Req r) {
		JSONObject ev = r.ev(), info = sub(ev, "info"), about = sub(info, "about");
		return obj("success", 1, "version", info.optInt("version", 1), "data", st.info(ev, st.tx(about, "title"),
				st.tx(about, "details"), st.tx(info, "places_info"), arr(info, "place_ids"), st.tx(info, "contact_info"),
				arr(info, "contact_ids"), null, 0, r.myId()));
	}

	/** schedule/category/<id>: a category in the event-info form: its rooms, contacts and sponsors. */
	private Object category(Req r) {
		JSONObject ev = r.ev(), c = byId(arr(ev, "categories"), r.var(0));
		if (c == null) {
			throw new ApiError(4, "No such category");
		}
		JSONArray places = new JSONArray();
		for (JSONObject s : list(arr(ev, "sessions"))) {
			if (s.optInt("category_id") == c.optInt("id") && s.has("place_id") && !has(places, s.optInt("place_id"))) {
				places.put(s.optInt("place_id"));
			}
		}
		Set<Integer> sponsors = new HashSet<Integer>();
		for (int i = 0; i < arr(c, "sponsor_ids").length(); i++) {
			sponsors.add(arr(c, "sponsor_ids").optInt(i));
		}
		return obj("success", 1, "version", sub(ev, "info").optInt("version", 1), "data", st.info(ev, st.tx(c, "name"),
				st.tx(c, "description"), "", places, "", arr(c, "contact_ids"), sponsors, c.optInt("id"), r.myId()));
	}

	/** places/categories?group_id=, places?category_id=, maps: the records whose key matches the parameter, if given. */
	private Object filter(JSONObject ev, String kind, String key, Req r, boolean places) {
		JSONArray out = new JSONArray();
		for (JSONObject o : list(arr(ev, kind))) {
			if (key.length() == 0 ? o.optString("lat").length() > 0
					: !r.params.containsKey(key) || o.optInt(key) == r.i(key, Integer.MIN_VALUE)) {
				out.put(places ? st.place(o) : obj("id", o.optInt("id"), "group_id", o.optInt("group_id"), "name", st.tx(o, "name")));
			}
		}
		return out;
	}

	/** pages: each page's url is its HTML page on this server. */
	private Object pages(Req r) {
		JSONObject ev = r.ev();
		JSONArray out = new JSONArray();
		for (JSONObject p : list(arr(ev, "pages"))) {
			out.put(obj("id", p.optInt("id"), "title", st.tx(p, "title"),
					"url", server.base() + "/pages/" + ev.optInt("id") + "/" + p.optInt("id")));
		}
		return out;
	}

	/** news?date=yyyy-MM-dd HH:mm:ss: the news from that date on, the latest first. */
	private Object news(Req r) {
		long since = r.p("date").length() > 0 ? Store.time(r.p("date")) : Long.MIN_VALUE;
		List<JSONObject> news = new ArrayList<JSONObject>();
		for (JSONObject n : list(arr(r.ev(), "news"))) {
			if (Store.time(n.optString("date")) >= since) {
				news.add(n);
			}
		}
		news.sort(Comparator.comparingLong((JSONObject n) -> -Store.time(n.optString("date"))));
		JSONArray out = new JSONArray();
		for (JSONObject n : news) {
			out.put(obj("id", n.optInt("id"), "date", n.optString("date"), "content", st.tx(n, "content"),
					"timestamp", n.optInt("timestamp")));
		}
		return out;
	}

	// ---- gallery

	private JSONObject photo(JSONObject p, int me) {
		return obj("id", p.optInt("id"), "likes", arr(p, "likes").length(), "image", p.optString("image"),
				"ilike", has(arr(p, "likes"), me));
	}

	private Object gallery(Req r) {
		List<JSONObject> photos = list(arr(r.ev(), "gallery"));
		photos.sort(Comparator.comparingLong(st::t).thenComparingInt(p -> p.optInt("id")).reversed());
		JSONArray out = new JSONArray();
		for (JSONObject p : photos) {
			out.put(photo(p, r.myId()));
		}
		return out;
	}

	/** Multipart "picture": the photo is kept (its size; images are not served) and listed first. */
	private Object upload(Req r) {
		int me = r.me().optInt("id");
		byte[] picture = r.files.get("picture");
		if (picture == null || picture.length == 0) {
			throw new ApiError(1, "No picture received");
		}
		int id = st.newId();
		JSONObject p = obj("id", id, "image", "upload/" + r.ev().optInt("id") + "/" + id, "author", me,
				"likes", new JSONArray(), "bytes", picture.length, "t", now());
		arr(r.ev(), "gallery").put(p);
		return photo(p, me);
	}

	/** Likes the photo, or takes the like back: one like per user. */
	private Object like(Req r) {
		int me = r.me().optInt("id");
		JSONObject p = byId(arr(r.ev(), "gallery"), r.var(0));
		if (p == null) {
			throw new ApiError(4, "No such photo");
		}
		toggle(arr(p, "likes"), me, !has(arr(p, "likes"), me));
		return photo(p, me);
	}

	private Object slideDecks(Req r) {
		JSONArray out = new JSONArray();
		for (JSONObject d : list(arr(r.ev(), "slide_decks"))) {
			if (!r.params.containsKey("session_id") || d.optInt("session_id") == r.i("session_id", 0)) {
				out.put(obj("id", d.optInt("id"), "session_id", d.optInt("session_id"), "name", st.tx(d, "name"),
						"url", d.optString("url")));
			}
		}
		return out;
	}

	/** people/device/<token>: POST registers the push token (for the signed-in user, if any), DELETE drops it. */
	private Object device(Req r) {
		JSONObject devices = sub(r.ev(), "devices");
		String token = r.vars.get(0);
		if (r.method.equals("POST")) {
			put(devices, token, r.myId());
		} else {
			devices.remove(token);
		}
		return obj("token", token, "registered", devices.has(token) ? 1 : 0);
	}

	// ---- meetings calendar: slots of slot_minutes from "from" to "to" on each calendar day;
	// a meeting (requested, confirmed, rejected or cancelled) fills the slot of both people
	// while it is requested or confirmed

	private Object days(Req r) {
		r.me();
		JSONArray out = new JSONArray();
		JSONArray days = arr(sub(r.ev(), "calendar"), "days");
		for (int i = 0; i < days.length(); i++) {
			out.put(Store.time(days.optString(i)));
		}
		return out;
	}

	/** The slot starts of the calendar day that holds the given time, or none. */
	private static List<Long> slots(JSONObject ev, long time) {
		JSONObject cal = sub(ev, "calendar");
		String day = Store.format(time, "yyyy-MM-dd");
		List<Long> slots = new ArrayList<Long>();
		if (arr(cal, "days").toString().contains("\"" + day + "\"")) {
			long step = 60L * cal.optInt("slot_minutes", 30), end = Store.time(day + " " + cal.optString("to", "17:00"));
			for (long t = Store.time(day + " " + cal.optString("from", "09:00")); t + step <= end; t += step) {
				slots.add(t);
			}
		}
		return slots;
	}

	private static boolean active(JSONObject m) {
		return m.optString("status").equals("requested") || m.optString("status").equals("confirmed");
	}

	private static boolean involves(JSONObject m, int person) {
		return m.optInt("from") == person || m.optInt("to") == person;
	}

	/** calendar2/<day>/?uid=: my day, or another person's, whose taken slots show as "busy". */
	private Object day(Req r) {
		int me = r.me().optInt("id"), uid = r.i("uid", -1);
		long day;
		try {
			day = Long.parseLong(r.vars.get(0));
		} catch (NumberFormatException e) {
			throw new ApiError(1, "Not a day: " + r.vars.get(0));
		}
		if (uid >= 0 && st.user(uid) == null) {
			throw new ApiError(4, "No such person");
		}
		List<Long> slots = slots(r.ev(), day);
		if (slots.isEmpty()) {
			throw new ApiError(4, "No meetings on this day");
		}
		JSONArray out = new JSONArray();
		for (long slot : slots) {
			JSONArray list = new JSONArray();
			for (JSONObject m : list(arr(r.ev(), "meetings"))) {
				if (active(m) && st.t(m) == slot && (involves(m, me) || uid >= 0 && involves(m, uid))) {
					list.put(uid >= 0 ? busy(slot) : appointment(r.ev(), m, me));
				}
			}
			out.put(obj("date", slot, "list", list));
		}
		return out;
	}

	private static JSONObject busy(long slot) {
		return obj("id", 0, "meetingDate", slot, "meetingStatus", "busy", "personName", "", "personID", 0,
				"personPosition", "", "personCompany", "", "placeID", 0, "customPlaceID", 0, "place", "",
				"placeAddress", "", "note", "");
	}

	/** A meeting as one side sees it: "pending" for the one who asked, "waiting" for the one asked. */
	private JSONObject appointment(JSONObject ev, JSONObject m, int me) {
		int other = m.optInt("from") == me ? m.optInt("to") : m.optInt("from");
		JSONObject u = st.user(other), place = byId(arr(ev, "places"), m.optInt("place_id"));
		JSONObject own = byId(arr(ev, "user_places"), m.optInt("custom_place_id"));
		String status = m.optString("status");
		if (status.equals("requested")) {
			status = m.optInt("from") == me ? "pending" : "waiting";
		}
		return obj("id", m.optInt("id"), "meetingDate", st.t(m), "meetingStatus", status,
				"personName", u == null ? "" : Store.name(u), "personID", other,
				"personPosition", u == null ? "" : st.tx(u, "position"), "personCompany", u == null ? "" : u.optString("company"),
				"placeID", m.optInt("place_id"), "customPlaceID", m.optInt("custom_place_id"),
				"place", place != null ? st.tx(place, "name") : own != null ? own.optString("name") : "",
				"placeAddress", place != null ? place.optString("address") : "", "note", m.optString("note"));
	}

	private JSONObject meeting(Req r) {
		int me = r.me().optInt("id");
		JSONObject m = byId(arr(r.ev(), "meetings"), r.var(0));
		if (m == null || !involves(m, me)) {
			throw new ApiError(4, "No such meeting");
		}
		return m;
	}

	/** calendar2/meeting: invited_person_id, timestamp, place_id | custom_place_id | place_name, message. */
	private Object request(Req r) {
		JSONObject ev = r.ev();
		int me = r.me().optInt("id"), other = r.i("invited_person_id", 0);
		long time;
		try {
			time = Long.parseLong(r.need("timestamp"));
		} catch (NumberFormatException e) {
			throw new ApiError(1, "Not a time: " + r.p("timestamp"));
		}
		if (st.user(other) == null) {
			throw new ApiError(4, "No such person");
		}
		if (other == me) {
			throw new ApiError(1, "You cannot meet yourself");
		}
		if (!slots(ev, time).contains(time)) {
			throw new ApiError(5, "This is not a meeting slot");
		}
		for (JSONObject m : list(arr(ev, "meetings"))) {
			if (active(m) && st.t(m) == time && (involves(m, me) || involves(m, other))) {
				throw new ApiError(5, "This slot is already taken");
			}
		}
		int placeId = 0, ownId = 0;
		if (r.params.containsKey("place_id")) {
			JSONObject p = byId(arr(ev, "places"), r.i("place_id", 0));
			if (p == null || !p.optBoolean("meetings")) {
				throw new ApiError(1, "Unknown meeting place");
			}
			placeId = p.optInt("id");
		} else if (r.params.containsKey("custom_place_id")) {
			JSONObject p = byId(arr(ev, "user_places"), r.i("custom_place_id", 0));
			if (p == null || p.optInt("user") != me) {
				throw new ApiError(1, "Unknown meeting place");
			}
			ownId = p.optInt("id");
		} else {
			ownId = st.newId();
			arr(ev, "user_places").put(obj("id", ownId, "user", me, "name", r.need("place_name")));
		}
		JSONObject m = obj("id", st.newId(), "from", me, "to", other, "t", time, "place_id", placeId,
				"custom_place_id", ownId, "note", r.p("message"), "status", "requested");
		arr(ev, "meetings").put(m);
		return appointment(ev, m, me);
	}

	/** Accept or reject (only the one asked, while it is requested) or cancel (either side). */
	private Object answer(Req r, String status) {
		JSONObject m = meeting(r);
		int me = r.myId();
		if (!active(m) || !status.equals("cancelled") && (m.optInt("to") != me || !m.optString("status").equals("requested"))) {
			throw new ApiError(5, "This meeting cannot be " + status);
		}
		put(m, "status", status);
		return appointment(r.ev(), m, me);
	}

	private Object meetingPlaces(Req r) {
		int me = r.me().optInt("id");
		JSONArray event = new JSONArray(), own = new JSONArray();
		for (JSONObject p : list(arr(r.ev(), "places"))) {
			if (p.optBoolean("meetings")) {
				event.put(st.place(p));
			}
		}
		for (JSONObject p : list(arr(r.ev(), "user_places"))) {
			if (p.optInt("user") == me) {
				own.put(obj("place_id", p.optInt("id"), "place_name", p.optString("name")));
			}
		}
		return obj("event_places", event, "user_places", own);
	}

	// ---- plain pages

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static BackendServer.Raw html(String title, String body) {
		return new BackendServer.Raw("text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n<body><h1>"
				+ esc(title) + "</h1>\n" + body + "\n</body></html>\n");
	}

	/** /rss: the seed's feed as RSS 2.0, the latest item first. */
	private Object rss(Req r) {
		JSONObject feed = sub(st.seed, "rss");
		List<JSONObject> items = list(arr(feed, "items"));
		items.sort(Comparator.comparingLong((JSONObject i) -> -Store.time(i.optString("date"))));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>")
				.append(esc(st.tx(feed, "title"))).append("</title><link>").append(esc(feed.optString("link")))
				.append("</link><description>").append(esc(st.tx(feed, "description"))).append("</description>\n");
		for (JSONObject i : items) {
			String date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
					.format(Store.time(i.optString("date")) * 1000L);
			xml.append("<item><title>").append(esc(st.tx(i, "title"))).append("</title><link>").append(esc(i.optString("link")))
					.append("</link><description>").append(esc(st.tx(i, "description"))).append("</description><pubDate>")
					.append(date).append("</pubDate></item>\n");
		}
		return new BackendServer.Raw("application/rss+xml; charset=utf-8", xml.append("</channel></rss>\n").toString());
	}

	private JSONObject eventOf(Req r) {
		JSONObject ev = st.event(r.var(0));
		if (ev == null) {
			throw new ApiError(4, "No such event");
		}
		return ev;
	}

	/** /social/<event>/<facebook|starpin|twitter>: the wall's posts, the latest first. */
	private Object wall(Req r) {
		JSONObject ev = eventOf(r), social = sub(ev, "social");
		String wall = r.vars.get(1);
		if (!(social.opt(wall) instanceof JSONArray)) {
			throw new ApiError(4, "No such wall");
		}
		List<JSONObject> posts = list(arr(social, wall));
		posts.sort(Comparator.comparingLong((JSONObject p) -> -Store.time(p.optString("date"))));
		StringBuilder body = new StringBuilder();
		for (JSONObject p : posts) {
			body.append("<div class=\"post\"><b>").append(esc(p.optString("author"))).append("</b> <small>")
					.append(esc(p.optString("date"))).append("</small><p>").append(esc(st.tx(p, "text"))).append("</p></div>\n");
		}
		String tag = social.optString("twitter_tag");
		return html(st.tx(ev, "title") + " - " + wall + (wall.equals("twitter") && tag.length() > 0 ? " " + tag : ""), body.toString());
	}

	/** /pages/<event>/<page>: a content page (its body is stored as HTML). */
	private Object page(Req r) {
		JSONObject p = byId(arr(eventOf(r), "pages"), r.var(1));
		if (p == null) {
			throw new ApiError(4, "No such page");
		}
		return html(st.tx(p, "title"), st.tx(p, "body"));
	}
}
