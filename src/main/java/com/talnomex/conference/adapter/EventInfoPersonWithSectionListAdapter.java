/*
 * Shows the people of an event, either speakers split under section headers or attendees as a flat
 * list, and opens a person's profile when a row is tapped. setItems sorts the incoming people by
 * type into the adapter's own list and refreshes, and getView then builds a header row or a person
 * row for each entry. A tap either swaps a ProfileFragment into the side pane of MainActivity or
 * starts ProfileActivity. Speakers are passed by id; attendees are passed through a static field
 * with the marker id -5.
 */
package com.talnomex.conference.adapter;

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
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoPersonWithSectionListAdapter extends BaseAdapter{
	LayoutInflater mInflater;
	
	List<Person> items = new ArrayList<>();
	Context context;
	
	boolean isFavourite = false;
	/**
	 * Set by setItems; it chooses which people are kept and how a tapped row identifies its
	 * person.
	 */
	boolean isSpeakers = false;
	
	public boolean xlarge = false;

    /**
     * Rounded placeholder shown in each avatar until its image loads; it is decoded once in the
     * constructor and shared by all rows.
     */
    private Bitmap placeholder;
	
	public EventInfoPersonWithSectionListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_background));
		
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// A new row view is inflated on every call, so convertView is never reused; header rows
		// and person rows use different layouts.
		final Person item = items.get(pos);
		
			
				 if (item.isCategory())
				{
					
					convertView = inflateAndSetCategory(convertView, item);
				}
				else 
				{
					convertView = inflateAndSetItem(convertView, item);
				}
			 
			 
			
		 // Header rows get no click listener, so tapping a section title does nothing.
		 if (!item.isCategory())
		 {
			 

				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ProfileActivity.class);
						
							// Attendees go out with the marker id -5 and the Person itself in a
							// static field, while speakers are identified by their own id.
							if (!isSpeakers) {
								intent.putExtra("ID", -5);
								ProfileActivity.attendee = item;
							}
							else {
								intent.putExtra("ID", item.getId());
							}
						if (context instanceof MainActivity) {
							final MainActivity main = (MainActivity) context;
							// A non-null contentDetails is taken as the side-by-side layout. The
							// profile replaces the fragment in R.id.SRC and is added to the back
							// stack, instead of a new activity being started.
							if (main.contentDetails != null) {
								
								if (isSpeakers) 
									{
									ProfileFragment fragment = new ProfileFragment(item.getId());
									main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC,fragment ).addToBackStack("CategorySpeaker").commit();
									}
								else 
									{ProfileFragment.attendee = item;
									ProfileFragment fragment = new ProfileFragment(-5);
									main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC,fragment ).addToBackStack("CategorySpeaker").commit();
									}
									notifyDataSetChanged();
							}
							else {
								context.startActivity(intent);
							}
						}
						else {
							context.startActivity(intent);
						}
					}
				});
			
		 }
		
		 
		
		return convertView;
	}
	private View inflateAndSetCategory(View convertView, Person listText) {
		
		convertView = mInflater.inflate(R.layout.element_conference_row, null);
		convertView.setTag(true);
		setCategory(convertView, listText);
		
		return convertView;
	}
	private View inflateAndSetItem(View convertView, Person item) {
		

		convertView = mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(false);
		
		setItem(convertView, item);
		
		
		return convertView;
	}
	private void setItem (View convertView, Person item) {
		ImageView img = (ImageView) convertView.findViewById(R.id.edit_profile_last_name);
		TextView title = (TextView) convertView.findViewById(R.id.edit_profile_position);
		TextView place = (TextView) convertView.findViewById(R.id.edit_profile_email_layout);
		TextView time = (TextView) convertView.findViewById(R.id.edit_profile_position_layout);
		
		// The avatar URL asks for a square 60dp wide, converted to pixels. At density 2.0 that is
		// 120, so person 42 gives STATIC_USER + "42/120x120.jpg".
		int avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
		String urlImg = Customization.STATIC_USER + item.getId() + "/"+avatarSize+"x"+avatarSize+".jpg";
		
		ImageManager.getInstance().getImage(img, urlImg, item.getImageTimestamp(), placeholder, true);
		title.setText(item.getFirstName() + " " + item.getLastName());
		// Position and company are rendered through Html.fromHtml, so markup in them is
		// interpreted rather than shown as text.
		place.setText(Html.fromHtml(item.getPosition()));
		time.setText(Html.fromHtml(item.getCompany()));
	
	}	
	
private void setCategory (View convertView, Person listText) {
		
		
		TextView text = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);
	
		// Header rows are titled by the type stored in their category Person; a header of any
		// other type keeps the layout's default text.
		if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
			text.setText(context.getResources().getString(R.string.sign_in_with_twitter_title));
		}
		
		if (listText.getType() == Person.PersonTypeSpeaker) {
			text.setText(context.getResources().getString(R.string.sign_in_with_twitter_title));
		}
		
	}
	public void setItems(List<Person> items, boolean isSpeakers) {
		this.isSpeakers  = isSpeakers;
		
			this.items.clear();
			List<Person> featuredSpeakers = new ArrayList<>();
			List<Person> speakers = new ArrayList<>();
			List<Person> attendees = new ArrayList<Person>();
			
		// Featured speakers and speakers are split out by type, and every other type counts as an
		// attendee.
		for (Person person: items) {
			if (person.getType() == Person.PersonTypeSpeakerFeatured) {
				featuredSpeakers.add(person);
			} 
			else if (person.getType() == Person.PersonTypeSpeaker) {
				speakers.add(person);
			}
			else {
				attendees.add(person);
			}
		}
		
		 // Speaker mode lists featured speakers before other speakers, each group after its own
		 // header row built as a category Person; event type 2 drops the headers. For example, 2
		 // featured and 3 other speakers give 7 rows: header, 2, header, 3. Attendee mode lists
		 // only attendees with no header. Empty groups add nothing, not even a header.
		 if (isSpeakers) {
				if (featuredSpeakers.size() > 0) {
					
					if (Customization.getEVENT_TYPE() != 2) {
						this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured,
								true));
					}
					this.items.addAll(featuredSpeakers);	
				}
				if (speakers.size() > 0) {
					if (Customization.getEVENT_TYPE() != 2) {
						this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker,
							true));
					}
					
					this.items.addAll(speakers);	
				}
		 }
		 else {
			 
			 this.items.addAll(attendees);	
		 }
			
			notifyDataSetChanged();
	}
}
