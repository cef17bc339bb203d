/*
 * Shows the event's title and details from App.getEventInfo() in an inflated layout. It also holds
 * a broadcast receiver that turns a type 1 (private message) or type 3 (news) broadcast into an
 * in-layout banner. Tapping the banner hides it and opens the matching activity. A
 * NotificationHandler hides the banner after five seconds. The hideHandler field cancels any
 * earlier pending hide, so only the newest banner's timer fires. onCreateView must run first,
 * because initGui and the receiver both look up their views through main.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.vr.R;

public class EventInfoAboutFragment  extends SherlockFragment{
	TextView title;
	TextView text;
	View main;
	/**
	 * Handler whose delayed hide belongs to the banner shown most recently. The receiver replaces
	 * it on each broadcast.
	 */
	private NotificationHandler hideHandler;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	// main is the root that every later findViewById runs against, so it is set before
    	// initGui.
    	main = inflater.inflate(R.layout.element_slide_deck, container, false);
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	private void initGui(){
		title = (TextView) main.findViewById(R.id.edit_profile_chat_enabled);
		text = (TextView) main.findViewById(R.id.edit_profile_old_password);
		initSessionGui();
	}
	private void initSessionGui(){
		// The title is parsed as HTML, so its tags render as styling. The details are set as plain
		// text, so any tags in them show as written.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(App.getEventInfo().getDetails());
	}
	
	// type 1: new private message, type 3: news
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // getInt returns 0 when "type" is absent, and every type other than 1 and 3 falls
            // through without showing anything.
            int type = intent.getExtras().getInt("type");
            if(type == 1){
                String newMessage = intent.getExtras().getString("message");
                final int id = intent.getExtras().getInt("id");
                final String name = intent.getExtras().getString("name");
                // The sender's id, name and image_timestamp are captured here so the click
                // listener can forward them to PrivateConversationActivity.
                final int image_timestamp = intent.getExtras().getInt("image_timestamp");
                String body = intent.getExtras().getString("body");
                
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
                
                // The listener is replaced on each broadcast, so a tap opens the conversation of
                // the latest sender. It hides the banner before starting the activity.
                notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, PrivateConversationActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("name", name);
						intent.putExtra("image_timestamp", image_timestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
                
                notifTitle.setText(newMessage);
                notifBody.setText(body);
                notificationBtn.setVisibility(View.VISIBLE);
                // The banner is made visible first and then faded in with the abc_fade_in
                // animation.
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                hideHandler = handler;
                // Each broadcast makes its own handler. A hide queued by an earlier notification
                // is cancelled first, so only the newest notification's hide fires.
                handler.sendMessageDelayed(new Message(), 5000);
            }else if(type == 3){
                String newMessage = intent.getExtras().getString("message");
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});
                
                // For news, the banner's title line is the fixed minutes_ago string and the
                // broadcast's message goes in the body.
                notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                hideHandler = handler;
                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };
    
    /**
     * A Handler created with no Looper argument runs on the Looper of the thread that constructs
     * it. Its only job is to hide one view.
     */
    public class NotificationHandler extends Handler {
            View v;

            public NotificationHandler(View v) {
                    this.v = v;
            }

            @Override
            public void handleMessage(Message msg) {
                    // Any message hides the view, whatever it contains; the receiver sends an
                    // empty Message with a 5000 ms delay.
                    v.setVisibility(View.GONE);
            }
    }
    
	
}
