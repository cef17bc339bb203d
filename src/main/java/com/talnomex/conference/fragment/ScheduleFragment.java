/*
 * Shows only the favourited sessions from a session list in a ListView, with an empty-state panel
 * when there are none. onCreateView builds the views and adapter. onResume installs a two-tab
 * custom action bar view, filters the favourites again, and restores the scroll position that
 * onPause saved. When the activity's contentDetails is present, onResume also opens the first
 * favourite in a SessionFragment. refreshFavs repeats the filtering on demand and needs the
 * adapter and panel views from onCreateView.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ScheduleListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends SherlockFragment {

	ScheduleListAdapter adapter;
	private ListView listView;
	/**
	 * Passed to the adapter constructor and never changed here, so the adapter is always built in
	 * favourites mode.
	 */
	boolean isFavourite = true;
	MainActivity mainAct;
	/**
	 * Scroll position saved in onPause and given back to setSelectionFromTop in onResume.
	 */
	private int index, top;
	TabHost mTabHost;
	List<Session> list;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Sessions in this list that are not favourites are kept but never shown; the list is filtered
	 * again on each resume or refresh.
	 */
	public ScheduleFragment(List<Session> list) {
		this.list = list;
	}

	/**
	 * With an empty list the filter loops yield nothing, so the empty-state panel is shown.
	 */
	public ScheduleFragment() {
		list = new ArrayList<Session>();
	}

	@Override
	public void onPause() {
		// Removes the tab bar that onResume put into the action bar, so it does not appear over
		// other screens.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onPause();
		if (listView != null) {
			// Remember the scroll position so it can be restored in onResume
			index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// Pixel offset of the first visible row; 0 when the list has no children yet.
			top = (v == null) ? 0 : v.getTop();

			// A row partly scrolled off the top is skipped in favour of the next one. For example,
			// index 3 at top -20 with an 80px row becomes index 4 at top 60.
			if (top < 0) {
				if (listView.getChildAt(1) != null) {
					index++;
					top = listView.getChildAt(1).getTop();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
			
		case R.id.action_menu_divider:
			return super.onOptionsItemSelected(item);
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// The tab view is inflated and attached again on every resume, so tabs are never reused
		// between resumes.
		LinearLayout tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.calendar_appointment_details, null);
		getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found in a plain layout.
		mTabHost.setup();
		TabHost.TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.rate_comments));
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView text = (TextView) tabView.findViewById(R.id.ll_logo_confrenz_bg);
		text.setText(R.string.rate_comments);
		tspec1.setIndicator(tabView);
		tspec1.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec1);
		TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.email_address));

		View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView text2 = (TextView) tabView2.findViewById(R.id.ll_logo_confrenz_bg);
		text2.setText(R.string.email_address);
		tspec2.setIndicator(tabView2);
		tspec2.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec2);
		ActionBarUtil.setTabTheme(mTabHost);

		// Selected before the listener is set, so this call cannot trigger the switch back to the
		// schedule.
		mTabHost.setCurrentTabByTag(getSherlockActivity().getString(R.string.email_address));

		// Selecting the first tab switches back to the full schedule
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are the tag strings passed to newTabSpec, so the first tab is matched by
				// its title.
				if (tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.rate_comments))) {
					Fragment f = ((MainActivity) getSherlockActivity()).getScheduleViewPagerFragment();
					((MainActivity) getSherlockActivity()).switchContent(f);
				}
			}

		});

		// Filtered again here because favourites may have changed while the fragment was paused.
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {
			if (SessionFactory.isSessionFavourite(session) == true)
				favoritedList.add(session);
		}
		adapter.setItems(favoritedList);
		adapter.notifyDataSetChanged();
		
		if (getActivity() instanceof MainActivity) {
			// Taken again because the retained fragment can outlive its activity.
			mainAct = (MainActivity) getActivity();
		}
		if (mainAct.contentDetails != null) {
			adapter.notifyDataSetChanged();
			if (favoritedList.size() > 0) {
				// The first favourite's details replace whatever fragment is in the R.id.SRC
				// container.
				SessionFragment fragment = new SessionFragment(favoritedList.get(0).getId());
				mainAct.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
			} else {
				showNoData(getSherlockActivity().getString(R.string.news_notif_header), true);
			}
			
		}
		if (favoritedList.size() == 0) {
			showNoData(getSherlockActivity().getString(R.string.news_notif_header), true);
		} else {
			hideNoData();
		}
		// The scroll position is restored after the list content has been reset above.
		super.onResume();
		if (listView != null) {
			listView.setSelectionFromTop(index, top);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained, so list, index and top survive configuration changes, while
		// onCreateView still rebuilds the views.
		setRetainInstance(true);
		if (getActivity() instanceof MainActivity) {
			mainAct = (MainActivity) getActivity();
		}
		setHasOptionsMenu(true);
	}
	
	/**
	 * Must run before showNoData or hideNoData, which use these fields without null checks.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.element_user_company_text);
		noDataImg = v.findViewById(R.id.mail_layout);
		noDataText = (TextView) v.findViewById(R.id.mail_place);

	}
	
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		// showImg switches the image between VISIBLE and GONE, so a hidden image takes no space.
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.news_notif_header);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException("");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_template_big_media, container, false);
		initNoData(v);
		listView = (ListView) v.findViewById(R.id.underline);
		adapter = new ScheduleListAdapter(getActivity(), isFavourite);
		MainActivity main = ((MainActivity) getActivity());
		if(main.contentDetails != null) {
			// Adapter flag set only when the activity has contentDetails, the same condition
			// onResume uses to open session details.
			adapter.xlarge = true;
		}
		listView.setAdapter(adapter);
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {
			if (SessionFactory.isSessionFavourite(session) == true)
				favoritedList.add(session);
		}
		// Highlights the first favourite, the same session onResume opens in the detail container.
		if(favoritedList.size() > 0)
		adapter.setSelectedItemId(favoritedList.get(0).getId());
		adapter.setItems(favoritedList);
		
		View legendDivider = v.findViewById(com.facebook.R.id.open_graph);
		TextView legend = (TextView) v.findViewById(com.facebook.R.id.page);
		// Tapping the legend opens LegendActivity.
		legend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
			}
		});
		if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		} else {
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	/**
	 * Callers must wait until onCreateView has run, because adapter and the empty-state views are
	 * created there.
	 */
	public void refreshFavs(){
		List<Session> favoritedList = new ArrayList<Session>();
		for (Session session : list) {
			if (SessionFactory.isSessionFavourite(session) == true) {
				favoritedList.add(session);
			}
		}
		adapter.setItems(favoritedList);
		if(favoritedList.size() > 0) hideNoData();
		else showNoData(getSherlockActivity().getString(R.string.news_notif_header), true);
	}
	
}
