package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as the app sends it: the path after /api/<version>, the query string, the body
 * (form-encoded, multipart with files, or a JSON object) and the headers Authorization
 * ("Basic <USER_TOKEN>"), X-Event-Token and X-Event-Lang.
 */
final class Req {

	final String method;
	/** "v2", "all", or null for a path outside /api. */
	final String ver;
	final List<String> path = new ArrayList<String>();
	/** The segments that a route's "*" matched, in order. */
	final List<String> vars = new ArrayList<String>();
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	JSONObject json;
	final String userToken, eventToken, lang;

	private final Store store;
	private JSONObject ev;

	Req(HttpExchange ex, Store store) throws IOException {
		this.store = store;
		method = ex.getRequestMethod().toUpperCase();
		for (String s : ex.getRequestURI().getRawPath().split("/")) {
			if (s.length() > 0) {
				path.add(decode(s));
			}
		}
		if (path.size() >= 2 && path.get(0).equals("api")) {
			ver = path.get(1);
			path.subList(0, 2).clear();
		} else {
			ver = null;
		}
		String auth = header(ex, "Authorization").trim();
		userToken = auth.regionMatches(true, 0, "Basic", 0, 5) ? auth.substring(5).trim() : auth;
		eventToken = header(ex, "X-Event-Token").trim();
		String l = header(ex, "X-Event-Lang").trim();
		lang = l.length() > 0 ? l.toLowerCase() : "en";

		byte[] body = ex.getRequestBody().readAllBytes();
		String type = header(ex, "Content-Type");
		if (type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find()) {
				multipart(body, m.group(1));
			}
		} else if (body.length > 0) {
			String s = new String(body, StandardCharsets.UTF_8).trim();
			if (s.startsWith("{")) {
				json = Store.parse(s);
			} else {
				formInto(s, params);
			}
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			Map<String, String> q = new HashMap<String, String>();
			formInto(query, q);
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (!params.containsKey(e.getKey())) {
					params.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v.trim();
	}

	int i(String name, int def) {
		try {
			return Integer.parseInt(p(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A parameter that must be there. */
	String need(String name) {
		String v = p(name);
		if (v.length() == 0) {
			throw new ApiError(1, "Missing parameter: " + name);
		}
		return v;
	}

	int var(int index) {
		try {
			return Integer.parseInt(vars.get(index));
		} catch (NumberFormatException e) {
			throw new ApiError(1, "Not a number: " + vars.get(index));
		}
	}

	/** The event that X-Event-Token names; an unknown token is error 3, as the app reads it. */
	JSONObject ev() {
		if (ev == null) {
			ev = store.eventByToken(eventToken);
			if (ev == null) {
				throw new ApiError(3, "Unknown event token");
			}
		}
		return ev;
	}

	/** The signed-in user, or null for a guest; a token the server never issued is error 3. */
	JSONObject user() {
		if (userToken.length() == 0 || userToken.equals("null")) {
			return null;
		}
		JSONObject u = store.userByToken(userToken);
		if (u == null) {
			throw new ApiError(3, "Your session has expired, please sign in again");
		}
		return u;
	}

	/** The signed-in user; a guest gets error 2. */
	JSONObject me() {
		JSONObject u = user();
		if (u == null) {
			throw new ApiError(2, "Please sign in first");
		}
		return u;
	}

	int myId() {
		JSONObject u = user();
		return u == null ? 0 : u.optInt("id");
	}

	private static void formInto(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private void multipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			if (name != null) {
				if (filename != null) {
					files.put(name, content);
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
