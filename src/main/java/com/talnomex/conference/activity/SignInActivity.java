/*
 * Signs a user in and then loads the data the main screen needs. The user's email and a SHA-1 hash
 * of the password are posted, together with the pin from the launching intent, to the sign-in
 * service. Each callback class starts the next request, so the order is always sign-in, then
 * profile, then schedule, and MainActivity opens only after that. The shared progressDialog field
 * is created in saveData and dismissed by the sign-in callback. Cancel paths return
 * RESULT_CANCELED, and every path that opens MainActivity returns 122 and forwards the caller's
 * "pos" extra.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInActivity extends SherlockActivity {

	EditText email;
	EditText password;
	/**
	 * Starts true, so the first menu inflation hides the submit item; initGui sets it to false and
	 * invalidates the menu so the item reappears.
	 */
	boolean menuHide = true;

	/**
	 * Read from the "pin" extra in onCreate and sent unchanged as the "pin" parameter; it is null
	 * when the extra is absent.
	 */
	String pin;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sign_in_menu, menu);
		if (menuHide) {
			// This item is the submit action that onOptionsItemSelected handles by validating the
			// fields and calling saveData.
			menu.findItem(R.id.private_conversation_title_edit_text).setVisible(false);
		} else {
			menu.findItem(R.id.private_conversation_title_edit_text).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is computed and applied before super.onCreate and setContentView, so the
		// inflated views pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poll);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.set_meeting);
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		pin = getIntent().getStringExtra("pin");
		initGui();
	}

	/**
	 * Shared by saveData and the sign-in callback; the retry button in the error dialog shows this
	 * same instance again rather than making a new one.
	 */
	private ProgressDialog progressDialog;

	private void initGui() {
		email = (EditText) findViewById(R.id.action_b);
		password = (EditText) findViewById(R.id.event_info_sponsor_avatar);
		TextView resetPassword = (TextView) findViewById(R.id.edit_profile_email_enabled);
		resetPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this, ResetPasswordActivity.class);
				startActivity(intent);
			}
		});
		email.requestFocus();
		// The soft keyboard is requested 200 ms after focus moves to the email field rather than
		// at once.
		email.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200L);
		menuHide = false;
		// Rebuilds the options menu so that onCreateOptionsMenu sees menuHide as false and shows
		// the submit item.
		this.invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			// A second cancel item that behaves exactly like the home button.
			case R.id.action_menu_divider: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			case R.id.private_conversation_title_edit_text: {
				// Both tests on each field match the same case, empty text, so text made only of
				// spaces passes and is sent.
				if (email.getText().toString().length() == 0 || email.getText().toString().equals("")
						|| password.getText().toString().length() == 0 || password.getText().toString().equals("")) {
					Toast.makeText(this, R.string.facebook_title, Toast.LENGTH_LONG).show();
				} else {
					saveData();
				}
				// Submit consumes the event and returns true, while the two cancel cases break out
				// and fall through to return false.
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	/**
	 * Opens the progress dialog and posts the sign-in form. The email is sent as typed and the
	 * password only as its Sha1.getHash value; the reply goes to WebServiceCallback.
	 */
	private void saveData() {
		progressDialog = new ProgressDialog(SignInActivity.this);

		progressDialog.show();
		progressDialog.setMessage(getString(R.string.show_your_contact_info_to_others_header));

		String url = NetworkUtils.SIGNIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();

		params.put("pin", pin);
		params.put("email", email.getText().toString());
		params.put("password", Sha1.getHash(password.getText().toString()));

		WebServiceClient.doPost(url, params, new WebServiceCallback(url));

	}

	/**
	 * Handles the sign-in reply; on a valid reply it stores the credentials and starts the profile
	 * request.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallback(String url) {
			this.url = url;

		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
			// The dialog is dismissed before the null check, so a reply that getSignData cannot
			// parse ends with no dialog and no message.
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				if (parser.isValid(response)) {
					// USER_ID and USER_TOKEN are stored before the profile request is sent; the
					// profile callback overwrites USER_ID with the id from the profile.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					Toast.makeText(SignInActivity.this, R.string.show_on_map, Toast.LENGTH_SHORT).show();
					String urlProfile = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(urlProfile, new WebServiceCallbackProfile(urlProfile));
				} else {
					// The parsed error is only logged; the dialog shows a fixed string whatever
					// the server reported.
					ConnectionError error = parser.getError(response);
					System.err.println("asd api " + Customization.getAPI_VERSION());
					System.err.println("asd " + error.getMessage() + " " + NetworkUtils.SIGNIN_SERVICE);
					WarningDialog wDialog = new WarningDialog(SignInActivity.this,
							SignInActivity.this.getString(R.string.getting_messages_), true, false);
					wDialog.show();
				}
			}

		}

		@Override
		public void onError(Exception exception) {

			// The test passes for any non-null exception, so every failure shows the retry dialog.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);

				dialog.show();
				dialog.setTitle(SignInActivity.this.getString(R.string.done));
				dialog.setInfoText(SignInActivity.this.getString(R.string.good));
				dialog.setOkButtonText(SignInActivity.this.getString(R.string.question_count_one));
				dialog.setCancelButtonText(SignInActivity.this.getString(R.string.attendee));

				// Retry rebuilds the parameters from the current field contents, so edits made
				// while the dialog is open are sent. No listener is set for the cancel button
				// here.
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.SIGNIN_SERVICE;
						Map<String, String> params = new HashMap<String, String>();

						params.put("pin", pin);
						params.put("email", email.getText().toString());
						params.put("password", Sha1.getHash(password.getText().toString()));

						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}

		}
	}

	/**
	 * Handles the profile reply: it stores the user's name, company line, image timestamp and id
	 * in preferences, then requests the schedule.
	 */
	private class WebServiceCallbackProfile implements IWebserviceCallback {

		ByteArrayInputStream stream = null;

		boolean check = true;

		String url;

		public WebServiceCallbackProfile(String url) {
			this.url = url;

		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			// A new sign-in drops any stored GCM_TOKEN.
			PreferencesUtil.remove("GCM_TOKEN");
			PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
			// Company and position are unescaped with Html.fromHtml and joined by " / ". For
			// example, company "North" and position "Lead" give "North / Lead", while an empty
			// position gives just "North".
			PreferencesUtil.putString(
					"USER_COMPANY",
					Html.fromHtml(result.getCompany())
							+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / "
									+ Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());
			Intent intent = new Intent(SignInActivity.this, MainActivity.class);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			hideKeyboard();
			String urlSchedule = NetworkUtils.SCHEDULE_SERVICE;
			Log.e("URL: ", urlSchedule);
			// The schedule callback opens MainActivity on both success and error, so a failed
			// schedule load never blocks sign-in.
			WebServiceClient.doGet(urlSchedule, new WebServiceScheduleCallback(urlSchedule));

		}

		/**
		 * With no stored USER_NAME, a retry dialog is shown whose OK re-requests the profile from
		 * the same url and whose cancel closes the screen. Otherwise the stored profile values are
		 * kept and MainActivity opens as if the profile had loaded.
		 */
		@Override
		public void onError(Exception exception) {
			String username = PreferencesUtil.getString("USER_NAME");
			String company = PreferencesUtil.getString("USER_COMPANY");
			int imageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int userId = PreferencesUtil.getInt("USER_ID");
			if (TextUtils.isEmpty(username)) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(SignInActivity.this, "Error", true, true);

					dialog.show();
					dialog.setTitle(SignInActivity.this.getString(R.string.done));
					dialog.setInfoText(SignInActivity.this.getString(R.string.great_thanks));
					dialog.setOkButtonText(SignInActivity.this.getString(R.string.question_count_one));
					dialog.setCancelButtonText(SignInActivity.this.getString(R.string.edit_picture));

					dialog.setOkButtonOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			} else {
				PreferencesUtil.putString("USER_NAME", username);
				PreferencesUtil.putString("USER_COMPANY", company);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", imageTimestamp);
				PreferencesUtil.putInt("USER_ID", userId);
				Intent intent = new Intent(SignInActivity.this, MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				hideKeyboard();
				startActivity(intent);
				// Result code 122 tells the caller that sign-in completed and MainActivity was
				// started.
				setResult(122);
				finish();
			}
		}
	}

	/**
	 * Final step of the chain. On success it saves the parsed sessions through App.setSessionList,
	 * and on either outcome it opens MainActivity, sets result 122 and finishes.
	 */
	private class WebServiceScheduleCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public WebServiceScheduleCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<Session> sessionsList = parser.getSessionList(response, true);
			App.setSessionList(sessionsList);
			Log.e("SESJE: ", sessionsList.toString());
			Intent intent = new Intent(SignInActivity.this, MainActivity.class);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			startActivity(intent);
			setResult(122);
			finish();
		}

		@Override
		public void onError(Exception exception) {
			Intent intent = new Intent(SignInActivity.this, MainActivity.class);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			startActivity(intent);
			setResult(122);
			finish();
		}
	}

	/**
	 * Hides the keyboard through the window tokens of both input fields.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}
}
