/*
 * Shows one place from the app's event info: it looks up the place whose id came with the
 * launching intent, fills in name, address and contact buttons, and pins the place's coordinates
 * on a map that cannot be moved by touch. onCreate picks orientation and theme, registers a
 * broadcast receiver and resolves the place. It then calls initGui, which binds views and prepares
 * the map before initSessionGui fills them, so place and map must both be set by then. The MapView
 * follows the activity's lifecycle callbacks, and Flurry sessions run from onStart to onStop.
 * While the screen is open, broadcasts of types 1, 3, 4, 5 and 6 show a fading banner that hides
 * itself after five seconds and opens a related screen when tapped.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class EventInfoPlaceActivity extends SherlockActivity {
	
	/**
	 * Intent extra key for the id of the place to show; when the extra is missing, getIntExtra
	 * yields 0.
	 */
	public static final String PLACE_ID = "place_id";

	/**
	 * Set in onCreate by matching placeId against the event's places; it stays null when no place
	 * has that id.
	 */
	Place place;
	int placeId;
	
	TextView title;
	TextView address;

	Button email;
	Button phone;
	Button www;

	TextView emailText;
	TextView phoneText;
	TextView wwwText;
	
	Button openInMaps;
	
	MapView mapView;
	GoogleMap map;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {	
    	// Screens for which Util.isIfXlarge returns true may rotate freely; all others are held in
    	// portrait.
    	if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    	
    	// The theme is applied before super.onCreate and setContentView so that the inflated views
    	// pick it up.
    	ActionBarUtil.setTheme();
    	this.setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);     
        
        // Inflate your layout
        setContentView(R.layout.design_layout_snackbar);   
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.getting_questions);
        
	    ActionBarUtil.initActionBar(getSupportActionBar());
	    
	    getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
	    getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
        
        // From API 33 a receiver for non-system broadcasts must declare whether it is exported,
        // and RECEIVER_NOT_EXPORTED limits delivery to this app; older versions instead accept
        // only senders holding the package's C2D_MESSAGE permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
        }
        
        placeId = this.getIntent().getIntExtra(PLACE_ID, 0);
        
        // Scans every place without stopping early, so if two places share an id the last match
        // wins.
        for (Place p : App.getEventInfo().getPlaces()) {
        	if (p.getId() == placeId) {
        		place = p;
        	}
        }
        
        // Must run after the lookup above, because initSessionGui reads place.
        initGui(savedInstanceState);
        
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info place view");
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    
    }
    
    @Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// MapView needs each lifecycle event forwarded from its host; the same applies to onPause,
    	// onLowMemory and onDestroy below.
    	mapView.onResume();
    }
    
    @Override
    protected void onPause() {
    	// Pausing runs in the reverse order of resuming: the map is paused before the activity.
    	mapView.onPause();
    	super.onPause();
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	mapView.onLowMemory();
    }
    
    /**
     * mapView.onCreate receives the saved state before any other MapView call.
     * MapsInitializer.initialize must run before BitmapDescriptorFactory and CameraUpdateFactory
     * are used in initSessionGui.
     */
    private void initGui(Bundle savedInstanceState) 
	{
		title = (TextView)findViewById(R.id.action_context_bar);
		address = (TextView)findViewById(R.id.edit_query);
		
		email = (Button)findViewById(R.id.search_edit_frame);
		phone = (Button)findViewById(R.id.search_plate);
		www = (Button)findViewById(R.id.search_close_btn);
		
		emailText = (TextView)findViewById(R.id.search_button);
		phoneText = (TextView)findViewById(R.id.search_mag_icon);
		wwwText = (TextView)findViewById(R.id.search_src_text);

		openInMaps = (Button)findViewById(R.id.search_bar);
		
		mapView = (MapView)findViewById(R.id.action_bar);
		
		mapView.onCreate(savedInstanceState);
	    
		mapView.onResume();
		
	    MapsInitializer.initialize(this);
	    	    
	    map = mapView.getMap();
	    
	    // Gestures and zoom buttons are turned off so the map works as a fixed preview; openInMaps
	    // is the way to a full map.
	    map.getUiSettings().setAllGesturesEnabled(false);
	    map.getUiSettings().setZoomControlsEnabled(false);
	    
	    initSessionGui();
		
	}
	
	/**
	 * Each contact field is shown only when its text is non-empty; otherwise both the button and
	 * its label are set to GONE. getEmail, getPhone and getUrl are expected to return non-null
	 * strings, since length() is called on each.
	 */
	private void initSessionGui() 
	{
		title.setText(place.getName());
		
		address.setText(place.getAddress());
		www.setText(place.getUrl());
		
		boolean isEmail = false;
		boolean isPhone = false;
		boolean isWww = false;
		
		if(place.getEmail().length() > 0)
		{
			isEmail = true;
		}
		
		if(place.getPhone().length() > 0)
		{
			isPhone = true;
		}
		
		if(place.getUrl().length() > 0)
		{
			isWww = true;
		}
		
		if(isEmail)
		{
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());
		}
		else
		{
			email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}
		
		if(isPhone)
		{
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);
		}
		else
		{
			phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}
		
		if(isWww)
		{
			www.setText(place.getUrl());
			www.setVisibility(View.VISIBLE);
		}
		else
		{
			www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}
		
		www.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					String url = place.getUrl();
					if(!url.startsWith("http://") && !url.startsWith("https://"))
					{
					    url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    startActivity(browserIntent);
				}
				catch(Exception ex)
				{
					// Failures such as ActivityNotFoundException, raised when no app can handle
					// the intent, are logged instead of ending the activity.
					Log.e("com.talnomex.conference","Error", ex);
				}	
			}
		});
		
		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// ACTION_SEND carries the address in an EXTRA_EMAIL array, which receiving
					// apps treat as the recipient list; the text/plain type lets any app that can
					// send text answer.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
					emailIntent.setType("text/plain");
					startActivity(emailIntent);
				}
				catch(Exception ex)
				{
					Log.e("com.talnomex.conference","Error", ex);
				}	
			}
		});
		
		phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// keep only the digits and a leading plus of the phone number
					String s = "";
					// For example, "+1 (555) 010-2000" becomes "+15550102000". A '+' is kept only
					// while s is still empty, so "(+1)" keeps its plus but a plus after any digit
					// is dropped.
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character.isDigit(place.getPhone().charAt(i))
								|| (s.length() == 0 && place.getPhone().charAt(i) == '+')) {
							s += place.getPhone().charAt(i);
						}
					}
					System.err.println(s);
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+s.trim()));
					startActivity(intent);
				}
				catch(Exception ex)
				{
					Log.e("com.talnomex.conference","Error", ex);
				}	
			}
		});
		
		// Coordinates are stored as strings; a non-numeric value throws NumberFormatException
		// here, outside any try block. The values are final so the openInMaps listener can capture
		// them.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());
		
		map.addMarker(new MarkerOptions()
        .position(new LatLng(lat, lng))
        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		
		 // Updates the location and zoom of the map
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17.0f);
        map.moveCamera(cameraUpdate);
		
		openInMaps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The daddr parameter sets the directions destination as "lat,lng". Doubles are
				// joined through Double.toString, so 45.5 and -73.6 give "daddr=45.5,-73.6".
				Intent navigation = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lng));
				
				startActivity(navigation);
				
			}
		});

	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Both the home/up item and the action_menu_divider item close this activity.
            switch (item.getItemId()) {

                    case android.R.id.home:

                    this.finish();

                    break;
                    
                case R.id.action_menu_divider:
                	
                	 this.finish();
                	 
                	 break;

            }

            return false;
    }
    
    @Override 
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so any exception here is ignored and the map is still destroyed.
        try {
                unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        mapView.onDestroy();
        super.onDestroy();
}
    
    /**
     * Most recently created NotificationHandler; a new one uses it to cancel the previous banner's
     * pending hide.
     */
    private NotificationHandler hideHandler;

    /**
     * Hides its view on any message, whatever the message holds. The constructor clears the
     * previous handler's queue, so an older five-second timer cannot hide a banner shown later.
     * For example, with banners at 0 s and 3 s, the second one stays until 8 s instead of
     * vanishing at 5 s. Handler() binds to the looper of the creating thread, which is the main
     * thread when onReceive runs.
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
    
    
  
  /**
   * Reads the "type" extra and ignores any type other than 1, 3, 4, 5 or 6. Each handled branch
   * fills the same banner views (sign_in_text, scrollView1, event_info_about_title), sets the
   * screen a tap opens, fades the banner in and schedules its hiding 5000 ms later.
   */
  private final BroadcastReceiver mHandleMessageReceiver =
      new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
        	
        	  int type = intent.getExtras().getInt("type");
          	
          	if(type==1)
          	{
          		final String newMessage = intent.getExtras().getString("message");
          		final int id = intent.getExtras().getInt("id");
          		final String name = intent.getExtras().getString("name");
          	
          		final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
          		
          		String body = intent.getExtras().getString("body");
          		
          		// Type 1: the title shows the message and the body shows "body". A tap opens
          		// MainActivity with the notification id and type on screens where Util.isIfXlarge
          		// is true. On other screens it hides the banner and opens
          		// PrivateConversationActivity with the id, name and image timestamp.
          		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
          		TextView title = (TextView) findViewById(R.id.scrollView1);
        		TextView bodyView = (TextView) findViewById(R.id.event_info_about_title);
        		  
      			notificationBtn.setOnClickListener(new View.OnClickListener() {
      				
      				@Override
      				public void onClick(View arg0) {
      					if (Util.isIfXlarge()) {
      						Intent mainIntent = new Intent(context, MainActivity.class);
      						mainIntent.putExtra("id_notification", id);
      						mainIntent.putExtra("type_notification", 1);
      						// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the
      						// task, the activities above it are finished and it is brought to the
      						// front.
      						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      						startActivity(mainIntent);
       		 		 	} else {
       		 		 		Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
      							notificationIntent.putExtra("id", id);
      							notificationIntent.putExtra("name", name);
      							notificationIntent.putExtra("image_timestamp", imageTimestamp);
      							
      							notificationBtn.setVisibility(View.GONE);
      							startActivity(notificationIntent);
       		 		 	}
      				}
      			});
      			
      			title.setText(newMessage);

      			bodyView.setText(body);
      			
              	notificationBtn.setVisibility(View.VISIBLE);
              	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
              	
              	NotificationHandler handler = new NotificationHandler(notificationBtn);
              	
              	// The message carries nothing; only its arrival time, 5*1000 = 5000 ms from now,
              	// matters.
              	handler.sendMessageDelayed(new Message(), 5*1000);
          	}
          	else if(type==3)
          	{
          		// Type 3: the title is a fixed string resource, the body is the message, and a tap
          		// hides the banner and opens NewsActivity.
          		final String newMessage = intent.getExtras().getString("message");
          		  
          		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
          		TextView title = (TextView) findViewById(R.id.scrollView1);
        		TextView bodyView = (TextView) findViewById(R.id.event_info_about_title);
        		
      			notificationBtn.setOnClickListener(new View.OnClickListener() {
      				
      				@Override
      				public void onClick(View arg0) {
      					Intent notificationIntent = new Intent(context, NewsActivity.class);
						
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
      				}
      			});
      			
      			title.setText(context.getResources().getString(R.string.minutes_ago));

      			bodyView.setText(newMessage);
      			
              	notificationBtn.setVisibility(View.VISIBLE);
              	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
              	
              	NotificationHandler handler = new NotificationHandler(notificationBtn);
              	
              	handler.sendMessageDelayed(new Message(), 5*1000);
          	}
          	else if(type==4)
          	{
          		final String newMessage = intent.getExtras().getString("message");
          		
          		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
          		TextView title = (TextView) findViewById(R.id.scrollView1);
        		TextView bodyView = (TextView) findViewById(R.id.event_info_about_title);
        		
      			notificationBtn.setOnClickListener(new View.OnClickListener() {
      				
      				@Override
      				public void onClick(View arg0) {
      					Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
      				    // The invId extra is read from the captured broadcast intent only when the
      				    // banner is tapped.
      				    intentAppointment.putExtra("appointment_id",intent.getExtras().getInt("invId"));
      				    intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						startActivity(intentAppointment);
      				}
      			});
      			
      			title.setText(context.getResources().getString(R.string.add_meeting));

      			bodyView.setText(newMessage);
      			
              	notificationBtn.setVisibility(View.VISIBLE);
              	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
              	
              	NotificationHandler handler = new NotificationHandler(notificationBtn);
              	
              	handler.sendMessageDelayed(new Message(), 5*1000);
          	}
          	else if(type==5 || type==6)
          	{
          		// Types 5 and 6 share this branch, and a tap opens the calendar pager titled with
          		// the add_meeting string.
          		final String newMessage = intent.getExtras().getString("message");
          		
          		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
          		TextView title = (TextView) findViewById(R.id.scrollView1);
        		TextView bodyView = (TextView) findViewById(R.id.event_info_about_title);
        		
      			notificationBtn.setOnClickListener(new View.OnClickListener() {
      				
      				@Override
      				public void onClick(View arg0) {
      					Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						startActivity(notificationIntent);
      				}
      			});
      			
      			title.setText(context.getResources().getString(R.string.add_meeting));

      			bodyView.setText(newMessage);
      			
              	notificationBtn.setVisibility(View.VISIBLE);
              	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
              	
              	NotificationHandler handler = new NotificationHandler(notificationBtn);
              	
              	handler.sendMessageDelayed(new Message(), 5*1000);
          	}
          }
  };
  
}
