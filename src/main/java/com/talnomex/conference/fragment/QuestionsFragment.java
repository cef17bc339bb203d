/*
 * Shows the sessions that are open for feedback, fetched from the schedule service each time the
 * fragment resumes, with a local session.json file used when the request fails. onCreateView
 * builds the list and adapter. onResume opens a progress dialog and calls loadData. The response
 * callback keeps only sessions where isInFeedback is true, fills the adapter and, when
 * MainActivity has a details pane, opens a SessionQuestionsFragment there. The callback and
 * readOfflineState share the sessions field, the adapter, the progress dialog and the loading
 * flag.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.QuestionSessionsListAdapter;
import com.talnomex.conference.model.Session;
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

public class QuestionsFragment extends SherlockFragment {

	private ProgressDialog progressDialog;
	public QuestionSessionsListAdapter adapter;

	/**
	 * Set true before a request is sent and cleared in onError, so the retry button does not start
	 * a second request while one is pending.
	 */
	private boolean loading = false;
	private List<Session> sessions;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * -1 means no tab is pending. refresh stores a tab index, the next successful response passes
	 * it to the details fragment, and the value is then reset to -1.
	 */
	int tabAfterRefresh = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void initNoData(View v) {

		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);

	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility((showImg ? View.VISIBLE : View.GONE));
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	public void refresh(int i) {
		// Detaching and reattaching rebuilds the view. Because commit is only scheduled, the tab
		// index below is already stored by the time the rebuilt fragment loads data.
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		tabAfterRefresh = i;
	}

	@Override
	public void onResume() {
		// A resume while a dialog is still showing would otherwise leave the old dialog on screen
		// behind the new one.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		loadData();
		getSherlockActivity().getSupportActionBar().setTitle(getActivity().getString(R.string.push_beacon_nearby1));
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_template_big_media, container, false);

		// The legend link is shown only when at least one colour category is stored. Otherwise
		// both legend views are hidden.
		if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
			TextView legend = ((TextView) v.findViewById(com.facebook.R.id.page));
			legend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
				}
			});
		} else {
			v.findViewById(com.facebook.R.id.open_graph).setVisibility(View.GONE);
			((TextView) v.findViewById(com.facebook.R.id.page)).setVisibility(View.GONE);
		}
		initNoData(v);

		ListView list = (ListView) v.findViewById(R.id.underline);
		adapter = new QuestionSessionsListAdapter(getActivity(), false, false);
		MainActivity main = ((MainActivity) getActivity());
		// A non-null contentDetails marks the two-pane layout, which is also checked before a
		// session is opened in the details pane.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void loadData() {
		// Both versions are fixed at 0, so every request asks for
		// list_version_session=0&list_version_people=0.
		int sessionVersion = 0;
		int peopleVersion = 0;

		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVersion + "&list_version_people="
				+ peopleVersion;

		loading = true;

		WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));

	}

	private class ScheduleWebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public ScheduleWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The online path calls getSessionList with a second argument of true. The offline
			// path uses the one-argument form.
			sessions = parser.getSessionList(response, true);

			List<Session> sessionsInFeedback = new ArrayList<Session>();
			for (Session s : sessions) {
				if (s.isInFeedback()) {
					sessionsInFeedback.add(s);
				}
			}

			// A false return from setItems means nothing can be listed, so the no-data message
			// replaces the list.
			boolean itemsShowed = adapter.setItems(sessionsInFeedback);
			if (!itemsShowed) {
				showNoData("No Sessions Available", false);
			} else {
				hideNoData();
				if(getActivity() instanceof MainActivity){
					MainActivity main = ((MainActivity) getActivity());

					if (main.contentDetails != null) {
						Session s = null;
						
						// With no pending tab, selected becomes the number of leading category
						// rows, which is the index of the first real session. For example, items
						// [category, category, session] give selected = 2.
						if(tabAfterRefresh < 0){
						QuestionSessionsListAdapter.selected= 0;
						for (Session scat : adapter.items) {
							if (!scat.isCategory()) {
								break;
							}
							QuestionSessionsListAdapter.selected++;
						}
						adapter.notifyDataSetChanged();
						}
						// If selected is 0, the first session is opened; otherwise the session at
						// the selected position is opened.
						s = QuestionSessionsListAdapter.selected == 0 ? adapter.getFirstSession()
								: adapter.getSelectedSession();
						if (tabAfterRefresh >= 0) {
							adapter.fragment = new SessionQuestionsFragment(s.getId(), s.getTitle(),
									tabAfterRefresh);
						} else {
							adapter.fragment = new SessionQuestionsFragment(s.getId(), s.getTitle());
						}
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.SRC, adapter.fragment).commit();

						tabAfterRefresh = -1;

					}
				}
			}
			// This runs on both the empty-list path and the filled-list path.
			progressDialog.dismiss();

		}

		@Override
		public void onError(Exception exception) {
			

			// The offline file is tried first. Only if it cannot be read does the user see the
			// no-data text and a warning dialog whose OK button repeats the request with a new
			// callback.
			progressDialog.dismiss();
			loading = false;
			
			{
				boolean success = readOfflineState();
				
			
				
				if(!success){
					showNoData("No Sessions Available", false);
					if (exception instanceof Exception) {
						final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
						dialog.show();
						dialog.setTitle(QuestionsFragment.this.getString(R.string.done));
						dialog.setInfoText(getString(R.string.good));
						dialog.setOkButtonText(getString(R.string.question_count_one));
						dialog.setCancelButtonText(getString(R.string.attendee));
						
						
						dialog.setOkButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Ignores taps while a retry is already loading. The dialog closes
								// only once a new request has been sent.
								if (!loading) {
									loading = true;
									progressDialog.show();
									
									int sessionVersion = 0;
									int peopleVersion = 0;

									String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVersion
											+ "&list_version_people=" + peopleVersion;

									loading = true;

									WebServiceClient.doGet(url, new ScheduleWebServiceCallback(url));

									dialog.dismiss();
								}
							}
						});
					}
				}
			}
		}
	}
	
	
	
	private boolean readOfflineState(){
		
		
		// This is the same content directory the offline copy of the schedule is read from.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		File file = new File(filename);
		if(file.exists()){
			try {
				FileInputStream fis = new FileInputStream(file);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
				    // Reads in 1024-byte chunks, so a 2500-byte file arrives as 1024, 1024 and 452
				    // bytes. If an IOException occurs partway, it is swallowed and the bytes read
				    // so far are still parsed.
				    for (int readNum; (readNum = fis.read(buf)) != -1;) {
				        //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
				        bos.write(buf, 0, readNum);
				        System.out.println("read " + readNum + " bytes,");
				    }
				} catch (IOException ex) {
				    
				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();
				
				JSonParser parser = new JSonParser();
				sessions = parser.getSessionList(bytes);

				List<Session> sessionsInFeedback = new ArrayList<Session>();
				for (Session s : sessions) {
					if (s.isInFeedback()) {
						sessionsInFeedback.add(s);
					}
				}

				boolean itemsShowed = adapter.setItems(sessionsInFeedback);
				if (!itemsShowed) {
					showNoData(getSherlockActivity().getString(R.string.no_favorites), false);
				} else {
					hideNoData();
				}
				// Returns true whenever the file exists and opens, even if no session is in
				// feedback. It returns false only when the file is missing or cannot be opened.
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}
