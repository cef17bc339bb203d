package backend;

import static backend.Store.arr;
import static backend.Store.has;
import static backend.Store.list;
import static backend.Store.now;
import static backend.Store.obj;
import static backend.Store.page;
import static backend.Store.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The account and people services: PIN, sign-in and sign-up (the app sends the SHA-1 hex of the
 * password), Facebook and LinkedIn sign-in, profile, photo and password, people lists and search,
 * and private messages.
 */
final class Api {

	private static final String TAG_SEPARATOR = "!SPRTR!";

	private final BackendServer server;
	private final Store st;

	Api(BackendServer server) {
		this.server = server;
		this.st = server.store;
	}

	void register() {
		BackendServer s = server;
		// SplashActivity asks with POST, and with GET when it retries after a connection error
		s.on("*", "auth/usepin", r -> obj("use", r.ev().optInt("usepin")));
		s.on("POST", "auth/pin", this::pin);
		s.on("POST", "auth/signin", this::signIn);
		s.on("POST", "auth/signup", this::signUp);
		s.on("POST", "auth/connect/facebook", r -> connect(r, "facebook", r.need("token")));
		s.on("POST", "auth/connect/linkedin", r -> connect(r, "linkedin", r.need("oauth_token")));
		s.on("GET", "people/profile", r -> st.profile(r.me(), r.ev(), r.myId()));
		s.on("POST", "people/profile", this::saveProfile);
		s.on("DELETE", "people/profile/avatar", this::deleteAvatar);
		s.on("GET", "people/profile/*", r -> st.profile(st.someone(r.var(0)), r.ev(), r.myId()));
		s.on("GET", "people/details/*", r -> st.person(st.someone(r.var(0)), r.myId()));
		s.on("POST", "people/passwd/remind", this::remind);
		s.on("POST", "people/passwd/set", r -> setPassword(r.me(), r.need("password")));
		s.on("POST", "people/passwd/change", this::changePassword);
		s.on("GET", "people", this::people);
		s.on("GET", "people/search", this::search);
		s.on("GET", "messages", this::conversations);
		s.on("GET", "messages/*", this::messages);
		s.on("POST", "messages/*", this::send);
	}

	// ---- access

	private static JSONObject pinRecord(JSONObject ev, String pin) {
		for (JSONObject p : list(arr(ev, "pins"))) {
			if (p.optString("pin").equals(pin)) {
				return p;
			}
		}
		return null;
	}

	/** data.used is 1 when the PIN already belongs to an account (then only sign-in is offered). */
	private Object pin(Req r) {
		JSONObject pin = pinRecord(r.ev(), r.need("pin"));
		if (pin == null) {
			throw new ApiError(5, "Wrong PIN");
		}
		return obj("used", !pin.optBoolean("shared") && pin.has("used_by") ? 1 : 0);
	}

	/**
	 * When the event uses PINs, the request's PIN must be known and not taken by another account; a
	 * personal PIN is then taken by this account (claim).
	 */
	private static JSONObject checkPin(Req r, JSONObject ev, JSONObject user) {
		if (ev.optInt("usepin") != 1) {
			return null;
		}
		JSONObject pin = pinRecord(ev, r.p("pin"));
		if (pin == null) {
			throw new ApiError(5, "Wrong PIN");
		}
		if (!pin.optBoolean("shared") && pin.has("used_by")
				&& (user == null || pin.optInt("used_by") != user.optInt("id"))) {
			throw new ApiError(5, "This PIN has already been used");
		}
		return pin;
	}

	private static void claim(JSONObject pin, JSONObject user) {
		if (pin != null && !pin.optBoolean("shared")) {
			put(pin, "used_by", user.optInt("id"));
		}
	}

	private JSONObject signData(JSONObject u) {
		return obj("id", u.optInt("id"), "token", st.issueToken(u));
	}

	/** auth/signin; under /api/all/ it signs in to the client and also lists its events. */
	private Object signIn(Req r) {
		JSONObject u = st.userBy("email", r.need("email"));
		String hash = sha1(r.need("password"));
		if (u == null || !u.optString("password_sha1").equalsIgnoreCase(hash)) {
			throw new ApiError(5, "Wrong e-mail or password");
		}
		if ("all".equals(r.ver)) {
			JSONArray events = new JSONArray();
			for (JSONObject ev : list(arr(st.seed, "events"))) {
				events.put(st.eventEntry(ev, server.base()));
			}
			JSONObject data = signData(u);
			put(data, "events_list", events);
			return data;
		}
		claim(checkPin(r, r.ev(), u), u);
		return signData(u);
	}

