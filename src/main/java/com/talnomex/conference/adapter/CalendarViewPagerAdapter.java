/*
 * Pages through days in a ViewPager, one CalendarDayFragment per day start timestamp (in seconds)
 * held in listPager. The page count and titles come from listPager. getItem builds a new fragment
 * each time and getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every
 * page. The scroll, refresh and selection helpers look up an ExpandableListView in lists by page
 * index and cast its adapter to ScheduleExpandableListAdapter, so the entry for that page must be
 * present before they run.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.talnomex.conference.fragment.CalendarDayFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {

	LayoutInflater mInflater;
	ArrayList<Integer> mStoredPositions = new ArrayList<Integer>();
	ArrayList<Integer> mStoredTops = new ArrayList<Integer>();

	int userId=-1;
	
	String userName="";

	private int mCount = 5;

	HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();

	Context context;

	/**
	 * Timestamps in seconds, one per page; setData replaces this list by reference and does not
	 * redraw, so callers must call notifyDataSetChanged themselves.
	 */
	List<Long> listPager;
	
	public CalendarViewPagerAdapter(FragmentManager fm, Context con, int userId, String userName) {
		super(fm);
		context = con;
		this.listPager = new ArrayList<Long>();
		this.userId = userId;
		this.userName = userName;
	}

	public CalendarViewPagerAdapter(FragmentManager fm, Context con, int userId, String userName, List<Long> listPager) {
		super(fm);
		context = con;
		this.listPager = listPager;
		this.userId = userId;
		this.userName = userName;
	}

	public CharSequence getPageTitle(int position) {
		
		// Gives the full weekday name, the day of the month and the full month name in the default
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		
    	Calendar c = Calendar.getInstance();
    	// The stored value is a Long, so the multiplication is done in long arithmetic and does
    	// not overflow.
    	c.setTimeInMillis(listPager.get(position)*1000);
    	Date da = c.getTime();
		
    	return dateFormat.format(da);
    }
	
	
	public int getCount() {
		return listPager.size();
	}

	public void setCount(int count) {
		// Counts outside 1 to 10, including zero and negatives, are ignored.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	// Index of the page showing today, or 0 if there is none
	public int getActualElement() {
		int actualElement = 0;

		Calendar c = Calendar.getInstance();

		for (int i = 0; i < listPager.size(); i++) {
			Calendar ca = Calendar.getInstance();
			Date d = ca.getTime();
			// The Date returned by the calendar is reused and set to the page's timestamp in
			// milliseconds.
			d.setTime(listPager.get(i) * 1000L);
			// Year, month and day of month are compared in the default time zone, so any time on
			// today's date matches; the first matching page wins.
			if (d.getYear() == c.getTime().getYear() && d.getMonth() == c.getTime().getMonth() && d.getDate() == c.getTime().getDate()) {
				actualElement = i;
				break;
			}

		}

		return actualElement;
	}

	public void setActualListElement(final int act, boolean start) {

		// On start the scroll is posted so it runs after the list has been laid out. Otherwise API
		// 11 and later scroll smoothly while older versions jump, and both skip a list with no
		// groups.
		if (start) {
			lists.get(act).post(new Runnable() {
				public void run() {
					lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
				}
			});
		} else {

			if (Build.VERSION.SDK_INT >= 11) {
				if(lists.get(act).getExpandableListAdapter().getGroupCount()>0)
					lists.get(act).smoothScrollToPositionFromTop(((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
			} else {
				if(lists.get(act).getExpandableListAdapter().getGroupCount()>0)
					lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
			}

		}

	}

	public void refreshFav(int act) {
		((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).notifyDataSetChanged();
	}

	public int getSelectedOnList(int act) {
		return ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).selectedId;
	}

	/**
	 * Records the first visible row index and its top offset for the page, so the list can later
	 * be restored to the same place.
	 */
	public void saveListPosition(int listPos) {

		ExpandableListView listView = lists.get(listPos);

		if (listView != null) {
			int index = listView.getFirstVisiblePosition();
			int y = 0;

			View v = listView.getChildAt(0);

			if (v != null) {
				y = v.getTop();
			}

			// If the first row is partly scrolled above the top, the next row is stored instead; a
			// first row at index 4 with top -20 and a second row with top 60 store index 5 and
			// offset 60.
			if (y < 0 && listView.getChildAt(1) != null) {
				index++;
				y = listView.getChildAt(1).getTop();
			}

			// set only replaces an existing entry, so both stored lists must already hold an
			// element at listPos or this throws IndexOutOfBoundsException.
			mStoredPositions.set(listPos, index);
			mStoredTops.set(listPos, y);

		}

	}

	@Override
	public int getItemPosition(Object object) {
		// Every page counts as changed, so the pager discards and recreates each fragment on
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	public void setData(List<Long> items) {
		this.listPager = items;
	}

	@Override
	public Fragment getItem(int position) {
		// Each page gets its own new fragment for this user and that day's timestamp.
		return new CalendarDayFragment(userId, userName, listPager.get(position));
	}

}
