/*
 * Shows the slide decks handed in by the launching intent for one session, with the session name
 * as the action bar title, and lays a short-lived notification banner over the list. onCreate
 * reads the "id", "name" and "list" extras, sets up the action bar, binds the list to a
 * SlideDecksListAdapter and registers mHandleMessageReceiver for the display-message action;
 * onDestroy unregisters it. The receiver fills one shared banner view according to the broadcast's
 * "type" extra, points its click at a matching activity, fades it in and schedules it to hide
 * after 5000 ms. Each new banner gets a NotificationHandler, and building one cancels the previous
 * handler's pending hide.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsActivity extends SherlockActivity {

	/**
	 * Most recently created NotificationHandler; each constructor call cancels this one's pending
	 * messages and then takes its place.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Hides the view given at construction whenever any message arrives; the message's contents
	 * are ignored, so an empty Message works as a timer.
	 */
	public class NotificationHandler extends Handler {
		View v = null;

		public NotificationHandler(View v) {
			this.v = v;
			// Drops the older handler's pending hide, because every banner uses the same view.
			// Example: banner A at 0 s and banner B at 3 s; without this, A's message at 5 s would
			// hide B after 2 s instead of at 8 s.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	SlideDecksListAdapter adapter;

	int sessionId;
	String sessionName;
	private List<SlideDeck> slideDecks;

	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;

	/**
	 * Must run after setContentView and before showNoData or hideNoData, which dereference these
	 * fields; onCreate calls it near its end.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * Shows the container with the given text; the image is shown only when showImg is true and is
	 * otherwise removed from layout.
	 */
	public void showNoData(String text, boolean showImg) {

		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);

	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Both matched ids close the activity; false is returned even then, so the framework treats
	 * the event as not consumed.
	 */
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
    public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely; all others are locked to portrait before the activity
		// is created.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is applied before super.onCreate and setContentView so that inflated views
		// pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pollv2);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// -1 when the intent carries no "id".
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		// The extra is cast to ArrayList, so the sender must put an ArrayList of SlideDeck under
		// "list".
		slideDecks = (ArrayList<SlideDeck>) getIntent().getSerializableExtra("list");

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_agenda);
		getSupportActionBar().setIcon(R.drawable.menu_agenda);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		// These calls run after the logo and icon setup above, so the back-arrow icon and logo set
		// here replace the earlier ones.
		ActionBarUtil.setTheme();
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		ListView list = (ListView) findViewById(R.id.menu_logo);
		adapter = new SlideDecksListAdapter(this);
		adapter.setItems(slideDecks);
		list.setAdapter(adapter);
		
		/**
		 * Registering this activity to receive notifications
		 */
		if (Build.VERSION.SDK_INT >= 33) {
			// On API 33 and later the receiver is registered as not exported, so it accepts only
			// broadcasts sent from within this app.
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			// On older versions senders must hold the package-specific permission named here for
			// their broadcast to be delivered.
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		initNoData();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Session slidedecs view");
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, for example when onCreate
		// stopped before registering; any exception is ignored so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	// Create a broadcast receiver to get message and show on screen
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Chooses the banner by the "type" extra: 1, 3, 4, and 5 or 6 are handled, and any other
		// value, including 0 when the extra is missing, leaves the screen unchanged.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				// getInt returns 0 when "image_timestamp" is absent.
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// Showing received message
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				// The banner view is shared, so its click listener is replaced on every broadcast.
				// On large screens the click goes to MainActivity with the notification id and
				// type 1; otherwise it hides the banner and opens PrivateConversationActivity with
				// id, name and image timestamp.
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", id);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", id);
							notificationIntent.putExtra("name", name);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(anim);
				// Constructing the handler cancels the previous banner's hide timer; the empty
				// message posted next hides this banner 5000 ms later.
				Handler mHand = new NotificationHandler(notificationBtn);
				Message message = new Message();
				mHand.sendMessageDelayed(message, 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				// Showing received message
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								NewsActivity.class);

						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// For type 3 the title comes from a fixed string resource and the broadcast
				// message fills the body; a click hides the banner and opens NewsActivity.
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(anim);
				Handler mHand = new NotificationHandler(notificationBtn);
				Message message = new Message();
				mHand.sendMessageDelayed(message, 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");

				// Showing received message
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// "invId" is read from the captured broadcast intent when the banner is
						// clicked, not when the broadcast arrives; getInt yields 0 if it is
						// absent.
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(anim);
				Handler mHand = new NotificationHandler(notificationBtn);
				Message message = new Message();
				mHand.sendMessageDelayed(message, 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");

				// Showing received message
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.add_meeting));
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(anim);
				Handler mHand = new NotificationHandler(notificationBtn);
				Message message = new Message();
				mHand.sendMessageDelayed(message, 5000);
			}
		}
	};
	
}