	private Object signUp(Req r) {
		JSONObject ev = r.ev();
		String first = r.need("first_name"), last = r.need("last_name"), email = email(r.need("email"));
		String hash = sha1(r.need("password"));
		if (st.userBy("email", email) != null) {
			throw new ApiError(5, "This e-mail is already registered");
		}
		JSONObject pin = checkPin(r, ev, null);
		JSONObject u = newUser(first, last, email);
		put(u, "password_sha1", hash.toLowerCase());
		claim(pin, u);
		return signData(u);
	}

	/** Facebook or LinkedIn: the network's token names the account; an unknown one makes a new one. */
	private Object connect(Req r, String network, String token) {
		JSONObject u = st.userBy(network, token);
		JSONObject pin = checkPin(r, r.ev(), u);
		if (u == null) {
			u = newUser("", "", "");
			put(u, network, token);
		}
		claim(pin, u);
		return signData(u);
	}

	private JSONObject newUser(String first, String last, String email) {
		JSONObject u = obj("id", st.newId(), "first_name", first, "last_name", last, "email", email,
				"type", "attendee", "tags", new JSONArray(), "is_privatemsg_public", 1);
		arr(st.seed, "users").put(u);
		return u;
	}

	private static String sha1(String hash) {
		if (!hash.matches("[0-9a-fA-F]{40}")) {
			throw new ApiError(1, "The password must be sent as its SHA-1 hash");
		}
		return hash;
	}

