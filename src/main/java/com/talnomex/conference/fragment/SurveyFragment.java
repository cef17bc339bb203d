/*
 * Loads a list of survey questions from the survey service and posts the user's answer to a single
 * question back to the same URL. onCreateView shows a progress dialog, attaches an adapter that
 * reports answer clicks to this fragment, and starts the GET; its callback either replaces the
 * survey list or shows a retry dialog. Each answer click stores the question and answer in fields,
 * builds a JSON body and POSTs it. On success the stored question is updated in the list, and the
 * adapter is refreshed on the UI thread. surveyItem, answer and data are shared between sendData
 * and the post callback, so they hold the values from the most recent click.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.OnAnswerClickListener;
import com.talnomex.conference.adapter.SurveyQuestionsAdapter;
import com.talnomex.conference.model.Survey;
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

public class SurveyFragment extends SherlockFragment implements OnAnswerClickListener{

	/**
	 * Set when the GET starts and cleared in its onError; the GET retry button uses it so that
	 * only one request is started.
	 */
	private boolean loading = false;
	
	private ListView questionsListView;
	private SurveyQuestionsAdapter questionsAdapter;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	
	private List<Survey> survey = new ArrayList<Survey>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.rss_news_row, container, false);
	    
	    noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	    
		// The dialog is created before the request starts so that the callbacks can dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.invite));
	    
		questionsListView = (ListView) v.findViewById(R.id.jalvito_logo);
		questionsAdapter = new SurveyQuestionsAdapter(getActivity(), this);
		questionsListView.setAdapter(questionsAdapter);	    
	    
		loadData();		
		return v;
	}

	@Override
	public void onResume() {
		getSherlockActivity().getSupportActionBar().setTitle(getActivity().getString(R.string.signing_in_));
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		super.onResume();
	}
	
	public void showNoData(boolean showImg)
	{
		noDataLL.setVisibility(View.VISIBLE);
		// The no-data panel is always shown; showImg only decides whether its image is visible.
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_favorites);
	}
	
	public void hideNoData()
	{
		noDataLL.setVisibility(View.GONE);
	}
	
	private void loadData(){
		String url = NetworkUtils.SURVEY_SERVICE;
		loading = true;
		 WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	private Survey surveyItem;
	private int answer;
	
	/**
	 * Called by the adapter, which received this fragment as its OnAnswerClickListener.
	 */
	@Override
	public void onAnswerClick(Survey survey, int answer) {
		surveyItem = survey;
		this.answer = answer;
		
		sendData();
	}
	
	/**
	 * Kept as a field so that the retry dialog can re-post exactly the same body.
	 */
	private JSONObject data; 
	
	/**
	 * Replaces progressDialog with a new dialog, so later dismiss and show calls act on this one.
	 * For survey id 7 and answer 2, the body is a "date" in yyyy-MM-dd HH:mm:ss device-local time
	 * plus "answers": [{"id":7,"answer":2}].
	 */
	public void sendData() {
		progressDialog = new ProgressDialog(
				getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.schedule));

		String url = NetworkUtils.SURVEY_SERVICE;
		data = new JSONObject();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
			
			JSONArray answers = new JSONArray();
			
			
				JSONObject jAnswer = new JSONObject();
				jAnswer.put("id", surveyItem.getId());
				jAnswer.put("answer", answer);
				
				answers.put(jAnswer);
			
			
			data.put("answers", answers);

			WebServiceClient.doPost(url, data, new WebServicePostCallback(url));
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	private class WebServicePostCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		public WebServicePostCallback(String url){
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {
	         JSonParser parser = new JSonParser();
	         boolean isOk = parser.isValid(response);
            if(isOk)
            {
    			progressDialog.dismiss();
    			
    			// The answer is stored as a one-element list of its string form (2 becomes ["2"]),
    			// written back at the question's position, and the list is then re-sent to the
    			// adapter.
    			int position = survey.indexOf(surveyItem);
    			List<String> list = new ArrayList<String>();
    			list.add(String.valueOf(answer));
    			surveyItem.setQuestionAnswer(list);
    			survey.set(position, surveyItem);
    			// The refresh is skipped when the fragment is no longer attached to an activity.
    			if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						questionsAdapter.setItems(survey);
					}
				});
            }
            else
            {
            	progressDialog.dismiss();
            	if (getActivity() != null) onError(new Exception());
            }
		}

		@Override
		public void onError(Exception exception) {
			if(exception != null)
			{
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
            	dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every tap re-posts the stored data with a new callback and closes the
						// dialog; there is no loading guard here.
						progressDialog.show();
						WebServiceClient.doPost(url, data, new WebServicePostCallback(url));
						dialog.dismiss();
					}
				});       				
			}
		}

	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		public WebServiceCallback(String url){
			this.url = url;
		}
		@Override
		public void onResponseReceived(byte[] response) {

			 JSonParser parser = new JSonParser();
	         // On a null parse result the previous list is kept and an error is shown.
	         List<Survey> result = parser.getSurvey(response);
	            if(result != null)
	            {
		            survey = result;
	            	questionsAdapter.setItems(survey);
	            	progressDialog.dismiss();
	            }
	            else
	            {
	            	onError(new Exception());
	            }
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if(exception != null)
			{
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
            	dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});       				
			}
		}

	}
	

}
