/*
 * Backs a flat list of places whose rows show a name, an address and, when the place has an image,
 * a thumbnail. setItems replaces the list and resets the selection to the first row. getView
 * builds one row per place, and a tap hands the place to the communication interface passed in at
 * construction. The selected row is highlighted only when xlarge is set.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of places.
 * 
 * 
 */
public class PlacesCategoryAdapter extends BaseAdapter {
	/**
	 * The data provider.
	 */

	List<Place> items = new ArrayList<Place>();
	LayoutInflater mInflater;
	Context context;

	boolean isFavourite = false;

	// Communication interface.
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;

	/**
	 * Rounded splash bitmap decoded once in the constructor and passed as the placeholder for each
	 * thumbnail request.
	 */
	private Bitmap placeholder;

	int selected = 0;
	public boolean xlarge = false;

	/**
	 * Constructs the adapter using a context.
	 * 
	 * @param ctx
	 *            The context.
	 * @param comm
	 *            The communication interface.
	 */
	public PlacesCategoryAdapter(Context ctx,
			EventPlacesMapFragment.PlacesMapCommunicationInterface comm) {
		super();
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		// Stored for click handling; each tap calls onPlaceChosen on it, so it must be non-null
		// before any row is tapped.
		mComm = comm;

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
		final Place item = items.get(position);
		View view;
		view = inflateAndSetItem(convertView, item);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the index is stored here; the highlight moves on the next redraw of the
				// list.
				selected = position;

				mComm.onPlaceChosen(item);

			}
		});

		if (position == selected && xlarge) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.common_google_signin_btn_text_light_pressed));
		} else {
			view.setBackgroundResource(R.drawable.msg_bg_left);
		}

		return view;
	}

	private View inflateAndSetItem(View convertView, Place item) {
		// A new row is inflated on each call, reusing the schedule row layout, and tagged false as
		// a non-header row.
		convertView = mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(false);

		setItem(convertView, item);
		return convertView;
	}

	/**
	 * Sets a place to be displayed.
	 * 
	 * @param convertView
	 *            The element to display the place.
	 * @param item
	 *            The place to be displayed.
	 */
	private void setItem(View convertView, Place item) {
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.edit_profile_last_name);
		TextView nickname = (TextView) convertView
				.findViewById(R.id.edit_profile_position);
		TextView desc = (TextView) convertView
				.findViewById(R.id.edit_profile_email_layout);
		TextView company = (TextView) convertView
				.findViewById(R.id.edit_profile_position_layout);
		final LinearLayout avatarLayout = (LinearLayout) convertView
				.findViewById(R.id.legend_divider);

		// The image container starts hidden and is shown only from the load callback, so places
		// with a timestamp of 0 or less never show it.
		avatarLayout.setVisibility(View.GONE);

		if (item.getTimestamp() > 0) {

			// The thumbnail size is 60 dp in pixels, for example 180 at density 3.0, giving a URL
			// ending in /<id>/180x180.jpg; the place timestamp is passed with it.
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources()
							.getDisplayMetrics());
			String avatarUrl = Customization.STATIC_PLACE + item.getId() + "/"
					+ px + "x" + px + ".jpg";
			ImageManager.getInstance().getImage(avatar, avatarUrl,
					item.getTimestamp(), placeholder, true,
					new ImageManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(boolean isPlaceholder) {
							Log.d("img", "onImageLoaded " + isPlaceholder);
							// Reveals the container whether the loaded bitmap is the real image or
							// the placeholder.
							avatarLayout.setVisibility(View.VISIBLE);
						}
					});
		}

		nickname.setText(item.getName());
		// The description line is not used for places; the third text line carries the address
		// instead.
		desc.setVisibility(View.GONE);
		company.setText(item.getAddress());
	}

	/**
	 * Sets a list of places to be displayed.
	 * 
	 * @param items
	 *            The list of places to be displayed.
	 */
	public void setItems(List<Place> items) {
		this.items.clear();
		// Copies the entries into the adapter's own list rather than keeping a reference to the
		// caller's list.
		this.items.addAll(items);

		// Selection returns to the first place after every reload.
		selected = 0;
		notifyDataSetChanged();
	}

}
