package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend (NetworkUtils.BASE_URL): a small HTTP server on 127.0.0.1 that
 * serves the /api/<version>/... paths the app builds and answers in the JSON that JSonParser reads,
 * {"success": 1, "data": ...} or the error form of ApiError. Every answer is computed from an
 * in-memory store loaded from one seed file (system property backend.seed, default
 * stubs/backend-seed.json). Besides the API it serves an RSS feed (/rss), the social wall pages
 * (/social/<event>/<wall>) and the content pages (/pages/<event>/<page>) as plain HTML.
 * Requests are handled one at a time.
 */
public class BackendServer {

	/** Computes one answer; the result becomes "data", or is sent as is when it is a Raw. */
	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A non-JSON answer (the RSS feed, an HTML page). */
	static final class Raw {
		final String type, body;

		Raw(String type, String body) {
			this.type = type;
			this.body = body;
		}
	}

	private static final class Route {
		final boolean api;
		final String method;
		final String[] parts;
		final Handler handler;

		Route(boolean api, String method, String pattern, Handler handler) {
			this.api = api;
			this.method = method;
			this.parts = pattern.split("/");
			this.handler = handler;
		}

		boolean matches(Req r) {
			if ((r.ver != null) != api || !(method.equals("*") || method.equals(r.method))
					|| parts.length != r.path.size()) {
				return false;
			}
			r.vars.clear();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals("*")) {
					r.vars.add(r.path.get(i));
				} else if (!parts[i].equals(r.path.get(i))) {
					return false;
				}
			}
			return true;
		}
	}

	private final HttpServer http;
	private final List<Route> routes = new ArrayList<Route>();
	final Store store;

	private BackendServer(HttpServer http) {
		this.http = http;
		this.store = new Store(System.getProperty("backend.seed", "stubs/backend-seed.json"));
		new Api(this).register();
		new Sessions(this).register();
		new Content(this).register();
	}

	/** Starts the server on 127.0.0.1; port 0 takes any free port. */
	public static BackendServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			final BackendServer server = new BackendServer(http);
			http.createContext("/", server::serve);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The base URL to put in -Dbackend.url, e.g. http://127.0.0.1:8080/api. */
	public String url() {
		return base() + "/api";
	}

	String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The store's data as the requests left it (the seed file's tree), for tests to look into. */
	public synchronized JSONObject data() {
		return store.seed;
	}

	/** Drops everything the requests changed and reloads the seed file. */
	public synchronized void reset() {
		store.load();
	}

	void on(String method, String pattern, Handler handler) {
		routes.add(new Route(true, method, pattern, handler));
	}

	void page(String pattern, Handler handler) {
		routes.add(new Route(false, "GET", pattern, handler));
	}

	private void serve(HttpExchange ex) throws IOException {
		String type = "application/json; charset=utf-8";
		int status = 200;
		String body;
		try {
			Object result;
			synchronized (this) {
				Req r = new Req(ex, store);
				store.lang = r.lang;
				result = dispatch(r);
			}
			if (result instanceof Raw) {
				type = ((Raw) result).type;
				body = ((Raw) result).body;
			} else if (result instanceof JSONObject && ((JSONObject) result).has("success")) {
				body = result.toString();
			} else {
				body = Store.obj("success", 1, "data", result == null ? JSONObject.NULL : result).toString();
			}
		} catch (ApiError e) {
			status = e.code == 4 && e.getMessage().startsWith("No such service") ? 404 : 200;
			body = error(e.code, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = error(1, "Server error: " + e);
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object dispatch(Req r) throws Exception {
		for (Route route : routes) {
			if (route.matches(r)) {
				return route.handler.handle(r);
			}
		}
		throw new ApiError(4, "No such service: " + r.method + " " + String.join("/", r.path));
	}

	static String error(int code, String message) {
		return Store.obj("success", 0, "error", Store.obj("message", message, "code", code)).toString();
	}

	/** Starts the server on the port given (default 8080) and prints its base URL. */
	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in running at " + server.url() + " (seed "
				+ System.getProperty("backend.seed", "stubs/backend-seed.json") + ")");
		System.out.println("Point the app at it with -Dbackend.url=" + server.url());
	}
}
