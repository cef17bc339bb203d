package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.fragment.ForumFragment;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.util.SettingsDialog;
import com.talnomex.vr.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per test JVM (NetworkUtils reads backend.url once),
 * reset to its seed and with the app's preferences cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		if (backend == null) {
			backend = BackendServer.start(0);
			System.setProperty("backend.url", backend.url());
		}
	}

	@Before
	public void resetState() {
		backend.reset();
		PreferencesUtil.clearPreferences();
		App.setFeedback(null); // a static kept across tests: one test's feedback is not the next one's
		PeopleFragment.searchEnabled = MeetingFragment.searchEnabled = ForumFragment.searchEnabled = false; // as in a new process
	}

	/** Runs the main looper (and its delayed messages) until the condition holds, up to 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for the next activity that the given one starts and returns its intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Signs in at the backend as SignInActivity does and stores the user as it does. */
	protected static void signIn(String email, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", "6666");
		params.put("email", email);
		params.put("password", Sha1.getHash(password));
		JSONObject data = new JSONObject(new String(WebServiceClient.doPost(NetworkUtils.SIGNIN_SERVICE, params), "UTF-8"))
				.getJSONObject("data");
		PreferencesUtil.putInt("USER_ID", data.getInt("id"));
		PreferencesUtil.putString("USER_TOKEN", data.getString("token"));
	}

	/** Starts the app at SplashActivity and returns the main screen it hands on to (set up). */
	protected static MainActivity launchMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
		idle();
		return main;
	}

	/** Clicks the side menu's row with the given label and returns the screen it shows. */
	protected static Fragment openMenuRow(MainActivity main, int label) throws Exception {
		return openMenuRow(main, main.getString(label));
	}

	/** The same for a row named by the event's config. */
	protected static Fragment openMenuRow(MainActivity main, String label) throws Exception {
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame);
		int row = 0;
		while (!menu.adapter.getItem(row).tag.equals(label)) {
			row++;
		}
		menu.onListItemClick(menu.getListView(), null, row, 0);
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/**
	 * Starts over at the event list (StartActivity), taps the event in the given row, which stores
	 * the event's menu, place groups and pages, and returns the main screen that the splash screen
	 * then leads to (sign in first).
	 */
	protected static MainActivity launchMainFromEventList(int row) throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		final ListView events = (ListView) start.findViewById(R.id.start_events);
		waitUntil(() -> events.getAdapter().getCount() > row);
		events.getAdapter().getView(row, null, events).performClick();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, nextStarted(start)).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
		idle();
		return main;
	}

	/** Starts the app at SplashActivity, enters the PIN on PinActivity and returns the WelcomeActivity it leads to. */
	protected static WelcomeActivity launchWelcome(String pin) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		PinActivity pinScreen = Robolectric.buildActivity(PinActivity.class, nextStarted(splash)).setup().get();
		typePin(pinScreen, pin);
		return Robolectric.buildActivity(WelcomeActivity.class, nextStarted(pinScreen)).setup().get();
	}

	/** Types the four digits into PinActivity's fields; the fourth sends them. */
	protected static void typePin(PinActivity pinScreen, String pin) {
		int[] fields = { R.id.viewpager, R.id.pager_title_strip, R.id.places_info_container, R.id.event_info_directions_text };
		for (int i = 0; i < 4; i++) {
			((EditText) pinScreen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
		}
	}

	/** Opens the SettingsDialog from the main screen's menu (its user-settings button). */
	protected static SettingsDialog openSettings(MainActivity main) {
		main.findViewById(R.id.element_schedule_row_download).performClick();
		return (SettingsDialog) ShadowDialog.getLatestDialog();
	}

	/** Selects an item of an ActionBarSherlock options menu (native mode) as a tap would. */
	protected static void selectMenuItem(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** Holds back the next background request; it runs when the returned task does. Later ones run at once. */
	protected static Runnable holdNextRequest() {
		final Runnable[] held = new Runnable[1];
		ShadowPausedAsyncTask.overrideExecutor(request -> {
			if (held[0] == null) held[0] = request; else request.run();
		});
		return () -> held[0].run();
	}

	/** Lets pending background calls answer and the main looper run them (about one second). */
	protected static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
