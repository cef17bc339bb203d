/*
 * Shows one venue of the event. The id constructor finds the place in
 * App.getEventInfo().getPlaces(), and onCreate finds it again after recreation. onCreateView
 * inflates the layout, starts the embedded MapView and calls initGui, which binds the views and
 * fills them through initSessionGui. That method hides empty email, phone and web rows, wires
 * buttons that start mail, dialer, browser and map intents, and places a red marker at the place's
 * coordinates. mHandleMessageReceiver can show a banner over the layout, and the shared
 * hideHandler field makes only the newest NotificationHandler hide it.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class EventInfoPlaceFragment extends SherlockFragment {
	
	/**
	 * Taken from mapView in onCreateView before initGui runs; initSessionGui adds the marker and
	 * moves the camera on it, so it must be set by then.
	 */
	GoogleMap map;
	
	MapView mapView;
	TextView title;
	TextView address;
	TextView emailText;
	TextView phoneText;
	TextView wwwText;
	TextView desc;
	Button email;
	Button www;
	Button phone;
	Button openInMaps;
	MainActivity mainActivity;

	/**
	 * Shows an in-app banner for a private message (type 1) or a news item
	 * (type 3); tapping it opens the matching screen.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only types 1 and 3 show a banner; any other type is ignored. The intent must carry
			// extras, or getExtras() returns null here.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				int personId = intent.getExtras().getInt("id");
				String personName = intent.getExtras().getString("name");
				int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// main is assigned only in onCreateView, so a broadcast before the view exists has
				// no layout to search.
				LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The listener captures this broadcast's person values and hides the
						// banner before it opens the conversation.
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Creating the handler cancels the hide still pending from an earlier banner, so
				// the banner stays up 5000 ms after the latest broadcast. With broadcasts at 0 s
				// and 3 s it hides at 8 s, not 5 s.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News banners take their title from a string resource, and the broadcast message
				// goes into the body instead.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			}
		}
	};

	/**
	 * place is resolved from placeId and stays null if no place has that id.
	 */
	int placeId;
	Place place;
	View main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		main = inflater.inflate(R.layout.design_layout_snackbar, container, false);
		
		mapView = (MapView) main.findViewById(R.id.action_bar);
		// MapView has to receive onCreate with the saved state before use, and onResume here makes
		// it draw right away while initSessionGui sets it up.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		// Initialising Maps before initSessionGui lets BitmapDescriptorFactory and
		// CameraUpdateFactory be used there.
		MapsInitializer.initialize(getActivity());
	    map = mapView.getMap();
	    // With every gesture and the zoom controls off the map is a still preview; the openInMaps
	    // button handles navigation.
	    map.getUiSettings().setAllGesturesEnabled(false);
	    map.getUiSettings().setZoomControlsEnabled(false);
	    
		initGui();
		
		return main;
	}

	/**
	 * Android recreates fragments through this constructor, so placeId is 0 until onCreate
	 * restores it from the saved state.
	 */
	public EventInfoPlaceFragment() {
	}

	public EventInfoPlaceFragment(int placeId) {
		this.placeId = placeId;
		// A linear scan in which a later duplicate id overwrites an earlier match.
		for (Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == this.placeId) {
				place = p;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate.
		ActionBarUtil.setTheme();	
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The current placeId is the fallback, and the lookup is reused by building a
			// temporary instance and taking its place.
			placeId = savedInstanceState.getInt("placeId", placeId);
			place = new EventInfoPlaceFragment(placeId).place;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; the Place object is looked up again on recreation.
		outState.putInt("placeId", placeId);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroyView() {
		// mapView is created anew in each onCreateView, so it is destroyed together with the view.
		mapView.onDestroy();
		super.onDestroyView();
	}
	
	/**
	 * Needs main and map, so it is only called at the end of onCreateView's setup.
	 */
	private void initGui() {

		title = (TextView) main.findViewById(R.id.action_context_bar);
		address = (TextView) main.findViewById(R.id.edit_query);

		email = (Button) main.findViewById(R.id.search_edit_frame);
		www = (Button) main.findViewById(R.id.search_close_btn);

		emailText = (TextView) main.findViewById(R.id.search_button);
		phoneText = (TextView) main.findViewById(R.id.search_mag_icon);
		wwwText = (TextView) main.findViewById(R.id.search_src_text);

		phone = (Button) main.findViewById(R.id.search_plate);
		openInMaps = (Button) main.findViewById(R.id.search_bar);

		desc = (TextView) main.findViewById(R.id.search_badge);

		initSessionGui();

	}

	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		// TextUtils.isEmpty treats null and "" alike, and either one hides the description.
		if (!TextUtils.isEmpty(place.getDescription())) {
			desc.setText(place.getDescription());
			desc.setVisibility(View.VISIBLE);
		} else
			desc.setVisibility(View.GONE);

		boolean isEmail = false, isPhone = false, isWww = false;

		// length() needs email, phone and url to be non-null; an empty string hides that row.
		if (place.getEmail().length() > 0)
			isEmail = true;
		if (place.getPhone().length() > 0)
			isPhone = true;
		if (place.getUrl().length() > 0)
			isWww = true;

		// When a value is missing, both the button and its label are hidden.
		if (isEmail) {
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());

		} else {
			email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}

		if (isPhone) {
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);

		} else {
			phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}

		if (isWww) {
			www.setText(place.getUrl());
			www.setVisibility(View.VISIBLE);

		} else {
			www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}

		// Listeners are attached even to hidden buttons; they just cannot be tapped.
		www.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = place.getUrl();
					if (!url.startsWith("http://")
							&& !url.startsWith("https://"))
						url = "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(browserIntent);

				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
					// EXTRA_EMAIL takes an array of recipient addresses.
					intent2.putExtra(Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
					intent2.setType("text/plain");
					startActivity(intent2);

				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// keep only the digits and a leading plus of the number for the dialer
					String num = "";
					// A '+' is kept only while nothing has been kept yet. For example "(+1)
					// 555-01" becomes "+155501", and "1+2" becomes "12".
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character
								.isDigit(place.getPhone().charAt(i))
								|| (num.length() == 0 && place.getPhone().charAt(i) == '+'))
							num += place.getPhone().charAt(i);
					}
					System.err.println(num);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + num.trim()));
					startActivity(intent);

				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});
		
	    // Coordinates are stored as strings, and these parses are not inside a try, so a
	    // non-numeric value throws here.
	    double lat = Double.parseDouble(place.getLat());
	    double lng = Double.parseDouble(place.getLon());
		
	    this.map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		// Zoom level 17 centres the preview closely on the marker.
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17.0f));
		
		openInMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// lat and lng are captured effectively-final locals. daddr makes the map URL a
				// directions request to the place.
				Intent navigation = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr=" + lat + ","
								+ lng));
				startActivity(navigation);
			}
		});
		

	}

	/**
	 * The most recently created NotificationHandler, kept so the next one can cancel its pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message of the previous handler.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	};

}
