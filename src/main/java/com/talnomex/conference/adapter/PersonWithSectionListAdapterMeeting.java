/*
 * Backs a list of conference people: speakers grouped under section headers, or attendees as a
 * flat list, depending on the flag passed to setItems. setItems splits the input by person type,
 * rebuilds the row list and picks the first real person as the initial selection. When
 * MainActivity shows a details pane, setItems also opens that person's profile there at once.
 * getView draws header rows and person rows from that list and highlights the selected row on
 * extra-large screens. A click either replaces the details pane fragment or starts
 * ProfileActivityMeeting; attendees are handed over through static attendee fields with the ID -5,
 * and speakers are passed by their id.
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
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.fragment.ProfileFragmentMeeting;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class PersonWithSectionListAdapterMeeting extends BaseAdapter {

	/**
	 * The data provider.
	 */
	List<Person> items = new ArrayList<Person>();
	LayoutInflater mInflater;
	Context context;

	boolean isFavourite = false;
	/**
	 * Rounded splash bitmap decoded once in the constructor and handed to ImageManager as the
	 * placeholder for every avatar request.
	 */
	private Bitmap placeholder;
	/**
	 * Set by setItems; it decides whether section headers are built and whether a click opens the
	 * profile by id or by the -5 attendee route.
	 */
	boolean isSpeakers = false;

	/**
	 * Index into items of the highlighted row; setItems points it at the first non-header row, and
	 * a click moves it to the tapped position.
	 */
	int selected = 0;
	/**
	 * Only when this is true does getView paint the selected row with the pressed colour;
	 * otherwise every person row gets the plain bubble background.
	 */
	public boolean xlarge = false;

	/**
	 * Constructs the adapter using a context.
	 * 
	 * @param ctx
	 *            The context.
	 */
	public PersonWithSectionListAdapterMeeting(Context ctx) {
		super();
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory
				.decodeResource(ctx.getResources(), R.drawable.splash_background));
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final Person item = items.get(position);

		View view;

		// Category entries get a section header row, all other
		// entries get a person row
		if (item.isCategory()) {
			view = inflateAndSetCategory(convertView, item);
		} else {
			view = inflateAndSetItem(convertView, item);
		}

		// Header rows get no click listener, so tapping a section title does nothing.
		if (!item.isCategory())
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the tapped row so the next redraw highlights it; in the two-pane
					// case, notifyDataSetChanged below triggers that redraw.
					selected = position;

					Intent intent = new Intent(context,
							ProfileActivityMeeting.class);

					// Attendees are not looked up by id: -5 tells the profile screen to read the
					// person from the static attendee field set on the next line.
					if (!isSpeakers) {
						intent.putExtra("ID", -5);
						ProfileActivityMeeting.attendee = item;
					} else {
						intent.putExtra("ID", item.getId());
					}

					// With a details pane (contentDetails non-null), the profile replaces the
					// R.id.SRC fragment in place; without one, the intent opens a separate screen.
					// A context that is not MainActivity does neither.
					if (context instanceof MainActivity) {
						MainActivity main = (MainActivity) context;
						if (main.contentDetails != null) {
							if (!isSpeakers) {
								ProfileFragmentMeeting.attendee = item;
								ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(
										-5);
								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.SRC, fragment).commit();
							} else {
								ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(
										item.getId());
								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.SRC, fragment).commit();
							}
							notifyDataSetChanged();
						} else {
							context.startActivity(intent);
						}
					}

				}
			});

		// Header rows keep the background from their own layout; only person rows are recoloured
		// here.
		if (!item.isCategory() && position == selected && xlarge) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.common_google_signin_btn_text_light_pressed));
		} else if (!item.isCategory()) {
			view.setBackgroundResource(R.drawable.msg_bg_left);
		}

		return view;
	}

	private View inflateAndSetCategory(View convertView, Person listText) {
		// A fresh row is inflated on each call rather than reusing convertView, and the tag true
		// marks it as a header row.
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

	/**
	 * Sets a person to be displayed.
	 * 
	 * @param convertView
	 *            The view in which the person will be set.
	 * @param item
	 *            The person to place inside the view.
	 */
	private void setItem(View convertView, Person item) {
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.edit_profile_last_name);
		TextView nickname = (TextView) convertView
				.findViewById(R.id.edit_profile_position);
		TextView desc = (TextView) convertView
				.findViewById(R.id.edit_profile_email_layout);
		TextView company = (TextView) convertView
				.findViewById(R.id.edit_profile_position_layout);

		// Converts 60 dp to pixels for the requested avatar size; at a density of 2.0 this gives
		// 120, so the URL ends in /<id>/120x120.jpg and carries the person's image timestamp
		// alongside.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				60, context.getResources().getDisplayMetrics());
		String avatarUrl = Customization.STATIC_USER + item.getId() + "/" + px
				+ "x" + px + ".jpg";
		ImageManager.getInstance().getImage(avatar, avatarUrl,
				item.getImageTimestamp(), placeholder, true);

		nickname.setText(item.getFirstName() + " " + item.getLastName());
		desc.setText(Html.fromHtml(item.getPosition()));
		company.setText(Html.fromHtml(item.getCompany()));
	}

	/**
	 * Sets a section header to be displayed.
	 * 
	 * @param convertView
	 *            The view in which the header will be set.
	 * @param listText
	 *            The category entry whose type selects the header text.
	 */
	private void setCategory(View convertView, Person listText) {
		TextView category = (TextView) convertView
				.findViewById(R.id.directions_info_open_in_maps);

		// A featured header shows the entry's own first name and a speaker header shows the
		// localized string; any other type leaves the text as inflated.
		if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
			category.setText(listText.getFirstName());
		}
		if (listText.getType() == Person.PersonTypeSpeaker) {
			category.setText(context.getResources().getString(
					R.string.sign_in_with_linkedin_title));
		}

	}

	public void setItems(List<Person> items, boolean isSpeakers) {

		this.isSpeakers = isSpeakers;

		this.items.clear();

		List<Person> featuredList = new ArrayList<Person>();
		List<Person> speakerList = new ArrayList<Person>();
		List<Person> attendeeList = new ArrayList<Person>();

		// Splits the input by type, keeping input order within each group; anything that is
		// neither featured nor speaker counts as an attendee.
		for (Person item : items) {
			if (item.getType() == Person.PersonTypeSpeakerFeatured) {
				featuredList.add(item);
			} else if (item.getType() == Person.PersonTypeSpeaker) {
				speakerList.add(item);
			} else {
				attendeeList.add(item);
			}
		}

		if (isSpeakers) {
			if (featuredList.size() > 0) {
				// For event type 2 the header rows are left out, so the list holds only people and
				// the selection below stays at 0.
				if(Customization.getEVENT_TYPE() != 2){
				
				this.items.add(new Person(1, "Featured speakers",
						Person.PersonTypeSpeakerFeatured, true));
				}
				this.items.addAll(featuredList);
			}
			if (speakerList.size() > 0) {
				if(Customization.getEVENT_TYPE() != 2){
				this.items.add(new Person(1, "Speakers",
						Person.PersonTypeSpeaker, true));
				}
				this.items.addAll(speakerList);
			}
		} else {
			this.items.addAll(attendeeList);
		}

		MainActivity main = (MainActivity) context;
		// In the two-pane layout the details pane is filled right away with the first non-header
		// person, through the -5 static route for attendees or by id for speakers; an empty list
		// leaves the pane untouched.
		if (main.contentDetails != null) {
			if (!isSpeakers) {
				boolean found = false;
				for (Person item : this.items) {
					if (!item.isCategory()) {
						ProfileFragmentMeeting.attendee = item;
						found = true;
						break;
					}
				}
				if (found) {
					ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(
							-5);
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.SRC, fragment).commit();
				}
			} else {
				// Stays -1 when no person row exists, which skips the fragment replacement.
				int speakerId = -1;
				for (Person item : this.items) {
					if (!item.isCategory()) {
						speakerId = item.getId();
						break;
					}
				}

				if (speakerId >= 0) {
					ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(
							speakerId);
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.SRC, fragment).commit();
				}
			}
		}

		// Counts the leading header rows so the selection lands on the first person; for example,
		// [Featured speakers header, A, B, Speakers header, C] gives 1.
		if (isSpeakers) {
			selected = 0;
			for (Person item : this.items) {
				if (item.isCategory()) {
					selected++;
				} else {
					break;
				}
			}
		} else {
			selected = 0;
		}

		notifyDataSetChanged();
	}

}
