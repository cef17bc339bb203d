/*
 * Shows the event's title and details from App.getEventInfo() under a back-arrow action bar. The
 * title is rendered from HTML, while the details are shown as plain text. A broadcast receiver,
 * registered for every screen size and removed in onDestroy, turns incoming message broadcasts
 * into a tappable banner. Types 1, 3, 4, 5 and 6 each get their own text and destination.
 * NotificationHandler hides each banner 5 seconds after the latest broadcast, cancelling any
 * earlier pending hide.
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
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.vr.R;

@SuppressWarnings("deprecation")
public class EventInfoAboutActivity extends SherlockActivity{
	
	TextView title;
	TextView text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Xlarge devices may rotate freely, while all others are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_slide_deck);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.common_signin_button_text);
		
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		
		// From API 33 the receiver is limited to broadcasts from this app. Earlier versions
		// require senders to hold the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		
		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info about view");
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	private void initGui(){
		title = (TextView) findViewById(R.id.edit_profile_chat_enabled);
		text = (TextView) findViewById(R.id.edit_profile_old_password);
		
		initSessionGui();
	}
	
	private void initSessionGui(){
		// Html.fromHtml turns the title's markup into styled text. The details are set as they
		// are, so any markup in them would show literally.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(App.getEventInfo().getDetails());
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
			
		default:
			break;
		}
		// Both back actions close the screen, and the method returns false for every item.
		return false;
	}

	@Override
	protected void onDestroy() {
		try{
			unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){
			
		}
		super.onDestroy();
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The "type" extra picks the banner. Type 1 is a chat message, 3 is news, 4 is an
			// appointment, and 5 and 6 share the calendar branch. Other values show nothing.
			final int type = intent.getExtras().getInt("type");
			if(type == 1){
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
    				public void onClick(View arg0) {
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							// On xlarge devices MainActivity receives the person id together with
							// type_notification=1.
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
			    			notificationIntent.putExtra("id", personId);
			    			notificationIntent.putExtra("name", personName);
			    			notificationIntent.putExtra("image_timestamp", imageTimestamp);
			    			notificationBtn.setVisibility(View.GONE);
			    			startActivity(notificationIntent);
						}
	    			}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
			    notificationBtn.setVisibility(View.VISIBLE);
			    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			    NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
			    notificationHandler.sendMessageDelayed(new Message(), 5000);
		    	
			}else if(type == 3){    //news
		    	final String newMessage = intent.getExtras().getString("message");	
		    	final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
    				public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
		    			notificationBtn.setVisibility(View.GONE);
		    			startActivity(notificationIntent);
	    			}
				});

				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
			    notificationBtn.setVisibility(View.VISIBLE);
			    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			    NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
			    notificationHandler.sendMessageDelayed(new Message(), 5000);
		    	
		    }else if(type == 4){  //calendar appointment
		    	
		    	final String newMessage = intent.getExtras().getString("message");	
		    	final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
    				public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read when the banner is tapped, from the broadcast
						// intent captured by this listener. A missing "invId" yields 0.
						Bundle bundle = intent.getExtras();
						int inviteId = bundle.getInt("invId");
						
						intentAppointment.putExtra("appointment_id", inviteId);
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
	    			}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
			    notificationBtn.setVisibility(View.VISIBLE);
			    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			    NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
			    notificationHandler.sendMessageDelayed(new Message(), 5000);
		    	
		    	
		    } else if (type == 5 || type == 6) {  //calendar

		    	final String newMessage = intent.getExtras().getString("message");
		    	final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
    				public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
		    			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(notificationIntent);
	    			}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
			    notificationBtn.setVisibility(View.VISIBLE);
			    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			    // Creating a new handler cancels the previous banner's pending hide, so the 5000
			    // ms countdown restarts with each broadcast.
			    NotificationHandler notificationHandler = new NotificationHandler(notificationBtn);
			    notificationHandler.sendMessageDelayed(new Message(), 5000);
		    	
	    		}
		}
	};
	
	/**
	 * The most recently created NotificationHandler, kept so the next one can cancel its pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Hides its view on any message. Its constructor clears every pending message of the previous
	 * handler and registers itself as hideHandler.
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
			v.setVisibility(View.GONE);
		}
	}
}
