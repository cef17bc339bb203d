/*
 * Shows the slide decks that belong to one session in a list. Creating the view shows a progress
 * dialog and requests every slide deck from the slide-decks service. The response callback parses
 * all decks, keeps those whose session id equals sessionId, and either fills the adapter or shows
 * the no-data panel. When the request fails, the callback falls back to a slidedecks.json file in
 * the content directory. If that file is absent, it shows the no-data panel plus a dialog that can
 * send the request again.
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
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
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

public class SessionGeneralSlideDecsFragment extends SherlockFragment {

	/**
	 * Created in onCreateView; readOfflineStateSlideDecks and the callback write filtered results
	 * into it, so they rely on the view having been created first.
	 */
	SlideDecksListAdapter adapter;

	/**
	 * Only this value is written to the saved-state bundle, so it survives recreation through the
	 * no-argument constructor while sessionName does not.
	 */
	int sessionId = 0;
	/**
	 * Set when a request starts and cleared in onError; the retry button only sends a new request
	 * while it is false.
	 */
	private boolean loading = false;
	String sessionName;

	/**
	 * Backing list handed to the adapter in onCreateView and setList; it becomes an empty list
	 * when nothing was supplied before the view existed.
	 */
	private List<SlideDeck> slideDecks;
	/**
	 * Holds every parsed deck, for all sessions, from the last network or file read; only the
	 * filtered copy reaches the adapter.
	 */
	private List<SlideDeck> temp;

	private ProgressDialog progressDialog;

	public SessionGeneralSlideDecsFragment() {
	}

	public SessionGeneralSlideDecsFragment(int id, String name) {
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
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.news_title);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// A recreated fragment takes the saved id; without a bundle, the value from the
		// constructor stays.
		if (savedInstanceState != null) {
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pollv2, container, false);
		ListView list = (ListView) v.findViewById(R.id.menu_logo);
		adapter = new SlideDecksListAdapter(getSherlockActivity());

		// Keeps a list already supplied through setList; otherwise the adapter starts with an
		// empty list.
		if (slideDecks == null) {
			slideDecks = new ArrayList<SlideDeck>();
		}
		adapter.setItems(slideDecks);

		// Stays up until the response or error callback dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.fill_out_your_profile2));
		list.setAdapter(adapter);
		initNoData(v);

		// Runs after the list and the no-data views are wired, because both callbacks update them.
		loadData();
		return v;
	}

	/**
	 * Can be called before or after the view exists; before it, onCreateView picks the list up.
	 */
	public void setList(List<SlideDeck> list) {
		slideDecks = list;
		if (adapter != null)
			adapter.setItems(slideDecks);

	}

	private void loadData() {
		String url = NetworkUtils.SLIDE_DECKS_SERVICE;
		loading = true;
		WebServiceClient.doGet(url, new SlideDecksWebServiceCallback(url));
	}
	
	/**
	 * Returns true when the cached file exists and could be opened, even if reading stopped early
	 * with an IOException; on false the caller shows its own empty state and dialog.
	 */
	private boolean readOfflineStateSlideDecks() {
		boolean loaded = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/slidedecks.json";
		
		// tries to load slidedecks.json file
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();  
                byte[] b = new byte[1024];  
          
                int readNum;  
                try {
					// Copies the file in chunks of up to 1024 bytes until read returns -1; a
					// 2500-byte file typically takes reads of 1024, 1024 and 452 bytes.
					while((readNum = fis.read(b)) != -1){  
						bos.write(b, 0, readNum);  
					    System.out.println("read " + readNum + " bytes,");  
					} 
				} catch (IOException e) {
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
                byte[] result = bos.toByteArray();
                JSonParser parser = new JSonParser();
                // The cached file is read with the same parser as the service response.
                temp = parser.getSlideDecks(result);
                List<SlideDeck> sessions = new ArrayList<SlideDeck>();
                // Keeps only decks whose session id matches; with sessionId 7, decks for sessions
                // 7, 3 and 7 leave two items.
                for (SlideDeck slide : temp) {
					if((slide.getSessionId() == sessionId )){
						sessions.add(slide);
					}
                }
				if (sessions.size() > 0) {
					adapter.setItems(sessions);
				} else {
					showNoData(getString(R.string.news_title), false);
				}
				// An empty match still counts as loaded, so the caller shows no warning dialog.
				loaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return loaded;
	}
	
	/**
	 * A fresh instance is passed for each request, including those sent from the retry button.
	 */
	private class SlideDecksWebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public SlideDecksWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			temp = parser.getSlideDecks(response);
            List<SlideDeck> sessions = new ArrayList<SlideDeck>();
            for (SlideDeck slide : temp) {
				if((slide.getSessionId() == sessionId )){
					sessions.add(slide);
				}
            }
			 

			if (sessions.size() > 0) {
				// Hides a panel that an earlier empty or failed load may have left visible.
				hideNoData();
				adapter.setItems(sessions);
			} else {
				showNoData(getString(R.string.news_title), false);
			}
			// Dismissed after either branch, once the adapter or the panel has been updated.
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {

			// Clearing loading here is what lets the retry button below send a request.
			progressDialog.dismiss();
			loading = false;
			// Cached data stands in for the network result when available, and in that case no
			// dialog is shown.
			boolean loaded = readOfflineStateSlideDecks();

			if (!loaded) {
				showNoData(getString(R.string.news_title), false);

				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(),
							getString(R.string.done), true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));

					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Blocks repeated taps from sending several requests; after the first
							// tap, loading stays true until a later error clears it.
							if (!loading) {
								loading = true;

								// Reuses the fragment's progress dialog, which the new callback
								// dismisses again.
								progressDialog.show();

								String url = NetworkUtils.SLIDE_DECKS_SERVICE;
								loading = true;
								WebServiceClient.doGet(url,
										new SlideDecksWebServiceCallback(url));

								dialog.dismiss();
							}
						}
					});
				}
			}
		}

	}

}
