/*
 * Signs a new attendee up with the sign-up web service, using the first name, last name, email and
 * password the user types plus the event PIN from the launching intent. The submit menu item stays
 * hidden until initGui has wired up the fields. Once shown, it checks that no field is empty
 * before saveData posts the form. WebServiceCallback then either stores the returned user id and
 * token in preferences and moves on to EditProfileActivity, or shows the server's error. A network
 * failure offers a retry that resends the same form.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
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
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class CreateAccountActivity extends SherlockActivity {

	EditText firstName, lastName, email, password;
	/**
	 * Starts true so the first menu build hides the submit item; initGui sets it to false once the
	 * fields exist.
	 */
	boolean menuHide = true;
	/**
	 * Event PIN from the launching intent's "pin" extra, sent unchanged with every sign-up
	 * request, retries included.
	 */
	String pin;
	/**
	 * Created in saveData and shared with the callback, which dismisses it on any reply and shows
	 * it again when the user retries.
	 */
	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The submit item is R.id.question_text; its visibility follows menuHide each time
		// invalidateOptionsMenu rebuilds the menu.
		getSupportMenuInflater().inflate(R.menu.create_account_menu, menu);

		if (menuHide) {
			menu.findItem(R.id.question_text).setVisible(false);
		} else {
			menu.findItem(R.id.question_text).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void onCreate(Bundle savedInstanceState) {

		// Large screens may rotate freely; other devices are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is applied before super.onCreate so the action bar and layout are built with
		// it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cropimage);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.contact);

		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		
		pin = getIntent().getStringExtra("pin");

		initGui();

	}

	private void initGui() {
		// Builds the menu while menuHide is still true, so submit cannot be tapped before the
		// EditText fields below are assigned; the second invalidate at the end shows it.
		invalidateOptionsMenu();

		firstName = (EditText) findViewById(R.id.expanded_menu);
		lastName = (EditText) findViewById(R.id.checkbox);
		email = (EditText) findViewById(R.id.shortcut);
		password = (EditText) findViewById(R.id.radio);
		TextView terms = (TextView) findViewById(R.id.submenuarrow);
		terms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://conference-app.example/legal"));
				startActivity(browserIntent);
			}
		});
		
		firstName.requestFocus();
		// The keyboard request waits 200 ms so it runs after the field has taken focus in a shown
		// window.
		firstName.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(firstName, 0);
			}
		}, 200);
		
		

		menuHide = false;
		invalidateOptionsMenu();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Both the up arrow and the divider item cancel, so the caller gets RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.action_menu_divider:
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.question_text:
			// If any of the four fields is empty, submission is blocked and a toast is shown; text
			// made only of spaces still passes, because its length is not zero.
			if (firstName.getText().toString().length() == 0
					|| firstName.getText().toString().equals("")
					|| lastName.getText().toString().length() == 0
					|| lastName.getText().toString().equals("")
					|| email.getText().toString().length() == 0
					|| email.getText().toString().equals("")
					|| password.getText().toString().length() == 0
					|| password.getText().toString().equals("")) {
				Toast.makeText(this, getString(R.string.facebook_title),
						Toast.LENGTH_LONG).show();
			} else {
				saveData();
			}

			// Returning true marks the submit item as handled whether or not a request went out.
			return true;

		default:
			break;
		}
		return false;

	}

	@Override
	public void onBackPressed() {
		// The result is set before finish so the caller receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	private void saveData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.count_votes));

		String url = NetworkUtils.SIGNUP_SERVICE;

		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("first_name", firstName.getText().toString());
		params.put("last_name", lastName.getText().toString());
		params.put("email", email.getText().toString());
		// The password is sent as the hash from Sha1.getHash, here and in the retry, not as the
		// typed text.
		params.put("password", Sha1.getHash(password.getText().toString()));

		// The request runs asynchronously; the callback below dismisses the progress dialog and
		// decides what happens next.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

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
			progressDialog.dismiss();

			System.err.println("result: " +  result);
			
			if (result != null) {
				if (parser.isValid(response)) {

					// Saves the new account's id and token under USER_ID and USER_TOKEN before
					// leaving the screen.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());

					Intent intent = new Intent(CreateAccountActivity.this,
							EditProfileActivity.class);
					// Forwards "pos" from this screen's intent, defaulting to -1, sets "from" to
					// 0, and passes the typed names to EditProfileActivity.
					intent.putExtra("pos",
							getIntent().getIntExtra("pos", -1));
					intent.putExtra("from", 0);
					intent.putExtra("first_name", firstName.getText().toString());
					intent.putExtra("last_name", lastName.getText().toString());
					Toast.makeText(CreateAccountActivity.this,
							R.string.search_menu_title, Toast.LENGTH_SHORT).show();

					startActivity(intent);
					// Result code 122, set only on this success path, tells the caller that
					// sign-up went through.
					setResult(122);
					finish();

				} else {
					ConnectionError error = parser.getError(response);
					System.err.println("asd " + error.getMessage() + " " + NetworkUtils.SIGNUP_SERVICE);
					Toast.makeText(CreateAccountActivity.this,
							error.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			// Shows a retry dialog for the failure; its OK button reposts the form with a fresh
			// callback, built from the fields' current text.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						CreateAccountActivity.this,
						getString(R.string.done), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));

				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reuses the progress dialog from saveData, which was dismissed above.
						progressDialog.show();

						String url = NetworkUtils.SIGNUP_SERVICE;

						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("first_name", firstName.getText().toString());
						params.put("last_name", lastName.getText().toString());
						params.put("email", email.getText().toString());
						params.put("password",
								Sha1.getHash(password.getText().toString()));

						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	};
}
