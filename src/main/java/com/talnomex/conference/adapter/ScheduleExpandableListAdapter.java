/*
 * Feeds an ExpandableListView with a conference schedule: setItems turns a flat session list into
 * time slot headers, each followed by groups that gather that slot's sessions by category id.
 * Headers, multi-session groups and single-session groups use different row layouts, told apart by
 * an Integer view tag of 1, 2 or 3, and each group's sessions appear as child rows. Every getter
 * reads the shared items list, so setItems has to run before the list asks for views. Session
 * clicks go through onItemClick. In the hosting MainActivity it either swaps in a detail fragment
 * and moves the highlight kept in selectedId, or saves the scroll position and opens a separate
 * session activity.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.vr.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Only set through setList; onItemClick reads its scroll position before opening another
	 * activity and skips saving it while this is null.
	 */
	private ExpandableListView mList;
	/**
	 * Flat group list built by setItems: time slot headers (isCategory true) interleaved with the
	 * category groups of each slot; group positions index straight into it.
	 */
	List<SessionCategory> items = new ArrayList<SessionCategory>();
	/**
	 * When true, session and group rows also show their start time.
	 */
	boolean isFavourite = false;
	/**
	 * Id of the highlighted session, or -1 for none; the highlight is only drawn when xlarge is
	 * true.
	 */
	public int selectedId = -1;
	/**
	 * Set for the two-pane layout; enables the selected-row background color.
	 */
	public boolean xlarge = false;

	/**
	 * Does not refresh the list; callers call notifyDataSetChanged afterwards, as the pager
	 * fragment does.
	 */
	public void setSelectedItemId(int id) {
		this.selectedId = id;
	}

	/**
	 * Returns the position of the first group holding a session with this id, or -1; sessions
	 * flagged isCategory are passed over, unlike in getPositionById.
	 */
	public int getItemGroup(int id) {
		int groupPos = 0;
		for (SessionCategory sc : this.items) {
			for (Session s : sc.getSessions()) {
				if (!s.isCategory()) {
					if (s.getId() == id) {
						return groupPos;
					}
				}
			}
			groupPos++;
		}
		return -1;
	}

	// Returns the header just before the first time slot that starts in the future.
	public int getActualListElement() {
		// Only headers are compared with the current moment. Example: for items [header 9:00,
		// group, group, header 10:00, group] at 9:30 the loop stops at index 3 and returns 2, the
		// last group of the 9:00 slot. It returns 0 when no header lies in the future or the list
		// is empty.
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).isCategory()) {
				Date d = this.items.get(i).getStartDate();
				if (d.after(c.getTime())) {
					if (i > 0) {
						return i - 1;
					}
					else {
						return i;
					}
				}
			}
		}
		return 0;
	}

	LayoutInflater mInflater;

	Context context;

	/**
	 * Leaves selectedId at -1, so nothing is highlighted until setSelectedItemId or a click.
	 */
	public ScheduleExpandableListAdapter(Context ctx, boolean isFavourite) {
		super();
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;
	}

	public ScheduleExpandableListAdapter(Context ctx, boolean isFavourite, int id) {
		super();
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;
		this.selectedId = id;
	}

	/**
	 * Always inflates a fresh header row, whatever view is passed, and tags it 1 so getGroupView
	 * can recognise its layout later.
	 */
	private View inflateAndSetCategory(View convertView,
			SessionCategory listText) {
		convertView = mInflater.inflate(R.layout.element_conference_row, null);
		convertView.setTag(1);
		setCategory(convertView, listText);
		return convertView;
	}

	/**
	 * Fresh session row tagged 3; used both for child rows and for groups with exactly one
	 * session.
	 */
	private View inflateAndSetItem(View convertView, Session item) {
		convertView = mInflater.inflate(R.layout.element_category_row, null);
		convertView.setTag(3);
		setItem(convertView, item);
		return convertView;
	}

	/**
	 * Fresh multi-session group row tagged 2; it shares the layout of tag 3 but is filled by
	 * setGroup.
	 */
	private View inflateAndSetGroup(View convertView, SessionCategory item,
			boolean isExpanded) {
		convertView = mInflater.inflate(R.layout.element_category_row, null);
		convertView.setTag(2);
		setGroup(convertView, item, isExpanded);
		return convertView;
	}

	/**
	 * Fills a session row. The color strip takes the category color when the id is above -1 and is
	 * transparent otherwise, and an empty subtitle or address hides its view.
	 */
	private void setItem(View convertView, final Session item) {
		TextView title;
		TextView place;
		TextView subtitle;
		ImageView icon;
		ImageView arrow;
		TextView hour;
		icon = (ImageView) convertView.findViewById(R.id.person_txt);
		subtitle = (TextView) convertView.findViewById(R.id.place_arrow_bg);
		place = (TextView) convertView.findViewById(R.id.place_arrow);
		title = (TextView) convertView.findViewById(R.id.place_txt);
		hour = (TextView) convertView.findViewById(R.id.place_title);
		arrow = (ImageView) convertView.findViewById(R.id.place_btn);
		arrow.setVisibility(View.GONE);

		ImageView colorCategoryView = (ImageView) convertView
				.findViewById(R.id.person_title);
		if (item.getCategoryId() > -1) {
			colorCategoryView.setBackgroundColor(ActionBarUtil
					.getColorCategory(item.getCategoryId()).getColor());
		} else {
			colorCategoryView.setBackgroundColor(Color.TRANSPARENT);
		}

		if (isFavourite) {
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}

		if (isFavourite) {
			DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}
		// Favourite sessions get one of two icons depending on whether they have a category; all
		// other sessions get a third.
		if (SessionFactory.isSessionFavourite(item)) {
			if (item.getCategoryId() > -1) {
				icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_focused);
			} else {
				icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_pressed);
			}

		} else {
			icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_normal);
		}

		// The subtitle is rendered as HTML; an empty string hides the view.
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

		title.setText(Html.fromHtml(item.getTitle()));
	}

	/**
	 * Fills a row that stands for several sessions of one category. The color strip is only
	 * painted for ids above -1, so with -1 the inflated layout's default stays.
	 */
	private void setGroup(View convertView, SessionCategory item,
			boolean isExpanded) {
		TextView title;
		TextView place;
		TextView subtitle;
		ImageView icon;
		ImageView arrow;
		TextView hour;
		icon = (ImageView) convertView.findViewById(R.id.person_txt);
		subtitle = (TextView) convertView.findViewById(R.id.place_arrow_bg);
		title = (TextView) convertView.findViewById(R.id.place_txt);
		place = (TextView) convertView.findViewById(R.id.place_arrow);

		hour = (TextView) convertView.findViewById(R.id.place_title);
		arrow = (ImageView) convertView.findViewById(R.id.place_btn);
		arrow.setVisibility(View.VISIBLE);

		if (isExpanded) {
			arrow.setImageResource(R.drawable.menu_partner);
		} else {
			arrow.setImageResource(R.drawable.menu_powiadomienia);
		}

		icon.setVisibility(View.INVISIBLE);
		subtitle.setVisibility(View.GONE);
		place.setVisibility(View.GONE);
		if (item.getCategoryId() > -1) {
			ImageView colorCategoryView = (ImageView) convertView
					.findViewById(R.id.person_title);
			colorCategoryView.setBackgroundColor(ActionBarUtil
					.getColorCategory(item.getCategoryId()).getColor());
		}
		if (isFavourite) {
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}

		if (isFavourite) {
			DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}

		if (item.getSubtitle().equalsIgnoreCase("")) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		}
		// The title is the category name stored in preferences under COLOR_CAT_NAME_ plus the id,
		// followed by the session count. For example, id 4 with three sessions shows the stored
		// name and then (3).
		title.setText(Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_"
				+ item.getCategoryId())) + " (" + item.getSessions().size()
				+ ")");
		arrow.setVisibility(View.GONE);
	}

	/**
	 * Header rows only show the slot title built in setItems.
	 */
	private void setCategory(View convertView, SessionCategory listText) {
		TextView category = (TextView) convertView
				.findViewById(R.id.directions_info_open_in_maps);

		category.setText(listText.getTitle());
	}

	// Groups the sessions into time slot headers, each followed by one group per category.
	public void setItems(List<Session> sessionItems) {
		// Rebuilds from scratch; a null or empty input leaves the list empty and still notifies
		// the view.
		items.clear();
		List<SessionCategory> categories = new ArrayList<SessionCategory>();
		DateFormat dateFormat = android.text.format.DateFormat
				.getTimeFormat(App.getContext());
		if (sessionItems != null && sessionItems.size() > 0) {

			// cal and calEnd hold the start and end of the current slot; calEnd null means the
			// slot has no end time.
			Calendar cal = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			cal.setTime(sessionItems.get(0).getStartDate());
			if (sessionItems.get(0).getEndDate() != null)
				calEnd.setTime(sessionItems.get(0).getEndDate());
			else
				calEnd = null;
			// The first session always opens the first header, titled start - end, or just start
			// when it has no end.
			SessionCategory category = new SessionCategory();
			if (sessionItems.get(0).getEndDate() != null)
				category.setTitle(dateFormat.format(sessionItems.get(0).getStartDate()) + " - " + dateFormat.format(sessionItems.get(0).getEndDate()));
			else
				category.setTitle(dateFormat.format(sessionItems.get(0).getStartDate()));
			category.setStartDate(sessionItems.get(0).getStartDate());
			if (sessionItems.get(0).getEndDate() != null)
				category.setEndDate(sessionItems.get(0).getEndDate());
			category.setCategory(true);
			items.add(category);
			categories = new ArrayList<SessionCategory>();
			List<Session> sessions = new ArrayList<Session>();
			sessions.add(sessionItems.get(0));
			// The first session also gets its own group with empty title and subtitle, whatever
			// its category id.
			categories.add(new SessionCategory(sessionItems.get(0)
					.getCategoryId(), "", "", sessionItems.get(0)
					.getStartDate(), sessionItems.get(0).getEndDate(), false,
					sessions));

			// Sessions are taken in the given order, so only consecutive sessions with matching
			// times share a header; equal times separated by another slot get a second header.
			for (int i = 1; i < sessionItems.size(); i++) {

				Calendar itemcal = Calendar.getInstance();
				Calendar itemcalEnd = Calendar.getInstance();
				itemcal.setTime(sessionItems.get(i).getStartDate());

				// End times are compared only when both the session and the current slot have one.
				if (sessionItems.get(i).getEndDate() != null && calEnd != null) {
					itemcalEnd.setTime(sessionItems.get(i).getEndDate());
					// Slots are matched by the Calendar.HOUR_OF_DAY (24-hour) and MINUTE fields of start
					// and end, not by the full date.
					if (itemcal.get(Calendar.HOUR_OF_DAY) != cal.get(Calendar.HOUR_OF_DAY)
							|| itemcal.get(Calendar.MINUTE) != cal
									.get(Calendar.MINUTE)
							|| itemcalEnd.get(Calendar.HOUR_OF_DAY) != calEnd
									.get(Calendar.HOUR_OF_DAY)
							|| itemcalEnd.get(Calendar.MINUTE) != calEnd
									.get(Calendar.MINUTE)) {

						// The previous slot's groups are flushed before the new header is added,
						// so each header is followed by its own groups.
						cal = itemcal;
						calEnd = itemcalEnd;
						items.addAll(categories);
						SessionCategory category1 = new SessionCategory();
						
						category1.setTitle(dateFormat.format(sessionItems.get(i).getStartDate()) + " - " + dateFormat.format(sessionItems.get(i).getEndDate()));
						category1.setStartDate(sessionItems.get(i).getStartDate());
						category1.setEndDate(sessionItems.get(i).getEndDate());
						category1.setCategory(true);
						items.add(category1);

						categories = new ArrayList<SessionCategory>();
					}
				} else if (itemcal.get(Calendar.HOUR_OF_DAY) != cal
						.get(Calendar.HOUR_OF_DAY)
						|| itemcal.get(Calendar.MINUTE) != cal
								.get(Calendar.MINUTE) || calEnd != null) {

					// Reached when either end time is missing. A new start-only slot opens if the
					// start differs or the current slot had an end. calEnd then stays null, so
					// from here on no header shows an end time and slots are matched by start
					// alone.
					cal = itemcal;
					calEnd = null;
					items.addAll(categories);
					SessionCategory category1 = new SessionCategory();
					
					category1.setTitle(dateFormat.format(sessionItems.get(i).getStartDate()) );
							
					category1.setStartDate(sessionItems.get(i).getStartDate());
					category1.setCategory(true);
					items.add(category1);

					categories = new ArrayList<SessionCategory>();
				}

				// A session joins an existing group of the slot only when the category ids match
				// and are above -1. For example, ids 2, 2, -1, -1 in one slot give one group of
				// two sessions and two single groups.
				boolean added = false;
				for (SessionCategory sc : categories) {
					if (sc.getCategoryId() == sessionItems.get(i)
							.getCategoryId()
							&& sessionItems.get(i).getCategoryId() > -1) {
						sc.getSessions().add(sessionItems.get(i));
						added = true;
						break;
					}
				}
				if (!added) {
					List<Session> sessions1 = new ArrayList<Session>();
					sessions1.add(sessionItems.get(i));
					categories.add(new SessionCategory(sessionItems.get(i)
							.getCategoryId(), "", "", sessionItems.get(i)
							.getStartDate(), sessionItems.get(i).getEndDate(),
							false, sessions1));

				}
			}

			// Flushes the last slot's groups, which no time change triggered.
			items.addAll(categories);

		}
		notifyDataSetChanged();

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child positions index the group's session list directly.
		return items.get(groupPosition).getSessions().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Session item = items.get(groupPosition).getSessions()
				.get(childPosition);
		// A null convertView is inflated. A recycled one is refilled only if it is tagged 3;
		// otherwise it is replaced by a new session row.
		if (convertView == null) {
			convertView = inflateAndSetItem(convertView, item);
		}
		if (convertView.getTag() != null) {
			if ((Integer) convertView.getTag() != 3) {
				convertView = inflateAndSetItem(convertView, item);
			} else {
				setItem(convertView, item);
			}
		}
		if (!item.isCategory()) {
			// Children handle their own clicks, since isChildSelectable returns false.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ScheduleExpandableListAdapter.this.onItemClick(item);
				}
			});
		}
		// The highlight color shows only in the two-pane layout. Other session rows get the
		// default background, which also clears a highlight left on a recycled view.
		if (!item.isCategory() && item.getId() == selectedId && xlarge) {
			convertView.setBackgroundColor(this.context.getResources()
					.getColor(R.color.common_google_signin_btn_text_light_pressed));
		}else if (!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.msg_bg_left);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).getSessions().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final SessionCategory item = items.get(groupPosition);
		boolean isItem = false;

		// The row type follows the item: header, more than one session, or exactly one session
		// shown as a plain session row.
		if (convertView == null) {

			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else if (item.getSessions().size() > 1) {
				convertView = inflateAndSetGroup(convertView, item, isExpanded);
			} else if (item.getSessions().size() == 1) {
				convertView = inflateAndSetItem(convertView, item.getSessions()
						.get(0));
				isItem = true;
			}

		}
		// A recycled view with the wrong tag is replaced and one with the right tag is refilled,
		// so afterwards the tag matches the item's row type.
		if (convertView.getTag() != null) {
			if ((Integer) convertView.getTag() != 1 && item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else if ((Integer) convertView.getTag() != 2
					&& item.getSessions().size() > 1 && !item.isCategory()) {
				convertView = inflateAndSetGroup(convertView, item, isExpanded);
			} else if ((Integer) convertView.getTag() != 3
					&& item.getSessions().size() == 1 && !item.isCategory()) {
				convertView = inflateAndSetItem(convertView, item.getSessions()
						.get(0));
				isItem = true;
			} else {

				if (item.isCategory()) {
					setCategory(convertView, item);
				} else if (item.getSessions().size() > 1) {
					setGroup(convertView, item, isExpanded);
				} else if (item.getSessions().size() == 1) {
					setItem(convertView, item.getSessions().get(0));
					isItem = true;
				}
			}
		}

		// Any row other than a header is inflated again here, so only header rows are ever reused
		// from convertView.
		if ((Integer) convertView.getTag() != 1) {

			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else if (item.getSessions().size() > 1) {
				convertView = inflateAndSetGroup(convertView, item, isExpanded);
			} else if (item.getSessions().size() == 1) {
				convertView = inflateAndSetItem(convertView, item.getSessions()
						.get(0));
				isItem = true;
			}
		} else {

			if (item.isCategory()) {
				setCategory(convertView, item);
			} else if (item.getSessions().size() > 1) {
				setGroup(convertView, item, isExpanded);
			} else if (item.getSessions().size() == 1) {
				setItem(convertView, item.getSessions().get(0));
				isItem = true;
			}
		}
		// Only single-session groups get the selection color; in multi-session groups the selected
		// session is highlighted through its child row in getChildView.
		if (isItem && item.getSessions().get(0).getId() == selectedId && xlarge) {
			convertView.setBackgroundColor(this.context.getResources()
					.getColor(R.color.common_google_signin_btn_text_light_pressed));
		}else if (!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.msg_bg_left);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Does nothing unless the context is MainActivity.
	 */
	public void onItemClick(Session item) {
		if (context instanceof MainActivity) {
			MainActivity main = (MainActivity) context;

			// Two-pane layout: the session fragment replaces the detail pane and the highlight
			// moves to the clicked session. The notify is needed because selectedId is only read
			// when rows are drawn.
			if (main.contentDetails != null) {
				SessionFragment fragment = new SessionFragment(item.getId());
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.SRC, fragment)
						.commit();
				this.selectedId = item.getId();
				notifyDataSetChanged();
			} else {
				// Stores the first visible position, its pixel offset from the top and the clicked
				// session id so the list can be restored on return; skipped when setList was never
				// called.
				if (this.mList != null) {
					int index = this.mList.getFirstVisiblePosition();
					View v = this.mList.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();

					PreferencesUtil.putInt("LAST_INDEX", index);
					PreferencesUtil.putInt("LAST_TOP", top);
					PreferencesUtil.putInt("LAST_SESSION_ID", item.getId());
				}

				Intent intent = new Intent(context, SessionActivity.class);
				intent.putExtra("ID", item.getId());
				context.startActivity(intent);
			}
		}

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Like getItemGroup, but it also matches sessions flagged isCategory; returns the group
	 * position or -1.
	 */
	public int getPositionById(int id) {
		int groupPos = 0;
		for (SessionCategory sc : this.items) {
			for (Session s : sc.getSessions()) {
				if (s.getId() == id) {
					return groupPos;
				}
			}
			groupPos++;
		}
		return -1;
	}

	/**
	 * Needed for onItemClick to save the scroll state.
	 */
	public void setList(ExpandableListView list) {
		this.mList = list;

	}

}
