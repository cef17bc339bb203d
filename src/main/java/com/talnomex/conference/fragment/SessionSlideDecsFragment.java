/*
 * Shows a session's slide decks in a list backed by SlideDecksListAdapter, plus an empty-state
 * panel. Callers pass data in through setList, either before or after the view exists: the list is
 * kept in a field and given to the adapter as soon as one is made. The session id and name survive
 * recreation through onSaveInstanceState and onCreate.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsFragment extends SherlockFragment{
	
	int sessionId;
	String sessionName;
	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;
	
	public SessionSlideDecsFragment() {
	}

	/**
	 * After recreation the framework uses the no-argument constructor, so these values come back
	 * only through the Bundle restored in onCreate.
	 */
	public SessionSlideDecsFragment(int id, String sessionName) {
		this.sessionId = id;
		this.sessionName = sessionName;
	}
	
	/**
	 * Runs from onCreateView; until then hideNoData would also hit null fields.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}
	/**
	 * Call only after onCreateView, since initNoData fills the views used here. The image shows
	 * only when showImg is true.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(R.string.news_title);
	}
	public void hideNoData (){
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		if (savedInstanceState != null) {
			// Falls back to the constructor value when the key is absent.
			sessionId = savedInstanceState.getInt("sessionId", sessionId);
			sessionName = savedInstanceState.getString("sessionName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.pollv2, container, false);
			ListView list = (ListView) v.findViewById(R.id.menu_logo);
			adapter = new SlideDecksListAdapter(getSherlockActivity());

			// A list that was never set, or set to null, becomes an empty list, so the adapter
			// never gets null.
			if (slideDecks == null) {
				slideDecks = new ArrayList<SlideDeck>();
			}
			adapter.setItems(slideDecks);
			list.setAdapter(adapter);
			initNoData(v);			
			return v;
	}
			
	private List<SlideDeck> slideDecks;
	SlideDecksListAdapter adapter;
	public void setList(List<SlideDeck> list) {
		this.slideDecks=list;	
		// Before onCreateView the adapter is null, and the list waits in the field until the view
		// is built.
		if(adapter!=null)
			adapter.setItems(slideDecks);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
		outState.putString("sessionName", sessionName);
	}
}
