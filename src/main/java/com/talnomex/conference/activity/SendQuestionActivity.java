/*
 * A screen for typing a question about a session, whose id arrives in the "id" extra, and posting
 * it to that session's questions endpoint. On normal screens it uses the action bar and registers
 * a receiver that shows in-app notification banners. On extra-large screens it is themed as a
 * dialog, wires its own close and send buttons, and registers no receiver. saveData posts the text
 * with WebServiceClient, and WebServiceCallback closes the screen on success, shows the server's
 * error message, or offers a retry. For each broadcast the receiver fills one banner, sets where a
 * tap leads, and schedules a NotificationHandler that hides the banner after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SendQuestionActivity extends SherlockActivity {
	
	/**
	 * Read from the "id" extra, or -1 when it is missing, and put straight into the request path:
	 * id 42 gives SESSION_SERVICE + "/42/questions".
	 */
	int sessionId;
	EditText question;
	private ProgressDialog progressDialog;
	/**
	 * The handler for the banner currently showing. Each new broadcast clears its pending messages
	 * before replacing it, so an older timer cannot hide a newer banner early: broadcasts at 0 s
	 * and 3 s hide the banner at 8 s, not 5 s.
	 */
	private NotificationHandler hideHandler;
	
	/**
	 * Dispatches on the "type" extra: 1 is a private message, 3 is news, 4 is a new appointment,
	 * and 5 and 6 are responses to appointments. Any other type is ignored. Every branch reuses
	 * the same three banner views and only changes their texts and the tap target.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
    		
            int type = intent.getExtras().getInt("type");
            
            // private message
            if(type == 1){
            	String newMessage = intent.getExtras().getString("message");
            	final int personId = intent.getExtras().getInt("id");
            	final String personName = intent.getExtras().getString("name");
            	final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
            	String msgBody = intent.getExtras().getString("body");
            	final LinearLayout notificationBtn=(LinearLayout) findViewById(R.id.sign_in_text);
             	TextView notifTitle=(TextView) findViewById(R.id.scrollView1);
        		TextView notifBody=(TextView) findViewById(R.id.event_info_about_title);
            	
            	notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						// On extra-large screens the tap hands the person id and notification type
						// 1 to MainActivity. Elsewhere it opens PrivateConversationActivity
						// directly with the id, name and image timestamp, and hides the banner
						// first.
						if(Util.isIfXlarge()){
							Intent intent=new Intent(context,MainActivity.class);
							intent.putExtra("id_notification",personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else{
							Intent notificationIntent= new Intent(context, PrivateConversationActivity.class);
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
            	// Cancels the previous banner's pending hide before the new timer starts.
            	if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            	NotificationHandler handler = hideHandler = new NotificationHandler(notificationBtn);
        		// handleMessage ignores the message contents, so an empty Message is enough to
        		// trigger the hide 5000 ms later.
        		handler.sendMessageDelayed(new Message(), 5000);
        		 
            	
            }
            // news changed
            else if(type == 3){
            	
           	 String newMessage = intent.getExtras().getString("message");
           	final LinearLayout notificationBtn=(LinearLayout) findViewById(R.id.sign_in_text);
         	TextView notifTitle=(TextView) findViewById(R.id.scrollView1);
        	TextView notifBody=(TextView) findViewById(R.id.event_info_about_title);
           	
         	notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						Intent notificationIntent= new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
        	
        	notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
        	notifBody.setText(newMessage);
        	notificationBtn.setVisibility(View.VISIBLE);
        	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
        	if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
        	NotificationHandler handler = hideHandler = new NotificationHandler(notificationBtn);
    		handler.sendMessageDelayed(new Message(), 5000);
           }
            // new appointment
            else if(type == 4){
            	
            	
            	String newMessage = intent.getExtras().getString("message");
               	final LinearLayout notificationBtn=(LinearLayout) findViewById(R.id.sign_in_text);
             	TextView notifTitle=(TextView) findViewById(R.id.scrollView1);
            	TextView notifBody=(TextView) findViewById(R.id.event_info_about_title);
               	
             	notificationBtn.setOnClickListener(new View.OnClickListener() {
    					
    					public void onClick(View view) {
    						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
    						// The appointment id is read from the broadcast's intent only when the
    						// banner is tapped, through the captured onReceive parameter.
    						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
    						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(intentAppointment);
    					}
    				});
            	
            	notifTitle.setText(context.getResources().getString(R.string.add_meeting));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);
            	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
            	if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            	NotificationHandler handler = hideHandler = new NotificationHandler(notificationBtn);
        		handler.sendMessageDelayed(new Message(), 5000);
               }
            // responses to appointments
            else if(type == 5 || type == 6){
               String newMessage = intent.getExtras().getString("message");
               final LinearLayout notificationBtn=(LinearLayout) findViewById(R.id.sign_in_text);
             	TextView notifTitle=(TextView) findViewById(R.id.scrollView1);
            	TextView notifBody=(TextView) findViewById(R.id.event_info_about_title);
               	
             	notificationBtn.setOnClickListener(new View.OnClickListener() {
    					
    					public void onClick(View view) {
    						Intent notificationIntent= new Intent(context, CalendarViewPagerActivity.class);
    						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
    						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(notificationIntent);
    					}
    				});
            	
            	notifTitle.setText(context.getResources().getString(R.string.add_meeting));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);
            	notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
            	if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
            	NotificationHandler handler = hideHandler = new NotificationHandler(notificationBtn);
        		handler.sendMessageDelayed(new Message(), 5000);
              	
               }
        }
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog theme and the no-title window feature have to be set before super.onCreate
		// and setContentView, or they do not take effect.
		if(Util.isIfXlarge()){
    		setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	else{
    		setTheme(ActionBarUtil.THEME);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_template_part_chronometer);
		
		// Only this branch has an action bar to set up, and only this branch registers the
		// receiver.
		if(!Util.isIfXlarge()){
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			getSupportActionBar().setTitle(R.string.message_hint);
			IntentFilter messageFilter = new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE");
			// From API 33 the receiver is registered as not exported, so only this app's
			// broadcasts reach it. Earlier versions instead require the sender to hold the app's
			// C2D_MESSAGE permission.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mHandleMessageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mHandleMessageReceiver, messageFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
			}
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		}
		else{
			// The dialog layout on extra-large screens has its own close and send buttons in place
			// of the menu items.
			ImageButton exit = (ImageButton) findViewById(R.id.always);
			exit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) SendQuestionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before finishing so it does not stay open over the
					// screen underneath.
					imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
					finish();
					
				}
			});
			Button send = (Button) findViewById(R.id.collapseActionView);
			send.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					saveData();
					
				}
			});
		}
		// Read before initGui, so a send from the menu or the button always has the session id
		// set.
		sessionId = getIntent().getIntExtra("id", -1);

		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Send question view");
		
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.send_question_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void initGui(){
		// Focuses the question field and asks for the keyboard 200 ms later.
		question=(EditText) findViewById(R.id.feedback_rate_layout);
		question.requestFocus();
		question.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(question, 0);
			}
		}, 200);
	}
	
	/**
	 * Every branch returns false, including send. Home and action_menu_divider both hide the
	 * keyboard and close the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		case R.id.action_menu_divider:
			InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm1.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		case R.id.private_conversation_title_text:
			saveData();
			break;
			
		default:
			break;
		}
		return false;
	}
	
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private void saveData(){
		// Only the length is checked: empty text shows a toast and sends nothing, while text made
		// only of spaces is still sent.
		if(question.getText().toString().length()>0){
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.select_answer));
			
			String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
			
			Map<String, String> params = new HashMap<String, String>();
	        params.put("message", question.getText().toString());
	        WebServiceClient.doPost(url, params, new WebServiceCallback(url));
		}
		else{
			Toast.makeText(this, R.string.terms_of_service_title, Toast.LENGTH_SHORT).show();
		}	
	}
	
	@Override
	protected void onDestroy() {
		try {
			// On extra-large screens the receiver is never registered, and unregisterReceiver
			// throws in that case. The catch absorbs that so onDestroy still reaches super.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}


		/**
		 * On success the keyboard is hidden and the screen closes. On failure a ConnectionError is
		 * parsed from the same response bytes and its message is shown as a toast.
		 */
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(SendQuestionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}


		/**
		 * Offers a retry that rebuilds the URL from sessionId and the params from the field's
		 * current text.
		 */
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog=new WarningDialog(SendQuestionActivity.this, "Error", true, true);
		    	dialog.show();
		        dialog.setTitle(getString(R.string.done));
		        dialog.setInfoText(getString(R.string.good));
		    	dialog.setOkButtonText(getString(R.string.question_count_one));
		    	dialog.setCancelButtonText(getString(R.string.attendee));
		    	dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Shows the same progress dialog again, which the new callback dismisses
						// when the retried request completes.
						progressDialog.show();
						String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
						Map<String, String> params = new HashMap<String, String>();
				        params.put("message", question.getText().toString());
				        WebServiceClient.doPost(url, params, new WebServiceCallback(url));
				        dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Hides the view it was built with on any message it receives. It is created inside onReceive,
	 * which runs on the main thread, so the no-argument Handler binds to that thread's looper and
	 * the hide runs there.
	 */
	public class NotificationHandler extends Handler {  
	    
	    View v;
	 
	    public NotificationHandler(View v) {  
	        this.v = v;  
	    }  
	  
	    public void handleMessage(Message msg) { 
	            v.setVisibility(View.GONE);   
	    }  
	}

}
