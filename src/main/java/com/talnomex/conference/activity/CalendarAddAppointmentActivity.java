/*
 * Builds a meeting request for an invitee, time and place and posts it to the calendar service.
 * The invitee id, name and meeting time in seconds arrive as intent extras, and the invitee and
 * place can be changed through two picker activities whose results come back in onActivityResult.
 * Sending is allowed only once a place is chosen and the invitee id is not negative. A valid reply
 * closes the screen, an error reply shows its message, and a network failure opens a dialog that
 * can resend. While open, the activity also listens for broadcast notifications and shows each in
 * a banner for five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarAddAppointmentActivity extends SherlockActivity {

	/**
	 * Request codes that onActivityResult uses to tell the invitee result from the place result.
	 */
	static final int REQUEST_INVITE = 5018, REQUEST_PLACE = 5019;
	/**
	 * -1 means no invitee; the send check rejects it.
	 */
	int userId = -1;
	String userName;
	TextView tvPlace, tvPerson;
	LayoutInflater inflater;
	/**
	 * Seconds, not milliseconds: multiplied by 1000 for display and sent unchanged as the
	 * timestamp parameter.
	 */
	long meetingTime;
	/**
	 * Null until the place picker returns; sending is blocked while it is null.
	 */
	Place place;
	EditText message;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is locked to portrait except where Util.isIfXlarge reports true.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else { 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_select_dialog_material);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// From API 33 the receiver is registered as not exported; earlier versions instead require
		// senders to hold this package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		// Missing extras fall back to -1 for the invitee and 0 for the time.
		userId = getIntent().getIntExtra("user_id",-1);
		userName = getIntent().getStringExtra("user_name");
		meetingTime = getIntent().getLongExtra("meeting_time", 0);
		getSupportActionBar().setTitle(userName);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.common_plus_signin_btn_text_dark_focused);

		LinearLayout placeBtn = (LinearLayout) findViewById(R.id.mirror);
		LinearLayout personBtn = (LinearLayout) findViewById(R.id.toolbar_big);
		tvPlace = (TextView) findViewById(R.id.menu_item);
		tvPerson = (TextView) findViewById(R.id.dark);

		message = (EditText) findViewById(R.id.bold_italic);
		
		((TextView) findViewById(R.id.withText)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.repeat)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.toolbar_small)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.bold)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.light).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		
		
		TextView time = (TextView) findViewById(R.id.clamp);

		// Shows the weekday, day and month name, then the time in the device's 12- or 24-hour
		// format taken from App.getContext.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM");
		Calendar c = Calendar.getInstance();
		// Converts the seconds from the intent to the milliseconds Calendar expects.
		c.setTimeInMillis(meetingTime * 1000);
		Date resultdate = c.getTime();
		java.text.DateFormat df = android.text.format.DateFormat
				.getTimeFormat(App.getContext());
		String timeString = df.format(resultdate);
		time.setText(sdf.format(resultdate) + " " + timeString);
		tvPerson.setText(userName);

		// The chosen place returns under REQUEST_PLACE and is stored in place.
		placeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarAddAppointmentActivity.this,
						CalendarPlaceActivity.class);
				startActivityForResult(intent, REQUEST_PLACE);
			}
		});

		// The chosen invitee returns under REQUEST_INVITE and replaces userId and the shown name.
		personBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarAddAppointmentActivity.this,
						CalendarInviteActivity.class);
				startActivityForResult(intent, REQUEST_INVITE);

			}
		});

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK) {
			// A result without an "id" extra sets -1, which blocks sending again.
			userId = data.getIntExtra("id", -1);
			tvPerson.setText(data.getStringExtra("name"));
		}
		if (requestCode == REQUEST_PLACE && resultCode == RESULT_OK) {
			// The place arrives as a Serializable extra and its name is shown in place of the
			// previous one.
			place = (Place) data.getSerializableExtra("place");
			tvPlace.setText(place.getName());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session opened here and closed in onStop, bracketing the visible period.
		FlurryAgent.onStartSession(this, App.FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Bitmap Image
	private Bitmap placeholder;
	private Resources res;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.calendar_add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The home button and action_menu_divider both close the screen without sending.
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		case R.id.button_no_opinion:

			// Place is checked before invitee, so with neither set only the place toast appears.
			if (place == null) {
				Toast.makeText(this, R.string.cant_open_pdf, Toast.LENGTH_LONG)
						.show();
			} else if (userId < 0) {
				Toast.makeText(this, R.string.hello, Toast.LENGTH_LONG).show();
			} else {
				sendAppointment();
			}
			break;
		}

		// Returns false for every item, including the handled ones.
		return false;
	}

	private void sendAppointment() {
		// Marks a send in progress so the retry button cannot start a second one until a callback
		// clears it.
		loading = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.search));

		String url = NetworkUtils.CALENDAR_SERVICE + "/meeting";

		Map<String, String> params = new HashMap<String, String>();
		params.put("invited_person_id", "" + userId);
		params.put("timestamp", "" + meetingTime);
		// Example: a custom place with custom id -1 named "Lobby" sends place_name=Lobby; a custom
		// place with id 4 sends custom_place_id=4; a listed place sends its place_id.
		if (place.isCustomPlace()) {
			if (place.getCustomId() < 0)
				params.put("place_name", place.getName());
			else
				params.put("custom_place_id", "" + place.getCustomId());
		} else {
			params.put("place_id", "" + place.getId());
		}
		// The message text is always sent, as an empty string when nothing was typed.
		params.put("message", message.getText().toString());
		// The reply or failure reaches WebServiceCallback, which clears loading and the progress
		// dialog.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	/**
	 * Handles only broadcasts whose "type" extra is 1 or 3; both fill the same banner and hide it
	 * after 5000ms, and other types are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getExtras().getInt("type") == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// On xlarge screens the tap opens MainActivity with the person id and
						// clears the activities above it; otherwise it hides the banner and opens
						// the conversation with that person's id, name and image timestamp.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									PrivateConversationActivity.class);
							intent.putExtra("id", personId);
							intent.putExtra("name", personName);
							intent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(intent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				// A new handler cancels the previous one's pending hide, so a second notification
				// within five seconds stays for its own full five seconds.
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (intent.getExtras().getInt("type") == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
				// Type 3 uses a fixed string resource as the title and puts the broadcast message
				// in the body.
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver is not registered; the exception is
			// swallowed so super.onDestroy still runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * The latest NotificationHandler, kept so the next one can cancel its pending hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View view;
		public NotificationHandler(View view) {
			this.view = view;
			// Constructing a handler has a side effect: it drops every pending message of the
			// previous one and takes its place.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by sendAppointment, both callbacks and the retry button to keep a single request in
	 * flight.
	 */
	boolean loading = false;
	private ProgressDialog progressDialog;

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			loading = false;
			// The dialog is dismissed before parsing so it closes whether the reply is valid or
			// not.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			JSonParser parser = new JSonParser();

			// A valid reply closes the screen; otherwise the server's error message is shown and
			// the form stays for another try.
			if (parser.isValid(response)) {
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(CalendarAddAppointmentActivity.this,
						error.getMessage(), Toast.LENGTH_SHORT).show();

			}

		}

		@Override
		public void onError(Exception exception) {
			// A network failure clears loading first so the retry button can send again.
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						CalendarAddAppointmentActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));

				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Repeated taps while a resend is running do nothing, because loading
						// stays true until a callback clears it.
						if (!loading) {
							loading = true;
							sendAppointment();
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
