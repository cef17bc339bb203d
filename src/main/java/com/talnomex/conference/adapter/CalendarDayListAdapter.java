/*
 * Supplies a list view with one row per CalendarDayInterval of a day, each row showing the
 * interval's start time taken from its timestamp in seconds. getView reuses a recycled row or
 * inflates a new one, and setItem then fills it in one of two modes chosen by userId. With userId
 * zero or above, a free interval opens CalendarAddAppointmentActivity for that user and time. With
 * userId below zero, an interval shows its first appointment and opens
 * CalendarAppointmentDetailsActivity. setItems swaps in the caller's list and redraws, and
 * getActualListElement gives a row to scroll to near the current time.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.IcsColorDrawable;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.vr.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarDayListAdapter extends BaseAdapter {

	List<CalendarDayInterval> items = new ArrayList<CalendarDayInterval>();
	LayoutInflater mInflater;
	/**
	 * The value -1 selects the appointment-viewing mode in setItem. The add-appointment click
	 * listener reads this field when the click happens, so a later setSelectedItemId changes the
	 * "user_id" it sends even before rows are redrawn.
	 */
	public int userId = -1;
	String userName = "";
	Context context;
	public boolean xlarge = false;
	
		
	/**
	 * mInflater is only set for a non-null ctx, so getView needs an adapter built with a real
	 * context; context is also needed for string lookups and starting activities.
	 */
	public CalendarDayListAdapter(Context ctx, int id, String name) {
		if (ctx != null)
			mInflater = LayoutInflater.from(ctx);

		
		context = ctx;
		userId = id;
		userName = name;

	}
	
	public void setSelectedItemId(int id) {
		this.userId = id;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * The position doubles as the id, so ids refer to a place in the current list and change
	 * meaning after setItems.
	 */
	public long getItemId(int pos) {
		return pos;
	}
	
	
	// Index of the interval just before the first one that starts in the future
	public int getActualListElement(){
		// Worked example: with intervals at 9:00, 10:00 and 11:00 and the time now 10:30, index 2
		// is the first future one and 1 is returned. If the first interval is already in the
		// future, no interval is, or the list is empty, the result stays 0.
		int act=0;
		Calendar c = Calendar.getInstance();
		for(int i=0; i< items.size(); i++){
			
			Calendar ca = Calendar.getInstance();
			// Timestamps are in seconds; the 1000L factor makes the product a long so large values
			// do not overflow int.
			ca.setTimeInMillis(items.get(i).getTimestamp()*1000L);
			if(ca.getTime().after(c.getTime())){
				act = i;
				if(act>0)
					act--;
				break;
			}
		}
		return act;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		
		CalendarDayInterval item = items.get(pos);

		// Every row uses the same layout, so a recycled view only needs refilling.
		if (convertView == null) {

			convertView = inflateAndSetItem(convertView,item);
		} else {
				setItem(convertView, item);
		}
		
		return convertView;
	}

	private View inflateAndSetItem(View convertView, final CalendarDayInterval item) {
		View v = mInflater.inflate(R.layout.design_navigation_item, null);
		v.setTag(false);
		setItem(v, item);
		return v;
	}
	
	private void setItem(View convertView, final CalendarDayInterval item) {
		

		
		View acceptBtn = convertView.findViewById(R.id.place_btn);
		View bg_right = convertView.findViewById(R.id.message_title);
		View time_title = convertView.findViewById(R.id.person_arrow_bg);
		TextView tv = (TextView) convertView.findViewById(R.id.place_txt);
		TextView additionalText = (TextView) convertView.findViewById(R.id.place_arrow_bg);
		TextView hourView = (TextView) convertView.findViewById(R.id.place_title);
		LinearLayout cont = (LinearLayout) convertView.findViewById(R.id.person_arrow);
		
		// Rows are recycled, so every branch below sets the text, visibility, click listener and
		// background again; a property left unset would show the previous interval's state.
		hourView.setVisibility(View.VISIBLE);
		tv.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		bg_right.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
		
		 Calendar ca = Calendar.getInstance();
		 ca.setTimeInMillis(item.getTimestamp()*1000L);
		 
		 Date da = ca.getTime();
		 
		hourView.setText(dateFormat.format(da));
		// The container is emptied and then hidden in every branch, so no child rows from an
		// earlier use of the view remain on screen.
		cont.removeAllViews();
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int)Calculation.convertDpToPixel(5, context);
		llp.setMargins(margin, margin, margin, margin);

		
		if(this.userId >= 0){
			time_title.setVisibility(View.VISIBLE);
			cont.setVisibility(View.GONE);
			// An interval that already holds an appointment gets a fixed label, a plain background
			// and no click action in this mode.
			if(item.getAppointments().size() > 0){
				tv.setText(context.getString(R.string.edit_description));
				additionalText.setVisibility(View.GONE);
				acceptBtn.setVisibility(View.GONE);
				convertView.setBackgroundColor(0);
				convertView.setOnClickListener(null);
			}else{
				// The listener keeps the final item, so a click sends that interval's timestamp in
				// seconds as "meeting_time" along with the user's id and name.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(context, CalendarAddAppointmentActivity.class);
						
						i.putExtra("user_id", userId);
				    	i.putExtra("user_name", userName);
				    	i.putExtra("meeting_time", item.getTimestamp());
				    	
						context.startActivity(i);
					}
				});
				tv.setText(context.getString(R.string._vote_));
				additionalText.setVisibility(View.GONE);
				acceptBtn.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.msg_bg_left);
			}
		}else{
			if(item.getAppointments().size() > 0){
				// Only the first appointment of the interval is shown here, and its id is what the
				// click passes on.
				tv.setText(item.getAppointments().get(0).getPersonName());
				
				additionalText.setText(item.getAppointments().get(0).getMeetingStatusText());
				acceptBtn.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.msg_bg_left);
				time_title.setVisibility(View.VISIBLE);
				additionalText.setVisibility(View.VISIBLE);
				cont.setVisibility(View.GONE);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						Intent i = new Intent(context, CalendarAppointmentDetailsActivity.class);
    	    			i.putExtra("appointment_id", item.getAppointments().get(0).getId());
    	    			
    	    			context.startActivity(i);
					}
				});
			}else{
				// A free interval in this mode shows blank text and has nothing to click.
				tv.setText("");
				acceptBtn.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
				convertView.setBackgroundColor(0);
				time_title.setVisibility(View.VISIBLE);
				additionalText.setText("");
				cont.setVisibility(View.GONE);
			}
		}
		
		return;
	}

	private View inflateAndSetChildItem(final CalendarDayAppointment item) {
		View v = mInflater.inflate(R.layout.design_menu_item_action_area, null);
		v.setTag(false);
		setChildItem(v, item);
		return v;
	}
	
	/**
	 * Fills an appointment row with person and company, time plus status label, and place, then
	 * colours it by theme.
	 */
	private void setChildItem(View convertView, final CalendarDayAppointment item) {
		
		
		TextView tv = (TextView) convertView.findViewById(R.id.place_arrow_bg);
		TextView tvDate = (TextView) convertView.findViewById(R.id.place_arrow);
		TextView tvTime = (TextView) convertView.findViewById(R.id.place_txt);
		
		String person = item.getPersonName();
		
		if(!TextUtils.isEmpty(item.getPersonCompany())){
			// Example: name "A" and company "B" give "A, B"; an empty name with company "B" gives
			// just "B"; an empty company leaves the name unchanged.
			person = person + (TextUtils.isEmpty(person)?"":", ")+item.getPersonCompany();
			
		}
		tvTime.setText(person);
		
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
		
		Calendar ca = Calendar.getInstance();
		 ca.setTimeInMillis(item.getMeetingDate()*1000L);
		 
		 String mT = dateFormat.format(ca.getTime());
		 
		 
		 String stat = "";
		 
			// Each of the four known status strings picks its own label. Any other status leaves
			// the label empty, so the text becomes the time followed by a space. A null status
			// throws on the equals call.
			if(item.getMeetingStatus().equals("pending")){
				stat = context.getString(R.string.email);
			}else if(item.getMeetingStatus().equals("waiting")){
				stat = context.getString(R.string.enter);
			}else if(item.getMeetingStatus().equals("confirmed")){
				stat = context.getString(R.string.edit_skills);
			}else if(item.getMeetingStatus().equals("busy")){
				stat = context.getString(R.string.edit_description);
			}
		 
		 mT = mT + " " + stat;
		tv.setText(mT);
	
		
		tvDate.setText(item.getPlace());
	
		convertView.setBackgroundDrawable(new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground())));
    		
    		// Theme type 0 gets the light font and one background; every other value gets the dark
    		// font and the other background.
    		if(Customization.getThemeType()==0){
    			tvTime.setTextColor(App.getContext().getResources().getColor(
    					R.color.actiobar_light_font));
    			convertView.findViewById(R.id.time_title).setBackgroundResource(R.drawable.msg_bg_right);
    		}else{
    			tvTime.setTextColor(App.getContext().getResources().getColor(
    					R.color.actiobar_very_dark_font));
    			convertView.findViewById(R.id.time_title).setBackgroundResource(R.drawable.navigation_collapse);
    		}
		
	
		
		return;
	}

	public void setItems(List<CalendarDayInterval> items) {
		// This empties the list given on the previous call, unless the same list is passed again.
		// The adapter then keeps the caller's new list by reference, not a copy, so the caller's
		// later edits show up here.
		if (this.items != items)
			this.items.clear();
		this.items = items;

		// Asks the attached list to call getView again for the new contents.
		notifyDataSetChanged();
	}
}
