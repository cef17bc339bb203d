/*
 * Backs a list of place categories that belong to one named group, and each row shows only the
 * category name. A tap records the selection, then either asks MainActivity to show the category's
 * map and list tabs in its details pane, passing the group name, or starts PlacesCategoryActivity
 * with the category id and name as extras. setItems replaces the list and resets the selection to
 * the first row. The selected row is highlighted only on extra-large screens.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the place categories of a group.
 * 
 */
public class PlacesGroupAdapter extends BaseAdapter {

	/**
	 * The data provider.
	 */
	List<PlacesCategory> items = new ArrayList<PlacesCategory>();
	LayoutInflater mInflater;
	Context context;

	boolean isFavourite = false;

	/**
	 * Rounded splash bitmap decoded once in the constructor; setItem does not use it.
	 */
	private Bitmap placeholder;

	int selected = 0;
	public boolean xlarge = false;

	/**
	 * Kept only to be passed, together with the tapped category, to initPlacesCategoryMapListTabs.
	 */
	String groupName;

	/**
	 * Constructs the adapter using a context.
	 * 
	 * @param ctx
	 *            The context.
	 * @param groupName
	 *            The name of the group.
	 */
	public PlacesGroupAdapter(Context ctx, String groupName) {
		super();
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.groupName = groupName;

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

		final PlacesCategory item = items.get(position);

		View view = inflateAndSetItem(convertView, item);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected = position;

				// The intent is built on every tap but used only when there is no details pane.
				Intent intent = new Intent(context,
						PlacesCategoryActivity.class);
				intent.putExtra("category_id", item.getId());
				intent.putExtra("category_name", item.getName());

				// Nothing happens on a tap if the context is not a MainActivity.
				if (context instanceof MainActivity) {
					MainActivity main = (MainActivity) context;
					if (main.contentDetails != null) {
						main.initPlacesCategoryMapListTabs(item, groupName);
						// Redraws the list so the newly selected row picks up the highlight.
						notifyDataSetChanged();
					} else {
						context.startActivity(intent);
					}
				}

			}
		});

		// On extra-large screens the selected row gets the pressed colour; every other row gets
		// the bubble background.
		if (position == selected && xlarge) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.common_google_signin_btn_text_light_pressed));
		} else {
			view.setBackgroundResource(R.drawable.msg_bg_left);
		}

		return view;
	}

	private View inflateAndSetItem(View convertView, PlacesCategory item) {
		// A new view is inflated on each call from the shared schedule row layout and tagged false
		// as a non-header row.
		convertView = mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(false);

		setItem(convertView, item);

		return convertView;
	}

	/**
	 * Sets a place category to be displayed.
	 * 
	 * @param convertView
	 *            The view in which the category will be set.
	 * @param item
	 *            The category to place inside the view.
	 */
	private void setItem(View convertView, PlacesCategory item) {
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.edit_profile_last_name);
		TextView nickname = (TextView) convertView
				.findViewById(R.id.edit_profile_position);
		TextView desc = (TextView) convertView
				.findViewById(R.id.edit_profile_email_layout);
		TextView company = (TextView) convertView
				.findViewById(R.id.edit_profile_position_layout);

		// The description, the company and the image container (legend_divider) are hidden, which
		// leaves the name as the only visible field.
		desc.setVisibility(View.GONE);
		company.setVisibility(View.GONE);

		convertView.findViewById(R.id.legend_divider).setVisibility(View.GONE);

		nickname.setText(item.getName());
		desc.setVisibility(View.GONE);
		company.setVisibility(View.GONE);
	}

	public void setItems(List<PlacesCategory> items) {
		this.items.clear();
		// Copies the categories into the adapter's own list, so later changes to the caller's list
		// do not show until setItems runs again.
		this.items.addAll(items);

		MainActivity main = (MainActivity) context;
		if (main.contentDetails != null) {
			int speakerId = -1;

			if (speakerId >= 0) {
				speakerId = this.items.get(0).getId();
				ProfileFragment fragment = new ProfileFragment(speakerId);
				main.getSupportFragmentManager().beginTransaction()
						.replace(R.id.SRC, fragment).commit();
			}
		}

		// Selection returns to the first category after each reload.
		selected = 0;
		notifyDataSetChanged();
	}

}
