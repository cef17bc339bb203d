/*
 * Shows the sign-in choices for a PIN and runs a two-step server login for Facebook. A token from
 * the Facebook session, or from FacebookLoginCallback, reaches sendFacebookData, which posts it
 * together with the PIN. WebServiceCallback stores the returned user id and token and then
 * requests the profile. WebServiceCallbackProfile stores the profile, then opens an email or
 * profile-edit screen and finishes. The other buttons open account screens with request code 221.
 * The session callback must be attached in onStart, and activity results must be forwarded in
 * onActivityResult, for the login to complete.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.facebook.Session;
import com.facebook.SessionState;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends SherlockActivity {

	/**
	 * The PIN is forwarded to every child screen and posted with the Facebook token; a fixed
	 * fallback is used when the launching intent has no pin extra.
	 */
	String pin;
	/**
	 * This overlay fades in while a Facebook session opens and is hidden by SessionStatusCallback
	 * once the state leaves OPENING.
	 */
	View fade;
	int result;
	String facebookToken;
	AlertDialog dialog;
	WarningDialog warningDialog;
	/**
	 * The progress dialog is shared by sendFacebookData and both callbacks: it is shown before the
	 * post, dismissed on the first response or error, and reshown on retry.
	 */
	ProgressDialog progressDialog;

	/**
	 * A single instance is kept so that onStart and onStop add and remove the same object on the
	 * active session.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Extra-large screens may rotate freely; every other size is locked to portrait.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme is set before super.onCreate and setContentView so that the inflated views
		// pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_dialog_singlechoice_material);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.jalvito_menu));

		// The Up arrow is shown only when the caller passes showBack as true; a missing extra
		// counts as false.
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("showBack")
				&& getIntent().getExtras().getBoolean("showBack") == true) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		}

		getSupportActionBar().setTitle(R.string.type_in_title);
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		if (this.getIntent().hasExtra("pin")) {
			this.pin = this.getIntent().getStringExtra("pin");

		} else {
			this.pin = "6666";

		}

		// This defaults to 0 when the extra is absent, which leaves every button visible; a value
		// of 1 hides the create-account button at the end of initGui.
		this.result = getIntent().getIntExtra("result", 0);

		this.initGui();

	}

	private void initGui() {

		TextView text;

		text = ((TextView) findViewById(R.id.element_schedule_row_title));
		text.setText(StringManager.getString(this, "thank_you_for_attending"));

		Button buttonLinkedin = ((Button) findViewById(R.id.pin4));
		Button buttonFacebook = ((Button) findViewById(R.id.pin3));

		Button buttonOk = ((Button) findViewById(R.id.pin_ok));
		Button buttonInfo = ((Button) findViewById(R.id.directions_info_image));
		Button buttonEnter = ((Button) findViewById(R.id.fragment_container));

		fade = findViewById(R.id.button_yes);

		// This skips sign-in, goes straight to MainActivity and removes this screen from the back
		// stack.
		buttonEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				WelcomeActivity.this.startActivity(new Intent(
						WelcomeActivity.this, MainActivity.class));
				WelcomeActivity.this.finish();

			}
		});

		buttonFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				fade = findViewById(R.id.button_yes);

				// The overlay fades from transparent to 0.6 opacity over 500 ms. Fill-after holds
				// it at 0.6 until SessionStatusCallback clears the animation.
				AlphaAnimation fade_in = new AlphaAnimation(0.0f, 0.6f);
				fade_in.setDuration(500);
				fade_in.setFillAfter(true);

				fade.startAnimation(fade_in);

				fade.setVisibility(View.VISIBLE);

				// Only the email permission is requested, and statusCallback receives each state
				// change of the new session.
				Session.OpenRequest openRequest = new Session.OpenRequest(
						WelcomeActivity.this)
						.setPermissions(Arrays.asList("email"))
						.setCallback(statusCallback);

				// A fresh session replaces any active one, so the later getActiveSession lookups
				// in onStart, onStop, onActivityResult and the profile callback all find this one.
				Session session = new Session.Builder(WelcomeActivity.this).build();
				Session.setActiveSession(session);
				session.openForRead(openRequest);

			}
		});

		buttonLinkedin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three account screens share request code 221. If any of them returns 122,
				// onActivityResult closes this screen too. The caller's pos extra is forwarded, or
				// -1 when it is absent.
				Intent intent = new Intent(WelcomeActivity.this,
						LinkedInActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				WelcomeActivity.this.startActivityForResult(intent, 221);
			}
		});

		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,
						CreateAccountActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));

				WelcomeActivity.this.startActivityForResult(intent, 221);
			}
		});

		buttonInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,
						SignInActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));

				WelcomeActivity.this.startActivityForResult(intent, 221);

			}
		});

		// The create-account button is hidden with INVISIBLE, so it keeps its space in the layout.
		if (result == 1) {
			buttonOk.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow and this menu item both close the screen. Returning false leaves the
		// event unconsumed.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.action_menu_divider:
			finish();

			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is re-attached if a session outlived the stop, so its state changes reach
		// this screen again.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the callback keeps session state changes from reaching this activity while it
		// is stopped.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 221 plus result code 122 closes this screen as well; the session forwarding
		// below still runs.
		if (requestCode == 221 && resultCode == 122) {

			finish();

		}

		// The Facebook session needs this result to complete the login that openForRead started.
		if (data != null && Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			// Any state other than OPENING, whether success or failure, ends the wait, so the
			// overlay animation is cleared and the overlay removed.
			if (state != SessionState.OPENING) {
				fade.clearAnimation();
				fade.setVisibility(View.GONE);
			}

			// A failed login shows a warning but sends nothing to the server.
			if (state == SessionState.CLOSED_LOGIN_FAILED) {
				WarningDialog wDialog = new WarningDialog(
						WelcomeActivity.this,
						WelcomeActivity.this
								.getString(R.string.authorizing_pin), true,
						false);
				wDialog.show();
			}

			// An opened session hands its token to the same method that
			// FacebookLoginCallback.onSuccess uses.
			if (session.isOpened()) {
				sendFacebookData(session.getAccessToken());
			}
		}
	}

	/**
	 * Posts the PIN and the Facebook token to the connect service. The reply goes to a
	 * WebServiceCallback that holds the same url and params, so it can resend them on retry.
	 */
	public void sendFacebookData(String token) {
		String url = NetworkUtils.CONNECT_FB_SERVICE;

		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("token", token);

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage("Pobieranie danych...");
		WebServiceClient.doPost(url, params,
				new WebServiceCallback(url, params));
	}

	private class WebServiceCallback implements IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		Map<String, String> mParams;

		public WebServiceCallback(String url, Map<String, String> params) {
			this.url = url;
			mParams = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The sign data is parsed first. A null result only dismisses the progress dialog. A
			// non-null result that the parser marks invalid shows the authorization warning
			// instead of continuing.
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
			
			progressDialog.dismiss();
			
			System.err.println("result: " + result);

			if (result != null) {

				if (parser.isValid(response)) {
					// The user id and token are stored first, and the profile request starts only
					// after this valid sign-in.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());

					String url = NetworkUtils.PROFILE_SERVICE;

					WebServiceClient.doGet(url, new WebServiceCallbackProfile(
							url));

				} else {
					WarningDialog wDialog = new WarningDialog(
							WelcomeActivity.this,
							WelcomeActivity.this
									.getString(R.string.authorizing_pin), true,
							false);
					wDialog.show();

				}
			}

		}

		@Override
		public void onError(Exception exception) {
			// The OK button reshows the shared progress dialog and resends the same url and params
			// with a fresh callback, so a repeated failure lands here again.
			if (exception instanceof Exception) {
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(
						WelcomeActivity.this, "Error", true, true);
				dialog.show();

				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));

				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						WebServiceClient.doPost(url, mParams,
								new WebServiceCallback(url, mParams));
					}
				});
			}
		}
	}

	private class WebServiceCallbackProfile implements IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		boolean check = true;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The GCM token entry is removed whenever a profile arrives, before the new user
			// details are stored.
			Person result = parser.getPerson(response);

			PreferencesUtil.remove("GCM_TOKEN");

			// The name is first and last joined by a space. The company and position are converted
			// from HTML and joined with " / ", and the position part is omitted when empty, e.g.
			// company "X" with position "Y" gives "X / Y", while an empty position gives "X".
			PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
					+ result.getLastName());
			PreferencesUtil.putString(
					"USER_COMPANY",
					Html.fromHtml(result.getCompany())
							+ (TextUtils.isEmpty(result.getPosition()) ? ""
									: " / "
											+ Html.fromHtml(result
													.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());

			Toast.makeText(WelcomeActivity.this, R.string.show_on_map, Toast.LENGTH_SHORT).show();

			// The email-change screen receives "face" as from, the Facebook social type and the
			// forwarded pos, or -1 when absent.
			Intent intent = new Intent(WelcomeActivity.this,
					EmailChangeActivity.class);
			intent.putExtra("from", "face");
			intent.putExtra("socialType", EditProfileActivity.socialFacebook);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));

			// The Facebook session is closed and its cached token cleared before the next screen
			// starts and this one finishes.
			Session session = Session.getActiveSession();
			if (session != null && !session.isClosed())
				session.closeAndClearTokenInformation();

			WelcomeActivity.this.startActivity(intent);

			WelcomeActivity.this.finish();

		}

		@Override
		public void onError(Exception exception) {

			// The next step depends on whether an earlier successful fetch left a user name in
			// preferences.
			String name = PreferencesUtil.getString("USER_NAME");
			String company = PreferencesUtil.getString("USER_COMPANY");
			int timestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int id = PreferencesUtil.getInt("USER_ID");

			// With no stored name, a dialog offers two choices: retry the profile GET with a fresh
			// callback, or cancel and finish this screen.
			if (TextUtils.isEmpty(name)) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							WelcomeActivity.this, "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.great_thanks));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.edit_picture));

					dialog.setOkButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url,
									new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});

					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							WelcomeActivity.this.finish();
						}
					});
				}

			} else {

				// The stored values are written back unchanged, and the user goes to the profile
				// editor instead of the email screen; from is the integer 2 here, not a string.
				PreferencesUtil.putString("USER_NAME", name);
				PreferencesUtil.putString("USER_COMPANY", company);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", timestamp);
				PreferencesUtil.putInt("USER_ID", id);

				Toast.makeText(WelcomeActivity.this, R.string.show_on_map, Toast.LENGTH_SHORT).show();

				Intent editIntent = new Intent(WelcomeActivity.this,
						EditProfileActivity.class);
				editIntent.putExtra("from", 2);
				editIntent.putExtra("socialType", EditProfileActivity.socialFacebook);
				editIntent.putExtra("pos", getIntent().getIntExtra("pos", -1));

				// The session is closed and cleared the same way as on success.
				Session s = Session.getActiveSession();
				if (s != null && !s.isClosed())
					s.closeAndClearTokenInformation();

				WelcomeActivity.this.startActivity(editIntent);

				WelcomeActivity.this.finish();
			}
		}
	}
}