	private static String email(String email) {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new ApiError(1, "Please enter a valid e-mail address");
		}
		return email;
	}

	// ---- profile and password

	/** Saves the fields sent (form or multipart); a multipart "avatar" file sets the photo. */
	private Object saveProfile(Req r) {
		JSONObject u = r.me(), ev = r.ev();
		String[][] fields = { { "first_name", "first_name" }, { "last_name", "last_name" }, { "position", "position" },
				{ "company_name", "company" }, { "phone", "phone" }, { "description", "description" }, { "email", "email" } };
		for (String[] f : fields) {
			if (r.params.containsKey(f[0])) {
				String v = r.p(f[0]);
				if (v.length() == 0 && (f[0].endsWith("_name") && !f[0].startsWith("company") || f[0].equals("email"))) {
					throw new ApiError(1, "Missing parameter: " + f[0]);
				}
				if (f[0].equals("email")) {
					JSONObject other = st.userBy("email", email(v));
					if (other != null && other != u) {
						throw new ApiError(5, "This e-mail is already registered");
					}
				}
				put(u, f[1], v);
			}
		}
		for (String flag : new String[] { "is_email_public", "is_phone_public", "is_privatemsg_public" }) {
			if (r.params.containsKey(flag)) {
				put(u, flag, r.i(flag, 0) == 1 ? 1 : 0);
			}
		}
		if (r.params.containsKey("person_age")) {
			put(u, "age", Math.max(0, r.i("person_age", 0)));
		}
		if (r.params.containsKey("tags")) {
			JSONArray tags = new JSONArray();
			for (String t : r.p("tags").split(TAG_SEPARATOR)) {
				if (t.trim().length() > 0 && !tags.toString().contains(JSONObject.quote(t.trim()))) {
					tags.put(t.trim());
				}
			}
			put(u, "tags", tags);
		}
		byte[] avatar = r.files.get("avatar");
		if (avatar != null && avatar.length > 0) {
			put(u, "avatar", 1);
			put(u, "avatar_bytes", avatar.length);
			put(u, "image_timestamp", (int) now());
		}
		put(ev, "people_version", ev.optInt("people_version", 1) + 1);
		return st.profile(u, ev, u.optInt("id"));
	}

	private Object deleteAvatar(Req r) {
		JSONObject u = r.me();
		put(u, "avatar", 0);
		u.remove("avatar_bytes");
		put(u, "image_timestamp", (int) now());
		return st.profile(u, r.ev(), u.optInt("id"));
	}

	/** Records a reminder for the account (the stand-in sends no mail). */
	private Object remind(Req r) {
		JSONObject u = st.userBy("email", r.need("email"));
		if (u == null) {
			throw new ApiError(4, "There is no account with this e-mail");
		}
		put(u, "reminders", u.optInt("reminders") + 1);
		return obj("email", u.optString("email"), "reminders", u.optInt("reminders"));
	}

	private Object setPassword(JSONObject u, String hash) {
		put(u, "password_sha1", sha1(hash).toLowerCase());
		return obj("id", u.optInt("id"), "is_password_set", 1);
	}

	private Object changePassword(Req r) {
		JSONObject u = r.me();
		if (!u.optString("password_sha1").equalsIgnoreCase(sha1(r.need("old_password")))) {
			throw new ApiError(5, "The old password is wrong");
		}
		return setPassword(u, r.need("new_password"));
	}

	// ---- people

	/** people?page=&limit=&person_type=attendee|speaker|delegate */
	private Object people(Req r) {
		r.ev();
		String type = r.p("person_type");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject u : list(arr(st.seed, "users"))) {
			if (type.length() == 0 || u.optString("type").equals(type)) {
				found.add(u);
			}
		}
		return st.persons(found, r.i("page", 1), r.i("limit", 10), r.myId());
	}

	/** people/search?text=&limit=: every word must occur in the name, company, position, description or tags. */
	private Object search(Req r) {
		r.ev();
		String[] words = r.p("text").toLowerCase().split("\\s+");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject u : list(arr(st.seed, "users"))) {
			String hay = (Store.name(u) + " " + u.optString("company") + " " + st.tx(u, "position") + " "
					+ st.tx(u, "description") + " " + arr(u, "tags").toString()).toLowerCase();
			boolean all = true;
			for (String w : words) {
				all &= hay.contains(w);
			}
			if (all) {
				found.add(u);
			}
		}
		return st.persons(found, 1, r.i("limit", 10), r.myId());
	}

	// ---- private messages: stored per event, one conversation per pair of people

	/** messages?limit=&page=: one row per conversation, the latest first; status 1 = unread. */
	private Object conversations(Req r) {
		int me = r.me().optInt("id");
		List<JSONObject> msgs = list(arr(r.ev(), "messages"));
		msgs.sort(Comparator.comparingLong(st::t));
		Map<Integer, JSONObject> last = new LinkedHashMap<Integer, JSONObject>();
		Set<Integer> unread = new HashSet<Integer>();
		for (JSONObject m : msgs) {
			if (m.optInt("from") == me || m.optInt("to") == me) {
				int other = m.optInt("from") == me ? m.optInt("to") : m.optInt("from");
				last.remove(other);
				last.put(other, m);
				if (m.optInt("to") == me && !m.optBoolean("read")) {
					unread.add(other);
				}
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<Integer, JSONObject> e : last.entrySet()) {
			JSONObject m = e.getValue();
			rows.add(0, obj("secondsago", st.secondsAgo(m), "status", unread.contains(e.getKey()) ? 1 : 0,
					"message", m.optString("message"), "with", st.person(st.someone(e.getKey()), me)));
		}
		return page(rows, r.i("page", 1), r.i("limit", 20));
	}

	/** messages/<person>/?limit=&older_than=: the latest messages (before older_than), oldest first; marks them read. */
	private Object messages(Req r) {
		int me = r.me().optInt("id"), other = st.someone(r.var(0)).optInt("id");
		List<JSONObject> thread = new ArrayList<JSONObject>();
		for (JSONObject m : list(arr(r.ev(), "messages"))) {
			boolean between = m.optInt("from") == me && m.optInt("to") == other
					|| m.optInt("from") == other && m.optInt("to") == me;
			if (between && m.optInt("id") < r.i("older_than", Integer.MAX_VALUE)) {
				thread.add(m);
			}
		}
		thread.sort(Comparator.comparingLong(st::t).thenComparingInt(m -> m.optInt("id")));
		JSONArray out = new JSONArray();
		for (JSONObject m : thread.subList(Math.max(0, thread.size() - r.i("limit", 20)), thread.size())) {
			if (m.optInt("to") == me) {
				put(m, "read", true);
			}
			out.put(obj("id", m.optInt("id"), "secondsago", st.secondsAgo(m), "tome", m.optInt("to") == me ? 1 : 0,
					"message", m.optString("message")));
		}
		return out;
	}

	private Object send(Req r) {
		int me = r.me().optInt("id");
		JSONObject to = st.someone(r.var(0));
		String text = r.p("message");
		if (text.length() == 0) {
			throw new ApiError(1, "The message is empty");
		}
		if (to.optInt("id") == me) {
			throw new ApiError(1, "You cannot write to yourself");
		}
		if (to.optInt("is_privatemsg_public", 1) != 1) {
			throw new ApiError(5, "This person does not accept private messages");
		}
		JSONObject m = obj("id", st.newId(), "from", me, "to", to.optInt("id"), "message", text, "read", false, "t", now());
		arr(r.ev(), "messages").put(m);
		return obj("id", m.optInt("id"));
	}
}
