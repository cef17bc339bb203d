/*
 * Shows a paged one-to-one message thread with one recipient and posts new messages to it. Rows in
 * customMessages follow the same order as the messages list. Older pages fetched with older_than
 * are inserted at the top when the user scrolls near it, while newer, sent and push-triggered
 * messages are appended at the bottom. The loading flag allows one fetch at a time, lastMessageId
 * holds the oldest loaded id, and isScrollable stops paging after a short page or after the
 * offline cache is shown. onResume starts a one-minute date refresh and registers a broadcast
 * receiver, and onPause must undo both.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Message;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateConversationFragment extends SherlockFragment implements ScrollViewListener{
	
	/**
	 * Page size sent as the limit parameter; a non-newer page with fewer rows than this ends older
	 * paging.
	 */
	final int limit = 25;
	
	int discussionId;
	View main;
	ImageButton send;
	EditText messageText;
	ViewGroup customMessages;
	ObservableScrollView messageScroll;
	int recipientImageTimestamp = 0;
	
	List<Message> messages = new ArrayList<Message>();
	
	LayoutInflater inflater;
	
	boolean scrollMessages = false;
	
	boolean setScrollHeight = false;
	/**
	 * Id of the oldest message loaded so far, sent as older_than on the next page; -1 means
	 * nothing has loaded yet, so the next loadData is the first open, shows the progress dialog
	 * and scrolls to the bottom.
	 */
	int lastMessageId = -1;
	
	int firstMessageId = -1;
	
	/**
	 * Content height recorded after the last batch of rows was laid out; the layout listener in
	 * initGui uses it to keep the view in place when rows are inserted above.
	 */
	int lastScrollHeight = 0;
	
	boolean fromList = true;
	
	public int offset = 0;
	
	/**
	 * Cleared when the server returns a short older page or when cached messages replace the list,
	 * so scrolling to the top stops requesting pages.
	 */
	boolean isScrollable = true;
	
	private Bitmap placeholder;
	private Resources res;
	
	int userId = -1;
	int userImageTimestamp = 0;
	
	Handler updateHandler;

	public int recipientId;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private ProgressDialog progressDialog;
	String recipientName;
	int fromNotification;

	boolean chatEnabledWith;
	
	
	public PrivateConversationFragment(){
	}

	/**
	 * fromNot equal to 1 makes runHomeOrFinish reopen MainActivity. The constructor values survive
	 * configuration changes because onCreate retains the instance, and a restored process through
	 * onSaveInstanceState.
	 */
	public PrivateConversationFragment(String name, int id, boolean fromL, int timestamp, int fromNot, boolean chatEnabledWith){
		this.recipientName = name;
		this.recipientId = id;
		fromList = fromL;
		recipientImageTimestamp = timestamp;
		this.fromNotification = fromNot;
		System.err.println("chatenabledwith: "+chatEnabledWith);
		this.chatEnabledWith = chatEnabledWith;
	}
	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}
	
	/**
	 * Shows the empty-state block with the given text; showImg only toggles the image inside it.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * The footer is inserted at index 0 because older pages appear above the existing rows, so the
	 * spinner sits at the top of the thread.
	 */
	private void addLoadingFooter() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.feedback_rate_row, null);
        System.err.println("addloadingfooter");
        view.setVisibility(View.VISIBLE);
        customMessages.addView(view, 0);
    }

    /**
     * Removes whatever child is at index 0, so it must run only after addLoadingFooter, otherwise
     * the oldest message row is removed.
     */
    private void removeLoadingFooter() {
    	if(customMessages.getChildCount()>0)
    		customMessages.removeViewAt(0);
    }
	
	/**
	 * Guards against overlapping requests; each callback path clears it, and the scroll and push
	 * triggers check it before fetching.
	 */
	private boolean loading = false;
	
	/**
	 * Requests the next older page, or the first page when lastMessageId is still -1. When paging
	 * has ended it clears the flag and sends nothing, so the flag does not stay set.
	 */
	public void loadData(){
			if (!loading){
			loading = true;
			if(isScrollable){
				addLoadingFooter();
				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
	            
				if(lastMessageId >= 0){
					// The server returns only messages older than the oldest one already shown,
					// e.g. older_than=120 after a page whose first message had id 120.
					url = url + "&older_than=" + lastMessageId;
				}else{
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					progressDialog.setMessage(this.getSherlockActivity().getString(R.string.first_name));
				}
	        
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			}else{
			loading = false;
			}
		}
	}
	
	/**
	 * Fetches the latest page without older_than; the callback keeps only the messages after the
	 * last one already in the list, so the overlap between the latest page and the list is not
	 * shown twice.
	 */
	public void loadNewerData(){
		if(!loading){
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + limit;
	        
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	/**
	 * Handles both older-page and newer-page responses; isNew picks which end of the list and of
	 * customMessages the rows go to, and whether the loading footer is removed.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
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
		/**
		 * On a parsed response, merges the messages into the list, adds one row per new message,
		 * updates paging state and clears the loading flag. If parsing yields null, it only clears
		 * the flag and the footer.
		 */
		@Override
		public void onResponseReceived(byte[] response) {
			isScrollable = true;
			progressDialog.dismiss();
			// A fragment that was left keeps no messages that it has no rows for.
			if (getActivity() == null) {
				loading = false;
				return;
			}
			JSonParser parser = new JSonParser();
			List<Message> respMessages = parser.getMessages(response);
			if (respMessages != null){
				List<Message> newMessages = new ArrayList<Message>();
				if (isNew){
					List<Message> onlyNewMsg = new ArrayList<Message>();
					if (!messages.isEmpty())
						System.err.println("last message: "+messages.get(messages.size()-1).getMessage());
					// Walks the response from newest to oldest and stops at the message whose id
					// equals the last shown one. With the list ending at id 40 and a response of
					// 38..42, it collects 42, then 41 at index 0, breaks at 40, and appends [41,
					// 42]. With no match or an empty list, every message in the response counts as
					// new.
					for(int i=respMessages.size()-1; i >= 0; i--){
						Message msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if (!messages.isEmpty() && msg.getId() == messages.get(messages.size()-1).getId()){
							break;
						} else {
							onlyNewMsg.add(0, msg);
						}
					}
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: "+onlyNewMsg.size());
				} else {
					// Older page: the response goes in front of the existing list, matching the
					// rows inserted from index 0 below.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				
				messages = newMessages;
				if(messages.size()>0){
					hideNoData();
				} else {
					showNoData(getString(R.string.no), false);
				}
				
				// Insertion index for older rows. Counting from 0 after the footer is removed
				// keeps the page in its response order above the existing rows.
				int iterator = 0;
				if(!isNew)
					removeLoadingFooter();
				Calendar now = Calendar.getInstance();
				for(Message message : respMessages){
					if(getActivity()!=null){
						View view = new View(getActivity());
						
						if(message.isToMe()){
							view = inflater.inflate(R.layout.element_calendar_appointment, null);
						}else{
							view = inflater.inflate(R.layout.element_calendar_interval, null);
							// Rows for sent messages take the configured action-bar colour as
							// their bubble background.
							View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
							msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
						}
						ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
						TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
						TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
						
						// Avatar size is 50dp in pixels and is also part of the image URL, e.g. on
						// a screen with density 2.0 it is 100 and the URL ends in /100x100.jpg.
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
	   
						if(message.isToMe()){
							// Received messages show the recipient's avatar; sent ones use the
							// signed-in user's id and image timestamp.
							String url_small = Customization.STATIC_USER + recipientId +"/"+px+"x"+px+".jpg";
							ImageManager.getInstance().getImage(img,  url_small, recipientImageTimestamp, placeholder,true);
						} else {
							
							if(Customization.getThemeType()==0)
								text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
							else {
								text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
							}
							
							String url_small = Customization.STATIC_USER + userId +"/"+px+"x"+px+".jpg";
							ImageManager.getInstance().getImage(img,  url_small, userImageTimestamp, placeholder,true);
						}
						
						// The label gets the message age in whole seconds, e.g. a message sent 90
						// 500 ms ago gives 90.
						date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - message.getWhen().getTime())/1000), getActivity()));
						text.setText(Html.fromHtml(message.getMessage()));
						// Makes the layout listener in initGui adjust the scroll position on the
						// next layout pass for the rows added here.
						scrollMessages = true;
						if(isNew){
							customMessages.addView(view);
							// Scrolling is posted so it runs after the appended row has been laid
							// out; an immediate fullScroll would stop short of it.
							messageScroll.post(new Runnable() { 
						        public void run() { 
						        	messageScroll.fullScroll(View.FOCUS_DOWN);
						        } 
						    });
						}else{
							customMessages.addView(view, iterator);
						}
						
						iterator++;
					}
				}
				// A short older page means the server has nothing older, e.g. 12 rows against the
				// limit of 25; newer fetches never end paging.
				if(!isNew && respMessages.size()<limit){
					isScrollable = false;
				}
				
				// Open conversation 
				if(lastMessageId<0){
					messageScroll.post(new Runnable() { 
				        public void run() { 
				        	messageScroll.fullScroll(View.FOCUS_DOWN);
				        } 
				    });
				}
				
				if(!isNew && respMessages.size()>0){
					
					// Index 0 is the oldest message of the page, so the next older request starts
					// just below it; newer fetches leave this untouched.
					lastMessageId = respMessages.get(0).getId();
				}
				loading = false;
			}
			else{
				loading = false;
				if(!isNew)
					removeLoadingFooter();
			}
		}

		/**
		 * Clears the loading state, then tries the cached messages.json; only if no cache can be
		 * shown does it show the empty state and a dialog whose OK button repeats the same request
		 * with the same isNew.
		 */
		@Override
		public void onError(Exception exception) {
			loading = false;
			if(!isNew)
				removeLoadingFooter();
			progressDialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			if(!readOfflineState()){
				showNoData(getString(R.string.no), false);
				
				if(exception instanceof Exception){
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The retry is skipped while another fetch is running, which leaves
							// the dialog open.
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
	 * Posts the input text as the "message" parameter to the recipient's endpoint; an empty field
	 * only shows a toast and sends nothing.
	 */
	public void sendData(){
		if(messageText.getText().toString().length()>0){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.seconds_ago));
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
		}
		else{
			Toast.makeText(getActivity(), "Type in message", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback{
		ByteArrayInputStream stream = null;
		String url;
		
		
		public WebServiceCallbackSend(String url) {
			this.url = url;
		}
		/**
		 * On a valid response, adds the sent message as a row and a list entry at the bottom. It
		 * uses the server-returned id and the text still in the input field, then clears the
		 * field. An invalid response only dismisses the progress dialog.
		 */
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			if(parser.isValid(response)){
				int id = parser.getSentMessageId(response);
				View view = new View(getActivity());
				view = inflater.inflate(R.layout.element_calendar_interval, null);
				View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
				msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
				TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
				TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
				
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		        
		        if(Customization.getThemeType()==0)
					text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
				else {
					text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
				}
		        
				String url_small = Customization.STATIC_USER + userId +"/"+px+"x"+px+".jpg";
				ImageManager.getInstance().getImage(img,  url_small, userImageTimestamp, placeholder,true);
				
				// A new message is shown as zero seconds old; the minute timer updates it
				// afterwards.
				date.setText(Calculation.changeSecondsToDate(0, getActivity()));
				text.setText(Html.fromHtml(messageText.getText().toString()));
				
				Message message = new Message();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setToMe(false);
				message.setWhen(Calendar.getInstance().getTime());
				// Appended at the end so the list stays in step with the row added at the bottom
				// of customMessages, which updateMessages relies on.
				messages.add(message);
				
				if(messages.size()>0){
					hideNoData();
				} else {
					showNoData(getString(R.string.no), false);
				}
				
				customMessages.addView(view);
				messageText.setText("");
				messageScroll.post(new Runnable() { 
			        public void run() { 
			        	messageScroll.fullScroll(View.FOCUS_DOWN);
			        } 
			    });
				((MainActivity)getActivity()).refreshMessages();
			}
		}

		/**
		 * Shows an error dialog whose OK button posts again, reading the input field at that
		 * moment rather than the text of the failed request.
		 */
		@Override
		public void onError(Exception exception) {
			if(exception instanceof Exception){
				progressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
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
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Clears the MSG_EXCLAMATION preference and refreshes the date labels at once. It then
	 * schedules the one-minute refresh on a Handler created here and registers the push receiver;
	 * onPause removes both, so the two must stay paired.
	 */
	public void onResume(){
		super.onResume();
		
		 PreferencesUtil.putInt("MSG_EXCLAMATION", 0);  
		updateMessages();
		updateHandler = new Handler();
		updateHandler.postDelayed(run, 60000);
		// New messages of this conversation reload it; others show the banner. onPause stops this.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION),
				getActivity().getPackageName() + ".permission.C2D_MESSAGE", null);
		}
	}
	
	/**
	 * Inflates the layout and wires the views; because initGui ends with loadData, each view
	 * creation starts a fetch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(com.facebook.R.layout.messenger_button_send_white_round, container, false);
		//init no data 
		initNoData (main);
		initGui();
		return main;
	}

	/**
	 * Retains the instance so the fields and message list survive configuration changes, and reads
	 * back the four values stored by onSaveInstanceState, using the current values as defaults. It
	 * also loads the user's id, image timestamp and the rounded placeholder bitmap used for every
	 * avatar.
	 */
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		if (savedInstanceState != null) {
			recipientId = savedInstanceState.getInt("recipientId", recipientId);
			recipientImageTimestamp = savedInstanceState.getInt("recipientImageTimestamp", recipientImageTimestamp);
			fromList = savedInstanceState.getBoolean("fromList", fromList);
			chatEnabledWith = savedInstanceState.getBoolean("chatEnabledWith", chatEnabledWith);
		}
		
		ActionBarUtil.setTheme();
		
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.splash_background));
		
		userId = PreferencesUtil.getInt("USER_ID");
	}
	
	/**
	 * Stores recipientId, recipientImageTimestamp, fromList and chatEnabledWith so that onCreate
	 * can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("recipientId", recipientId);
		outState.putInt("recipientImageTimestamp", recipientImageTimestamp);
		outState.putBoolean("fromList", fromList);
		outState.putBoolean("chatEnabledWith", chatEnabledWith);
	}

	private void initGui(){
		messageText = (EditText) main.findViewById(R.id.ratingBarLayout4);
		send = (ImageButton) main.findViewById(R.id.feedback_stars4);
		customMessages = (ViewGroup) main.findViewById(R.id.feedback_stars3);
		messageScroll = (ObservableScrollView) main.findViewById(R.id.ratingBar2);
		messageScroll.setScrollViewListener(PrivateConversationFragment.this);
		
		RelativeLayout msgLayout = (RelativeLayout) main.findViewById(R.id.send_question_send_btn);
		
		// When chat with this recipient is disabled, the input row is hidden and the thread is
		// read-only.
		if(!chatEnabledWith){
			msgLayout.setVisibility(View.GONE);
		}
		// Runs on each layout pass of the scroll content. After rows are inserted above, the
		// previous content stays in view, offset by 48dp. Example: the height grows from 2000 to
		// 3500 px, so it scrolls to 1500 minus 48dp in pixels. The first batch only records the
		// height, because lastScrollHeight is still 0.
		ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		        int height = messageScroll.getChildAt(0).getMeasuredHeight();
		        if(scrollMessages){
		        	if(lastScrollHeight>0){
				        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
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
		
		// The inflater must be set before loadData below, because the response callbacks use it to
		// build rows.
		inflater = LayoutInflater.from(getActivity());
		
		// Keep the keyboard hidden when opened from the list
		if(fromList){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}else{	
			// Otherwise show the keyboard
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		
		loadData();
	}
	
	/**
	 * Undoes both registrations from onResume; unregistering a receiver that is not registered
	 * throws, so this relies on onResume having run.
	 */
	public void onPause(){
		updateHandler.removeCallbacks(run);
		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onPause();
	}
	public void onBackPressed(){
		runHomeOrFinish();
		super.getActivity().onBackPressed();
	}
	/**
	 * When opened from a notification, it brings MainActivity forward with CLEAR_TOP and
	 * SINGLE_TOP before finishing, so the user does not leave the app.
	 */
	private void runHomeOrFinish() {
		if(this.fromNotification==1){
			Intent intent = new Intent(getActivity(), MainActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
		}
        getActivity().finish();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case android.R.id.home:
	            	runHomeOrFinish();
	                break;
		        case R.id.action_menu_divider:
		        	runHomeOrFinish();
		            break;
			}
        return false;
    }	
	
	/**
	 * Loads older messages only when the scroll crosses into the top 10 px, e.g. from y=12 to y=4,
	 * not when moving within it, e.g. from 5 to 3, so one pass near the top sends one request.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x,
			int y, int oldx, int oldy) {
		if(y<10 && oldy >=10){
			if (!loading){
				loadData();
			}
		}
	}
	
	/**
	 * Refreshes the relative dates and schedules itself again every 60 seconds on updateHandler
	 * until onPause removes it.
	 */
	Runnable run = new Runnable() {
		
		@Override
		public void run() {
			updateMessages();
			updateHandler.postDelayed(run, 60000);
		}
	};
	
	/**
	 * Returns true only when messages.json exists and parses to a list. In that case it replaces
	 * the list and every row with the cached messages, in file order, and ends older paging. A
	 * read error mid-file is ignored and the bytes read so far are parsed.
	 */
	private boolean readOfflineState(){
		
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json" ;
		
		File file = new File(filename);
		if(file.exists()){
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int readNum;
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1 at end of file.
					while ((readNum = fis.read(buf)) != -1) {
					    bos.write(buf, 0, readNum);
					    System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				   
				}
				try {
					fis.close();
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				
				//parse
				
				JSonParser parser = new JSonParser();
				// Replaces the whole in-memory list and the shown rows with the cached messages.
				List<Message> cachedMessages = parser.getMessages(bytes);
				if(cachedMessages == null){
					return false;
				}
				messages = cachedMessages;
				customMessages.removeAllViews();
				
				if(messages.size()>0){
					hideNoData();
				} else {
					showNoData(getSherlockActivity().getString(R.string.no), false);
				}
				
				
				int iterator = 0;
				Calendar now = Calendar.getInstance();
				for(Message message : messages){
					View view = new View(getActivity());
					
					if(message.isToMe()){
						view = inflater.inflate(R.layout.element_calendar_appointment, null);
					}else{
						view = inflater.inflate(R.layout.element_calendar_interval, null);
						View msgBgColor = view.findViewById(com.facebook.R.id.progress_bar);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}
					ImageView img = (ImageView) view.findViewById(com.facebook.R.id.confirmation_code);
					TextView date = (TextView) view.findViewById(com.facebook.R.id.com_facebook_body_frame);
					TextView text = (TextView) view.findViewById(com.facebook.R.id.cancel_button);
					
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					if(message.isToMe()){
						if(Customization.getThemeType()==0)
							text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
						else {
							text.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
						}
						
						String url_small = Customization.STATIC_USER + recipientId +"/"+px+"x"+px+".jpg";
						ImageManager.getInstance().getImage(img,  url_small, recipientImageTimestamp, placeholder,true);
					} else {
						String url_small = Customization.STATIC_USER + userId +"/"+px+"x"+px+".jpg";
						ImageManager.getInstance().getImage(img,  url_small, userImageTimestamp, placeholder,true);
					}
					
					date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - message.getWhen().getTime())/1000), getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));
					scrollMessages = true;
					customMessages.addView(view, iterator);
					iterator++;
				}
				// Cached data has no paging position, so scrolling to the top must not request
				// pages.
				isScrollable = false;
				return true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Assumes that child i of customMessages is the row for message i and that there are at least
	 * as many children as messages.
	 */
	public void updateMessages() {
		Calendar now = Calendar.getInstance();
		for(int i=0; i<messages.size(); i++){
			Message msg  = messages.get(i);
			TextView date  = (TextView) customMessages.getChildAt(i).findViewById(com.facebook.R.id.com_facebook_body_frame);
			date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - msg.getWhen().getTime())/1000), getActivity()));
		}
	}

	/**
	 * Type 1 pushes for this recipient clear the badge preference and fetch newer messages. Type 1
	 * pushes from others, and type 3 news pushes, show a tappable banner for 5 seconds that opens
	 * that conversation or the news screen. Other types are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
	        new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	System.err.println("mhandlemessagereceiver");
	        int type = intent.getExtras().getInt("type");
	        if (type == 1){
		        final String newMessage = intent.getExtras().getString("message");
		        final int id = intent.getExtras().getInt("id");
		        final String name = intent.getExtras().getString("name");
		        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
		        
		        // A message from someone else gets a banner; tapping it hides the banner and opens
		        // that sender's conversation with its id, name and image timestamp.
		        if (id != recipientId){
		        	
		        	String msgBody = intent.getExtras().getString("body");
		        	final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
		        	TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
		        	TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
		        	notificationBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
			        		notificationIntent.putExtra("id", id);
			        		notificationIntent.putExtra("name", name);
			        		notificationIntent.putExtra("image_timestamp", imageTimestamp);
			        		
			        		notificationBtn.setVisibility(View.GONE);
			        		
			        		startActivity(notificationIntent);
						}
					});
			        notifTitle.setText(newMessage);
			        notifBody.setText(msgBody);
			        
			        notificationBtn.setVisibility(View.VISIBLE);
			        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
			        // Hide the button after specified timelapse 
			        new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
		        }else{
		        	PreferencesUtil.putInt("MSG_EXCLAMATION", 0);  
		        	loadNewerData();
		        }
	        }else if(type == 3){ // If new news
	        	final String newMessage = intent.getExtras().getString("message");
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
		        notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
		        notifBody.setText(newMessage);
		        
		        notificationBtn.setVisibility(View.VISIBLE);
		        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_fade_in));
		        // Hide the button after specified timelapse 
		        new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
	        } 
	        
	    }
	};
	
	private NotificationHandler hideHandler;

	/**
	 * Hides the banner view when its delayed message arrives; creating a new one cancels the
	 * pending hide of the previous one. Example: banners at 0 s and 3 s hide together at 8 s, not
	 * at 5 s.
	 */
	public class NotificationHandler extends Handler{
		View v;
		public NotificationHandler(View v){
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}
		
		@Override
		public void handleMessage(android.os.Message msg){
			v.setVisibility(View.GONE);
		}
	}
}
