/*
 * Supplies one page per conference day, each an expandable schedule list built from that day's
 * session list in listPager. getItem only creates a fragment holding its page index. The
 * fragment's onCreateView builds the list, registers it in lists under that index and fills a
 * ScheduleExpandableListAdapter. setActualListElement, refreshFav and getSelectedOnList look the
 * list up in that map, so they work only after the page's view has been created. Page titles and
 * the today lookup read the first session of each day.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalvito.util.Util;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.vr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class ScheduleFragmentPagerAdapter extends FragmentPagerAdapter {

	LayoutInflater mInflater;

	Context context;

	/**
	 * One session list per page; each one needs at least one session, because titles and the today
	 * lookup read element 0.
	 */
	List<List<Session>> listPager;

	List<Session> listFavouritesPager;

	private int mCount = 5;
	/**
	 * Maps page position to its list; filled in onCreateView and replaced when a page view is
	 * rebuilt.
	 */
	HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();
	boolean isFavouriteList;

	/**
	 * Creates three pages with empty session lists.
	 */
	public ScheduleFragmentPagerAdapter(Context con, FragmentManager fm) {
		super(fm);
		context = con;
		listPager = new ArrayList<List<Session>>();
		List<Session> items = new ArrayList<Session>();

		List<Session> items2 = new ArrayList<Session>();
		List<Session> items3 = new ArrayList<Session>();

		listPager.add(items);
		listPager.add(items2);
		listPager.add(items3);

	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Weekday name, day number and abbreviated month of the day's first session, in the
		// default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMM");
		return dateFormat.format(listPager.get(position).get(0).getStartDate());
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public ScheduleFragmentPagerAdapter(Context con, List<List<Session>> list,
			FragmentManager fm) {
		super(fm);
		context = con;
		listPager = list;

	}

	public int getCount() {
		// The page count follows listPager, not mCount.
		return listPager.size();
	}

	public void setCount(int count) {
		// Values outside 1 to 10 are ignored without a refresh.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	public int getActualElement() {
		// Finds the first page whose first session falls on today's calendar date by comparing
		// year, month and day; returns 0 when no page matches.
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < listPager.size(); i++) {
			Date d = listPager.get(i).get(0).getStartDate();
			if (d.getYear() == c.getTime().getYear()
					&& d.getMonth() == c.getTime().getMonth()
					&& d.getDate() == c.getTime().getDate()) {
				return i;
			}
		}
		return 0;
	}

	public void setActualListElement(int act) {

		// Newer platforms scroll smoothly and older ones jump; lists with no groups are left
		// alone. The target comes from getActualListElement.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

			if (lists.get(act).getExpandableListAdapter().getGroupCount() > 0) {
				lists.get(act)
						.smoothScrollToPositionFromTop(
								((ScheduleExpandableListAdapter) lists.get(act)
										.getExpandableListAdapter())
										.getActualListElement(), 0);
			}

		} else {
			if (lists.get(act).getExpandableListAdapter().getGroupCount() > 0) {
				lists.get(act).setSelectionFromTop(
						((ScheduleExpandableListAdapter) lists.get(act)
								.getExpandableListAdapter())
								.getActualListElement(), 0);
			}
		}

	}

	/**
	 * Only redraws the rows; the grouping is not rebuilt.
	 */
	public void refreshFav(int act) {
		((ScheduleExpandableListAdapter) lists.get(act).getExpandableListAdapter())
				.notifyDataSetChanged();
	}

	public int getSelectedOnList(int act) {
		return ((ScheduleExpandableListAdapter) lists.get(act).getExpandableListAdapter()).selectedId;
	}

	@Override
	public Fragment getItem(int position) {
		// The position travels in the arguments bundle, which the fragment reads back in
		// onCreateView.
		Fragment item = new AdapterContent();
		Bundle args = new Bundle();
		args.putInt("position", position);
		item.setArguments(args);
		return item;
	}

	private class AdapterContent extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater
					.inflate(R.layout.notification_template_big_media_narrow,
							null);

			ExpandableListView list = (ExpandableListView) v
					.findViewById(R.id.underline);
			list.setChildDivider(context.getResources().getDrawable(R.color.common_google_signin_btn_text_light_focused));
			int position = getArguments().getInt("position");
			// Registers the list so the pager's per-page methods can reach it.
			lists.put(position, list);
			View legendDivider = v
					.findViewById(com.facebook.R.id.open_graph);
			TextView legend = (TextView) v
					.findViewById(com.facebook.R.id.page);
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);

			final ScheduleExpandableListAdapter adapter = new ScheduleExpandableListAdapter(
					context, false);
			// Assumes the host is MainActivity; a detail pane there switches the adapter to
			// two-pane highlighting.
			MainActivity main = (MainActivity) context;

			if (main.contentDetails != null) {
				adapter.xlarge = true;
			}
			list.setAdapter(adapter);
			list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View view,
						int groupPosition, long id) {
					SessionCategory sc = (SessionCategory) adapter.getGroup(groupPosition);
					// A group with one session opens it directly and consumes the click; larger
					// groups return false so the list expands them.
					if (sc.getSessions().size() == 1) {
						adapter.onItemClick(sc.getSessions().get(0));
						return true;
					}
					return false;
			}
	});
	adapter.setItems(listPager
							.get(position));
	// Preselects the first session not flagged as a category, or -1 when the day has none.
	int sessionId = -1;
	for (Session s: listPager
			.get(position)) {
		if (!s.isCategory()) {
			sessionId = s.getId();
			break;
		}
	}

	adapter.setSelectedItemId(sessionId);
	int groupNr = adapter.getItemGroup(sessionId);
	// On extra-large screens the preselected session's group is expanded when it holds several
	// sessions, so its child row is visible; a single-session group already shows the session as
	// the group row.
	if (Util.isIfXlarge()) {
		if (groupNr >= 0
				&& ((SessionCategory) adapter
						.getGroup(groupNr))
						.getSessions().size() > 1) {
									list.expandGroup(groupNr);
		}
	}
	adapter.notifyDataSetChanged();
	return v;

	}

}

}
