/*
 * Asks for a new password, hashes it with Sha1.getHash and posts the hash as "password" to
 * NetworkUtils.SET_PW_SERVICE through WebServiceClient.doPost. A progress dialog stored in a field
 * covers the request, and WebServiceCallback dismisses it. On a valid response it opens
 * MainActivity and finishes this activity; on an invalid one it toasts the parsed error; on a
 * request error it shows a WarningDialog whose OK button sends the same request again with a fresh
 * callback. The callback keeps the plain password so that the retry can hash it again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends SherlockActivity {

	/**
	 * Created anew by each saveData call; the retry path re-shows this same instance instead of
	 * creating one.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sending_answers);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Set password view");

		initGui();

	}
	@Override
	protected void onStart() {
	    super.onStart();
	    // The analytics session is opened in onStart and closed in onStop so that it follows the
	    // activity's visible lifetime.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		Button ok = (Button) findViewById(R.id.grid);
		final EditText pw = (EditText) findViewById(R.id.webPage);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is rejected with a toast; whitespace counts as content, so "
				// " is hashed and sent.
				if (pw.getText().toString().length() > 0) {
					saveData(pw.getText().toString());
				} else {
					Toast.makeText(SetPasswordActivity.this, R.string.favorites,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		pw.requestFocus();
		// The keyboard request is posted 200 ms after focus is requested, so it runs later on the
		// UI thread instead of inside onCreate.
		pw.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) SetPasswordActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(pw, 0);
			}
		}, 200);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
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


	/**
	 * Shows the progress dialog before the request starts, so the callback always has a dialog to
	 * dismiss.
	 */
	private void saveData(String pw) {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.search));

		String url = NetworkUtils.SET_PW_SERVICE;

		Map<String, String> params = new HashMap<String, String>();

		// The raw text is never sent; only its hash goes in the request.
		params.put("password", Sha1.getHash(pw));
		

		// The callback gets the url and the plain password so that a retry can repeat the same
		// request.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url, pw));
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		String pw;

		public WebServiceCallback(String url, String pw) {
			this.url = url;
			this.pw = pw;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

			// Dismissed before branching, so it closes for both a valid and an invalid response.
			progressDialog.dismiss();

			if (parser.isValid(response)) {
				Intent intent = new Intent(SetPasswordActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishing after starting MainActivity takes this screen off the back stack.
				SetPasswordActivity.this.finish();
			} else {

				ConnectionError error = parser.getError(response);
				Toast.makeText(SetPasswordActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception e) {
			if (e instanceof Exception) {
				progressDialog.dismiss();
				// The dialog is shown first and then given its title, info text and button labels.
				final WarningDialog dialog = new WarningDialog(
						SetPasswordActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Retry re-shows the dismissed progress dialog, hashes the kept password
						// into a new parameter map and attaches a new callback, so the next
						// response takes the same path as the first.
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();

						params.put("password", Sha1.getHash(pw));

						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url, pw));
						dialog.dismiss();

					}
				});
			}
		}

	}

}
