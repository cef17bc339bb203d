/*
 * Shows one forum thread as a chat-like list. It loads older pages when the user scrolls near the
 * top, fetches newer messages when a matching broadcast arrives, and posts new messages or a new
 * thread. loadData and loadNewerData send GET requests whose WebServiceCallback merges results
 * into messages and inflates rows into customMessages. sendData posts through
 * WebServiceCallbackSend, which appends a locally built row. The shared loading flag, the
 * lastMessageId cursor and isScrollable gate paging. scrollMessages and lastScrollHeight let the
 * layout listener keep the view steady after rows are prepended. Failed fetches fall back to a
 * cached JSON file.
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
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ScrollViewListener so messageScroll reports scroll offsets to onScrollChanged, which
 * triggers paging toward older messages.
 */
public class ForumTopicActivity extends SherlockActivity implements ScrollViewListener {
	/**
	 * Read from the "enabled" extra, defaulting to true; when false, initGui hides the compose
	 * layout.
	 */
	boolean chatEnabledWith;
	EditText messageText;
	ImageButton send;
	EditText newTopicEditText;
	TextView newTopicText;
	/**
	 * Comes from the "id" extra, defaulting to -1. A positive value loads an existing thread.
	 * Otherwise initGui enters new-topic mode, and sendData requires a title when the value is 0.
	 * WebServiceCallbackSend replaces 0 with the thread id the server returns.
	 */
	int topicId;
	
	int discussionId;
	ObservableScrollView messageScroll;
	/**
	 * Holds one row per message, oldest at index 0; while a page is loading, the loading row
	 * temporarily occupies index 0.
	 */
	ViewGroup customMessages;
	
	LayoutInflater inflater;
	String topicName;
	private Resources res;
	/**
	 * Page size sent as the limit parameter and compared with each older page's size to detect the
	 * end of the thread.
	 */
	final int limit = 10;
	private ProgressDialog progressDialog;
	int topicImageTimestamp = 0 ;
	private Bitmap placeholder;
	/**
	 * Kept oldest first, in the same order as the rows in customMessages; its last element anchors
	 * loadNewerData.
	 */
	List<ForumMessage> messages = new ArrayList<ForumMessage>();
	/**
	 * Set when rows are inserted at the top, so the next layout pass restores the scroll position.
	 */
	boolean scrollMessages = false;
	boolean setScrollHeight = false;
	/**
	 * Stays -1 until the first page arrives, then holds the id of the oldest loaded message, sent
	 * as older_than; a negative value marks the first load.
	 */
	int lastMessageId = -1;
	int firstMessageId = -1;
	/**
	 * Content height recorded after the previous prepend; the growth beyond it is the height of
	 * the rows just added above.
	 */
	int lastScrollHeight = 0;
	/**
	 * When false, initGui focuses the input and forces the keyboard open instead of hiding it.
	 */
	boolean fromList = true;
	/**
	 * Value 1 makes Up and Back open MainActivity before finishing.
	 */
	int fromNotification;
	public int offset = 0;
	/**
	 * Becomes false after a short page or once cached messages are shown; loadData then does
	 * nothing.
	 */
	boolean isScrollable = true;
	int userId = -1;
	int userImageTimestamp = 0;
	Person me;
	/**
	 * Guards against overlapping fetches; set before each GET and cleared on every response or
	 * error path.
	 */
	private boolean loading;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	/**
	 * Tracks whether the loading row sits at index 0, so removal never takes a message row.
	 */
	boolean footerAdded = false;
	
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
	
	/**
	 * Looks up the empty-state views; it must run before showNoData or hideNoData, which is why
	 * onCreate calls it before initGui.
	 */
	private void initNoData(){
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}
	
	/**
	 * The img flag only toggles the icon; the container is always made visible and given the text.
	 */
	public void showNoData(String text, boolean img){
		noDataLL.setVisibility(View.VISIBLE);
		if(img)
			noDataImg.setVisibility(View.VISIBLE);
		else
			noDataImg.setVisibility(View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	@Override
    public void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) { 
        	PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			topicName = extras.getString("name");
			topicId = extras.getInt("id", -1);
			topicImageTimestamp = extras.getInt("image_timestamp",0);
			fromNotification = extras.getInt("NOTIFICATION", -1);
        } 
    }
	
