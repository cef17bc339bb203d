/*
 * Lets the user answer a session poll with one of three buttons. Each button posts its fixed
 * answer value (1, 2 or 3) and the session id to the poll service, passing a
 * WebServiceCallbackSend that remembers the vote. A valid reply that carries a result message is
 * shown in the no-data panel. An invalid reply or a missing message is turned into an error, which
 * opens a dialog whose OK button posts the same vote again. The session id and name are saved
 * across recreation.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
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
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPollFragment extends SherlockFragment {

	EditText search;
	ViewGroup questionsList;
	List<Question> questions = new ArrayList<Question>();
	Button btnYes;
	Button btnNo;
	Button btnNoOpinion;
	LayoutInflater inflater;
	/**
	 * Sent with every vote as the session parameter and restored from the saved-state bundle in
	 * onCreate.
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
	String sessionName;

	private ProgressDialog progressDialog;

	public SessionPollFragment() {
	}

	/**
	 * The framework recreates fragments with the no-argument constructor, so these values are also
	 * written in onSaveInstanceState.
	 */
	public SessionPollFragment(int id, String name) {
		sessionId = id;
		sessionName = name;
	}

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;

	/**
	 * Must run before showNoData or hideNoData, which use these views without null checks.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v
				.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	/**
	 * Also used to show the poll result message after a vote, not only empty states.
	 */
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
		main = inflater.inflate(R.layout.menu_frame, container, false);
		// Keeps the soft keyboard from opening when the screen appears.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		res = getResources();

		// One dialog is shared by all three buttons and every send callback, including retries.
		progressDialog = new ProgressDialog(getActivity());

		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		// Done before the buttons get listeners, since a reply can call showNoData.
		initNoData(main);

		initGui();

		// The three buttons differ only in the answer value they post.
		btnYes = (Button) main
				.findViewById(R.id.event_info_sponsor_details_avatar);
		btnNo = (Button) main.findViewById(R.id.event_info_sponsor_details_info);
		btnNoOpinion = (Button) main
				.findViewById(R.id.event_info_sponsor_details_info2);

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown before the message is set; the send callback dismisses it on success or
				// error.
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.send));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				// Answer values are 1 for this button, 2 for btnNo and 3 for btnNoOpinion, sent as
				// decimal strings such as "1".
				params.put("answer", String.valueOf(1));
				params.put("session", String.valueOf(sessionId));

				// The vote is also stored in the callback, so a retry can resend it without
				// reading the buttons again.
				WebServiceClient.doPost(url, params,
						new WebServiceCallbackSend(url, 1));
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.send));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				params.put("answer", String.valueOf(2));
				params.put("session", String.valueOf(sessionId));

				WebServiceClient.doPost(url, params,
						new WebServiceCallbackSend(url, 2));
			}
		});
		btnNoOpinion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.send));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				params.put("answer", String.valueOf(3));
				params.put("session", String.valueOf(sessionId));

				WebServiceClient.doPost(url, params,
						new WebServiceCallbackSend(url, 3));
			}
		});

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
		// Restores both the id and the name written by onSaveInstanceState.
		if (savedInstanceState != null) {
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
			sessionName = savedInstanceState.getString("sessionName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
		outState.putString("sessionName", sessionName);
	}

	/**
	 * Requires main to be inflated first, as onCreateView does before calling it.
	 */
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.save_layout);
		inflater = LayoutInflater.from(getActivity());
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Handles the reply to one vote; onError serves both transport failures and replies this class
	 * rejects.
	 */
	private class WebServiceCallbackSend implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		/**
		 * The answer value this request carried, reused by the retry button.
		 */
		int vote;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Dismissed first, so whichever branch follows starts with the progress dialog gone.
			progressDialog.dismiss();
			// isValid is checked first, so an invalid reply never reaches getPollResult.
			if (parser.isValid(response)) {

				String msg = parser.getPollResult(response);
				// A null message is treated like a failed request and leads to the retry dialog.
				if (msg != null) {
					showNoData(msg, false);
				} else {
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
				// The dialog is shown before its texts and listener are set.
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
						// Shows the shared progress dialog again; the new callback dismisses it.
						progressDialog.show();

						Map<String, String> params = new HashMap<String, String>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));

						// A new callback carries the same url and vote, so repeated failures keep
						// offering the same retry.
						WebServiceClient.doPost(url, params,
								new WebServiceCallbackSend(url, vote));
						// Dismissed only after the new request has been handed to the client.
						dialog.dismiss();
					}
				});
			}
		}
	}

}
