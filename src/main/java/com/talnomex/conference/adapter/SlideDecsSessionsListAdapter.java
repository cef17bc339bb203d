/*
 * Builds a list of sessions grouped under header rows by whether each session is running now, has
 * ended, or is still to come, and opens the slide decks of a tapped session. setItems sorts
 * sessions into those groups against the current time and appends them to items. getView then
 * draws header rows and session rows, reusing a recycled view only when its Boolean tag matches
 * the row kind. The click handler reads decks from the map given to setHashMap, so that call must
 * come before any tap. The static selected index is shared by all instances and drives the
 * highlighted row on large layouts.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.vr.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

public class SlideDecsSessionsListAdapter extends BaseAdapter {

	/**
	 * Holds the detail fragment created by the most recent tap in two-pane mode.
	 */
	public Fragment fragment;

	public List<Session> items = new ArrayList<>();

	boolean isFavourite = false;
	/**
	 * Static, so it is shared by every instance and keeps its value across adapter instances; it
	 * indexes items, header rows included.
	 */
	public static int selected = 0;
	/**
	 * Set by the caller; only when true does the row at selected get the pressed colour.
	 */
	public boolean xlarge = false;

	LayoutInflater mInflater;
	Context context;
	/**
	 * Deck lists keyed by session id, read only by the row click handler.
	 */
	private LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks;

	public SlideDecsSessionsListAdapter(Context ctx, boolean isFavourite) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		final Session item = items.get(pos);

		// A freshly inflated view also passes the tag check below, which binds it a second time
		// with the same data.
		if (convertView == null) {

			if (item.isCategory()) {

				convertView = inflateAndSetCategory(convertView, item);

			} else {

				convertView = inflateAndSetItem(convertView, item);
			}

		}

		// The tag tells whether the recycled view is a category row (true) or an item row (false)
		if (convertView.getTag() != null) {

			if ((Boolean) convertView.getTag()) {

				if (item.isCategory()) {

					setCategory(convertView, item);

				} else {

					// A header view has none of the session row's child views, so a session row
					// needs a new inflation rather than reuse.
					convertView = inflateAndSetItem(convertView, item);
				}
			} else {

				if (item.isCategory()) {

					convertView = inflateAndSetCategory(convertView, item);

				} else {

					setItem(convertView, item);
				}
			}
		}

		// Only session rows get a click handler and a background; header rows keep their layout's
		// own look.
		if (!item.isCategory()) {
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (context instanceof MainActivity) {
						MainActivity main = (MainActivity) context;
						// A non-null contentDetails marks the two-pane layout: the deck fragment
						// replaces R.id.SRC in place and notifyDataSetChanged repaints the
						// highlight. Otherwise a separate activity gets the id, title and deck
						// list as extras.
						if (main.contentDetails != null) {
							selected = pos; 
							fragment = new SessionSlideDecsFragment(item.getId(), item.getTitle());
							((SessionSlideDecsFragment) fragment).setList(slideDecks.get(item.getId()));
							main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
							notifyDataSetChanged();
						} else {
							Intent intent = new Intent(context, SessionSlideDecsActivity.class);
							intent.putExtra("id", item.getId());
							intent.putExtra("name", item.getTitle());
							intent.putExtra("list", slideDecks.get(item.getId()));
							context.startActivity(intent);
						}
					}
				}
			});
			// The background is set on every bind so a recycled view does not carry over the
			// highlight of another position.
			if (selected == pos && xlarge) {
				convertView.setBackgroundColor(context.getResources()
						.getColor(R.color.common_google_signin_btn_text_light_pressed));
			} else {
				convertView.setBackgroundResource(R.drawable.msg_bg_left);
			}
		}

		return convertView;
	}

	private View inflateAndSetCategory(View convertView, Session listText) {
		convertView = mInflater.inflate(R.layout.element_conference_row, null);
		convertView.setTag(Boolean.valueOf(true));
		setCategory(convertView, listText);
		return convertView;
	}

	private View inflateAndSetItem(View convertView, Session item) {
		convertView = mInflater.inflate(R.layout.element_category_row, null);
		convertView.setTag(Boolean.valueOf(false));
		setItem(convertView, item);
		return convertView;
	}

	private void setItem(View convertView, Session item) {

		ImageView icon = ((ImageView) convertView.findViewById(R.id.person_txt));
		TextView subtitle = ((TextView) convertView.findViewById(R.id.place_arrow_bg));
		TextView place = (TextView) convertView.findViewById(R.id.place_arrow);
		TextView title = ((TextView) convertView.findViewById(R.id.place_txt));
		TextView hour = ((TextView) convertView.findViewById(R.id.place_title));

		TextView questions = (TextView) convertView.findViewById(R.id.person_btn);

		// Negative category ids show no colour strip.
		ImageView colorCategoryView = ((ImageView) convertView.findViewById(R.id.person_title));
		if (item.getCategoryId() > -1) {
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		} else {
			colorCategoryView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The start time appears only in favourite mode, formatted with the device's 12- or
		// 24-hour setting.
		if (isFavourite) {
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}

		if (isFavourite) {
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
			hour.setText(timeFormat.format(item.getStartDate()));
		}

		title.setSingleLine(false);

		subtitle.setSingleLine(false);

		// Favourite with a category gives the focused icon, favourite without a category the
		// pressed icon, and non-favourite the normal icon.
		if (SessionFactory.isSessionFavourite(item)) {
			if (item.getCategoryId() > -1) {
				icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_focused);
			} else {
				icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_pressed);
			}
		} else {
			icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_normal);
		}

		title.setText(item.getTitle());
		// An empty subtitle hides its view; otherwise the subtitle is parsed as HTML, so tags in
		// it render as styling.
		if (item.getSubtitle().equalsIgnoreCase("")) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		}

		if (item.getAddress().equalsIgnoreCase("")) {
			place.setVisibility(View.GONE);
		} else {
			place.setVisibility(View.VISIBLE);
			place.setText(item.getAddress());
		}

		item.getSubtitle();

		questions.setVisibility(View.VISIBLE);

		// The bold count is followed by a label chosen by range: 1 uses event_info, 2 to 4 use
		// exhibitors, and anything else (0 or 5 and above) uses error. For example, 3 gives
		// "<b>3</b> " followed by the exhibitors string.
		if (item.getQuestions() == 1) {
			questions.setText(TextUtils.concat(Html.fromHtml("<b>" + item.getQuestions() + "</b> "), context.getResources().getString(R.string.event_info)));
		} else if(item.getQuestions() > 1 && item.getQuestions() < 5){
			questions.setText(TextUtils.concat(Html.fromHtml("<b>" + item.getQuestions() + "</b> "), context.getResources().getString(R.string.exhibitors)));
		}else{
			questions.setText(TextUtils.concat(Html.fromHtml("<b>" + item.getQuestions() + "</b> "), context.getResources().getString(R.string.error)));
		}

	}

	private void setCategory(View convertView, Session listText) {
		TextView category = ((TextView) convertView.findViewById(R.id.directions_info_open_in_maps));
		category.setText(listText.getTitle());
	}

	/**
	 * Returns false without notifying when the input is empty; otherwise returns whether items
	 * holds any rows afterwards.
	 */
	public boolean setItems(List<Session> items) {

		boolean hasItems = false;

		if (items.size() > 0) {

			// A leading session with id 0 goes to the top ungrouped and is also removed from the
			// caller's list.
			if (items.get(0).getId() == 0) {
				this.items.add(items.get(0));
				items.remove(0);
			}

			List<Session> now = new ArrayList<>();
			List<Session> ended = new ArrayList<>();
			List<Session> future = new ArrayList<>();

			// Each group starts with its header, so a group of size 1 holds only the header and is
			// skipped when appended below.
			Session categoryNew = new Session();
			categoryNew.setTitle(context.getString(R.string.no_news));
			categoryNew.setCategory(true);
			now.add(categoryNew);

			Session categoryEnded = new Session();
			categoryEnded.setTitle(context.getString(R.string.push_invs_rej));
			categoryEnded.setCategory(true);
			ended.add(categoryEnded);

			Session categoryFuture = new Session();
			categoryFuture.setTitle(context.getString(R.string.sign_in_with_facebook));
			categoryFuture.setCategory(true);
			future.add(categoryFuture);

			if (items != null && items.size() > 0) {

				Calendar itemcalStart, itemcalEnd;

				// Only the instant of cal is compared, so its GMT+1 zone does not shift the
				// comparisons; the per-session calendars use the device zone.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));

				for (int i = 0; i < items.size(); i++) {

					itemcalStart = Calendar.getInstance();
					itemcalEnd = Calendar.getInstance();

					itemcalStart.setTime(items.get(i).getStartDate());

					// With no end date, a session is treated as ending at 23:59 of its start day.
					if (items.get(i).getEndDate() != null) {
						itemcalEnd.setTime(items.get(i).getEndDate());
					} else {
						itemcalEnd.setTime(items.get(i).getStartDate());
						itemcalEnd.set(Calendar.HOUR_OF_DAY, 23);
						itemcalEnd.set(Calendar.MINUTE, 59);
					}

					// Now means start <= current < end, ended means current >= end, and future is
					// the rest (start after current). With 10:00 to 11:00: at 10:30 it is now, at
					// 11:00 ended, at 09:00 future.
					if (!itemcalStart.getTime().after(cal.getTime()) && cal.getTime().before(itemcalEnd.getTime())) {

						now.add(items.get(i));

					} else if (!cal.getTime().before(itemcalEnd.getTime())) {

						ended.add(items.get(i));

					} else {

						future.add(items.get(i));
					}

				}

				if (now.size() > 1) {
					this.items.addAll(now);
				}

				if (ended.size() > 1) {
					this.items.addAll(ended);
				}

				if (future.size() > 1) {
					this.items.addAll(future);
				}

			}
			// A selected of 0 is moved past leading header rows onto the first session, e.g.
			// [header, s1] gives 1. A nonzero value left from an earlier list is kept as is.
			if (selected == 0) {
				for (Session s : this.items) {
					if (s.isCategory()) {
						selected++;
					} else {
						break;
					}
				}
			}
			notifyDataSetChanged();

			hasItems = this.items.size() > 0 ? true : false;
		}

		return hasItems;
	}

	/**
	 * Returns the first non-header row, or null if there are only headers or no rows.
	 */
	public Session getFirstSession() {

		if (items != null && items.size() > 0) {
			for (Session session : items) {
				if (!session.isCategory()) {
					return session;
				}
			}
		}

		return null;
	}

	/**
	 * Returns whatever row selected points at, which is a header if selected rests on one.
	 */
	public Session getSelectedSession() {

		if (items != null && items.size() > 0) {
			return items.get(selected);
		}

		return null;
	}

	public void setHashMap(LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks) {
		this.slideDecks = slideDecks;

	}

	
}
