/*
 * Binds a list of people to RecyclerView rows showing full name, company, position and an avatar.
 * Each row's avatar URL is built from STATIC_USER, the person id and a square size of 60dp
 * converted to pixels. ImageManager then loads it into the row's ImageView, with a rounded
 * placeholder and the person's image timestamp.
 */
package com.talnomex.conference.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.List;

public class SpeakersListAdapter extends RecyclerView.Adapter<SpeakersListAdapter.ViewHolder> {
	private List<Person> mDataset;

	/**
	 * Looks up the four child views once per row so each bind avoids repeated findViewById calls.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView tvSpeakerName;
		public TextView tvSpeakerCompany;
		public TextView tvSpeakerPosition;
		public ImageView ivSpeakerAvatar;

		public ViewHolder(View v) {
			super(v);
			tvSpeakerName = (TextView) v.findViewById(R.id.edit_profile_position);
			tvSpeakerCompany = (TextView) v.findViewById(R.id.edit_profile_position_layout);
			tvSpeakerPosition = (TextView) v.findViewById(R.id.edit_profile_email_layout);
			ivSpeakerAvatar = (ImageView) v.findViewById(R.id.edit_profile_last_name);
		}
	}

	/**
	 * Keeps the caller's list by reference, so changes to it need a notify call to show.
	 */
	public SpeakersListAdapter(List<Person> myDataset) {
		mDataset = myDataset;
	}

	@Override
	public SpeakersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                         int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.element_schedule_row, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.tvSpeakerName.setText(mDataset.get(position).getFirstName() + " " + mDataset.get(position).getLastName());
		holder.tvSpeakerCompany.setText(mDataset.get(position).getCompany());
		holder.tvSpeakerPosition.setText(mDataset.get(position).getPosition());

		// The placeholder is decoded and rounded again on every bind.
		Bitmap placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.splash_background));
		// At a density of 2.0, 60dp gives 120 px, so the URL ends in "/<id>/120x120.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				App.getContext().getResources().getDisplayMetrics());
		String url = Customization.STATIC_USER + mDataset.get(position).getId() + "/" + px + "x" + px + ".jpg";
		LogUtil.logE("URL: " + mDataset.get(position).getPosition());
		LogUtil.logE("URL: " + mDataset.get(position).getCompany());
		LogUtil.logE("URL: " + url);

		// The image timestamp is handed to ImageManager along with the URL.
		ImageManager.getInstance().getImage(holder.ivSpeakerAvatar,
				url, mDataset.get(position).getImageTimestamp(), placeholder, true);
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

}
