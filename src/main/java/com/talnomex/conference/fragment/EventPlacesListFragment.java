/*
 * Lists the event's places as rows of name, address and a rounded image, and shows a five-second
 * banner for incoming private messages or news. onCreateView inflates the layout and builds a
 * rounded placeholder, then initGui and initSessionGui fill the rows from App.getEventInfo(). A
 * row tap passes its Place to the interface set through setCommInterface, so that call must come
 * before the user taps. Each banner creates a NotificationHandler, which records itself in
 * hideHandler and hides the banner when its delayed message arrives.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class EventPlacesListFragment extends SherlockFragment
{
	// Shows an in-app banner for a private message (type 1) or news (type 3), hidden again after 5 seconds
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Only types 1 and 3 are handled. Any other type leaves the screen as it is, and the
			// banner views come from main, so they exist only after onCreateView has run.
			int type = intent.getExtras().getInt("type");
			
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				// These three extras are captured final so the click listener can forward them to
				// the conversation screen.
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						// The banner is hidden before the activity starts, so it is gone when the
						// user returns.
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Each banner gets its own handler. A hide still pending from an earlier banner is
				// cancelled when the new handler is made.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				// News banners take their title from a string resource, and the pushed text goes
				// into the body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			}
		}
	};
	
	private Bitmap placeholder;
	private Resources res;
	private TextView text;
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
	
	LayoutInflater inflater;
	View main;
	
	ViewGroup placeList;
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		main = inflater.inflate(R.layout.element_sponsor_header, container, false);
		
		res = getResources();
		// The placeholder is decoded and rounded once per view creation and reused for every row
		// whose image is still downloading.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.splash_background));
		
		initGui();

		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, so the views created afterwards use it.
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}
	
	private void initGui() {
		text = (TextView) main.findViewById(R.id.edit_profile_skills_ll);
		
		placeList = (ViewGroup) main.findViewById(R.id.edit_profile_skills_tags);
		
		
		// The row inflater comes from the activity; initSessionGui uses it and must run after it
		// is set.
		inflater = LayoutInflater.from(getActivity());
		
		
		initSessionGui();
	}
	
	private void initSessionGui() {
		ImageManager imgMan = ImageManager.getInstance();
		// Old rows are cleared first, so a rebuild never duplicates entries.
		placeList.removeAllViews();
		
		for (final Place place : App.getEventInfo().getPlaces()) {
			final View view = inflater.inflate(R.layout.design_navigation_menu_item, null);
			// The image container starts hidden and is shown only once a real image is in place.
			view.findViewById(R.id.message_layout).setVisibility(View.GONE);
			ImageView iv = (ImageView) view.findViewById(R.id.message_txt);
			
			// A timestamp of zero or less means the place has no image, and its row stays
			// text-only.
			if (place.getTimestamp() > 0) {
				// The cache key joins the URL hash and the timestamp. A hash of 12345 and a
				// timestamp of 678 give "12345678", the same key the map fragment reads.
				String hashId = String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
				Bitmap savedBmp = imgMan.getSavedBitmap(hashId);
				
				if (savedBmp != null) {
					iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(savedBmp));
					view.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
				} else {
					// 60dp is converted to pixels for the server-sized image. At density 2.0 this
					// gives 120, so the URL ends in "/120x120.jpg".
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
					String url = Customization.STATIC_PLACE + place.getId() + "/" + px + "x" + px + ".jpg";
					
					// The listener reveals the container only when the real image loaded, not when
					// the placeholder is showing.
					imgMan.getImage(iv, url, place.getTimestamp(), placeholder, true, new ImageManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(boolean placeholderLoaded) {
							if (!placeholderLoaded) {
								view.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
			
			Button btn = (Button) view.findViewById(R.id.textView);
			TextView txt = (TextView) view.findViewById(R.id.accept_layout);
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mComm is called without a null check, so a tap before setCommInterface runs
					// would fail.
					mComm.onPlaceChosen(place);
				}
			});
			
			txt.setText(place.getName());
			btn.setText(place.getAddress());
			
			placeList.addView(view);
		}
	}
	
	public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm) {
		Log.d("COMM", "setCommInterface " + (mPlacesMapComm != null));
		this.mComm = mPlacesMapComm;
	}
	
	
	/**
	 * hideHandler holds the most recently created NotificationHandler, so the next banner can
	 * cancel its pending hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Because it is an inner class, the handler can reach hideHandler. It is built with the
	 * no-argument Handler constructor, so it runs on the looper of the thread that creates it.
	 */
	public class NotificationHandler extends Handler {

		View v;
		
		public NotificationHandler(View v) {
			super();
			this.v = v;
			// Passing null removes every pending message and callback of the previous handler, so
			// an earlier hide cannot cut a newer banner short.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// The message content is ignored; any delivered message hides the banner.
			v.setVisibility(View.GONE);
		}
	}
}
