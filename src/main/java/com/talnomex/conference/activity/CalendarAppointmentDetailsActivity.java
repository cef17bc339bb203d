/*
 * Shows one calendar meeting from the calendar service and lets the user cancel, accept or reject
 * it. onCreate reads the meeting id from the launching intent and calls getAppointment, which
 * starts a chain of three GET requests: the meeting, then the other person's profile, then the
 * list of calendar places. Each callback stores its result in an activity field and starts the
 * next request, and only the places step calls initData to fill the views. Accept reloads the
 * whole chain; cancel and reject close the screen on a valid reply. Errors passed to onError show
 * a warning dialog whose OK button retries the same URL, guarded by the shared loading flag, while
 * a broadcast receiver shows a five-second in-app banner for incoming messages and reminders.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAppointmentDetailsActivity extends SherlockActivity {
	/**
	 * Stays null until GetAppointmentCallback parses the meeting; initData and the button handlers
	 * dereference it, so they may only run after the chain has delivered it.
	 */
	CalendarDayAppointment appointment;
	LayoutInflater inflater;
	TextView time, tvPlace, tvPerson, message;
	View placeArrow, messageLayout;
	LinearLayout placeBtn;
	LinearLayout personBtn;
	/**
	 * Set by GetPlacesCallback when a place matches the meeting; stays null on the first load if
	 * none matches, which hides the place arrow.
	 */
	Place place;
	Person person;
	Button rejectBtn, acceptBtn, cancelBtn;
	View acceptLayout;
	/**
	 * Falls back to -1 when the intent carries no "appointment_id"; the request is still sent, as
	 * ".../meeting/-1".
	 */
	int appointmentId = -1;
	private Resources res;
	private Bitmap placeholder;
	private ProgressDialog progressDialog;
	/**
	 * Set to true when a load or a retry starts and back to false in every onError, so an error
	 * dialog's OK button starts at most one retry at a time.
	 */
	boolean loading = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all other screens are held in portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme is applied before super.onCreate and setContentView so the layout is inflated
		// with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

	      getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
	      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	      ActionBarUtil.initActionBar(getSupportActionBar());
		
	      getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
	      getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
	      // From API 33, receivers registered at runtime must declare whether they are exported;
	      // this one is not. Older versions restrict senders to holders of the package's
	      // C2D_MESSAGE permission instead.
	      if (Build.VERSION.SDK_INT >= 33) {
	          registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
	              Context.RECEIVER_NOT_EXPORTED);
	      } else {
	          registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
	      }
	      
	      appointmentId = getIntent().getIntExtra("appointment_id", -1);
	      
		getSupportActionBar().setTitle(getString(R.string.add_meeting));
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.common_plus_signin_btn_text_dark_focused);
		placeBtn = (LinearLayout) findViewById(R.id.mirror);
		personBtn = (LinearLayout) findViewById(R.id.toolbar_big);
		acceptLayout = findViewById(com.facebook.R.id.standard);
		acceptBtn = (Button) findViewById(R.id.fixed);
		rejectBtn = (Button) findViewById(R.id.scrollable);
		cancelBtn = (Button) findViewById(R.id.triangle);
		// All action buttons start hidden; initData reveals them from the meeting status once data
		// has loaded, so no action is offered before the meeting is known.
		acceptLayout.setVisibility(View.GONE);
		rejectBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		
		// Color.parseColor throws IllegalArgumentException if the customization colour string
		// cannot be parsed, so each of these calls depends on a valid value.
		findViewById(R.id.wide).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		// Theme type 0 gets the light font colour and one background; any other type gets the very
		// dark font and another.
		if (Customization.getThemeType() == 0) {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
			acceptBtn.setBackgroundResource(R.drawable.msg_bg_right);
		}
		else {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_very_dark_font));
			acceptBtn.setBackgroundResource(R.drawable.navigation_collapse);
		}
		((TextView) findViewById(R.id.withText)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.repeat)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.toolbar_small)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.bold)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.toolbar ).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.light).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		
		time = (TextView) findViewById(R.id.clamp);
		tvPlace = (TextView) findViewById(R.id.menu_item);
		tvPerson = (TextView) findViewById(R.id.dark);
		message = (TextView) findViewById(R.id.icon_only);
		messageLayout = findViewById(R.id.italic);
		placeArrow = findViewById(R.id.toolbar);
		// Views are bound before the load starts because every callback in the chain writes to
		// them.
		getAppointment(appointmentId);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view"); 
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened and closed in step with onStart and onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled ids just close the screen; the method returns false whichever item was
		// selected.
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

	/**
	 * Fills the views from appointment, place and person and wires the click handlers; called only
	 * from GetPlacesCallback, again after every reload.
	 */
	private void initData() {
		// The date part uses the default locale's day and month names, while the time part follows
		// the device's 12- or 24-hour setting.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		Calendar ca = Calendar.getInstance();
		// The meeting date is in seconds; the L suffix makes the product long, so a seconds value
		// above 2,147,483 does not overflow int when scaled to milliseconds.
		ca.setTimeInMillis(appointment.getMeetingDate() * 1000L);
		Date da = ca.getTime();
		DateFormat df = android.text.format.DateFormat.getTimeFormat(App.getContext());
		String timeString = df.format(da);
		time.setText(dateFormat.format(da) + " "+ timeString);
		// Name, position and company each go on their own line, skipping empty parts, with a
		// newline added only after existing text; an empty name with position "CTO" and company
		// "X" gives "CTO\nX".
		String personS = appointment.getPersonName();
		if (!TextUtils.isEmpty(appointment.getPersonPosition()))
			personS = personS + (TextUtils.isEmpty(personS) ? "" : "\n")
					+ appointment.getPersonPosition();
		if (!TextUtils.isEmpty(appointment.getPersonCompany()))
			personS = personS + (TextUtils.isEmpty(personS) ? "" : "\n")
					+ appointment.getPersonCompany();
		tvPerson.setText(personS);
		
		// Place name and address are joined the same way, one per line.
		String placeS = appointment.getPlace();
		if (!TextUtils.isEmpty(appointment.getPlaceAddress()))
			placeS = placeS + (TextUtils.isEmpty(placeS) ? "" : "\n")
					+ appointment.getPlaceAddress();
		tvPlace.setText(placeS);
		// The note section is hidden entirely when there is no note.
		if (TextUtils.isEmpty(appointment.getNote())) {
			messageLayout.setVisibility(View.GONE);
		}
		else
		{
			messageLayout.setVisibility(View.VISIBLE);

			message.setText(appointment.getNote());
		}
		
		// Custom or unmatched places get neither an arrow nor a click handler, so only a place
		// from the service list can be opened.
		if (place == null || place.isCustomPlace()) {
			placeArrow.setVisibility(View.GONE);
		}
		else {
			placeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CalendarAppointmentDetailsActivity.this, PlaceActivity.class);
					intent.putExtra("place", place);
					startActivity(intent);
				}
			});
			
		}
		
		
		
		// The profile screen receives the person through its static attendee field, set just
		// before the start, together with ID -5.
		personBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("PERSON", "isnull " +(person==null));
				Intent intent = new Intent(CalendarAppointmentDetailsActivity.this, ProfileActivity.class);
				intent.putExtra("ID", -5);
				 ProfileActivity.attendee = person;
				startActivity(intent);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap makes a new progress dialog and stores it in the shared field, which
				// the callback later dismisses.
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.search));
				// Cancel sends DELETE to the meeting URL; for meeting 42 that is CALENDAR_SERVICE
				// + "/meeting/42".
				String url = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId();
				WebServiceClient.doDelete(url, new WebServiceCallbackCancelReject(url));
				
			}
		});
		acceptBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.search));
				// Accept POSTs empty parameters to ".../meeting/42/accept" for meeting 42.
				String url = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId() + "/accept";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(url, params, new WebServiceCallbackAccept(url));
			}
		});
		rejectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.search));
				// Reject shares its callback class with cancel; the retry path tells the two apart
				// by the "/reject" suffix.
				String url = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId() + "/reject";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(url, params, new WebServiceCallbackCancelReject(url));
			}
		});
		// "pending" shows only cancel, "waiting" shows accept and reject, and any other status
		// shows no action.
		if (appointment.getMeetingStatus().equals("pending")) {
			cancelBtn.setVisibility(View.VISIBLE);
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
		}
		else if (appointment.getMeetingStatus().equals("waiting")) {
			acceptLayout.setVisibility(View.VISIBLE);
			rejectBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
		}
		else {
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Handles the reply to an accept request; it keeps the URL so the error dialog can resend the
	 * same POST.
	 */
	private class WebServiceCallbackAccept implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallbackAccept(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// On success the whole load chain runs again, so initData recomputes which buttons to
			// show from the new status.
			getAppointment(appointmentId);
				
		}

		@Override
		public void onError(Exception exception) {
			// Clearing the flag lets the OK button below start one retry.
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				// The OK button resends the POST with a fresh callback and closes the dialog only
				// when a retry actually starts.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url, new HashMap<String, String>(),
									new WebServiceCallbackAccept(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	
	/**
	 * Handles replies to both cancel (DELETE) and reject (POST); on a valid reply the screen
	 * closes.
	 */
	private class WebServiceCallbackCancelReject implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallbackCancelReject(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// An invalid reply only dismisses the progress dialog and leaves the screen open, with
			// no warning shown.
			if (parser.isValid(response)) {
				finish();
			}
				
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// The retry uses the same verb as the first request: POST for a URL
							// ending in "/reject", DELETE otherwise, as cancel uses.
							if (url.endsWith("/reject"))
								WebServiceClient.doPost(url, new HashMap<String, String>(),
										new WebServiceCallbackCancelReject(url));
							else
								WebServiceClient.doDelete(url,
										new WebServiceCallbackCancelReject(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	
	/**
	 * First step of the load chain; a valid reply stores the meeting and starts the profile
	 * request, and an invalid one is routed to onError.
	 */
	private class GetAppointmentCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public GetAppointmentCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				
				appointment = parser.getCalendarDayAppointment(response);
				// The profile URL comes from the meeting's person id, so this step needs the
				// parsed appointment.
				String url2 = NetworkUtils.PROFILE_SERVICE + "/" + appointment.getPersonId();
				WebServiceClient.doGet(url2, new GetPersonCallback(url2));
			}
			else
				onError(new Exception());

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// The retry resends the meeting GET with a fresh callback of the same
							// type, restarting the chain from its first step.
							WebServiceClient.doGet(url,
									new GetAppointmentCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	
	/**
	 * Second step of the chain; stores the person and requests the calendar places, or routes an
	 * invalid reply to onError.
	 */
	private class GetPersonCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public GetPersonCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				person = parser.getPerson(response);
				// The full place list is fetched, and the meeting's place is picked from it in the
				// next step.
				String url3 = NetworkUtils.CALENDAR_SERVICE + "/places";
				WebServiceClient.doGet(url3, new GetPlacesCallback(url3));
			}
			else
				onError(new Exception());

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new GetPersonCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	
	
	/**
	 * Last step of the chain; it dismisses the progress dialog that getAppointment opened, then
	 * fills the screen.
	 */
	private class GetPlacesCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public GetPlacesCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (parser.isValid(response)) {
				List<Place> resultList = parser.getCalendarPlaces((response));
				// The first place whose id equals a positive placeId, or whose customId equals a
				// positive customPlaceId, wins; with placeId 0 and customPlaceId 7, only a place
				// with custom id 7 can match. With no match, place keeps its earlier value.
				for (Place p: resultList) {
					if (appointment.getPlaceId() > 0 && p.getId() == appointment.getPlaceId()){
						place = p;
						break;
					}
					else if(appointment.getCustomPlaceId() > 0 && p.getCustomId() == appointment.getCustomPlaceId()){
						place = p;
						break;
					}
				}
				
				// Runs only after appointment, person and place have all been set by the three
				// steps.
				initData();
				
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new GetPlacesCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}

	}
	/**
	 * Starts the load chain: marks loading, shows a progress dialog, and GETs the meeting by id.
	 */
	private void getAppointment(int appointmentId) {
		this.loading = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		String url = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointmentId;
		WebServiceClient.doGet(url, new GetAppointmentCallback(url));
	}
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// the exception is swallowed so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	/**
	 * Registered in onCreate and removed in onDestroy; shows a banner over this screen for types 1
	 * and 3 and ignores any other type.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// 1: private message, 3: event reminder
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// The banner views are looked up on each broadcast and are shared by both types.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				 
				 
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Extra-large screens return to MainActivity with the sender id, clearing
						// activities above it; other screens open the private conversation
						// directly and hide the banner first.
						if (Util.isIfXlarge()) {
							 Intent intent = new Intent(context, MainActivity.class);
							 intent.putExtra("id_notification", personId);
							 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							 startActivity(intent);
						}
						else
						{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							 notificationBtn.setVisibility(View.GONE);
							 startActivity(notificationIntent);
						}
						 
					}
				});
				 
				// The banner is filled, shown with a fade-in, and scheduled to hide after 5000 ms.
				notifTitle.setText(newMessage);
				 notifBody.setText(msgBody);
				 notificationBtn.setVisibility(View.VISIBLE);
				 notificationBtn.startAnimation(AnimationUtils.loadAnimation(
				 context, R.anim.abc_fade_in));
				 // Creating a handler cancels the hide still pending from the previous banner, so
				 // only the newest timer counts.
				 Handler handler = new NotificationHandler(notificationBtn);
				 Message msg = new Message();
				 handler.sendMessageDelayed(msg, 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				 
				 
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						 notificationBtn.setVisibility(View.GONE);
						 startActivity(notificationIntent);
					}
				});
				// Reminders use a fixed title from resources and show the broadcast message as the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				 notificationBtn.setVisibility(View.VISIBLE);
				 notificationBtn.startAnimation(AnimationUtils.loadAnimation(
				 context, R.anim.abc_fade_in));
				 Handler handler = new NotificationHandler(notificationBtn);
				 Message msg = new Message();
				 handler.sendMessageDelayed(msg, 5000);
			}

			
		

		}
	};
	// Hides the notification banner when the delayed message arrives
	private NotificationHandler hideHandler;

	/**
	 * Hides one banner view when its delayed message arrives. The constructor removes all pending
	 * messages of the previous handler and registers itself as hideHandler; banners at 0 s and 3 s
	 * therefore hide at 8 s, not 5 s.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		@Override
		public void handleMessage(Message msg) {
			
			 // Any message hides the view; the message content is not read.
			 v.setVisibility(View.GONE);
		}
	}
}
