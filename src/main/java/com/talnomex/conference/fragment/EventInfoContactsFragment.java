/*
 * Builds one row per contact from App.getEventInfo().getContacts(). Each row shows the name, an
 * optional description and an avatar fetched through ImageManager. Email and phone buttons appear
 * only when those values are non-empty, and they start a send or dial intent. onResume switches
 * the action bar to a plain title with an up arrow. The receiver shows the same five-second banner
 * as the about page. Here the NotificationHandler constructor does the cancel-and-replace of
 * hideHandler.
 */
package com.talnomex.conference.fragment;

import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.vr.R;

public class EventInfoContactsFragment  extends SherlockFragment{
	ViewGroup placeList;
	TextView  text;
	LayoutInflater inflater;

	private Bitmap placeholder;
	private  Resources res;
	View main;
	
	@Override 
	public void onResume() {
		
		// Runs on each resume: custom action bar view off, title and up arrow on.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		super.onResume();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			// main must exist before initGui, since every view lookup goes through it.
			main = inflater.inflate(R.layout.element_speaker_session, container, false);
			initGui();
			return main;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			ActionBarUtil.setTheme();
			super.onCreate(savedInstanceState);
		}
	private void initGui(){
		text = (TextView) main.findViewById(R.id.edit_profile_new_password);
		placeList =  (ViewGroup) main.findViewById(R.id.edit_profile_save_password);
		// Row views are inflated with the activity's inflater.
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();
	}
	private void initSessionGui(){
		// Clearing first lets initSessionGui rebuild the list without duplicating rows; an empty
		// contact list leaves it empty.
		placeList.removeAllViews();
		
	
		Contact contact;

		List<Contact> items = App.getEventInfo().getContacts();

		for (int i = 0; i < items.size(); i++) {
			contact = items.get(i);
			View view = inflater.inflate(R.layout.design_navigation_menu, null);

			Button email = (Button) view.findViewById(R.id.search_clear_button);
			Button phone = (Button) view.findViewById(R.id.textView_title);
			TextView txt = (TextView) view
					.findViewById(R.id.viewPager);
			FrameLayout layout = (FrameLayout) view.findViewById(R.id.message_layout);

			ImageView empty_textView = (ImageView) view
					.findViewById(R.id.line);
			TextView desc = (TextView) view.findViewById(R.id.search_edit_text); 

			
			// The avatar size in pixels is 50dp scaled by screen density and cast down to int. At
			// density 1.5 px is 75, so the URL ends in id + "/75x75.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
			String URL = Customization.STATIC_CONTACT + contact.getId()
					+ "/" + px + "x" + px + ".jpg";

			// The contact's timestamp goes to ImageManager together with the URL.
			ImageManager.getInstance().getImage(empty_textView, URL,contact.getTimestamp(), placeholder, true);

			txt.setText(contact.getName()); 

			// TextUtils.isEmpty is true for both null and "", so a contact without a description
			// gets no description line.
			if(TextUtils.isEmpty(contact.getDescription())){
				desc.setVisibility(View.GONE);
			}else{
				desc.setVisibility(View.VISIBLE);
				desc.setText(contact.getDescription());
			}
			
			boolean email_flag = false;
			boolean phone_flag = false;
			// An empty string counts as no email, and likewise for the phone below.
			if (contact.getEmail().length() > 0) {
				email_flag = true;
			}
			if (contact.getPhone().length() > 0) {
				phone_flag = true;
			}
			// A button shown alone gets the notification_bar_white background. With both shown,
			// neither background changes, and with neither, both are hidden below.
			if (email_flag && !phone_flag) {
				email.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_white);
			}
			if (!email_flag && phone_flag) {
				phone.setBackgroundResource(com.talnomex.vr.R.drawable.notification_bar_white);
			}
			if (email_flag) {
				email.setVisibility(View.VISIBLE);
				email.setText(contact.getEmail());
			} else {
				email.setVisibility(View.GONE);
			}
			if (phone_flag) {
				phone.setText(contact.getPhone());
				phone.setVisibility(View.VISIBLE);
			} else {
				phone.setVisibility(View.GONE);
			}
			// A final copy lets the listeners capture this iteration's contact rather than the
			// loop variable.
			final Contact cont = contact;
			email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Sends a text/plain ACTION_SEND with the single address in EXTRA_EMAIL.
						// Any exception, for example when no app handles the intent, is logged
						// instead of thrown.
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(
								android.content.Intent.EXTRA_EMAIL,
								new String[] { cont.getEmail() });
						emailIntent
								.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});

			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String pn = "";
						// keep only the digits of the phone number and a leading plus sign
						for (int i = 0; i < cont.getPhone().length(); i++) {
							if (Character.isDigit(cont.getPhone().charAt(i))
									|| (cont.getPhone().charAt(i) == '+' && pn.length() == 0)) {
								pn += cont.getPhone().charAt(i);
							}
						}
						System.err.println(pn);
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// Digits and a leading plus, e.g. "+48 (12) 345" becomes "tel:+4812345".
						// ACTION_DIAL opens the dialer without placing the call.
						intent.setData(Uri.parse("tel:"
								+ pn.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			// Both buttons get 10dp of padding on the left and right and none on the top and
			// bottom.
			email.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
			phone.setPadding((int) Calculation.convertDpToPixel(10, getActivity()), 0, (int) Calculation.convertDpToPixel(10, getActivity()), 0);
			// The finished row is appended, so rows appear in list order.
			placeList.addView(view);
		}
	}
	
	// type 1: new private message, type 3: news
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Missing type reads as 0 and is ignored; 1 and 3 fill the banner as on the about
            // page.
            int type = intent.getExtras().getInt("type");
            if(type == 1){
                String newMessage = intent.getExtras().getString("message");
                final int id = intent.getExtras().getInt("id");
                final String name = intent.getExtras().getString("name");
                final int image_timestamp = intent.getExtras().getInt("image_timestamp");
                String body = intent.getExtras().getString("body");
                
                final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
                TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
                TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
                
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
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                // Constructing the handler cancels the previous banner's hide and registers itself
                // as hideHandler, so only this five-second timer remains.
                NotificationHandler handler = new NotificationHandler(notificationBtn);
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
                
                // News banners use the fixed minutes_ago string as the title and the message as
                // the body.
                notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
                notifBody.setText(newMessage);
                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                NotificationHandler handler = new NotificationHandler(notificationBtn);
                handler.sendMessageDelayed(new Message(), 5000);
            }
        }
    };
    
    /**
     * Set only inside the NotificationHandler constructor and holds the most recently created
     * handler.
     */
    private NotificationHandler hideHandler;

    public class NotificationHandler extends Handler {
            View v;

            public NotificationHandler(View v) {
                    this.v = v;
                    // Drops every pending message of the previous handler before taking its place.
                    // This stops an older timer from hiding a newer banner early.
                    if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
                    hideHandler = this;
            }

            @Override
            public void handleMessage(Message msg) {
                    // Any message, whatever it holds, hides the banner view.
                    v.setVisibility(View.GONE);
            }
    }
}
