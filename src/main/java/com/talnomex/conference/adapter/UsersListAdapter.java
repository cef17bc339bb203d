/*
 * Backs a list view of Person rows, each showing an avatar fetched by URL through ImageManager,
 * the full name and, when present, position and company rendered from HTML. Lists given to the
 * two-argument constructor or setListAdapter are copied with null entries dropped. Rows are
 * recycled through a ViewHolder kept in the view tag, and each row's background depends on whether
 * it is the only, first, last or a middle row. Tapping a row opens that person's profile, either
 * as a fragment inside MainActivity when its contentDetails is set or as ProfileActivityMeeting
 * otherwise.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragmentMeeting2;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class UsersListAdapter extends BaseAdapter {

	private List<Person> listAdapter;
	private LayoutInflater mInflater;
	private Resources res;
	private BaseAdapter adapter;
	private int listType;
	private Context context;
	
	private Bitmap placeholder;
	
	/**
	 * Starts from an empty list, so getCount is 0 until setListAdapter supplies data.
	 */
	public UsersListAdapter(Context context) {
		
		mInflater = LayoutInflater.from(context);
		listAdapter = new ArrayList<Person>();
		res = context.getResources();
		this.context = context;
		
		this.adapter = this;
		
		placeholder = BitmapFactory.decodeResource(res, R.drawable.splash_background);
		
		this.listType = listType;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	/**
	 * Goes through setListAdapter so null people are filtered out; a null list throws
	 * NullPointerException in that method's loop.
	 */
	public UsersListAdapter(Context context, List<Person> listAdapter) {
		res = context.getResources();
		setListAdapter(listAdapter);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		
		this.adapter = this;

		placeholder = BitmapFactory.decodeResource(res, R.drawable.splash_background);
		
		this.listType = listType;
	}
	
	@Override
	public int getCount() {
		return getListAdapter().size();
	}

	@Override
	public Person getItem(int position) {
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Puts a copy of the source, cropped by one pixel on the right and bottom (a 60x60 source
	 * gives 59x59), into the image view, then draws that copy over itself through a lighting
	 * filter whose multiply of 0xFFFFFFFF keeps each channel and whose add of 0x0000FF00 raises
	 * green.
	 */
	private void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color) {
	    Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth()-1, sourceBitmap.getHeight()-1);
	    Paint p = new Paint();
	    ColorFilter filter = new LightingColorFilter( 0xFFFFFFFF , 0x0000FF00);
	    p.setColorFilter(filter);
	    image.setImageBitmap(resultBitmap);

	    Canvas canvas = new Canvas(resultBitmap);
	    canvas.drawBitmap(resultBitmap, 0, 0, p);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Person temp = getListAdapter().get(position);
		
		ViewHolder holder;
		
		if (getListAdapter().size() == 0) {
			return new TextView(mInflater.getContext());
		}
		
		// Only a new row is inflated, bound to a holder and has its header strip colored from
		// Customization.getActionbarBackground; a recycled row reuses the holder stored in its
		// tag. Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.element_question_row, null);
			
			holder = new ViewHolder();
			
			holder.avatar = (ImageView) convertView.findViewById(R.id.edit_profile_last_name);
			holder.nickname = (TextView) convertView.findViewById(R.id.edit_profile_position);
			holder.desc = (TextView) convertView.findViewById(R.id.edit_profile_email_layout);			
			holder.desc2 = (TextView) convertView.findViewById(R.id.edit_profile_company);
			View v = convertView.findViewById(R.id.message_title);
			v.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
			
			convertView.setTag(holder);
					
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (temp != null) {
			
			// The 60dp avatar size is turned into pixels for the URL: at density 2.0 size is 120
			// and the request is STATIC_USER + id + "/120x120.jpg".
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + temp.getId() + "/"+ size + "x"+size+".jpg";
			ImageManager.getInstance().getImage(holder.avatar, url, temp.getImageTimestamp(), placeholder);
			holder.nickname.setText(temp.getFirstName() + " " + temp.getLastName());
			// Each branch sets visibility explicitly because a recycled row may still carry the
			// state of the person it showed before; GONE also frees the space.
			if(temp.getPosition().length() > 0) {
				holder.desc.setVisibility(View.VISIBLE);
				holder.desc.setText(Html.fromHtml(temp.getPosition()));
			} else
				holder.desc.setVisibility(View.GONE);
			if(temp.getCompany().length() > 0) {
				holder.desc2.setVisibility(View.VISIBLE);
				holder.desc2.setText(Html.fromHtml(temp.getCompany()));
			} else
				holder.desc2.setVisibility(View.GONE);
			
			RelativeLayout bg = (RelativeLayout) convertView.findViewById(R.id.edit_profile_company_layout);
			
			// A new listener is attached on every bind, replacing the recycled row's old one so
			// the click acts on the person now shown.
			bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(context instanceof MainActivity) {
						MainActivity mainActivity = (MainActivity) context;
						// With contentDetails set, the profile fragment replaces R.id.SRC and goes
						// on the back stack as "Profile"; otherwise the activity path below is
						// taken.
						if(mainActivity.contentDetails != null) {
							ProfileFragmentMeeting2 fragmentUserProfile = new ProfileFragmentMeeting2(temp.getId());
							mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
							mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragmentUserProfile).addToBackStack("Profile").commit();
						} else {
							Intent attendeeProfile = new Intent(context, ProfileActivityMeeting.class);
							attendeeProfile.putExtra("ID", -5);
							// The person reaches ProfileActivityMeeting through this static field,
							// not the intent, so it is set before startActivity; category entries
							// set it but open nothing.
							ProfileActivityMeeting.attendee = temp;
							if(!temp.isCategory())
								context.startActivity(attendeeProfile);
						}
					} else {
						Intent attendeeProfile = new Intent(context, ProfileActivityMeeting.class);
						attendeeProfile.putExtra("ID", -5);
						ProfileActivityMeeting.attendee = temp;
						if(!temp.isCategory())
							context.startActivity(attendeeProfile);
					}
				}
			});
			
			// Example: with three rows, position 0 gets the first-row drawable, 2 the last-row one
			// and 1 the middle one; a single row gets its own drawable instead.
			if(getCount() == 1)
				bg.setBackgroundResource(R.drawable.notification_bar_white);
			else if(position == 0)
				bg.setBackgroundResource(R.drawable.notification_bar_yellow);
			else if(position == getCount() - 1)
				bg.setBackgroundResource(R.drawable.no_favorites_placeholder);
			else
				bg.setBackgroundResource(R.drawable.notification_bar_highlighted);
			
		}
		
		return convertView;
	}

	/**
	 * Builds a new list, so the caller's list is neither modified nor followed later: [a, null, b]
	 * becomes [a, b] and getCount returns 2. Observers are not notified here.
	 */
	public void setListAdapter(List<Person> listAdapter) {
		List<Person> tempListAdapter = new ArrayList<Person>();
		
		for(Person person : listAdapter) {
			if(person != null)
				tempListAdapter.add(person);
		}
		this.listAdapter = tempListAdapter;
	}

	public List<Person> getListAdapter() {
		return listAdapter;
	}
	
	static class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView desc;
		TextView desc2;
	}
	
}
