/*
 * Lists people to choose from, mixing category header rows and person rows in one adapter. getView
 * uses the view tag, true for a header and false for a person, to reuse a recycled row of the
 * right kind or to inflate a new one. Tapping a person row hands that person's id and full name
 * back to the hosting activity as an OK result and finishes it, so the context must be an
 * Activity. setItems copies the given list, so later changes to the caller's list are not seen.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarInviteListAdapter extends BaseAdapter {

	
	/**
	 * Decoded and rounded once in the constructor, then shared by every row as the avatar image
	 * while the real one loads.
	 */
	private Bitmap placeholder;
	List<Person> items = new ArrayList<Person>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
	boolean fromFragment = false;
	Context context;
	
	public CalendarInviteListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;

		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_background);
		placeholder = ImageUtil.getRoundedSquareBitmap(bmp);
	}
	
	/**
	 * Differs from the first constructor only in setting fromFragment.
	 */
	public CalendarInviteListAdapter(Context ctx, boolean fromF) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;

		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_background);
		placeholder = ImageUtil.getRoundedSquareBitmap(bmp);
		fromFragment = fromF;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		final Person item = items.get(pos);

		// A freshly inflated row also goes through the tag check below, which fills it a second
		// time with the same item.
		if (convertView == null) {
			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else {
				convertView = inflateAndSetItem(convertView, item);
			}
		}
		// Tag tells whether the view is a category row (true) or a person row (false)
		if (convertView.getTag() != null) {
			// A view with a tag that is not a Boolean would fail this cast.
			if ((Boolean) convertView.getTag()) {
				if (item.isCategory()) {
					setCategory(convertView, item);
				} else {
					convertView = inflateAndSetItem(convertView, item);
				}
			} else {
				if (item.isCategory()) {
					convertView = inflateAndSetCategory(convertView, item);
				}else{
					setItem(convertView, item);
				}
			}
		}
		
		// Header rows never carry a listener, because they are either freshly inflated or were
		// already header views, and header views never get one.
		if(!item.isCategory()){
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent data = new Intent();
					data.putExtra("id", item.getId());
					data.putExtra("name", item.getFirstName() + " " + item.getLastName() );
					
					// The cast throws if the adapter was built with a context that is not an
					// Activity.
					Activity  act = (Activity)context;
					act.setResult(Activity.RESULT_OK, data);
					act.finish();
	    	    	
				}
			});
		}
		

		return convertView;
	}

	private View inflateAndSetCategory(View convertView, final Person listText) {
		View v = mInflater.inflate(R.layout.element_conference_row, null);
		v.setTag(true);
		setCategory(v, listText);
		return v;
	}

	private View inflateAndSetItem(View convertView, final Person item) {
		View v = mInflater.inflate(R.layout.element_schedule_row, null);
		v.setTag(false);
		setItem(v, item);
		return v;
	}

	
	
	private void setItem(View convertView, final Person item) {
		
		ImageView avatar = (ImageView) convertView.findViewById(R.id.edit_profile_last_name);
		TextView nickname = (TextView) convertView.findViewById(R.id.edit_profile_position);
		TextView desc = (TextView) convertView.findViewById(R.id.edit_profile_email_layout);
		TextView company = (TextView) convertView.findViewById(R.id.edit_profile_position_layout);
		
		// 60 dp converted to pixels for the current screen; at density 2 this gives 120, so the
		// path ends in "120x120.jpg".
		int scaledThumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
    	String path = Customization.STATIC_USER + item.getId()+"/"+scaledThumbnailSize+"x"+scaledThumbnailSize+".jpg";
    	ImageManager.getInstance().getImage(avatar, path, item.getImageTimestamp(), placeholder, true);
    	
    	
		nickname.setText(item.getFirstName()+" "+item.getLastName());
		desc.setText(item.getDesc());
		// The company field is parsed as HTML, so markup in it is rendered rather than shown as
		// text.
		company.setText(Html.fromHtml(item.getCompany()));
	}
	
	private void setCategory(View convertView, final Person listText) {
		
		
		TextView tv = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);
		
		
		// Only the two speaker types set a heading; a row of any other type keeps whatever text
		// the view had before.
		if(listText.getType() == Person.PersonTypeSpeakerFeatured){
			tv.setText("Featured speakers");
		}
		if(listText.getType() == Person.PersonTypeSpeaker){
			tv.setText("Speakers");
		}
	}

	public void setItems(List<Person> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
