/*
 * Collects a four-character PIN through four one-character fields and sends it to the PIN web
 * service. Filling a field moves focus to the next one, and pressing delete in an empty field
 * clears the previous field and moves focus back to it. Filling the fourth field or tapping OK
 * posts the joined PIN through WebServiceClient.doPost. The progressDialog field is shared by
 * saveData, the response callback and the retry dialog. A result of 0 or 1 opens WelcomeActivity
 * and closes this screen; other results, invalid responses and errors are shown to the user.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class PinActivity extends SherlockActivity {
	/**
	 * Created anew by each saveData call and dismissed by the callback. The retry button shows the
	 * same instance again instead of building a new one.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; every other screen is locked to portrait.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// THEME is read only after ActionBarUtil.setTheme() has run, and setTheme is called before
		// super.onCreate and setContentView so the chosen theme applies to the window.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_full_height);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.password);

		ActionBarUtil.initActionBar(getSupportActionBar());

		
		// These calls come after initActionBar, so their icon and logo are the ones that stay in
		// place.
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		initGui();
	}

	private void initGui() {

		final EditText pin1 = (EditText) findViewById(R.id.viewpager);
		final EditText pin2 = (EditText) findViewById(R.id.pager_title_strip);
		final EditText pin3 = (EditText) findViewById(R.id.places_info_container);
		final EditText pin4 = (EditText) findViewById(R.id.event_info_directions_text);

		Button ok = (Button) findViewById(R.id.places_list_container);

		// Each of the first three watchers moves focus forward only when its field holds exactly
		// one character. When a delete handler clears a field with setText(""), this check sees
		// length 0, so focus is not pushed forward again.
		pin1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 1)
					pin2.requestFocus();
				System.err.println("pin1 after");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		pin2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 1)
					pin3.requestFocus();
				System.err.println("pin2 after");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		pin3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 1)
					pin4.requestFocus();
				System.err.println("pin3 after");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		pin4.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Submitting from the last field still checks all four fields, because the user
				// may have gone back and cleared an earlier one. For example, "1", "", "3", "4"
				// shows the toast instead of sending "134". The keyboard is hidden before the
				// check on either path.
				if (s.toString().length() == 1) {
					System.err.println("pin4 after");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pin4.getWindowToken(), 0);
					if (pin1.getText().toString().length() == 1 && pin2.getText().toString().length() == 1
							&& pin3.getText().toString().length() == 1 && pin4.getText().toString().length() == 1) {

						saveData(pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString()
								+ pin4.getText().toString());
					} else {
						Toast.makeText(PinActivity.this, R.string.facebook_title, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Delete handling runs on key down only. A field holding a character clears itself; an
		// empty field clears the previous field and hands focus to it. Returning false lets the
		// EditText also apply its default handling to the key. The first field has no such
		// listener because no field comes before it.
		pin4.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin4.getText().toString().length() == 1) {
						System.err.println("del pin4");
						pin4.setText("");
					} else if (pin4.getText().toString().length() == 0) {
						System.err.println("del pin43");
						pin3.setText("");
						pin3.requestFocus();
					}
				}
				return false;
			}
		});

		pin3.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin3.getText().toString().length() == 1) {
						System.err.println("del pin3");
						pin3.setText("");
					} else if (pin3.getText().toString().length() == 0) {
						System.err.println("del pin32");
						pin2.setText("");
						pin2.requestFocus();
					}
				}
				return false;
			}
		});

		pin2.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_DEL) && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin2.getText().toString().length() == 1) {
						System.err.println("del pin2");
						pin2.setText("");
					} else if (pin2.getText().toString().length() == 0) {
						System.err.println("del pin21");
						pin1.setText("");
						pin1.requestFocus();
					}
				}
				return false;
			}
		});

		// Applies the same all-four-filled rule as the last field's watcher. This lets the user
		// resubmit after correcting an earlier field without retyping the fourth.
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pin1.getText().toString().length() == 1 && pin2.getText().toString().length() == 1
						&& pin3.getText().toString().length() == 1 && pin4.getText().toString().length() == 1) {

					saveData(pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString()
							+ pin4.getText().toString());
				} else {
					Toast.makeText(PinActivity.this, R.string.facebook_title, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Focus is set at once, but the keyboard request is posted through pin1 with a 200 ms
		// delay so it runs after onCreate has returned and the view is attached.
		pin1.requestFocus();
		pin1.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(pin1, 0);
			}
		}, 200);

	}

	/**
	 * Both the home button and this item close the screen. The method returns false in every case,
	 * so no selection is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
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
	 * The PIN goes out as the single form parameter "pin". The callback keeps the PIN so it can
	 * forward it to WelcomeActivity or resend it on retry. The dialog is shown before its message
	 * is set.
	 */
	private void saveData(String pin) {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.address_));
		String url = NetworkUtils.PIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();

		params.put("pin", pin);

		WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));

	}

	/**
	 * Handles the outcome of a single PIN post. Each request, including each retry, gets its own
	 * instance built with the same url and pin.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		String pin;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		public WebServiceCallback(String url, String pin) {
			this.url = url;
			this.pin = pin;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser p = new JSonParser();
			int result = p.checkPin(response);
			progressDialog.dismiss();

			if (p.isValid(response)) {
				if (result == 0 || result == 1) {
					Intent intent = new Intent(PinActivity.this, WelcomeActivity.class);
					intent.putExtra("pin", pin);
					intent.putExtra("result", result);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(PinActivity.this, R.string.upvote_question, Toast.LENGTH_SHORT).show();
				}
			} else {
				ConnectionError error = p.getError(response);
				Toast.makeText(PinActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();

			}
		}

		@Override
		public void onError(final Exception e) {
			// The retry button reshows the shared progress dialog and posts the same PIN again
			// with a fresh callback, then closes the warning dialog.
			if (e instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(PinActivity.this, "Error", true, true);

				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));

				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();

						String url = NetworkUtils.PIN_SERVICE;
						Map<String, String> params = new HashMap<String, String>();

						params.put("pin", pin);

						WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));

						dialog.dismiss();

					}
				});

			}
		}

	}
}
