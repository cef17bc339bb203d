/*
 * Shows a user's calendar as swipeable day pages with a tab indicator. On every resume it asks the
 * calendar web service for the list of days. The callback parses the reply and then either updates
 * the existing adapter or builds the pager. If the request fails, it falls back to a cached JSON
 * file in the content directory, and if that also yields no days it offers a retry dialog.
 * Meanwhile a broadcast receiver, registered in onCreate and unregistered in onDestroy, shows a
 * tappable banner for incoming messages or news that hides itself after five seconds.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarViewPagerActivity extends SherlockFragmentActivity {
	/**
	 * Stays null until the first non-empty day list arrives; the network callback checks it to
	 * choose between updating data in place and building the pager.
	 */
	CalendarViewPagerAdapter adapter;
	LayoutInflater inflater;
	ExceptionFriendlyTabIndicator mIndicator;
	ViewPager vp;

	String message;
	String place;
	
	/**
	 * -1 means the launching intent carried no user_id; the id and userName are passed to every
	 * adapter built here.
	 */
	int userId = -1;
	String userName;
	/**
	 * Last parsed day list, from either the network reply or the offline file.
	 */
	List<Long> calendarDays = null;
	ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();
	
	//No data
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	private Resources res;
	private Bitmap placeholder;
	
	/**
	 * Hidden as soon as any reply or error arrives. The progress dialog below is created lazily on
	 * the first load and reused on later resumes.
	 */
	private View progress;
	private ProgressDialog progressDialog;
	
	
	
	/**
	 * Must run after setContentView, because the views are looked up in the current layout;
	 * showNoData and hideNoData use these fields without null checks.
	 */
	private void initNoData() {
	    noDataLL = (LinearLayout)findViewById(R.id.element_user_company_text);
	    noDataImg = findViewById(R.id.mail_layout);
	    noDataText = (TextView)findViewById(R.id.mail_place);	    
	}
	
	/**
	 * showImg decides whether the image is shown or removed from the layout (GONE), while the text
	 * block itself always becomes visible.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_delegates);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * True while a days request is in flight; the retry button reads it so repeated taps cannot
	 * start a second request before the first one answers.
	 */
	private boolean loading = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and theme are set before super.onCreate and setContentView so the views are
		// inflated under them. Extra-large screens may rotate freely; all others are locked to
		// portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture_dialog_layout);
		
		getSupportActionBar().setBackgroundDrawable(getResources().
				getDrawable(R.drawable.jalvito_menu));     
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ActionBarUtil.initActionBar(getSupportActionBar());
	    getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
	    getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setTitle(R.string.add_photo);	

		
		
		//For registering notification receiver
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		
		userId = getIntent().getIntExtra("user_id", -1);
		userName = getIntent().getStringExtra("user_name");
		// Replaces the title set above with the user's name taken from the intent extras.
		getSupportActionBar().setTitle(userName);
		
		//Loading
		progress = findViewById(R.id.textView4);		
		
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.common_plus_signin_btn_text_dark_focused);
		initNoData();
		
		// Cleared so that the first successful load builds the pager rather than updating an old
		// adapter.
		adapter = null;
		
		vp = (ViewPager) findViewById(com.facebook.R.id.automatic);
		mIndicator = (ExceptionFriendlyTabIndicator) findViewById(com.facebook.R.id.button);
		RelativeLayout mIndicatorLayout = (RelativeLayout) findViewById(com.facebook.R.id.box_count);
		ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);

		View legendDivider = findViewById(com.facebook.R.id.open_graph);
        TextView legend = (TextView) findViewById(com.facebook.R.id.page);
        // The legend and its divider are hidden on this screen.
        legendDivider.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);
        
        
        // Records a page view and a named event each time the activity is created.
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info sponsor details view");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Existing pages are refreshed first, then a new request is made; loadData runs on every
		// resume, not just the first.
		if (adapter!=null) {
			adapter.notifyDataSetChanged();			
		}
		loadData();
	}
	
	private void loadData() {
			// Creating the dialog once and reusing it keeps repeated resumes from stacking
			// dialogs; the message is updated after show.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
			
			// The same url is stored in the callback so that a retry repeats the identical
			// request.
			String url = NetworkUtils.CALENDAR_SERVICE+"/days";
			loading = true;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	///////////////////////////////////////////
	// logic for viewpager switcher
	///////////////////////////////////////////

	public void switchToViewPager(List<Long> items){
		LogUtil.logD("Switched to ViewPager");
		vp.setId("VP".hashCode());
		adapter = new CalendarViewPagerAdapter(getSupportFragmentManager(), this, userId, userName, items);
		vp.setAdapter(adapter);
		
		// Pager selections are forwarded to the indicator so the highlighted tab follows swipes.
		vp.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int arg0) {
				mIndicator.onPageSelected(arg0);
			}
		});
		vp.setCurrentItem(0);
		mIndicator.setViewPager(vp);

		// The indicator gets a listener that does nothing and is bound to the pager again, so it
		// ends attached to vp.
		mIndicator.setOnPageChangeListener(new OnPageChangeListener(){
			@Override public void onPageSelected(int arg0) {}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
			
		});
		mIndicator.setViewPager(vp);
		
		
		

	}

	/////////////////////////////////
	// Logic to show ViewPager
	/////////////////////////////////	

	public void switchToViewPager(){
		vp.setId("VP".hashCode());
		if (adapter == null) {
			adapter = new CalendarViewPagerAdapter(getSupportFragmentManager(), this, userId, userName);
		}
		vp.setAdapter(adapter);

		vp.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int arg0) {
				mIndicator.onPageSelected(arg0);
			}
		});
		vp.setCurrentItem(0);
		mIndicator.setViewPager(vp);

		mIndicator.setOnPageChangeListener(new OnPageChangeListener(){
			@Override public void onPageSelected(int arg0) {}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
		});
		mIndicator.setViewPager(vp);
	}
	
	/**
	 * The most recent banner-hiding handler; at most one pending hide is kept.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Hides its view when any message arrives. Its constructor cancels the previous handler's
	 * pending messages and registers itself, so a second notification within five seconds drops
	 * the first hide and the banner stays for five seconds from the latest one. It is created
	 * inside onReceive, which runs on the main thread, so it hides the view there.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v){
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		@Override
		public void handleMessage(Message m){
	
			v.setVisibility(View.GONE);
	
	
		}
	}
	//New message received handler
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			//Message
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						
					
						// On extra-large screens a tap opens MainActivity with CLEAR_TOP and the
						// person's id as "id_notification". Elsewhere it hides the banner and
						// opens the private conversation with the id, name and image timestamp.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification",  personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id",  personId);
							notificationIntent.putExtra("name",  personName);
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
				
				// Schedules the hide 5000 ms later; a newer notification cancels this pending
				// hide.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				
				notificationBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						
						startActivity(notificationIntent);
					}
					
				});
				// For news the title is a fixed string resource and the body carries the message
				// text.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	////////////////////////////////////
	//Network loading & offline methods
	////////////////////////////////////
	
	private boolean readOfflineState(){
		boolean found = false;
		String filename = SDCardUtil.getContentDir(App.getContext())+"/calendardays.json";
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		File file = new File(filename);
		
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Copies the file in 1024-byte chunks; a 2500-byte file takes reads of 1024, 1024
				// and 452. A read error ends the loop, and whatever was read so far is still
				// parsed.
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				} finally {
					// The stream is closed in finally whether or not reading failed; errors on
					// close are ignored.
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				calendarDays = parser.getCalendarDays(bytes);
				if (calendarDays != null && calendarDays.size() > 0) {
					hideNoData();
					switchToViewPager(calendarDays);
					found = true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return found;
	}

	
	////////////////////////////////////

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
		String url;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallback(String url){
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			// Hides the progress view and clears loading before looking at the reply.
			progress.setVisibility(View.GONE);
			loading = false;
			JSonParser parser = new JSonParser();
			// Error code 3 ends the session: it resets the id, token and version keys, clears
			// preferences, launches StartActivity and finishes, skipping the parse. Other error
			// codes fall through and the reply is parsed as days.
			if (parser.isError(response) != null){
				Err err = parser.isError(response);
				if (err.getCode() == 3){
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					
					//Clear caches
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();
					startActivity(new Intent(CalendarViewPagerActivity.this, StartActivity.class));
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					finish();
					return;
				}
			}
			calendarDays = parser.getCalendarDays(response);
			LogUtil.logD("data loaded from response. Size " + (calendarDays != null ? calendarDays.size() : 0));
			if (calendarDays != null && calendarDays.size() > 0) {
				hideNoData();
				
				// With an adapter already in place, the new list is pushed into it and the pages
				// refresh in place; otherwise the pager is built. An empty or unparsed reply shows
				// the empty state without the image, and an existing adapter keeps its old days.
				if (adapter != null) {
					adapter.setData(calendarDays);							
					adapter.notifyDataSetChanged();
				} else {
					switchToViewPager(calendarDays);
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				showNoData(getString(R.string.no_delegates), false);
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		public void onError (Exception exception){
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progress.setVisibility(View.GONE);
			boolean ok = readOfflineState();
			
			if (!ok) {
				if ( exception instanceof Exception) {
					
					final WarningDialog dialog = new WarningDialog(CalendarViewPagerActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(CalendarViewPagerActivity.this.getString(R.string.done));
					dialog.setInfoText(CalendarViewPagerActivity.this.getString(R.string.good));
					dialog.setOkButtonText(CalendarViewPagerActivity.this.getString(R.string.question_count_one));
					dialog.setCancelButtonText(CalendarViewPagerActivity.this.getString(R.string.attendee));
		
					// Retries the same url with a fresh callback only while nothing is loading.
					// Setting loading before the call makes further taps do nothing, and the
					// dialog stays open if a request is already running.
					dialog.setOkButtonOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading){
								loading = true;
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session follows onStart and onStop, so it covers the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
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
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the exception is swallowed
		// so that super.onDestroy is always reached.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
	
}
