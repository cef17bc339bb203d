/*
 * Shows one section of the feedback questionnaire as editable rows and posts all answers to the
 * feedback service. Type 1 picks the overall-assessment questions and any other type picks the
 * additional ones. The fragment keeps its own copies of that section in closedQuestions and
 * openQuestions, and rating bars and text fields update these by question id while App's shared
 * feedback stays untouched. Saving compares the copies with the shared lists and posts both
 * sections plus the panel rates; only a valid response copies the edits back into the shared
 * lists. A broadcast receiver also shows a short-lived notification banner inside the same layout.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsListFragment extends SherlockFragment { 
	ViewGroup questionsList;
	LayoutInflater inflater;
	/**
	 * Set by any rating or text edit that differs from the row's starting value. saveData does
	 * nothing while it is false, and nothing here resets it, so later saves still recheck every
	 * answer against the shared lists.
	 */
	boolean changed = false;
	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;
	/**
	 * Working copies of this section's questions. Row listeners write answers here, and a
	 * successful save copies them into App's shared lists.
	 */
	private List<QuestionClosed> closedQuestions = new ArrayList<QuestionClosed>();
	private List<QuestionOpen> openQuestions = new ArrayList<QuestionOpen>();
	private ProgressDialog progressDialog;
	/**
	 * 1 selects the overall-assessment section and any other value selects the additional section.
	 * It is kept across recreation under the "type" key.
	 */
	int type;
	View main;
	/**
	 * Leaves type at 0 and both working lists empty; onCreate refills them only when saved state
	 * is present.
	 */
	public QuestionsListFragment(){
	}
	/**
	 * Copies each question instead of keeping the shared objects, so edits made here do not reach
	 * App's feedback until a save succeeds.
	 */
	public QuestionsListFragment(int type){
		this.type = type;
		if(type == 1){
			for (QuestionClosed q : App.getFeedback().getOverallAssessmentClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}else{
			for (QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}		
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feedback_menu, menu);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_user_row_panelists, container, false);
		initGui();
		return main;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);		
		setHasOptionsMenu(true);		
		// Keeps the soft keyboard hidden when the screen opens, even though the rows contain text
		// fields.
		getActivity().getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// On recreation the type is read back, and a temporary instance built with it supplies
		// fresh copies of the shared lists, so answers not yet saved are not restored.
		if(savedInstanceState != null){
			type = savedInstanceState.getInt("type", type);
			QuestionsListFragment copies = new QuestionsListFragment(type);
			closedQuestions = copies.closedQuestions;
			openQuestions = copies.openQuestions;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
	}
	private void initGui(){
		//construct the view
		questionsList = (ViewGroup)main.findViewById(R.id.element_contacts_row_email);
		inflater = LayoutInflater.from(getActivity());
		initNoData();
		initSessionGui();	
	}
	/**
	 * Looks up the empty-state container, image and text that showNoData and hideNoData toggle.
	 */
	private void initNoData(){
		noDataLL = (LinearLayout)main.findViewById(R.id.element_user_company_text);
		noDataImg = main.findViewById(R.id.mail_layout);
		noDataText = (TextView)main.findViewById(R.id.mail_place);		
	}
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE: View.GONE);
		noDataText.setText(text);
	}
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}	
	/**
	 * Builds every row from fresh copies of App's shared lists rather than from the working lists,
	 * so the fields start from the last saved answers.
	 */
	private void initSessionGui(){
		questionsList.removeAllViews();
    	// Row counter shared by both loops; only the closed-question rows read it to pick their
    	// background.
    	int i = 0;
    	List<QuestionClosed> closed =  new ArrayList<QuestionClosed>();
    	List<QuestionOpen> open = new ArrayList<QuestionOpen>();
    	if(type == 1){
			for (QuestionClosed q : App.getFeedback().getOverallAssessmentClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}else{
			for (QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}		
		} 
    	
    	// With no questions in either list, the empty-state text is shown without its image.
    	if(closed.size() == 0 && open.size() == 0){
			showNoData(getSherlockActivity().getString(R.string.msg_notif_header), false);		
		}else{
			hideNoData();
		}
		
    	for(final QuestionClosed questionClosed : closed){
			View view = inflater.inflate(R.layout.element_tags, null);
			RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.list_view_factory_user_follow_btn);
			TextView text = (TextView) view.findViewById(R.id.rl_body_right);
			RatingBar rating = (RatingBar) view.findViewById(R.id.element_conference_subtitle);
			// Background depends on position against the working list size. With three closed
			// questions, row 0 gets cell_top_l, row 1 gets cell_single and row 2 gets
			// cell_bottom_l; a lone question gets cell_top.
			if(i == 0 && closedQuestions.size() == 1){
				rl.setBackgroundResource(R.drawable.cell_top);
			}else if(i == 0 && closedQuestions.size() > 1){
				rl.setBackgroundResource(R.drawable.cell_top_l);
			}else if(i == closedQuestions.size() - 1){
				rl.setBackgroundResource(R.drawable.cell_bottom_l);
			}else{
				rl.setBackgroundResource(R.drawable.cell_single);
			}
			
			text.setText(questionClosed.getText());
			rating.setRating(questionClosed.getAnswer());
			// setRating above runs before this listener is attached, so filling the row does not
			// mark the form changed. A user rating of 4.0 against a stored 3 sets changed and
			// stores 4 in the working copy with the same id; the float is truncated to int.
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) { 
					if(rating != questionClosed.getAnswer()){
						changed = true;
						for(int i = 0; i < closedQuestions.size(); i++){
							if(closedQuestions.get(i).getId() == questionClosed.getId()){
								closedQuestions.get(i).setAnswer((int) rating);
							}
						}
					}
				}
			});
			questionsList.addView(view);
			i++;
		}
		for(final QuestionOpen questionOpen : open){
			View view = inflater.inflate(R.layout.element_user_row, null);
			TextView text = (TextView) view.findViewById(R.id.element_contacts_row_avatar);
			EditText et = (EditText) view.findViewById(R.id.element_contacts_row_position);
			// The watcher is attached before setText fills the field, so it also runs for the
			// initial text. That text equals the row's answer, so changed stays false and the
			// working copy gets the same value.
			et.addTextChangedListener(new TextWatcher() { 
				@Override
				public void afterTextChanged(Editable editable) {
					if(!editable.toString().equals(questionOpen.getAnswer())){
						changed = true;
					}
					// Every edit is written to the working copy with the same id, including one
					// that restores the original text.
					for(int i = 0; i < openQuestions.size(); i++){
						if(openQuestions.get(i).getId() == questionOpen.getId()){
							openQuestions.get(i).setAnswer(editable.toString());
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}
			});
			text.setText(questionOpen.getText());
			et.setText(questionOpen.getAnswer());
			questionsList.addView(view);
			i++;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_mode_bar:
			saveData();
			break;
		default:
			break;
		} 
		// Returns false for every item, so the selection is never reported as handled here.
		return false;
	}	
	private void saveData(){
		// changed only records that an edit happened. The id-matched comparison below checks
		// whether any answer still differs, so a rating moved from 3 to 4 and back to 3 sets
		// changed but leaves reallyChanged false.
		if(changed) {
			boolean reallyChanged = false;
			if(type == 1){
				for(QuestionClosed qc : closedQuestions){
					for(QuestionClosed qcapp : App.getFeedback().getOverallAssessmentClosedQuestions()){
						if(qc.getId() == qcapp.getId()){
							// Closed answers are compared as ints; open answers are compared with
							// equals on the working copy's text.
							if(qc.getAnswer() != qcapp.getAnswer()){
								reallyChanged = true;
							}
							System.err.println(qc.getAnswer() +" "  + qcapp.getAnswer() );
						}						
					}
				}
				for(QuestionOpen qo : openQuestions){
					for(QuestionOpen qoapp : App.getFeedback().getOverallAssessmentOpenQuestions()){
						if(qo.getId() == qoapp.getId()){
							if(!qo.getAnswer().equals(qoapp.getAnswer())){
								reallyChanged = true;
							}
							System.err.println(qo.getAnswer() +" "  + qoapp.getAnswer() );
						}
					}
				}
			}else{
				for(QuestionClosed qc : closedQuestions){
					for(QuestionClosed qcapp : App.getFeedback().getAdditionalClosedQuestions()){
						if(qc.getId() == qcapp.getId()){
							if(qc.getAnswer() != qcapp.getAnswer()){
								reallyChanged = true;
							}
						}
					}
				}
				for(QuestionOpen qo : openQuestions){
					for(QuestionOpen qoapp : App.getFeedback().getAdditionalOpenQuestions()){
						if(qo.getId() == qoapp.getId()){
							if(!qo.getAnswer().equals(qoapp.getAnswer())){
								reallyChanged = true;
							}
						}
					}
				}
			}			
			if(reallyChanged){
				// The progress dialog stays up until the callback dismisses it on success or on
				// error.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.schedule));
				
				String url = NetworkUtils.FEEDBACK_SERVICE;			
				JSONObject data = new JSONObject();
				try {
					// The request date is the device's current local time as year-month-day and
					// 24-hour hours:minutes:seconds.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
					
					JSONArray answers = new JSONArray();
					// Both branches send both sections in the same order: overall closed, overall
					// open, additional closed, additional open. This fragment's section comes from
					// its working copies, and the other section comes from App's shared lists.
					if(type == 1){
						for(QuestionClosed questionClosed : closedQuestions){
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							// Closed answers are sent as strings of their int value; open answers
							// are sent as their text.
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for(QuestionOpen questionOpen : openQuestions){
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}			
						for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()){
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()){
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					}else{
						for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()){
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()){
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}			
						for(QuestionClosed questionClosed : closedQuestions){
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for(QuestionOpen questionOpen : openQuestions){
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					}
					
					data.put("answers", answers);
					
					JSONArray ratepanels = new JSONArray();
					// Panel rates always come from App's shared feedback, whichever section this
					// fragment edits.
					for(Rate rate : App.getFeedback().getRatePanels()){
						JSONObject jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);	
					}
					data.put("rate_panels", ratepanels);
					
					// The callback keeps url and data so a failed post can be resent unchanged.
					WebServiceCallback callback = new WebServiceCallback(url);
					callback.data = data;
					WebServiceClient.doPost(url, data, callback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}
	}
	/**
	 * Receives the result of a feedback post and reads the fragment's type, working lists and
	 * progress dialog from the enclosing instance.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		JSONObject data;
		public WebServiceCallback(String url) {
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			/** validate the response and store the sent answers locally **/
			JSonParser parser = new JSonParser();
			// Any response that the parser does not accept goes through the same error path as a
			// failed request.
			boolean isOk = parser.isValid(response);
			 
			// Only a valid response replaces the shared section lists with copies of this fragment's
			// answers, so later edits here are still told apart. The section chosen matches the
			// type used to build the request.
			if(isOk) {
				if(type == 1){					
					App.getFeedback().getOverallAssessmentClosedQuestions().clear();
					App.getFeedback().getOverallAssessmentOpenQuestions().clear();
					for (QuestionClosed q : closedQuestions) {
						App.getFeedback().getOverallAssessmentClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
					}
					for (QuestionOpen q : openQuestions) {
						App.getFeedback().getOverallAssessmentOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
					}
				}else{					
					App.getFeedback().getAdditionalClosedQuestions().clear();
					App.getFeedback().getAdditionalOpenQuestions().clear();
					for (QuestionClosed q : closedQuestions) {
						App.getFeedback().getAdditionalClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
					}
					for (QuestionOpen q : openQuestions) {
						App.getFeedback().getAdditionalOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
					}
				}
				progressDialog.dismiss();		 		
			} else {
				onError(new Exception());
			}
		}
		@Override
		public void onError(Exception exception) {
			// Hides the progress dialog and shows a warning dialog whose text comes from string
			// resources.
			if(exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show(); 
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				// The OK button re-shows the progress dialog and posts the same answers again with
				// a fresh callback.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						progressDialog.show();
						WebServiceCallback retry = new WebServiceCallback(url);
						retry.data = data;
						WebServiceClient.doPost(url, data, retry);
						dialog.dismiss();
					}
				});
			}
		}		
	}
	/**
	 * Shows an in-layout banner for pushed events and hides it five seconds later.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(final Context context, Intent intent) {
		  // This local type is the broadcast kind and shadows the section field: 1 is a private
		  // message, 3 is news, and other values are ignored.
		  int type = intent.getExtras().getInt("type");
		  if(type == 1){
		      String newMessage = intent.getExtras().getString("message");
		      final int id = intent.getExtras().getInt("id");
		      final String name = intent.getExtras().getString("name");
		      final int image_timestamp = intent.getExtras().getInt("image_timestamp");
		      String msg_body = intent.getExtras().getString("body");
		      // Banner views are looked up in the fragment's root view each time a broadcast
		      // arrives.
		      final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
		      TextView notifTitle = (TextView) main.findViewById(R.id.scrollView1);
		      TextView notifBody = (TextView) main.findViewById(R.id.event_info_about_title);
		      
		      // Clicking hides the banner and opens the private conversation with the sender's id,
		      // name and image timestamp from the broadcast.
		      notificationBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", id);
						notificationIntent.putExtra("name", name);
						notificationIntent.putExtra("image_timestamp", image_timestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
			  	notifTitle.setText(newMessage); 
			  	notifBody.setText(msg_body); 
			  	notificationBtn.setVisibility(View.VISIBLE);	
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			  	// The new handler cancels any earlier pending hide, so the banner disappears 5000
			  	// ms after the latest broadcast.
			  	new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
		  }else if(type == 3){
			  String newMessage = intent.getExtras().getString("message");
		      final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.sign_in_text);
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
			  	// News banners use a fixed title from resources and put the message in the body.
			  	notifTitle.setText(context.getResources().getString(R.string.minutes_ago)); 
			  	notifBody.setText(newMessage);
			  	notificationBtn.setVisibility(View.VISIBLE);	
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
			  	new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
		  }
	   }
	};
	
	/**
	 * The most recently created NotificationHandler, kept so that the next one can cancel its
	 * pending hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Handler bound to the looper of the thread that creates it; its only job is to hide one view
	 * when a message arrives.
	 */
	public class NotificationHandler extends Handler{  
	    View v;
		public NotificationHandler(View v) {
			this.v = v;		
			// Clearing the previous handler's queue prevents an older timer from hiding a banner
			// that was just shown again. For broadcasts three seconds apart, the banner stays
			// until five seconds after the second one.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}		
		@Override  
		public void handleMessage(Message msg) {  
			// Any message hides the view; the message content is not read.
			v.setVisibility(View.GONE);
		}  
	};
}