	/**
	 * Inserts the loading row at index 0, the top, because older pages arrive above the existing
	 * rows; the flag prevents stacking several rows.
	 */
	private void addLoadingFooter(){
		if(!footerAdded){
		View view = LayoutInflater.from(this).inflate(R.layout.feedback_rate_row, null);
		System.err.println("addloadingfooter");
		view.setVisibility(View.VISIBLE);
		customMessages.addView(view,  0);
		
		footerAdded = true;
		}
	}
	
	/**
	 * Callers must remove the loading row before inserting messages at index 0, otherwise the
	 * insertion indexes would be shifted by one.
	 */
	private void removeLoadingFooter(){
		if(footerAdded && customMessages.getChildCount() > 0)
		{	customMessages.removeViewAt(0);
			footerAdded = false;
		}
	}
	
	/**
	 * Requests one page of older messages. Example: topicId 7 and lastMessageId 120 give
	 * FORUM_SERVICE + "7/?limit=10&older_than=120". On the first call the cursor is -1, so there
	 * is no older_than, and a progress dialog is created. When isScrollable is false, the flag is
	 * reset and no request is sent.
	 */
	public void loadData() {
		if(!loading){
		loading = true;
		if(isScrollable) {
			addLoadingFooter();
		String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
		if(lastMessageId >= 0)
			url += ("&older_than=" + lastMessageId);
		else
		{
			// The dialog exists only after a first-page request; later callbacks dismiss this same
			// instance again.
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.first_name));
		}
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
		else
			loading = false;
		}
		
	}
	
	/**
	 * Fetches the newest page without a cursor and passes isNew=true, so the callback keeps only
	 * messages after the last one already shown. No loading row or dialog is used.
	 */
	public void loadNewerData() {
		if(!loading){
			loading = true;
		String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
		WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	/**
	 * Posts the compose text with thread_id. When topicId is 0, a non-empty title is also required
	 * and sent, creating the thread; an empty message only shows a toast.
	 */
	public void sendData() {
		if(messageText.getText().toString().length() > 0){
			String url = NetworkUtils.FORUM_SERVICE;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			params.put("thread_id", ""+ topicId);
			if(topicId == 0){
				if(newTopicEditText.getText().toString().length() > 0){
					progressDialog = new ProgressDialog(this);
					progressDialog.show();
					progressDialog.setMessage(getString(R.string.seconds_ago));
					params.put("title", newTopicEditText.getText().toString());
					WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
				}
				else
					Toast.makeText(this, getString(R.string.terms_text), Toast.LENGTH_SHORT).show();
			}
			else{
				progressDialog = new ProgressDialog(this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.seconds_ago));
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
			}
			
		}
		else
			Toast.makeText(this, getString(R.string.starpin_title), Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
	}
	
	/**
	 * The theme, window feature and orientation must be set before super.onCreate and
	 * setContentView. Large screens get a dialog theme with no title and free orientation; other
	 * screens get the action-bar theme locked to portrait.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if(Util.isIfXlarge()){
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			setTheme(ActionBarUtil.THEME);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(com.facebook.R.layout.messenger_button_send_white_large);
		topicName = getIntent().getStringExtra("name");
		topicId = getIntent().getIntExtra("id", -1);
		fromList = getIntent().getBooleanExtra("from_list", true);
		chatEnabledWith = getIntent().getBooleanExtra("enabled", true);
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
		// Only non-large screens use the action bar; on large screens an in-layout close button
		// and title are looked up and used only if found.
		if(!Util.isIfXlarge()){
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ActionBarUtil.initActionBar(getSupportActionBar());
	        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
	        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		} else {
			
			ImageButton exit = (ImageButton) findViewById(R.id.always );
			if(exit != null) {
			exit.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
			}
			
			TextView name = (TextView) findViewById(R.id.XOR);
			if(name != null) {
			name.setText(topicName);
			}
		}
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
	   // Runs the launch intent through onNewIntent as well, which also reads image_timestamp and
	   // clears the exclamation flag.
	   onNewIntent(getIntent());
		
	    if(!Util.isIfXlarge())
			getSupportActionBar().setTitle(topicName);
		res = getResources();
		// Rounded bitmap shown in every avatar until its image loads.
		placeholder = ImageUtil.getRoundedSquareBitmap(
				BitmapFactory.decodeResource(res, R.drawable.splash_background));
		userId = PreferencesUtil.getInt("USER_ID");
		me = new Person(userId, getString(R.string.logging_out_), "", "", "", "", 0, "", "", userImageTimestamp);
		// Must precede initGui, which may call showNoData right away when there is no topic yet.
		initNoData();
	    initGui();
	    // On API 33 and later the flag overload is used, and RECEIVER_NOT_EXPORTED limits delivery
	    // to this app's own broadcasts. Older versions instead require senders to hold the
	    // package's C2D_MESSAGE permission.
	    if (Build.VERSION.SDK_INT >= 33) {
	        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
	            Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
	    }
        
        FlurryAgent.onPageView();
        FlurryAgent.logEvent( "Forum topic view");
	}
	
	//shows the notifications broadcast to this screen as a temporary banner
		private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	 System.err.println("mhandlemessagereceiver");
	        	// Assumes the broadcast always carries extras; other type values are ignored.
	        	int type = intent.getExtras().getInt("type");
	        	if(type == 1){//forum notification
	        			String newMessage = intent.getExtras().getString("message");
	        			final int personId = intent.getExtras().getInt("id");
	        			final String personName = intent.getExtras().getString("name");
	        			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
	        			// The "id" extra is compared with topicId. A different value shows a
	        			// banner leading elsewhere; an equal value refreshes this thread in place.
	        			if(personId!= topicId){
	        			String msgBody = intent.getExtras().getString("body");

	        			final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
	        			TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
	        			TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
	        			
	        			notificationBtn.setOnClickListener(new View.OnClickListener() {
	        	            @Override
	        	            public void onClick(View arg0) {
	        	            	// Large screens route the tap through MainActivity with the id and
	        	            	// type; other screens open a new ForumTopicActivity for that id
	        	            	// and hide the banner first.
	        	            	if(Util.isIfXlarge()){
	        	            		Intent intent = new Intent(context, MainActivity.class);
									intent.putExtra("id_notification", personId);
									intent.putExtra("type_notification", 1);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
	        	            	}
	        	            	else{
	        	        			Intent notificationIntent = new Intent(context, ForumTopicActivity.class);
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
	        			notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
	        			// Creating the handler cancels any pending hide from an earlier banner, so
	        			// the newest banner stays for the full 5 seconds.
	        			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
		        	}
	        		else{
			    		//clear the message exclamation while this topic is open
			    		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			    		// Appends messages newer than the last shown one without reloading the
			    		// page.
			    		loadNewerData();
	        		}
	        	}
	        	else if(type == 3){ //news notification
        			String newMessage = intent.getExtras().getString("message");
        			
        			final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
        			TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
        			TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
        			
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
        			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	        	}
	        	else if(type == 4){//calendar appointment notification
        			String newMessage = intent.getExtras().getString("message");
        			
        			final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
        			TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
        			TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
        			
        			notificationBtn.setOnClickListener(new View.OnClickListener() {
        	            @Override
        	            public void onClick(View arg0) {
        	            	Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
        	    			// The appointment id is read from the broadcast intent when the banner
        	    			// is tapped, not when it arrives.
        	    			intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId" ));
        	    			intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    			
        	    			startActivity(intentAppointment);
        	            }
        	        });
        			notifTitle.setText(context.getResources().getString(R.string.add_meeting));
        			
        			notifBody.setText(newMessage);
        			notificationBtn.setVisibility(View.VISIBLE);
        			notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
        			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);	        	}
	        	else if(type == 5 || type == 6){//calendar attendance notification
        			String newMessage = intent.getExtras().getString("message");

        			final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.sign_in_text);
        			TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
        			TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
        			
        			notificationBtn.setOnClickListener(new View.OnClickListener() {
        	            @Override
        	            public void onClick(View arg0) {
        	            	// Opens the calendar pager with a title and CLEAR_TOP instead of a
        	            	// specific appointment.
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
        			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	        	}
	        }     
	    };
	 
	/**
	 * Binds the views, installs the scroll and layout listeners, sets the keyboard state, and then
	 * either starts the first load or switches to new-topic mode. It relies on topicId, fromList
	 * and chatEnabledWith being set already.
	 */
	private void initGui() {
		messageText = (EditText) findViewById(R.id.ratingBarLayout4); 
		send = (ImageButton) findViewById(R.id.feedback_stars4); 
		newTopicEditText = (EditText) findViewById(R.id.textView3); 
		newTopicText = (TextView) findViewById(R.id.ratingBarLayout3); 
		customMessages = (ViewGroup) findViewById(R.id.feedback_stars3);
		messageScroll = (ObservableScrollView) findViewById(R.id.ratingBar2);
		messageScroll.setScrollViewListener(this);
		RelativeLayout msgLayout = (RelativeLayout)findViewById(R.id.send_question_send_btn);
		if(!chatEnabledWith){
			msgLayout.setVisibility(View.GONE);
		}
		// The listener runs after every layout pass, so heights already include rows added since
		// the last pass.
		ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	            @Override 
	            public void onGlobalLayout() {
	            	int height = messageScroll.getChildAt(0).getMeasuredHeight();
	            	if(scrollMessages){
	            		// Keeps the previously top row in view after a prepend. Example: old
	            		// height 2000 and new height 3000, with 48 dip equal to 96 px at density
	            		// 2, give scrollTo(0, 904). When lastScrollHeight is still 0, it only
	            		// records the height.
	            		if(lastScrollHeight > 0){
	                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

	            			System.err.println("scrollmessages scroll to " + (height - lastScrollHeight - px));
	            			messageScroll.scrollTo(0, height - lastScrollHeight - px);
	            		}
	            		lastScrollHeight = height;
	            		scrollMessages = false;
	            	}
	            	if(setScrollHeight){
	            		lastScrollHeight = height;
	            		setScrollHeight = false;
	            	}
	            }
	    });
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		
		inflater = LayoutInflater.from(this);
		
		// Opened from a list: the keyboard is hidden. Otherwise the input gets focus and the
		// keyboard is forced open.
		if(fromList)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(messageText.getWindowToken(),
		    InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else {
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		System.err.println("load data initgui");
		// Only positive ids are fetched; 0 or -1 shows the empty state plus the title field, so
		// the first post creates the thread.
		if(topicId > 0) {
			loadData();
		}
		else{//sending the first topic
			showNoData(getString(R.string.messages_menu), false);
			newTopicEditText.setVisibility(View.VISIBLE);
			newTopicText.setVisibility(View.VISIBLE);
		}
		
	}
	 
	@Override
	 protected void onPause() {
		 // Hides the keyboard before the window loses focus, so it does not linger over the next
		 // screen.
		 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		 super.onPause();
	 }
	
	/**
	 * With fromNotification 1, MainActivity is started with CLEAR_TOP and SINGLE_TOP, reusing an
	 * existing instance if one is in the task. The activity finishes in every case.
	 */
	private void runHomeOrFinish(){
		if(fromNotification == 1){
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home://up button
			runHomeOrFinish();
			break;
		case R.id.action_menu_divider:
			runHomeOrFinish();
			break;
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		runHomeOrFinish();
		super.onBackPressed();
	}
	
	
	/**
	 * Loads only when the offset crosses from 10 px or more to below 10, so a single approach to
	 * the top sends one request. Example: oldy 12 to y 4 loads; oldy 4 to y 3 does not.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		System.err.println("y:" + y + " oldy:" + oldy);
	    if (y < 10 && oldy >= 10  && !loading) {
	    	System.err.println("load data onscrollchanged");
	       loadData();
	    }

	}
	
	@Override
	protected void onDestroy() {
		try{
		// Exceptions are swallowed, so a receiver that is not registered does not stop
		// destruction.
		unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}

	/**
	 * Handles GET results for both directions. isNew picks between appending newer messages and
	 * prepending an older page, and url is kept so the error dialog can retry the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		public WebServiceCallback(String url, boolean isNew) {
			this.url = url;
			this.isNew = isNew; 
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();

			// A null result means the body could not be parsed; only the loading row is then
			// removed.
			List<ForumMessage> respMessages = parser.getForumMessages(response);
			
			if(respMessages != null){
				List<ForumMessage> newMessages = new ArrayList<ForumMessage>();
				// Walks the response from its end back to the last known id, collecting newer
				// messages in order. Example: the last shown id is 50 and the response holds ids
				// 45 to 54, so 51 to 54 are kept. With nothing shown yet there is no anchor, so it
				// stops.
				if(isNew){
					List<ForumMessage> onlyNewMsg = new ArrayList<ForumMessage>();
					if(messages.size() == 0) {
						loading = false;
						return;
					}
					System.err.println("last message: " + messages.get(messages.size() - 1).getMessage());
					for(int i = respMessages.size() - 1; i >= 0; i--){
						ForumMessage msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if(msg.getId() == messages.get(messages.size() - 1).getId()){
							break;
						}
						else{
							onlyNewMsg.add(0, msg);
						}
					}
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: " + onlyNewMsg.size());
				}
				else{
					// An older page goes in front of the existing list, keeping oldest-first
					// order.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				messages = newMessages;

				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getResources().getString(R.string.no), false);
				
				// Insertion index for an older page: its rows go to 0, 1, 2 and so on, staying in
				// order above the existing rows.
				int iterator = 0;
				removeLoadingFooter();
				
				for(final ForumMessage message : respMessages){
					System.err.println("added to view: " + message.getMessage());
					View view = new View(ForumTopicActivity.this);
					view = inflater.inflate(R.layout.directions_info, null);
					ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
					TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
					TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
					TextView author = (TextView) view.findViewById(com.facebook.R.id.com_facebook_login_activity_progress_bar);
					
					// The current user's own messages take the name stored in me rather than the
					// author record.
					if(message.getAuthor().getId() != userId)
					author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
					else
						author.setText(me.getFirstName() + " " + me.getLastName());
					
					// The avatar size is 50 dip in pixels. At density 2 that is 100, giving
					// STATIC_USER + authorId + "/100x100.jpg".
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					String url = Customization.STATIC_USER + message.getAuthor().getId() + "/"+ px +"x" + px + ".jpg";
					
					ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true); 
					date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), ForumTopicActivity.this));
					text.setText(Html.fromHtml(message.getMessage()));
					// Newer messages are appended at the bottom, and the scroll is posted so it
					// runs after the new row is laid out.
					if(isNew){
						customMessages.addView(view, customMessages.getChildCount());
						messageScroll.post(new Runnable() {
						    @Override
						    public void run() {
						    	messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
						    }
						});
					}
					else{
						scrollMessages = true;
						customMessages.addView(view, iterator);
					}
					iterator++;
				}
				
				//a response smaller than the limit means the end of the list
				if(!isNew && respMessages.size() < limit){
					isScrollable = false;
				}
				
				if(lastMessageId < 0)//if it is the first call of that view
				{
					// Posted so that fullScroll runs after layout, when the final content height
					// is known.
					messageScroll.post(new Runnable() {
					    @Override
					    public void run() {
					    	messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
					    }
					});
				}
				// The cursor becomes the oldest id in the page; an empty page leaves it unchanged,
				// and isScrollable was already cleared above.
				if(!isNew)
				{
					if(respMessages.size() > 0)
					lastMessageId = respMessages.get(0).getId();
				}
			}else{
				removeLoadingFooter();
			}
			// Cleared last, so a scroll event fired by the inserted rows cannot start a second
			// request mid-update.
			loading = false;
			System.err.println("loading false");
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			removeLoadingFooter();
			 progressDialog.dismiss();
			 if(!readOfflineState()){
				showNoData(getResources().getString(R.string.no), false);
				
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							ForumTopicActivity.this,
							"Error",
							true,
							true
							);
				
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Retrying respects the same guard, so taps during a pending request
							// are ignored.
							if(!loading){
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
							dialog.dismiss();
							}
						}
					});	
				}
			}
			 
		}
	}
	
	/**
	 * Handles the POST result. On success it appends a row built from the compose text instead of
	 * fetching the thread again.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallbackSend(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			
			progressDialog.dismiss();
			// An invalid response only dismisses the dialog; the typed text stays in the input.
			if(parser.isValid(response)){
				
				// The first post created the thread: its returned id becomes topicId, so later
				// posts and fetches target it, and the title fields are hidden.
				if(topicId == 0){
					hideNoData();
					newTopicEditText.setVisibility(View.GONE);
					newTopicText.setVisibility(View.GONE);
					topicId = parser.getSentThreadId(response);
				}
				int id = parser.getSentMessageId(response);
				
				View view = new View(ForumTopicActivity.this);
				view = inflater.inflate(R.layout.directions_info, null);
				ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
				TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
				TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
				TextView author = (TextView) view.findViewById(com.facebook.R.id.com_facebook_login_activity_progress_bar);
				author.setText(me.getFirstName() + " " + me.getLastName());
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				String url = Customization.STATIC_USER + userId + "/"+ px +"x" + px + ".jpg";
				ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true); 
				date.setText(Calculation.changeSecondsToDate(0, ForumTopicActivity.this));
				// The text is read before messageText is cleared further down; reversing that
				// order would post an empty row.
				text.setText(Html.fromHtml(messageText.getText().toString()));
				ForumMessage message = new ForumMessage();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setAuthor(me);
				message.setSecondsAgo(0);
				// Adding the sent message with its server id makes it the anchor, so a later
				// loadNewerData skips it instead of showing it twice.
				messages.add(message);
				
				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getResources().getString(R.string.no), false);
				customMessages.addView(view);
				messageText.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
				messageScroll.post(new Runnable() {
				    @Override
				    public void run() {
				    	messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
				    }
				});
			}

		}

		@Override
		public void onError(Exception exception) {
			 if (exception instanceof Exception) {
				 progressDialog.dismiss();
					final WarningDialog dialog = new WarningDialog(
							ForumTopicActivity.this,
							"Error",
							true,
							true
							);
				
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							progressDialog.show();
							Map<String, String> params = new HashMap<String, String>();
							params.put("message", messageText.getText().toString());
							params.put("thread_id", ""+ topicId);
							if(topicId == 0)
								params.put("title", newTopicEditText.getText().toString());
							WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
							dialog.dismiss();
						}
					}); 

				}
			 
		}
	}
	
	/**
	 * Holds the most recent banner handler, so a new banner can cancel the previous one's pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Created inside onReceive on the main thread, so the delayed message hides the banner on that
	 * thread's looper.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v){
			this.v = v;
			// Removes the earlier handler's pending messages before taking its place.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		 @Override
	    public void handleMessage(Message msg) {
	        v.setVisibility(View.GONE);
	    }

	}
	/**
	 * Fallback for failed fetches. When forummessages.json exists, it disables paging, parses the
	 * file, replaces messages and rebuilds every row. It returns true only when parsing succeeds,
	 * and false when the file is missing, cannot be opened or does not parse.
	 */
	private boolean readOfflineState(){
		View view;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/forummessages.json";
		File file = new File(filename);
		if(file.exists()){
			isScrollable = false;
			ByteArrayOutputStream bos = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				bos = new ByteArrayOutputStream();
	            byte[] buf = new byte[1024];
	            try {
	                // Copies the file in 1024-byte chunks until read returns -1; a read error
	                // keeps the bytes already copied.
	                for (int readNum; (readNum = fis.read(buf)) != -1;) {
	                    bos.write(buf, 0, readNum);
	                    System.out.println("read " + readNum + " bytes,");
	                }
	            } catch (IOException ex) {
	            }
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<ForumMessage> cached = parser.getForumMessages(bytes);
				if(cached == null)
					return false;
				messages = cached;
				// Clears every row, including any loading row; onError has already reset
				// footerAdded.
				customMessages.removeAllViews();
				
				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getResources().getString(R.string.no), false);
				
				int iterator = 0;
		
				for(ForumMessage message : messages){
					view = new View(ForumTopicActivity.this);
					view = inflater.inflate(R.layout.directions_info, null);
					ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
					TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
					TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
					TextView author = (TextView) view.findViewById(com.facebook.R.id.com_facebook_login_activity_progress_bar);
					if(message.getAuthor().getId() != userId)
					author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
					else
						author.setText(me.getFirstName() + " " + me.getLastName());
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					String url = Customization.STATIC_USER + message.getAuthor().getId() + "/"+ px+"x" + px + ".jpg";
					
					ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp() , placeholder, true); 
					date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), ForumTopicActivity.this));
					text.setText(Html.fromHtml(message.getMessage()));
					
					// Marks the rebuilt rows for the layout listener's scroll restoration, like a
					// prepended page.
					scrollMessages = true;
					customMessages.addView(view, iterator);
					
					iterator++;
				}
				
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}
}
