/*
 * Shows the conference sessions as day-grouped rows, each session in the feedback form getting a
 * rating bar. It posts the edited ratings, with the stored question answers, as one JSON feedback
 * request. When no session list is held by App, it fetches the schedule first. If that fetch
 * fails, it falls back to a cached session.json, or else offers a retry dialog. The fields rates,
 * changed, sessions, progressDialog and loading are shared between the view code and the web
 * service callbacks. A broadcast receiver can pop up a banner that a NotificationHandler hides
 * five seconds later.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesFragment extends SherlockFragment {
	
	

	/**
	 * Root view inflated in onCreateView; initNoData, initSessionGui and the broadcast receiver
	 * look up their child views through it, so they must run after it is set.
	 */
	View main;
	LayoutInflater inflater;
	ViewGroup questionsList;
	
	/**
	 * Set by any rating bar move that differs from the stored value; it is not reset here, so
	 * saveData rechecks the real differences before posting.
	 */
	boolean changed = false;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Sessions grouped by day as returned by SessionFactory.getSortSession; every inner list is
	 * read from index 0 for its date header, so each is expected to be non-empty.
	 */
	private List<List<Session>> sessions;
	/**
	 * Working copies of the feedback rate panels that the rating bars edit; they replace the
	 * stored panels only after the server accepts the post.
	 */
	private List<Rate> rates = new ArrayList<Rate>();
	/**
	 * Shared by the schedule load, the feedback post and both retry paths; each callback dismisses
	 * whichever dialog was last assigned here.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feedback_menu, menu);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Other methods use the view inflated here, so it is assigned before any of them is
		// called.
		main = inflater.inflate(R.layout.email_change, container, false);
		
		// Without a cached session list, a blocking progress dialog is shown while loadData
		// fetches the schedule; initSessionGui then runs again from the callback once data
		// arrives.
		if(App.getSessionList() == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show(); 
			progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
			loadData();
		}
		else{			
			sessions =  SessionFactory.getSortSession(App.getSessionList());
		}
		
		// Rebuilt from App's feedback on each view creation, so edits that were not saved are
		// dropped when the view is recreated.
		rates.clear();
		for(Rate r : App.getFeedback().getRatePanels())
			rates.add(new Rate(r.getId(), r.getRate()));
		
		initNoData();
		initGui();
		
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.element_private_message_avatar);
		
		inflater = LayoutInflater.from(getActivity());
		
		initSessionGui();
		
	}
	
	/**
	 * Rebuilds the list from scratch on every call, which is why it starts with removeAllViews. It
	 * can run from onCreateView, the schedule callback or the offline reader. The counter i counts
	 * rated sessions, not days, and decides whether the no-data panel appears.
	 */
	private void initSessionGui() {
	
		questionsList.removeAllViews();
		int i = 0;
	
		// Copy of the stored rates, used as the baseline for detecting changes
		List<Rate> localRates = new ArrayList<Rate>();
		for(Rate r : App.getFeedback().getRatePanels())
			localRates.add(new Rate(r.getId(), r.getRate()));
		
		// A null sessions list happens while the schedule request is still pending; the loop is
		// skipped, i stays 0 and the no-data text is shown until the callback rebuilds the list.
		if(sessions != null) {
		for(List<Session> ls : sessions) {
			View separator = inflater.inflate(R.layout.element_conference_row, null);
			TextView tv = (TextView)separator.findViewById(R.id.directions_info_open_in_maps);
			// For example, a session starting on a Tuesday, 3 September, gives a header like "Tue,
			// 3 Sep" in the device's default locale.
			String pattern = "EEE, d MMM";
		    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		    tv.setText(dateFormat.format(ls.get(0).getStartDate()));
		    // Day header is added only when the day has sessions
		    for(final Session session : ls) {
		    	questionsList.addView(separator);
		   		break;
		    }

	    	// A one-pixel light grey divider under each day header; a second one follows every
	    	// rated row below.
	    	LinearLayout lline = new LinearLayout(getActivity());
	    	lline.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
	    	lline.setBackgroundColor(Color.LTGRAY);
	    	questionsList.addView(lline);
		    for(final Session session : ls) {
		    	// Only sessions flagged for feedback get a row; the others in the day add nothing
		    	// beyond the shared header and divider.
		    	if(session.isInFeedback()) {
		    		final View view = inflater.inflate(R.layout.element_user_section_row, null);
		    		TextView text = (TextView)view.findViewById( R.id.element_directions_row_btn);
		    		TextView text2 = (TextView)view.findViewById( R.id.new_place_title);
		    		RatingBar rating = (RatingBar)view.findViewById( R.id.footer_check);
		    		Rate  rate = null;
		    		// Linear search by id; if two panels share an id, the last match wins.
		    		for(Rate r : localRates)
		    			if(session.getId() == r.getId() )
		    				rate = r;
		    		text.setText(session.getTitle());
		    		text2.setText(session.getSubtitle());
		    		rating.setRating(rate.getRate());	
		    				    			
		    		
	    			// Final copy so the anonymous listener can capture the matched panel's id.
	    			final Rate rrate = rate;	
		    		rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
		    			@Override
		    			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {

		    				// Looks up the baseline again from localRates, which this listener
		    				// never edits, so each comparison is against the stored value and not
		    				// the last edit.
		    				Rate  rate = null;
		    	    		for(Rate r : localRates)
		    	    			if(session.getId() == r.getId() )
		    	    				rate = r;
		    	    		
		    	    		// If a bar starts at 3 and the user moves it to 4, then 4 != 3 marks
		    	    		// the form changed. Moving it back to 3 leaves rates holding 4,
		    	    		// because the update runs only when the value differs.
		    	    		if(arg1 != rate.getRate()) {
		    	    			changed = true;
		    	    			// The float from the bar is cut down to an int before it is
		    	    			// stored, so 3.5 is saved as 3.
		    	    			for(int i = 0; i < rates.size(); i++) 
		    	    				if(rates.get(i).getId() == rrate.getId()) 
		    	    					rates.get(i).setRate((int)arg1);			    	    				
	    	    			}
		    			}
		    		});

		    		questionsList.addView(view);
		    		
		    		LinearLayout line = new LinearLayout(getActivity());
		    		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		    		line.setBackgroundColor(Color.LTGRAY);
		    		questionsList.addView(line);
		    		i++;
		    	}
		    }		    
		}
		}
		
		// Rows added means at least one session was rateable; otherwise the no-data text is shown
		// with its image hidden.
		if(i > 0)
			hideNoData();
		else
			showNoData(getSherlockActivity().getString(R.string.no_data), false);
	}

	/**
	 * Only the save item triggers work; the method returns false on every path, including after a
	 * save.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_mode_bar:
			saveData();
			break;
		}
		return false;
	}

	private void initNoData() {
		noDataLL = (LinearLayout)main.findViewById(R.id.element_user_company_text);
		noDataImg = main.findViewById(R.id.mail_layout);
		noDataText = (TextView)main.findViewById(R.id.mail_place);	
	}
	
	/**
	 * The image is hidden when showImg is false; the text is set every time.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	// Sends the feedback with the changed rates to the server
	private void saveData() {
		
		if(changed) {
			
			// Compares each working rate with the stored panel of the same id. Setting bars back
			// to their original values leaves this false, and then nothing is posted.
			boolean reallyChanged = false;
			for(Rate r : rates) 	    				
				for(Rate rapp : App.getFeedback().getRatePanels()) 
					if(r.getId() == rapp.getId() && r.getRate() != rapp.getRate()) 
	    				reallyChanged = true;
			
			if(reallyChanged) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show(); 
				// The dialog is shown before its message is set, so the text appears on an already
				// visible dialog.
				progressDialog.setMessage(getSherlockActivity().getString(R.string.schedule));	
				String url = NetworkUtils.FEEDBACK_SERVICE;
		    	JSONObject data = new JSONObject();
				try {
					// HH is the 24-hour clock, so 14:05:09 is written as
					// 14:05:09.
					String pattern = "yyyy-MM-dd HH:mm:ss";
				    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
					data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
					JSONObject jQuestionClosed;
					// All four question groups go into one answers array in a fixed order: overall
					// closed, overall open, additional closed, additional open. Closed answers are
					// sent as strings through String.valueOf.
					JSONArray answers = new JSONArray();
					for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					JSONObject jQuestionOpen;
					for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
					for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
					data.put("answers", answers);
					
					// One entry per working rate, including sessions whose value did not change,
					// e.g. {"session_id":12,"question_rate":4}.
					JSONArray ratepanels = new JSONArray();
					JSONObject jRate;
					for (Rate rate : rates) {
						jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);			
					}
					data.put("rate_panels", ratepanels);

					// The request runs asynchronously; the dialog stays up until
					// WebServiceCallback dismisses it.
					WebServiceClient.doPost(url, data, new WebServiceCallback(url));	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}			
	}		
	
	/**
	 * Handles the feedback post result; url is kept from construction but not read in the shown
	 * methods.
	 */
	private class WebServiceCallback implements IWebserviceCallback{

		ByteArrayInputStream stream = null;
		String url;	
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
	
		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();			
			// A response that JSonParser rejects is routed to onError with a new exception, so the
			// same retry dialog covers both network and server failures.
			boolean isOk = parser.isValid(response);
	        
	        if (!isOk) {
	        	onError(new Exception());
	        } else {

	        	// The stored panels are replaced by fresh copies of the working rates, so later
	        	// edits to rates do not change them until the next successful save.
	        	App.getFeedback().getRatePanels().clear();
	        	for(Rate r : rates)
	        		App.getFeedback().getRatePanels().add(new Rate(r.getId(), r.getRate()));

	        	progressDialog.dismiss();
			}				
		}

		@Override
		public void onError(Exception exception) {

			// Any non-null exception passes this check, so each reported error shows the retry
			// dialog.
			if(exception instanceof Exception) {
				progressDialog.dismiss();
					
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
			
				dialog.setOkButtonOnClickListener(new  OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The retry reuses the progressDialog from the failed attempt and rebuilds
						// the whole payload, taking a new timestamp and the current contents of
						// rates.
						progressDialog.show();							
						String url = NetworkUtils.FEEDBACK_SERVICE;
						
					 	JSONObject data = new JSONObject();
						try {
							String pattern = "yyyy-MM-dd HH:mm:ss";
						    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
							data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
							JSONObject jQuestionClosed;
							JSONArray answers = new JSONArray();
							for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
								jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							JSONObject jQuestionOpen;
							for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
								jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}
							for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
								jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
								jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}
							data.put("answers", answers);
							
							JSONArray ratepanels = new JSONArray();
							JSONObject jRate;
							for (Rate rate : rates) {
								jRate = new JSONObject();
								jRate.put("session_id", rate.getId());
								jRate.put("question_rate", rate.getRate());
								ratepanels.put(jRate);			
							}
							data.put("rate_panels", ratepanels);

							// A fresh callback handles the retry, so a second failure opens
							// another retry dialog.
							WebServiceClient.doPost(url, data, new WebServiceCallback(url));	
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						dialog.dismiss();
					}
				});				
			}		
		}	
	}

	/**
	 * Requests the schedule, passing the list versions last saved in preferences. A stored
	 * DEFAULT_INT means no version was saved, and 0 is sent in its place.
	 */
	private void loadData() {

		int sessionVer, i;
        if (PreferencesUtil.getInt("SESSION_VERSION") == PreferencesUtil.DEFAULT_INT)
        	sessionVer = 0;
        else
        	sessionVer = PreferencesUtil.getInt("SESSION_VERSION");

        if (PreferencesUtil.getInt("PEOPLE_VERSION") == PreferencesUtil.DEFAULT_INT)
            i = 0;
        else
        	i = PreferencesUtil.getInt("PEOPLE_VERSION");

    	// With stored versions 4 and 7, the query ends with
    	// list_version_session=4&list_version_people=7.
    	String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="+ sessionVer + "&list_version_people=" + i;
		// Marks a request as in flight so the retry button in ScheduleWebServiceCallback.onError
		// does not start a second one.
		loading = true;
		WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
	}
	private boolean loading = false;
	private class ScheduleWebServiceCallback implements IWebserviceCallback{

		ByteArrayInputStream stream = null;
		String url;	
		
		public ScheduleWebServiceCallback(String url) {
			this.url = url;
		}
	
		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			// Parses the response, regroups it by day and rebuilds the rows. The dialog is
			// dismissed after the rows exist.
			sessions =  SessionFactory.getSortSession(parser.getSessionList(response));
			initSessionGui();
			progressDialog.dismiss();
			loading = false;
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// A readable cached session.json takes the place of the network result, and no error
			// dialog is shown. The dialog only appears when that file is absent or cannot be
			// opened.
			if(!readOfflineState()) {			
				if(exception instanceof Exception) {
					progressDialog.dismiss();
						
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
				
					dialog.setOkButtonOnClickListener(new  OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Guards against starting another request while one is in flight;
							// loading is cleared again by this callback's success or error path.
							if(!loading) {
								loading = true;
								progressDialog.show();	
								// A retry asks with both versions at 0 rather than the stored
								// preference values.
								int sessionVer = 0;
								int peopleVer = 0;
						        String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="+ sessionVer + "&list_version_people=" + peopleVer;
								
								WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});				
				}
			}
		}	
	}
	
	private boolean readOfflineState() {
		// The cached schedule lives in the app's content directory as session.json.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		File file = new File(filename);
		
		boolean result = false;
		
		if (file.exists()) {
		
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				
				ByteArrayOutputStream  bos  =  new  ByteArrayOutputStream(); 
				byte[] buf = new byte[1024];
			    try {
			        // Copies the file in 1024-byte chunks; a 2500-byte file is read as 1024, 1024
			        // and 452. A read error ends the loop and leaves only the bytes read so far.
			        for (int readNum; (readNum = fis.read(buf)) != -1;) {
			            bos.write(buf, 0, readNum); 			         
			            System.out.println("read " + readNum + " bytes,");
			        }
			    } catch (IOException e) {			
			    	
			    }
			    
			    try {
			        fis.close();
			    } catch (IOException e) {
			    }
			    // The collected bytes are parsed the same way as a network response.
			    byte[] bytes = bos.toByteArray();
			    
				JSonParser parser = new JSonParser();
				
				sessions =  SessionFactory.getSortSession(parser.getSessionList(bytes));
				// Success is reported once the file was opened and parsed, even if the read
				// stopped early with an IOException.
				result = true;
				initSessionGui();
				progressDialog.dismiss();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			
			
		}
		
		return result;
	}
	
	/**
	 * Shows an in-view banner for pushed events and ignores other types. Type 1 carries a private
	 * message and opens PrivateConversationActivity with the sender's id, name and image
	 * timestamp. Type 3 shows a news item and opens NewsActivity. Tapping the banner hides it
	 * before starting the activity.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
	            new BroadcastReceiver() {
	        @Override
	        public void onReceive(final Context context, Intent intent) {
	        	
	        	// Reads the extras without a null check, so every intent received here must carry
	        	// extras with a "type" int.
	        	int type = intent.getExtras().getInt("type");
	        	if(type == 1) {
	        	
		        	String newMessage = intent.getExtras().getString("message");
		        	final int personId = intent.getExtras().getInt("id");
		        	final String personName = intent.getExtras().getString("name");
		        	final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
		        	String msgBody = intent.getExtras().getString("body");
		        	final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
		        	TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
		        	TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
		        	
		        	notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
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
		            // Schedules the banner to hide 5000 ms later; creating the handler cancels the
		            // timer of the previous banner, so only the latest one runs.
		            new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);	            
	        	}
	            else if(type == 3) {
	            	String newMessage = intent.getExtras().getString("message");		        	
		        	final LinearLayout notificationBtn = (LinearLayout)main.findViewById(R.id.sign_in_text);
		        	TextView notifTitle = (TextView)main.findViewById(R.id.scrollView1);
		        	TextView notifBody = (TextView)main.findViewById(R.id.event_info_about_title);
		        	
		        	notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent notificationIntent = new Intent(context, NewsActivity.class);
			            	notificationBtn.setVisibility(View.GONE);
			            	startActivity(notificationIntent);
							
						}
					});
		        	// Type 3 shows a fixed resource string as the title and the pushed message as
		        	// the body.
		        	notifTitle.setText(context.getResources().getString( R.string.minutes_ago));
		        	notifBody.setText(newMessage);

		            
		            notificationBtn.setVisibility(View.VISIBLE);
		            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
		            new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);

	            }
	            
	            
	        }
	    };
	    
	    /**
	     * The most recently created NotificationHandler, kept so the next one can cancel its
	     * pending hide message.
	     */
	    private NotificationHandler hideHandler;

	    public class NotificationHandler extends Handler {
	    	View v;
	    	public NotificationHandler(View v) {
	    		this.v = v;
	    		// Clears the earlier handler's pending messages before replacing it. Without this,
	    		// an old timer could hide a banner that appeared after it.
	    		if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
	    		hideHandler = this;
	    	}
	    	@Override
	    	public void handleMessage(Message msg) {
	    		  // Any message delivered here hides the banner view; its content is not read.
	    		  v.setVisibility(View.GONE);
	        }
	    }
}
