/*
 * Shows a checklist of tags built from the default tags and the user's own tags held in
 * EditProfileActivity, and lets the user tick tags or type new ones. initGui builds the list
 * through initTags and wires the add button and item clicks, and each change calls saveData, which
 * writes the ticked tags back through EditProfileActivity.setMyTags. On screens that are not
 * xlarge, a broadcast receiver shows an in-app banner for incoming messages of type 1 or 3.
 * NotificationHandler hides that banner 5 seconds later.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.TagsListAdapter;
import com.talnomex.conference.model.Tag;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class EditTagsActivity extends SherlockActivity {
	
	private ListView listView;
	private EditText tagEdit;
	private Button sendBtn;
	private ProgressDialog progressDialog;
	private TagsListAdapter adapter;

	List<Tag> myList;
	int sessionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On xlarge devices the screen runs as a titleless dialog with free orientation and its
		// own exit and send buttons, wired below. Other devices get the action bar theme locked to
		// portrait. The theme and window feature must be set before super.onCreate and
		// setContentView for them to take effect.
		if(Util.isIfXlarge()){
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_search_view);
		
		if(!Util.isIfXlarge()){
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.sightseeing);
			// From API 33 a runtime receiver must declare whether it is exported, and
			// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. On older versions the
			// senders must instead hold the package's C2D_MESSAGE permission. The receiver is
			// registered only on this non-xlarge path.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
			}
			
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		}else{
			ImageButton exit = (ImageButton) findViewById(R.id.always);
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
					finish();
				}
			});
			
			Button send = (Button) findViewById(R.id.collapseActionView);
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveData(true);
				}
			});
			// With the send button hidden, xlarge users rely on the saveData(false) call made
			// after every toggle and add.
			send.setVisibility(View.GONE);
		}
		// Holds -1 when the starting intent has no "id" extra.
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
	
	/**
	 * Merges the two lists case-insensitively, keeping the default tag's spelling. For example,
	 * defaults ["Java","Android"] and my tags ["android","Kotlin"] give Java unticked, Android
	 * ticked, then Kotlin ticked. Because the second loop checks against the growing list, a user
	 * tag repeated with a different case is added only once.
	 */
	private List<Tag> initTags(){
		
		List<Tag> list = new ArrayList<Tag>();
		List<String> defTempTag = new ArrayList<String>();
		
		List<String> myTempTag = EditProfileActivity.getMyTags();
		defTempTag = EditProfileActivity.getDefaultTags();
		
		for(String defTag : defTempTag){
			boolean isCheck = false;
			for(String myTag : myTempTag){
				if(defTag.equalsIgnoreCase(myTag)){
					isCheck = true;
				}
			}
			Tag tag = new Tag(defTag, isCheck);
			list.add(tag);
		}
		
		for(String myTag : myTempTag){
			boolean isAdded = false;
			for(Tag tag : list){
				if(tag.getTag().equalsIgnoreCase(myTag)){
					isAdded = true;
				}
			}
			if(!isAdded){
				Tag tag = new Tag(myTag, true);
				list.add(tag);
			}
		}
		
		return list;
	}

	
	private void initGui(){
		listView = (ListView) findViewById(R.id.SRC_OUT);
		
		
		
		// Two separate lists come from the same input, so their positions match. The handlers
		// below edit myList and hand it to the adapter, and saveData reads myList.
		myList = initTags();
		adapter = new TagsListAdapter(this, initTags());
		listView.setAdapter(adapter);
		
		tagEdit = (EditText) findViewById(R.id.time_btn);
		sendBtn = (Button) findViewById(R.id.toolbar_shadow2);
		
		tagEdit.requestFocus();
		// The keyboard is requested 200 ms after focus is asked for rather than at once.
		tagEdit.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard = (InputMethodManager)
		        getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(tagEdit, 0);
		    }
		}, 200);
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newTag = tagEdit.getText().toString();
				// Only a completely empty entry is ignored. Whitespace is not trimmed, so " "
				// would be added as a tag.
				if(newTag.equalsIgnoreCase("")){
					return;
				}
				// skip tags that are already on the list
				for(Tag tag : adapter.getListAdapter()){
					// The duplicate check ignores case, so typing "java" is rejected when "Java"
					// is already listed.
					if(tag.getTag().equalsIgnoreCase(newTag)){
						return;
					}
				}
				
				Tag tagToAdd = new Tag(newTag,true);
				myList.add(tagToAdd);
				adapter.setListAdapter(myList);
				adapter.notifyDataSetChanged();
				
				tagEdit.setText("");
				// The new tag is saved at once, but the screen stays open.
				saveData(false);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes myList, which matches the adapter's rows because both are
				// built by initTags and new tags are appended to myList.
				Tag temp = myList.get(position);
				temp.setChecked(!temp.isChecked());
				adapter.setListAdapter(myList);
				adapter.notifyDataSetChanged();
				
				saveData(false);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and action_menu_divider hide the keyboard and close, relying on earlier per-change
		// saves. action_mode_bar saves and closes. The method returns false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
			break;
		case R.id.action_menu_divider:
			InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
			break;

		case R.id.action_mode_bar:
			saveData(true);

			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();

	}
	
	/**
	 * Keeps only ticked tags, in list order. With Java unticked and Android and Kotlin ticked, the
	 * saved list is ["Android","Kotlin"]. When finish is true, the keyboard is hidden before the
	 * activity closes.
	 */
	private void saveData(boolean finish){
		List<String> newMyTag = new ArrayList<String>();
		for(Tag tag : myList){
			if(tag.isChecked()){
				newMyTag.add(tag.getTag());
			}
		}
		
		EditProfileActivity.setMyTags(newMyTag);
		if(finish){
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		try{
			// On xlarge devices the receiver was never registered, so unregistering throws, and
			// the exception is caught here.
			unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e){
			
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the "type" extra. Type 1 shows the message title and body, and tapping opens
	 * MainActivity with the person id on xlarge, or PrivateConversationActivity otherwise. Type 3
	 * shows a news banner that opens NewsActivity. Any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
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
			    // Each banner fades in and is scheduled to hide 5000 ms later. The new handler
			    // cancels the previous one's pending hide, so the banner stays up for 5 seconds
			    // after the latest broadcast.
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
