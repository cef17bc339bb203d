/*
 * Shows the map for one Place passed in the starting Intent, hosting a PlaceMapFragment, and
 * overlays a temporary in-app banner when a message broadcast arrives while the screen is open.
 * onCreate reads the place, fills the container through initGui and registers the receiver, which
 * onDestroy unregisters. The receiver fills a shared banner view, sets a click target that depends
 * on the broadcast's type, and starts a NotificationHandler that hides the banner after five
 * seconds. Only one hide timer is live at a time, because each new handler cancels the previous
 * one through hideHandler.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class PlaceMapActivity extends SherlockFragmentActivity {
	/**
	 * Set once in onCreate from the "place" extra and handed to the fragment in initGui.
	 */
	Place place;

	/** Shows a notification bar for incoming message broadcasts */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// The broadcast must carry extras with an int "type"; types 1, 3, 4, 5 and 6 show the
			// banner, and any other value is ignored.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// On extra-large screens the conversation is opened through MainActivity
						// with the sender id and type 1, not by starting the conversation screen
						// directly.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							// CLEAR_TOP brings an existing MainActivity forward and closes the
							// activities above it rather than stacking a new copy.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							// Hides the banner before leaving, so it is already gone if the user
							// navigates back.
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);

				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				// Five-second delay; the empty message only triggers handleMessage, which hides
				// the banner.
				handler.sendMessageDelayed(msg, 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// Type 3 uses a fixed string title and puts the broadcast text in the body.
				notifTitle
						.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				// A final alias of the received intent lets the click listener read "invId" when
				// tapped.
				final Intent receivedIntent = intent;
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from "invId" at click time and forwarded as
						// "appointment_id".
						intentAppointment.putExtra("appointment_id", receivedIntent
								.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle
						.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(notificationIntent);
					}
				});
				notifTitle
						.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);

			}
		}
	};

	/**
	 * Handler of the banner currently on screen, replaced by each new NotificationHandler.
	 */
	private NotificationHandler hideHandler;

	/** Notification closing */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Cancels the previous banner's pending hide, so a second broadcast extends the
			// display; e.g. broadcasts at 0 s and 3 s hide the banner at 8 s, not 5 s.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// v is the banner layout passed in by the receiver.
			v.setVisibility(View.GONE);
		}
	};

	@Override
	public void onResume() {

		super.onResume();

	}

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
	public void onCreate(Bundle savedInstanceState) {
		// setTheme, requestWindowFeature and the orientation are set before super.onCreate and
		// setContentView, because the theme and window features must be fixed before the content
		// view is created. Large screens show the map as a dialog with any orientation; others
		// lock portrait.
		if (Util.isIfXlarge()) {
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_marker);

		// Only the non-dialog layout styles the action bar with a back arrow, which
		// onOptionsItemSelected handles by finishing.
		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		}
		Bundle extras = getIntent().getExtras();
		// Expects a serializable Place under "place"; without it the name lookup below would fail.
		place = (Place) extras.getSerializable("place");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(place.getName());
		}
		initGui();
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; older versions instead require senders to hold the app's C2D_MESSAGE
		// permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Place map view");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends, pairing the two with the visible
		// lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		PlaceMapFragment fragment = new PlaceMapFragment();
		// The place is set before the transaction commits so the fragment has it when it is
		// created.
		fragment.setPlace(place);
		fragmentTransaction.replace(R.id.event_info_about_layout, fragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver was never registered, e.g. when onCreate
		// failed before registering, so the error is caught and super.onDestroy still runs.
		try {

			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
