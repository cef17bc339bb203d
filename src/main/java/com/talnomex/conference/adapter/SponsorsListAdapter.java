/*
 * Shows sponsors as logo rows grouped under header rows, and opens a sponsor's detail screen when
 * a row is tapped. setItems flattens a list of groups and puts a header before each non-empty
 * group, named by its first sponsor's group. getView inflates a fresh view on every call and
 * ignores convertView. In fragment mode a tap swaps the detail fragment into the activity given to
 * setMainActivity, so that call must come first. Otherwise a tap starts a detail activity with the
 * sponsor id.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.facebook.R;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.EventInfoSponsorDetailsFragment;
import com.talnomex.conference.model.Sponsor;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListAdapter extends BaseAdapter {

	List<Sponsor> items = new ArrayList<>();

	boolean isFavourite = false;

	public int selectedItem = -1;
	public boolean xlarge = false;

	LayoutInflater mInflater;
	Context context;
	DisplayMetrics metrics;
	boolean isFragment;
	boolean homeAsUp;

	/**
	 * Decoded once in the constructor and shared as the loading image by every sponsor row.
	 */
	private Bitmap placeholder;

	FrameLayout fLayout;

	MainActivity act;

	public SponsorsListAdapter(Context ctx, boolean isFavourite, DisplayMetrics metrics, boolean isFragment, boolean homeAsUp) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;
		this.metrics = metrics;
		this.isFragment = isFragment;
		this.homeAsUp = homeAsUp;

		// This R is the imported com.facebook.R. App resources elsewhere in the file are named as
		// com.talnomex.vr.R.
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.messenger_button_send_round_shadow);
	}

	public void setMainActivity(MainActivity a) {
		act = a;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Returns the first non-header sponsor, or null if there is none.
	 */
	public Sponsor getFirst() {

		for (Sponsor sponsor : items) {
			if (!sponsor.isCategory()) {
				return sponsor;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		final Sponsor item = items.get(pos);

		// Both paths inflate a new view every time, so no row reuses an old view's state.
		return item.isCategory() ? inflateAndSetCategory(convertView, item) : inflateAndSetItem(convertView, item);

	}

	private View inflateAndSetCategory(View convertView, Sponsor listText) {
		convertView = mInflater.inflate(com.talnomex.vr.R.layout.reset_password, null);
		convertView.setTag(Boolean.valueOf(true));
		setCategory(convertView, listText);
		return convertView;
	}

	private View inflateAndSetItem(View convertView, Sponsor item) {
		convertView = mInflater.inflate(com.talnomex.vr.R.layout.element_forum_topic_row, null);
		convertView.setTag(Boolean.valueOf(false));
		setItem(convertView, item);
		return convertView;
	}

	private void setItem(View convertView, final Sponsor sponsor) {

		String url = null;

		ImageView avatar = ((ImageView) convertView.findViewById(com.talnomex.vr.R.id.directions_info_www));
		ImageView avatarc = ((ImageView) convertView.findViewById(com.talnomex.vr.R.id.edit_description_edit_text));

		FrameLayout fLayout = (FrameLayout) convertView.findViewById(com.talnomex.vr.R.id.directions_info_phone);

		// The image size is fixed at 500 whatever the screen density; for id 7 the URL is
		// STATIC_SPONSOR followed by "7/500.jpg".
		url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + 500 + ".jpg";

		ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder, true, 5f);

		fLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Fragment mode replaces R.id.SRC and adds a back-stack entry, so Back returns to
				// the list; homeAsUp also turns on the action bar's Up arrow.
				if (isFragment) {
					Log.e("SRUTU", "TUTU2");
					EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(sponsor.getId());

					if (homeAsUp) {
						act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					}
					act.getSupportFragmentManager().beginTransaction().replace(com.talnomex.vr.R.id.SRC, fragment)
							.addToBackStack("SponsorDetails").commit();

				} else {
					Log.e("SRUTU", "TUTU");
					Intent intent = new Intent(context, EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", sponsor.getId());
					context.startActivity(intent);
				}

			}
		});

		// The second image opens the same detail screen as the frame, without the log line.
		avatarc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isFragment) {
					EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(sponsor.getId());

					if (homeAsUp) {
						act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					}
					act.getSupportFragmentManager().beginTransaction().replace(com.talnomex.vr.R.id.SRC, fragment)
							.addToBackStack("SponsorDetails").commit();

				} else {
					Intent intent = new Intent(context, EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", sponsor.getId());
					context.startActivity(intent);
				}

			}
		});

	}

	private void setCategory(View convertView, Sponsor listText) {
		TextView sponsorHeaderTv = ((TextView) convertView.findViewById(com.talnomex.vr.R.id.line2));

		sponsorHeaderTv.setText(listText.getGroupName());
	}

	/**
	 * Clears and rebuilds items. For example, [[a,b],[],[c]] becomes [header(a's group), a, b,
	 * header(c's group), c]; an empty group adds nothing.
	 */
	public void setItems(List<List<Sponsor>> items) {
		this.items.clear();
		for (List<Sponsor> listItems : items) {
			if (listItems.size() > 0) {

				Sponsor sHeader = new Sponsor();
				sHeader.setCategory(true);
				sHeader.setGroupName(listItems.get(0).getGroupName());

				this.items.add(sHeader);
			}

			for (Sponsor spon : listItems) {
				this.items.add(spon);
			}
		}

		
		
		notifyDataSetChanged();
	}
}
