/*
 * Shows the current poll question of a session and keeps it up to date by polling. getQuestion
 * requests the question for sessionId. Each valid reply rebuilds one button per answer and
 * schedules the next request three seconds later through getQuestionHandler, so polling continues
 * until an error or onDestroy. Tapping an answer posts its id to the poll service, and the reply's
 * result message is shown in the no-data panel. Errors open a dialog whose OK button restarts
 * polling or resends the vote, and the destroyed flag makes late question replies do nothing.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPollFragmentV2 extends SherlockFragment {

	EditText search;
	ViewGroup questionsList;
	List<Question> questions = new ArrayList<Question>();
	LinearLayout questionAnswers;
	TextView questionText;
	LayoutInflater inflater;
	/**
	 * Sent as the session_id query parameter and with each vote; only this value is saved across
	 * recreation.
	 */
	int sessionId;

	int limit = 500;
	int type = 1;
	int initType = 1;

	View main;

	ImageButton cancel;

	private Resources res;
	boolean loading = false;
	boolean viewCreated = false;
	boolean firstLoad = true;
	/**
	 * Set in onDestroy; both question callbacks check it first, so replies that arrive after
	 * destruction touch no views.
	 */
	boolean destroyed = false;
	String sessionName;

	private ProgressDialog progressDialog;

	public SessionPollFragmentV2() {
	}

	/**
	 * Fragments recreated by the framework use the no-argument constructor, and sessionId then
	 * comes from the saved bundle.
	 */
	public SessionPollFragmentV2(int id, String name) {
		sessionId = id;
		sessionName = name;
	}

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;

	/**
	 * Needed before showNoData, which also displays vote results.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v
				.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// questionAnswers and questionText are looked up in this view before getQuestion runs,
		// because the question callback fills them.
		main = inflater.inflate(com.facebook.R.layout.messenger_button_send_blue_large,
				container, false);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		res = getResources();

		// Shared by question loading, answer sending and their retries.
		progressDialog = new ProgressDialog(getActivity());

		questionAnswers = (LinearLayout) main
				.findViewById(R.id.feedback_stars1);
		questionText = (TextView) main
				.findViewById(R.id.event_info_sponsor_details_list);
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		initNoData(main);

		initGui();

		// Starts the polling cycle with a visible progress dialog.
		getQuestion(true);

		return main;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewCreated = true;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// Restores the id so the restarted polling asks about the same session.
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// Removing pending posts stops the three-second cycle, so no scheduled request runs after
		// destruction.
		if (getQuestionHandler != null) {
			getQuestionHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.save_layout);
		inflater = LayoutInflater.from(getActivity());
	}

	public void setType(int type) {
		this.type = type;
	}

	Handler getQuestionHandler;

	/**
	 * showProgress is false for retries from the error dialog, which then do not show the progress
	 * dialog.
	 */
	public void getQuestion(boolean showProgress) {
		if (showProgress) {
			progressDialog.show();
			progressDialog
					.setMessage(getString(R.string.fill_out_your_profile2));
		}

		// For sessionId 42 the url ends in ?session_id=42.
		String url = NetworkUtils.GET_POLL_SERVICE + "?session_id="
				+ sessionId;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));

		// Each call creates a new Handler on the calling thread's looper and replaces the field,
		// so delayed polls run on that thread.
		getQuestionHandler = new Handler();

	}

	/**
	 * Handles one question reply; a new instance is created for every request, including each
	 * scheduled poll.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Returns before dismissing or drawing anything once the fragment is destroyed.
			if (destroyed) {
				return;
			}
			JSonParser parser = new JSonParser();

			progressDialog.dismiss();

			if (parser.isValid(response)) {

				PollQuestion pollQuestion = parser.getPollQuestion(response);
				if (pollQuestion != null) {
					// Clears the old buttons, so every poll redraws the full answer set even when
					// it is unchanged.
					questionAnswers.removeAllViews();

					questionText.setText(pollQuestion.question);

					// pa is final so that each click listener posts its own answer id.
					for (final PollQuestion.PollAnswer pa : pollQuestion.answers) {
						Button b = new Button(getActivity());
						b.setBackgroundResource(R.drawable.notification_bar_white);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18f);
						// The 48 dp minimum height is converted to pixels for the current screen.
						b.setMinHeight((int) Calculation.convertDpToPixel(48f,
								getActivity()));
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								progressDialog.show();
								progressDialog
										.setMessage(getString(R.string.send));

								String url = NetworkUtils.POLL_SERVICE;
								Map<String, String> params = new HashMap<String, String>();
								// The server's answer id is posted, not the button's position.
								params.put("answer", String.valueOf(pa.id));
								params.put("session",
										String.valueOf(sessionId));

								WebServiceClient.doPost(url, params,
										new WebServiceCallbackSend(url, pa.id));

							}
						});

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// A 10 dp margin on every side, converted to pixels once per button.
						int dp10 = (int) Calculation.convertDpToPixel(10f,
								getActivity());
						lp.setMargins(dp10, dp10, dp10, dp10);

						questionAnswers.addView(b, lp);
					}

				} else {
					// No re-poll after an error; polling resumes only through the retry button.
					onError(new WebServiceClient.WebServiceException("response error", false));
					return;
				}

				// asks for the current question again after 3 seconds
				getQuestionHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The delay is counted from each reply, so with a reply at time t the next
						// request goes out at t + 3 s, and the interval grows with network
						// latency.
						String url = NetworkUtils.GET_POLL_SERVICE
								+ "?session_id=" + sessionId;
						// Background polls show no progress dialog.
						loading = true;
						WebServiceClient.doGet(url, new WebServiceCallback(url));
					}
				}, 3000);

			} else {
				// Invalid replies also end polling, since onError removes pending posts and
				// nothing schedules another.
				onError(new WebServiceClient.WebServiceException("question not received", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			// Same guard as in onResponseReceived, so no dialog opens on a destroyed fragment.
			if (destroyed) {
				return;
			}
			exception.printStackTrace();

			progressDialog.dismiss();
			// Drops any poll still scheduled, so no further requests go out until OK is pressed.
			getQuestionHandler.removeCallbacksAndMessages(null);
			final WarningDialog dialog = new WarningDialog(getActivity(),
					"Error", true, true);
			dialog.show();

			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Restarts the cycle without a progress dialog.
					getQuestion(false);
				}
			});
		}
	}

	/**
	 * Handles the reply to a vote; it never touches getQuestionHandler, so question polling goes
	 * on while a vote is sent or fails.
	 */
	private class WebServiceCallbackSend implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		int vote;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Dismissed before parsing, so either branch starts with the progress dialog hidden.
			progressDialog.dismiss();
			if (parser.isValid(response)) {

				String msg = parser.getPollResult(response);
				if (msg != null) {
					showNoData(msg, false);
				} else {
					// A valid reply without a message is treated as failed and offers the retry
					// dialog.
					onError(new WebServiceClient.WebServiceException("response error", false));

				}

			} else {
				onError(new WebServiceClient.WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();

				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The retry shows the shared progress dialog again and resends the stored
						// vote with a new callback.
						progressDialog.show();

						Map<String, String> params = new HashMap<String, String>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));

						WebServiceClient.doPost(url, params,
								new WebServiceCallbackSend(url, vote));
						dialog.dismiss();
					}
				});
			}
		}
	}

}
