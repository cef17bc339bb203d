/*
 * Shows a fixed list of speakers. setSpeakers must supply the list before onCreateView binds it to
 * a sectioned adapter on a LoadMoreListView, which is marked fully loaded so it never pages. An
 * empty list shows the "no_speakers" placeholder instead. The instance is retained across
 * configuration changes and publishes itself in staticPeople. Static tagClick and searchEnabled
 * carry a tag search in from elsewhere: onResume or searchTag moves a pending tag into
 * searchString, clears it, turns search on and rebuilds the options menu.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the list of speakers inside main activity.
 */
public class EventInfoSpeakersFragment extends SherlockFragment {

	/**
	 * Indicates if search is enabled.
	 */
	public static boolean searchEnabled = false;
	
	/**
	 * Tag clicked in the tag cloud; taken over as search string on resume.
	 */
	public static String tagClick = "";
	private EventInfoPersonWithSectionListAdapter adapter;
	LoadMoreListView list;
	public EditText search;
	ImageButton cancel;
	RelativeLayout searchLayout;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v
				.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);
	}

	/**
	 * The message is always set; img only decides whether the image beside it shows.
	 */
	public void showNoData(String msg, boolean img) {
		noDataLL.setVisibility(View.VISIBLE);
		if (img)
			noDataImg.setVisibility(View.VISIBLE);
		else
			noDataImg.setVisibility(View.GONE);
		noDataText.setText(msg);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	TabHost mTabHost;
	LinearLayout tabsLayout;
	
	public boolean firstLoaded = false;

	private boolean loading;
	
	int page = 1;
	
	boolean isAttendees = true;
	boolean clearSearch = false;
	
	String searchString = "";
	
	int type = 0;

	List<Person> attendeesLoaded = new ArrayList<>();
	List<Person> attendeesSearched = new ArrayList<>();
	
	private ProgressDialog progressDialog;

	/**
	 * Assigned in onCreate, so it holds the most recently created instance.
	 */
	public static EventInfoSpeakersFragment staticPeople;
	
	
	/**
	 * Null until setSpeakers; onCreateView calls size() on it, so it must be set first.
	 */
	private List<Person> speakers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// Retaining the instance keeps speakers through a rotation without passing them in again.
		setRetainInstance(true);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.fill_out_your_profile2));
		staticPeople = this;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		// Turns the custom action bar view off when leaving the activity.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false); 
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);
	}

	public void searchTag() {
		// An empty tagClick means no tag is pending; the tag is consumed so it is applied only
		// once.
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onResume() {
		// Same hand-over as searchTag, run every time the fragment resumes.
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
		
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false); 
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);	
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// list comes from onCreateView, which runs before onResume; marking it all loaded again
		// keeps it from asking for more pages.
		isAttendees = false;
		list.setAllLoaded(true);
		super.onResume();
	}
	
	public void setSpeakers(final List<Person> speakers){
		this.speakers = speakers;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logD("onCreateView isAttendees" + isAttendees);
		View v = inflater.inflate(R.layout.item_gallery, container, false);
		initNoData(v);

		list = (LoadMoreListView) v.findViewById(R.id.SRC_OUT);
		adapter = new EventInfoPersonWithSectionListAdapter(getActivity());
		
		MainActivity main = (MainActivity) getActivity();
		// When the activity's contentDetails is non-null, the adapter is flagged xlarge.
		if(main.contentDetails != null)
			adapter.xlarge = true;
		
		list.setAdapter(adapter);
		adapter.setItems(speakers, true);
		
		// An empty list swaps the list for the text-only placeholder.
		if(speakers.size() > 0)
			hideNoData();
		else
			showNoData( StringManager.getString(getSherlockActivity(), "no_speakers"), false);

		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);

		return v;
	}

	// all speakers are set at once, so there is nothing more to load
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

		public void onLoadMore() {

		}
	};

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token, so search must be assigned before this is called.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
