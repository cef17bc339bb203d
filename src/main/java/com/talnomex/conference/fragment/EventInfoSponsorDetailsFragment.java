/*
 * Shows one sponsor's details: its image, its description, and a row for each non-empty website,
 * e-mail and phone value, where tapping the row's button opens a browser, a mail composer or the
 * dialer. The int constructor finds the sponsor by id in the event lists from App.getEventInfo().
 * After recreation, onCreate finds it again from the saved id. onCreateView inflates the layout
 * and fills it through initGui and initSessionGui. A broadcast receiver shows a short-lived
 * notification bar that opens a private conversation or the news screen. Each NotificationHandler
 * it creates goes through the shared hideHandler field, so only the latest hide stays pending.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.vr.R;

import java.util.List;

public class EventInfoSponsorDetailsFragment extends SherlockFragment {

	private Resources res;
	TextView text;

	ViewGroup infoList;
	
	LayoutInflater inflater;
	
	int sponsorId;
	Sponsor sponsor;
	
	View main;

	private Bitmap placeholder;
	
	public EventInfoSponsorDetailsFragment(){
	}

	/**
	 * Loops do not break, so when one category holds the id twice, the last match wins; a later
	 * category is searched only when every earlier one found nothing. If no list holds the id,
	 * sponsor stays null.
	 */
	public EventInfoSponsorDetailsFragment(int sid){
		sponsorId = sid;
		// Look up the sponsor in lead sponsors, then exhibitors, then the shopping lists
		for(List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()){
			for(Sponsor s : listSponsor){
				if(s.getId() == sponsorId){
					sponsor = s;
				}
			}
		}
		if(sponsor == null){
			for(List<Sponsor> listSponsor : App.getEventInfo().getExhibitors()){
				for(Sponsor s : listSponsor){
					if(s.getId() == sponsorId){
						sponsor = s;
					}
				}
			}
			if(sponsor == null){
				for(List<Sponsor> listSponsor : App.getEventInfo().getShoppingc()){
					for(Sponsor s : listSponsor){
						if(s.getId() == sponsorId){
							sponsor = s;
						}
					}
				}
				if(sponsor == null){
					for(List<Sponsor> listSponsor : App.getEventInfo().getShoppingn()){
						for(Sponsor s : listSponsor){
							if(s.getId() == sponsorId){
								sponsor = s;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		main = inflater.inflate(R.layout.element_sponsors_row, container, false);

		initGui();

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		res = getResources();
		// Decoded on every onCreate and handed to ImageManager as the placeholder argument for the
		// sponsor image.
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.splash_background);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
		if(savedInstanceState != null){
			// If the key is absent, the current sponsorId field is kept as the default.
			sponsorId = savedInstanceState.getInt("sponsorId", sponsorId);
			// Builds a throwaway fragment only to reuse the constructor's lookup, because the
			// system recreates fragments through the no-argument constructor, which leaves sponsor
			// null.
			sponsor = new EventInfoSponsorDetailsFragment(sponsorId).sponsor;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; the Sponsor object is looked up again from the event data in
		// onCreate.
		outState.putInt("sponsorId", sponsorId);
	}

	private void initGui() {
		// infoList receives the contact rows built in initSessionGui, so it must be set before
		// that call.
		infoList = (ViewGroup) main.findViewById(R.id.clickable);
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();
	}
	
	private void initSessionGui() {
		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		final ImageView avatar = (ImageView) main
				.findViewById(R.id.element_add_tag_edit_text_l);
		final ViewTreeObserver vto = avatar.getViewTreeObserver();

		// The image request waits for the first layout pass. The listener removes itself so the
		// image is requested once. The isAlive check is needed because removing a listener from a
		// dead ViewTreeObserver throws IllegalStateException.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Always asks for the fixed 500 size; for sponsor id 42 the URL ends in
				// "42/500.jpg".
				String url = Customization.STATIC_SPONSOR + sponsor.getId()
						+ "/" + "500.jpg";

				ImageManager.getInstance().getImage(avatar, url,
						sponsor.getTimestamp(), placeholder, false);
				if (vto.isAlive()) {
					vto.removeGlobalOnLayoutListener(this);
				}
			}
		});
		TextView description = (TextView) main
				.findViewById(R.id.element_add_tag_save_btn);
		Log.d("NULL", "(sponsor == null) " + (sponsor == null));
		Log.d("NULL", "(sponsor.desc == null) " + (sponsor.getDescription() == null));
		description.setText(sponsor.getDescription());
		// Clears any children the container already holds, so it ends up with only the rows added
		// below.
		infoList.removeAllViews();
		
		// Each row inflates element_footer_calendar_place, puts a label in its
		// directions_info_email TextView and the value in its directions_info_phone_header Button.
		// An empty string skips the row.
		if (sponsor.getUrl().length() > 0) {
			View view = inflater.inflate(R.layout.element_footer_calendar_place,
					null);
			((TextView) view.findViewById(R.id.directions_info_email))
					.setText("Website");
			Button text = ((Button) view.findViewById(R.id.directions_info_phone_header));
			text.setText(sponsor.getUrl());
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Exceptions from parsing or from startActivity, such as
					// ActivityNotFoundException when no app handles the intent, are logged and the
					// tap is ignored.
					try{
					 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				        browserIntent.setData(Uri.parse(sponsor.getUrl()));
				        startActivity(browserIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error", e);
					}
				}
			});
			infoList.addView(view);
		}

		if (sponsor.getEmail().length() > 0) {
			View view = inflater.inflate(R.layout.element_footer_calendar_place,
					null);
			((TextView) view.findViewById(R.id.directions_info_email))
					.setText("E-mail");
			Button text = ((Button) view.findViewById(R.id.directions_info_phone_header));
			text.setText(sponsor.getEmail());
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
					  // EXTRA_EMAIL takes a String array, so the single address is wrapped in a
					  // one-element array to prefill the recipient.
					  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sponsor.getEmail() });
					  emailIntent.setType("text/plain");
					  startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error", e);
					}
				}
			});
			infoList.addView(view);
		}

		if (sponsor.getPhone().length() > 0) {
			View view = inflater.inflate(R.layout.element_footer_calendar_place,
					null);
			((TextView) view.findViewById(R.id.directions_info_email))
					.setText("Phone");
			Button text = ((Button) view.findViewById(R.id.directions_info_phone_header));
			text.setText(sponsor.getPhone());
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						// Keep only the digits and a leading plus of the phone number
						String phone = "";
						// For example, "+48 (22) 123-45" becomes "+482212345"; a leading plus sign
						// is kept.
						for( int i=0; i < sponsor.getPhone().length(); i++) {
						  if(Character.isDigit(sponsor.getPhone().charAt(i))
						          || (phone.length() == 0 && sponsor.getPhone().charAt(i) == '+'))
							  phone+=sponsor.getPhone().charAt(i);
						}
						 System.err.println(phone);
					  // ACTION_DIAL only opens the dialer with the number filled in; the user
					  // still places the call.
					  Intent intent = new Intent(Intent.ACTION_DIAL);
					  intent.setData(Uri.parse("tel:"+phone.trim()));
					  startActivity(intent);

					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error", e);
					}
				}
			});
			infoList.addView(view);
		}
		
		
	}

	/**
	 * Reads the "type" extra. Type 1 fills the bar from the message, body and sender extras and
	 * opens PrivateConversationActivity on tap. Type 3 shows a news text and opens NewsActivity.
	 * Any other type does nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");

			if (type == 1) {

				final String newMessage = intent.getExtras().getString(
						"message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras()
						.getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				// The bar views are looked up in main on every broadcast, so main must already be
				// inflated by onCreateView.
				final LinearLayout notificationBtn = ((LinearLayout) main
						.findViewById(R.id.sign_in_text));
				final TextView notifTitle = ((TextView) main
						.findViewById(R.id.scrollView1));
				final TextView notifBody = ((TextView) main
						.findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(context,
								PrivateConversationActivity.class);

						intent.putExtra("id", personId);
						intent.putExtra("name", personName);
						intent.putExtra("image_timestamp", imageTimestamp);

						// The bar is hidden before the activity starts, so it is gone when the
						// user comes back.
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);

					}
				});

				notifTitle.setText(newMessage);

				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));

				// Each broadcast schedules its own hide after 5000 ms. A new handler cancels the
				// hide still pending from an earlier broadcast.
				NotificationHandler notHandler = new NotificationHandler(
						notificationBtn);
				notHandler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {

				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = ((LinearLayout) main
						.findViewById(R.id.sign_in_text));
				final TextView notifTitle = ((TextView) main
						.findViewById(R.id.scrollView1));
				final TextView notifBody = ((TextView) main
						.findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				// The type 3 title comes from the minutes_ago string resource, not from the
				// intent.
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));

				NotificationHandler notHandler = new NotificationHandler(
						notificationBtn);
				notHandler.sendMessageDelayed(new Message(), 5000);

			}
		}
	};

	/**
	 * Holds the most recently created NotificationHandler, so the next one can cancel its pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * An inner class, so its constructor can reach the fragment's hideHandler field. The
	 * no-argument Handler constructor binds to the looper of the creating thread, and
	 * handleMessage runs there.
	 */
	public class NotificationHandler extends Handler {

		View v;

		/**
		 * Example: broadcasts at 0 s and 3 s. The second handler cancels the hide queued by the
		 * first, so the bar hides at 8 s rather than at 5 s.
		 */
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
