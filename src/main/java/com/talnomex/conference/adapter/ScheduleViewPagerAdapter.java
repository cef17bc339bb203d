/*
 * Shows one page per inner session list in a ViewPager, each page holding an ExpandableListView
 * backed by a ScheduleExpandableListAdapter. instantiateItem builds a page, registers its list in
 * the lists map under the page position and grows the stored-position lists. setActualListElement,
 * refreshFav, getSelectedOnList and saveListPosition look the list up in that map, so that page
 * must already be instantiated. destroyItem and saveListPosition record each page's scroll offset
 * in mStoredPositions and mStoredTops.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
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
public class ScheduleViewPagerAdapter extends PagerAdapter {
	

	Context context;	
	LayoutInflater mInflater;
	
	ArrayList<Integer> mStoredPositions = new ArrayList<Integer>();
	ArrayList<Integer> mStoredTops = new ArrayList<Integer>();

	private int mCount = 5;
	
	/**
	 * Maps page position to its list view; entries are added in instantiateItem and are not
	 * removed in destroyItem.
	 */
	HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();

	
	/**
	 * One inner list per page. Each must be non-empty, because getPageTitle and getActualElement
	 * read element 0.
	 */
	List<List<Session>> listPager = new ArrayList<List<Session>>();
	List<Session> listFavouritesPager;
	boolean isFavouriteList;
	
	public ScheduleViewPagerAdapter(Context con){
		context = con;
		listPager = new ArrayList<List<Session>>();
	}
	
	
	public ScheduleViewPagerAdapter(Context con, List<List<Session>> listVP){
		context = con;
		
		listPager = listVP;
		
	}
	
	@Override
	public String getPageTitle(int position) {
		// Formats the first session's start as weekday, day of month and month name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		Calendar c = Calendar.getInstance();
		c.setTime(listPager.get(position).get(0).getStartDate());
		Log.d("STARTDATE", ""+c.get(Calendar.DAY_OF_MONTH));
		
		return dateFormat.format(listPager.get(position).get(0).getStartDate());
		
	}
	
	@Override
	public int getCount() {
		return listPager.size();
	}
	
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the first page whose first session falls on today's year, month and day, or 0 when
	 * none does.
	 */
	public int getActualElement() {
		Calendar c = Calendar.getInstance();
		int i=0;
		for(i=0; i<listPager.size(); i++){
			
			Date d = listPager.get(i).get(0).getStartDate();
			if(d.getYear()==c.getTime().getYear() && d.getMonth()==c.getTime().getMonth() && d.getDate()==c.getTime().getDate()){
				return i;
			}	
		}
		return 0;
	}
	
	/**
	 * With start true, post defers the jump so it runs after the list is laid out. Otherwise the
	 * list scrolls smoothly on Honeycomb and later and jumps on older versions, in both cases only
	 * when it has groups. The target row comes from the adapter's getActualListElement.
	 */
	public void setActualListElement(final int act,final boolean start) {
		if (start == true) {
			lists.get(act).post(new Runnable() {
				@Override
				public void run() {
					lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter) lists.get(act).getExpandableListAdapter()).getActualListElement(),0);
				}
			});

		} else {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				if (lists.get(act).getExpandableListAdapter().getGroupCount()>0) {
					lists.get(act).smoothScrollToPositionFromTop(((ScheduleExpandableListAdapter) lists.get(act).getExpandableListAdapter()).getActualListElement(),0);
				}

			} else {

				if (lists.get(act).getExpandableListAdapter().getGroupCount() > 0) {
					lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter) lists.get(act).getExpandableListAdapter()).getActualListElement(),0);
				}
				

			}

		}
	}
	
	public void refreshFav(int act){
		((ScheduleExpandableListAdapter) (lists.get(act)).getExpandableListAdapter()).notifyDataSetChanged();;
	}

	public int getSelectedOnList(int act){
		return ((ScheduleExpandableListAdapter) (lists.get(act)).getExpandableListAdapter()).selectedId;
	}
	
	/**
	 * Keeps the first visible row and its pixel offset before the page is removed; position is in
	 * range because instantiateItem padded both lists.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		int index = ((ExpandableListView) ((View) object).findViewById(R.id.underline)).getFirstVisiblePosition();
		View v = ((ExpandableListView) ((View) object).findViewById(R.id.underline)).getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		mStoredPositions.set(position, index);
		mStoredTops.set(position, top);
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.notification_template_big_media_narrow, null);
		
				
		final ExpandableListView list = (ExpandableListView) v.findViewById(R.id.underline);
		list.setChildDivider(context.getResources().getDrawable(R.color.common_google_signin_btn_text_light_focused));
		// Pads both stored lists with zeros up to this position, so later set calls in destroyItem
		// and saveListPosition stay in range.
		if (mStoredPositions.size() <= position) {
			for (int i = mStoredPositions.size(); i <= position; i++) {
				mStoredPositions.add(0);
				mStoredTops.add(0);
			}
		}
		
		lists.put(position, list);
		
		View legendDivider = v.findViewById(com.facebook.R.id.open_graph);
		TextView legend = (TextView) v.findViewById(com.facebook.R.id.page);
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);
		
		final ScheduleExpandableListAdapter adapter = new ScheduleExpandableListAdapter(context, false);
		// context must be a MainActivity or the cast throws ClassCastException; a details pane
		// turns on the adapter's wide-screen highlighting.
		MainActivity main = (MainActivity)context ;
    	if(main.contentDetails!=null){
    		adapter.xlarge = true;
    	}
		list.setAdapter(adapter);
		adapter.setList(list);
		
		// A group with exactly one session acts as a direct tap on that session. Returning true
		// consumes the click, so that group does not expand; other groups expand or collapse as
		// usual.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				SessionCategory sc = (SessionCategory) adapter
						.getGroup(groupPosition);

				if (sc.getSessions().size() == 1) {

					adapter.onItemClick(sc.getSessions().get(0));
					return true;
				}

				return false;
			}
		});
		
		for(int i=0; i<adapter.getGroupCount(); i++){
		list.expandGroup(i);
		}
		adapter.setItems(listPager.get(position));
		
		// The first non-header session of the page becomes the selection, and -1 stays when the
		// page has only headers. On large screens its group is opened if it holds more than one
		// session.
		int id = -1;
		for(Session s: listPager.get(position)){
			
			if(!s.isCategory()){
				id = s.getId();
				break;
			}
		}
		adapter.setSelectedItemId(id);
		int groupNr = adapter.getItemGroup(id);
		if(Util.isIfXlarge() && groupNr>=0 && ((SessionCategory) adapter.getGroup(groupNr)).getSessions().size()>1){
			list.expandGroup(groupNr);
		}
		adapter.notifyDataSetChanged();
		((ViewPager) container).addView(v, 0);
		
		// The saved scroll spot is restored only on the page whose adapter finds the last opened
		// session id.
		int latelySelectedId = PreferencesUtil.getInt("LAST_SESSION_ID");
		int latelySelected = adapter.getPositionById(latelySelectedId);
		if (latelySelected != -1) {
			int lastIndex = PreferencesUtil.getInt("LAST_INDEX");
			int lastTop = PreferencesUtil.getInt("LAST_TOP");
			list.setSelectionFromTop(lastIndex, lastTop);
		}
		return v;
	}
	
	
	/**
	 * Stores the scroll spot of an instantiated page. When the top row is partly scrolled off, the
	 * next row is stored instead: first visible 4 at top -20 with the next row at 60 stores 5 and
	 * 60.
	 */
	public void saveListPosition(int listPos) {
		ExpandableListView list = lists.get(listPos);
		if (list != null) {
			int pos = list.getFirstVisiblePosition();
			int top = (list.getChildAt(0) == null) ? 0 
					: list.getChildAt(0).getTop();
			if (top < 0 && (list.getChildAt(1) != null)) {
				pos++;
				top = list.getChildAt(1).getTop();
			}
			mStoredPositions.set(listPos, pos);
			mStoredTops.set(listPos, top);
		}
	}

	/**
	 * POSITION_NONE makes the ViewPager destroy and re-create every page on notifyDataSetChanged,
	 * so data from setData shows up.
	 */
	@Override
	 public int getItemPosition(Object object) {
	  return POSITION_NONE;
	 }

	
	public List<List<Session>> getData() {
		return listPager;
	}

	/**
	 * Replaces the pages without notifying; the caller has to call notifyDataSetChanged.
	 */
	public void setData(List<List<Session>> sortSession) {
		listPager  = sortSession;
		
	}

	
}
