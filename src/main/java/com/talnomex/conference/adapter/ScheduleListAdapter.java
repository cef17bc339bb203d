/*
 * Feeds a ListView with a flat list of sessions. setItems places header rows, which are Session
 * objects flagged as categories, before each run of sessions sharing a day (favourites mode) or a
 * time slot (schedule mode). getView picks one of two layouts per row and reads the Boolean tag of
 * a recycled view to tell header views from session views. Tapping a session either swaps a
 * SessionFragment into the side pane of MainActivity and records it in selectedId, or opens
 * SessionActivity. selectedId and xlarge together decide which row gets the highlight background.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.vr.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleListAdapter extends BaseAdapter
{
   
	/**
	 * Flat row list built by setItems: header Sessions (isCategory true) followed by the sessions
	 * they group, so indexes here are ListView positions.
	 */
	List<Session> items = new ArrayList<Session>();
	LayoutInflater mInflater;
	Context context;
	/**
	 * Fixed at construction; switches setItems between day headers and time-slot headers, and
	 * makes setItem show each session's start time.
	 */
	boolean isFavourite = false;
	/**
	 * Id of the highlighted session, -1 when none; compared with Session.getId, not with a list
	 * position.
	 */
	public int selectedId = -1;
	/**
	 * Set by the owner; the selected row is tinted only when this is true.
	 */
	public boolean xlarge = false;
	
	public ScheduleListAdapter(Context ctx, boolean favourite){
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		isFavourite = favourite;
	}
	
	public ScheduleListAdapter(Context ctx, boolean favourite, int id){
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		isFavourite = favourite;
		selectedId = id;
	}
	
	public void setSelectedItemId(int sId){
		selectedId = sId;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	/**
	 * Finds the row to scroll to for the current time by scanning headers in order. At the first
	 * header that starts after now, it returns the row just before it, which is the last session
	 * of the previous slot. Example: rows [H 9:00, s1, H 10:00, s2] at 9:30 give index 1. A first
	 * header already in the future gives 0, and so does a list with no future header.
	 */
	public int getActualListElement(){
		Calendar c = Calendar.getInstance();
		int i=0;
		for(i=0; i<items.size(); i++){
			if(items.get(i).isCategory()){
				if(items.get(i).getStartDate().after(c.getTime())){
					if(i>0){
						return i-1;
					} else{
						return i;
					}
				}
			}
		}
		return 0;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		
		final Session item = items.get(pos);
		// A fresh view is inflated to match the row kind; its tag then matches, so the check below
		// fills it again through the matching branch.
		if(convertView == null){
			if(item.isCategory()){
				convertView = inflateAndSetCategory(convertView, item);
			}else{
				convertView = inflateAndSetItem(convertView, item);
			}
			
		}
		// Tag true marks the header layout and false the session layout. A recycled view of the
		// other kind is replaced by a new inflation instead of being refilled, since the two
		// layouts hold different child views.
		if (convertView.getTag() != null){
		if ((Boolean)convertView.getTag() == true) {
			if(item.isCategory()){
				setCategory(convertView, item);
			}else{
				convertView = inflateAndSetItem(convertView, item);
			}
		}else{
			if(item.isCategory()){
				convertView = inflateAndSetCategory(convertView, item);
			}else{
				setItem(convertView, item);
			}
		}
		}
		if(!item.isCategory()){
			// Only session rows get a listener. It captures this row's item, so it is set again on
			// each bind of a recycled view.
			convertView.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					if(context instanceof MainActivity){
				    	MainActivity main = (MainActivity)context;
				    	// A non-null details pane means a two-pane layout: the session opens in
				    	// place and the list redraws to move the highlight. Otherwise a separate
				    	// activity starts with the session id under the "ID" extra.
				    	if(main.contentDetails!=null){
				    		
				    		SessionFragment site = new SessionFragment(item.getId());
				    		main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, site).commit();
				    		selectedId = item.getId();
				    		notifyDataSetChanged();
				    	} else{
				    		Intent intent = new Intent(context, SessionActivity.class);
							intent.putExtra("ID", item.getId());
							context.startActivity(intent);
				    	}
				    }
				}
			});
		}
		// The background is set on every session bind, so a recycled view does not keep the
		// highlight of the row it showed before.
		if(!item.isCategory() && item.getId()==selectedId && xlarge){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
		}
		else if(!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.msg_bg_left);
			
		}
		return convertView;
	}
	
	/**
	 * Header layout, tagged true for the reuse checks in getView.
	 */
	private View inflateAndSetCategory(View convertView, Session listText) {
		convertView = mInflater.inflate(R.layout.element_conference_row, null);
		convertView.setTag(true);
		setCategory(convertView, listText);
		return convertView;
	}
	
	/**
	 * Session layout, tagged false for the reuse checks in getView.
	 */
	private View inflateAndSetItem(View convertView, Session listText) {
		convertView = mInflater.inflate(R.layout.element_category_row, null);
		convertView.setTag(false);
		setItem(convertView, listText);
		return convertView;
	}
	
	/**
	 * Fills a session row. The color strip comes from the session's category, or is transparent
	 * when the category id is negative. The start time shows only in favourites mode, in the
	 * device's time format. The icon reflects favourite state and whether there is a category.
	 * Subtitle and address rows are hidden when empty, and title and subtitle are parsed as HTML.
	 */
	private void setItem(View convertView, Session item) {
        
		ImageView icon = (ImageView) convertView.findViewById(R.id.person_txt);
		TextView subtitle = (TextView) convertView.findViewById(R.id.place_arrow_bg);
		TextView place = (TextView) convertView.findViewById(R.id.place_arrow);
		TextView title = (TextView) convertView.findViewById(R.id.place_txt);
		TextView hour = (TextView) convertView.findViewById(R.id.place_title);
		ImageView colorCategoryView = (ImageView) convertView.findViewById(R.id.person_title);
		if(item.getCategoryId()>-1){
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		} else{
			colorCategoryView.setBackgroundColor(Color.TRANSPARENT);
		}
		if(isFavourite){
			hour.setVisibility(View.VISIBLE);
		} else{
			hour.setVisibility(View.GONE);
		}
		if(isFavourite){
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}
			if(SessionFactory.isSessionFavourite(item)){
				if(item.getCategoryId()>-1){
					icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_focused);
				} else{
					icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_pressed);
				}
			} else{
				icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_normal);
			}
			if(item.getSubtitle().equalsIgnoreCase("")){
		        subtitle.setVisibility(View.GONE);
			} else{
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setText(Html.fromHtml(item.getSubtitle()));
			}
			if(item.getAddress().equalsIgnoreCase("")){
		        place.setVisibility(View.GONE);
			} else{
				place.setVisibility(View.VISIBLE);
				place.setText(item.getAddress());
			}
			title.setText(Html.fromHtml(item.getTitle()));
	}
	
	private void setCategory(View convertView, Session listText) {
        
		TextView category = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);
		category.setText(listText.getTitle());
	}

	/**
	 * Rebuilds items from sessions expected in start order, since each session is compared only
	 * with the start of the current group. A null or empty list leaves items empty, and listeners
	 * are notified in every case.
	 */
	public void setItems(List<Session> listText)
	{
		items.clear();
		
		
		List<Session> listSession = new ArrayList<Session>();
		listSession = listText;
		if(isFavourite){
			// Favourites: a new header appears whenever day of month or month changes, titled with
			// weekday and date; the year is not compared. Example: s1 and s2 on one day and s3 on
			// the next give H, s1, s2, H, s3.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
    		if(listSession==null || listSession.size()<=0){
    			
    		}else{
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(listSession.get(0).getStartDate());
    			Session category = new Session();
    			category.setTitle(dateFormat.format(listSession.get(0).getStartDate()));
        		category.setStartDate(listSession.get(0).getStartDate());
        		if(listSession.get(0).getEndDate()!=null){
        			category.setEndDate(listSession.get(0).getEndDate());
        		}
        		category.setCategory(true);
        		items.add(category);
            	items.add(listSession.get(0));
        		for(int i=1; i<listSession.size(); i++){
        			Calendar itemcal = Calendar.getInstance();
        			itemcal.setTime(listSession.get(i).getStartDate());
        			if(itemcal.get(Calendar.DAY_OF_MONTH)!=cal.get(Calendar.DAY_OF_MONTH) || itemcal.get(Calendar.MONTH)!=cal.get(Calendar.MONTH)){
        				cal = itemcal;
        				Session category1 = new Session();
            			category1.setTitle(dateFormat.format(listSession.get(i).getStartDate()));
            			category1.setStartDate(listSession.get(i).getStartDate());
                		if(listSession.get(i).getEndDate()!=null){
                			category1.setEndDate(listSession.get(i).getEndDate());
                		}
            			category1.setCategory(true);
                		items.add(category1);
        			}
        			items.add(listSession.get(i));
        		}
        	}
		} else{
    		// Schedule: sessions are grouped by the hour and minute of start and end, ignoring the
    		// date. Header titles read "start - end", or just the start time when the session has
    		// no end.
    		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
    		if(listSession==null || listSession.size()<=0){
    			
    		}else{
    			Calendar cal = Calendar.getInstance();
    			// calEnd is null while the current group has no end time. A session with an end
    			// then always starts a new group, and so does a session without an end after a
    			// group that had one.
    			Calendar calEnd = Calendar.getInstance();
    			cal.setTime(listSession.get(0).getStartDate());
    			if(listSession.get(0).getEndDate()!=null){
    			calEnd.setTime(listSession.get(0).getEndDate());
    			} else{
    				calEnd = null;
    			}
    			Session category = new Session();
    			if(listSession.get(0).getEndDate()!=null){
    			category.setTitle(dateFormat.format(listSession.get(0).getStartDate())+" - "+dateFormat.format(listSession.get(0).getEndDate()));
    			} else{
    				category.setTitle(dateFormat.format(listSession.get(0).getStartDate()));
    			}
        		category.setStartDate(listSession.get(0).getStartDate());
        		if(listSession.get(0).getEndDate()!=null){
        			category.setEndDate(listSession.get(0).getEndDate());
        		}
        		category.setCategory(true);
        		items.add(category);
            	items.add(listSession.get(0));
        		for(int i=1; i<listSession.size(); i++){
        			Calendar itemcal = Calendar.getInstance();
        			Calendar itemcalEnd = Calendar.getInstance();
        			itemcal.setTime(listSession.get(i).getStartDate());
        			if(listSession.get(i).getEndDate()!=null){
        				itemcalEnd.setTime(listSession.get(i).getEndDate());
        			// Example: 9:00-10:00, 9:00-10:00, 9:00-11:00 give H(9:00 - 10:00), s1, s2,
        			// H(9:00 - 11:00), s3, because the last end time differs.
        			if(calEnd==null || itemcal.get(Calendar.HOUR_OF_DAY)!=cal.get(Calendar.HOUR_OF_DAY) || itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE) 
        					|| itemcalEnd.get(Calendar.HOUR_OF_DAY)!=calEnd.get(Calendar.HOUR_OF_DAY) || itemcalEnd.get(Calendar.MINUTE)!=calEnd.get(Calendar.MINUTE)){
        				cal = itemcal;
        				calEnd = itemcalEnd;
        				Session category1 = new Session();
            			category1.setTitle(dateFormat.format(listSession.get(i).getStartDate())+" - "+dateFormat.format(listSession.get(i).getEndDate()));
            			category1.setStartDate(listSession.get(i).getStartDate());
            			category1.setEndDate(listSession.get(i).getEndDate());
            			category1.setCategory(true);
                		items.add(category1);
        			}
        			
        			} else{
        				if(itemcal.get(Calendar.HOUR_OF_DAY)!=cal.get(Calendar.HOUR_OF_DAY) || itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE) 
            					|| calEnd!=null){
            				cal = itemcal;
        					calEnd = null;
            				Session category1 = new Session();
                			category1.setTitle(dateFormat.format(listSession.get(i).getStartDate()));
                			category1.setStartDate(listSession.get(i).getStartDate());
                			category1.setCategory(true);
                    		items.add(category1);
            			}
        			}
        			items.add(listSession.get(i));
        		}
        	}
		}
		
		notifyDataSetChanged();
	}


}
