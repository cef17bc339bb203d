package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host's part: starts the app in Robolectric (see LaunchScreen) and prints the screen it lands
 * on. The backend stand-in must be running at -Dbackend.url (default http://127.0.0.1:8080/api).
 */
public class Launcher {
	public static void main(String[] args) {
		if (System.getProperty("backend.url") == null) {
			System.setProperty("backend.url", "http://127.0.0.1:8080/api");
		}
		Result result = new JUnitCore().run(LaunchScreen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
