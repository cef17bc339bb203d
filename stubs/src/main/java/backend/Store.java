package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The in-memory data: the seed file's JSON tree, changed in place by the requests, plus the issued
 * user tokens. Also turns stored records into the JSON objects JSonParser reads (people, places,
 * sponsors, event info, the config's event entries). A text field may be a plain string or an
 * object of translations ({"en": ..., "pt": ...}), picked by the request's X-Event-Lang.
 */
final class Store {

	private final String seedPath;
	JSONObject seed;
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private int nextId;
	private long loadTime;
	String lang = "en";

	Store(String seedPath) {
		this.seedPath = seedPath;
		load();
	}

	void load() {
		try {
			seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the seed file " + seedPath, e);
		} catch (JSONException e) {
			throw new IllegalStateException("The seed file " + seedPath + " is not valid JSON", e);
		}
		tokens.clear();
		nextId = 10000;
		loadTime = now();
	}

	// ---- look-ups

	JSONObject user(int id) {
		return byId(arr(seed, "users"), id);
	}

	JSONObject userBy(String key, String value) {
		for (JSONObject u : list(arr(seed, "users"))) {
			if (value.length() > 0 && u.optString(key).equalsIgnoreCase(value)) {
				return u;
			}
		}
		return null;
	}

	JSONObject userByToken(String token) {
		Integer id = tokens.get(token);
		return id == null ? null : user(id);
	}

	String issueToken(JSONObject u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.optInt("id"));
		return token;
	}

	JSONObject eventByToken(String token) {
		for (JSONObject ev : list(arr(seed, "events"))) {
			if (token.length() > 0 && ev.optString("token").equals(token)) {
				return ev;
			}
		}
		return null;
	}

	JSONObject event(int id) {
		return byId(arr(seed, "events"), id);
	}

	int newId() {
		return nextId++;
	}

	/**
	 * Per-user state kept in an event, e.g. state(ev, "rates", 5) for user 5's session rates; a
	 * guest (0) gets an empty object that is not kept.
	 */
	static JSONObject state(JSONObject ev, String kind, int userId) {
		return userId == 0 ? new JSONObject() : sub(sub(sub(ev, "state"), kind), String.valueOf(userId));
	}

	/** A per-user set of ids kept in an event, e.g. user 5's favourite sessions. */
	static JSONArray stateSet(JSONObject ev, String kind, int userId) {
		return userId == 0 ? new JSONArray() : arr(sub(sub(ev, "state"), kind), String.valueOf(userId));
	}

	// ---- JSON helpers (org.json's checked JSONException kept out of the callers)

	static JSONObject parse(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			throw new ApiError(1, "Malformed JSON body: " + e.getMessage());
		}
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray arr(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			put(o, key, a);
		}
		return a;
	}

	static JSONObject sub(JSONObject o, String key) {
		JSONObject s = o.optJSONObject(key);
		if (s == null) {
			s = new JSONObject();
			put(o, key, s);
		}
		return s;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i) != null) {
				l.add(a.optJSONObject(i));
			}
		}
		return l;
	}

	static JSONObject byId(JSONArray a, int id) {
		for (JSONObject o : list(a)) {
			if (o.optInt("id") == id) {
				return o;
			}
		}
		return null;
	}

	static boolean has(JSONArray a, int value) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optInt(i, Integer.MIN_VALUE) == value) {
				return true;
			}
		}
		return false;
	}

	/** Adds or removes value in a set of ints kept as a JSON array. */
	static void toggle(JSONArray a, int value, boolean in) {
		if (in && !has(a, value)) {
			a.put(value);
		}
		for (int i = a.length() - 1; !in && i >= 0; i--) {
			if (a.optInt(i) == value) {
				a.remove(i);
			}
		}
	}

	static JSONArray page(List<JSONObject> items, int page, int limit) {
		JSONArray out = new JSONArray();
		int from = Math.max(0, (Math.max(page, 1) - 1) * limit);
		for (int i = from; i < items.size() && i - from < limit; i++) {
			out.put(items.get(i));
		}
		return out;
	}

	/** A text field in the request's language, or English, or the first one given. */
	String tx(JSONObject o, String key) {
		Object v = o.opt(key);
		if (v instanceof JSONObject) {
			JSONObject t = (JSONObject) v;
			Iterator<String> keys = t.keys();
			return t.optString(lang, t.optString("en", keys.hasNext() ? t.optString(keys.next()) : ""));
		}
		return v == null || v == JSONObject.NULL ? "" : v.toString();
	}

	// ---- time: stored as "yyyy-MM-dd HH:mm[:ss]" in the server's time zone, "t" in epoch
	// seconds, or "minutes_ago" counted from the seed's loading

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	static long time(String s) {
		String pattern = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
		try {
			return new SimpleDateFormat(pattern).parse(s).getTime() / 1000L;
		} catch (ParseException e) {
			throw new ApiError(1, "Bad date: " + s);
		}
	}

	static String format(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(seconds * 1000L);
	}

	long t(JSONObject o) {
		if (o.has("t")) {
			return o.optLong("t");
		}
		if (o.has("at")) {
			return time(o.optString("at"));
		}
		return loadTime - 60L * o.optLong("minutes_ago");
	}

	long secondsAgo(JSONObject o) {
		return Math.max(0, now() - t(o));
	}

	// ---- records as the app reads them

	/** The user record with this id; an unknown id is error 4. */
	JSONObject someone(int id) {
		JSONObject u = user(id);
		if (u == null) {
			throw new ApiError(4, "No such person");
		}
		return u;
	}

	/** One page of people sorted by last and first name. */
	JSONArray persons(List<JSONObject> users, int page, int limit, int viewerId) {
		users.sort(Comparator.comparing((JSONObject u) -> u.optString("last_name").toLowerCase())
				.thenComparing(u -> u.optString("first_name").toLowerCase()));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject u : users) {
			out.add(person(u, viewerId));
		}
		return page(out, page, limit);
	}

	/** person_type as the app's lists sort it: 1 speaker (2 featured speaker), 3 delegate, 0 attendee. */
	static int typeCode(String type) {
		return type.equals("speaker") ? 1 : type.equals("featured") ? 2 : type.equals("delegate") ? 3 : 0;
	}

	static String name(JSONObject u) {
		return (u.optString("first_name") + " " + u.optString("last_name")).trim();
	}

	/** A person; e-mail and phone only when public or when it is the viewer's own record. */
	JSONObject person(JSONObject u, int viewerId) {
		boolean self = u.optInt("id") == viewerId;
		return obj("person_id", u.optInt("id"), "person_first_name", u.optString("first_name"),
				"person_last_name", u.optString("last_name"), "person_position", tx(u, "position"),
				"person_company_name", u.optString("company"), "person_description", tx(u, "description"),
				"person_type", typeCode(u.optString("type")),
				"person_email", self || u.optInt("is_email_public") == 1 ? u.optString("email") : "",
				"person_phone", self || u.optInt("is_phone_public") == 1 ? u.optString("phone") : "",
				"person_age", u.optInt("age"), "image_timestamp", u.optInt("image_timestamp"),
				"is_avatar_set", u.optInt("avatar"), "tags", arr(u, "tags"),
				"is_email_public", u.optInt("is_email_public"), "is_phone_public", u.optInt("is_phone_public"),
				"is_privatemsg_public", u.optInt("is_privatemsg_public", 1),
				"is_password_set", u.optString("password_sha1").length() > 0 ? 1 : 0);
	}

	/** The full profile: a person plus the event's tags to choose from. */
	JSONObject profile(JSONObject u, JSONObject ev, int viewerId) {
		JSONObject p = person(u, viewerId);
		put(p, "default_tags", ev == null ? new JSONArray() : arr(ev, "tags"));
		return p;
	}

	JSONObject place(JSONObject p) {
		return obj("place_id", p.optInt("id"), "place_name", tx(p, "name"), "place_description", tx(p, "description"),
				"place_address", p.optString("address"), "place_lat", p.optString("lat"), "place_lon", p.optString("lon"),
				"place_email", p.optString("email"), "place_phone", p.optString("phone"), "place_url", p.optString("url"),
				"timestamp", p.optInt("timestamp"), "category_id", p.optInt("category_id"));
	}

	JSONArray places(JSONObject ev, JSONArray ids) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject p = byId(arr(ev, "places"), ids.optInt(i));
			if (p != null) {
				out.put(place(p));
			}
		}
		return out;
	}

	/**
	 * The event-info object of getEventInfo; with sponsorIds set, only those sponsors are listed
	 * and empty groups are left out (the schedule/category/<id> form). A group's group_param is the
	 * kind that the event-info sponsor screens filter the "sponsors" groups by: 0 sponsors, 1 exhibitors.
	 * The speakers are those of the category's sessions (of all sessions for categoryId 0).
	 */
	JSONObject info(JSONObject ev, String title, String details, String placesInfo, JSONArray placeIds,
			String contactInfo, JSONArray contactIds, Set<Integer> sponsorIds, int categoryId, int viewerId) {
		JSONObject info = sub(ev, "info");
		JSONArray contacts = new JSONArray();
		for (int i = 0; i < contactIds.length(); i++) {
			JSONObject c = byId(arr(ev, "contacts"), contactIds.optInt(i));
			if (c != null) {
				contacts.put(obj("contact_id", c.optInt("id"), "contact_name", tx(c, "name"),
						"contact_email", c.optString("email"), "contact_phone", c.optString("phone"),
						"timestamp", c.optInt("timestamp"), "contact_description", tx(c, "description")));
			}
		}
		JSONObject data = obj("about", obj("title", title, "details", details),
				"directions", obj("places_info", placesInfo, "places", places(ev, placeIds)),
				"contacts", obj("contact_info", contactInfo, "contacts", contacts));
		JSONArray speakers = new JSONArray();
		for (JSONObject u : list(arr(seed, "users"))) {
			boolean speaks = false;
			for (JSONObject session : list(arr(ev, "sessions"))) {
				speaks |= has(arr(session, "speakers"), u.optInt("id"))
						&& (categoryId == 0 || session.optInt("category_id") == categoryId);
			}
			if (speaks) {
				speakers.put(person(u, viewerId));
			}
		}
		put(data, "speakers", speakers);
		for (String kind : new String[] { "sponsors", "exhibitors", "shoppingn", "shoppingc" }) {
			JSONArray groups = new JSONArray();
			for (JSONObject g : list(arr(info, kind))) {
				JSONArray members = new JSONArray();
				JSONArray ids = arr(g, "list");
				for (int i = 0; i < ids.length(); i++) {
					JSONObject s = byId(arr(ev, "sponsors"), ids.optInt(i));
					if (s != null && (sponsorIds == null || sponsorIds.contains(s.optInt("id")))) {
						members.put(sponsor(s, viewerId));
					}
				}
				if (sponsorIds == null || members.length() > 0) {
					groups.put(obj("name", tx(g, "name"), "group_param", g.optInt("group_param"), "list", members));
				}
			}
			put(data, kind, groups);
		}
		return data;
	}

	private JSONObject sponsor(JSONObject s, int viewerId) {
		JSONArray people = new JSONArray();
		JSONArray ids = arr(s, "people");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject u = user(ids.optInt(i));
			if (u != null) {
				people.put(person(u, viewerId));
			}
		}
		return obj("sponsor_id", s.optInt("id"), "timestamp", s.optInt("timestamp"), "sponsor_name", tx(s, "name"),
				"sponsor_description", tx(s, "description"), "sponsor_email", s.optString("email"),
				"sponsor_phone", s.optString("phone"), "sponsor_url", s.optString("url"),
				"sponsor_is_main", s.optInt("is_main"), "people_groups", people);
	}

	/** One entry of the config's events_list (getConfig). */
	JSONObject eventEntry(JSONObject ev, String base) {
		int id = ev.optInt("id");
		JSONObject menu = sub(ev, "menu");
		JSONArray modules = new JSONArray();
		for (JSONObject m : list(arr(menu, "modules"))) {
			modules.put(obj("id", m.optInt("id"), "title", tx(m, "title")));
		}
		JSONArray groups = new JSONArray();
		for (JSONObject g : list(arr(ev, "places_groups"))) {
			groups.put(obj("id", g.optInt("id"), "name", tx(g, "name")));
		}
		JSONArray pages = new JSONArray();
		for (JSONObject p : list(arr(ev, "pages"))) {
			pages.put(obj("id", p.optInt("id"), "name", tx(p, "title"), "body", base + "/pages/" + id + "/" + p.optInt("id")));
		}
		JSONArray categories = new JSONArray();
		for (JSONObject c : list(arr(ev, "categories"))) {
			categories.put(obj("id", c.optInt("id"), "name", tx(c, "name"), "color", obj("rgb", sub(c, "color"))));
		}
		JSONObject social = sub(ev, "social");
		JSONObject urls = new JSONObject();
		for (String wall : new String[] { "facebook", "starpin", "twitter" }) {
			put(urls, wall, social.has(wall) ? base + "/social/" + id + "/" + wall : "");
		}
		return obj("id", id, "version", ev.optInt("version", 1), "token", ev.optString("token"),
				"api_version", ev.optString("api_version", "v2"), "title", tx(ev, "title"),
				"event_type", ev.optInt("event_type", 1), "color", obj("rgb", sub(ev, "color")),
				"usepin", ev.optInt("usepin"), "menu", obj("title", tx(menu, "title"),
						"icon_timestamp", menu.optInt("icon_timestamp"), "modules", modules),
				"places_groups", groups, "pages", pages, "stream_urls", urls,
				"social", obj("twitter_tag", social.optString("twitter_tag")), "categories", categories,
				"start_date", ev.optString("start_date"), "place", tx(ev, "place"));
	}
}
