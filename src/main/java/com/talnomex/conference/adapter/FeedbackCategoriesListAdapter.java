/*
 * Lists feedback categories, each row showing a colour swatch, the category name and a from-to
 * date range, and highlights one category on large screens. setItems replaces the contents.
 * checkAndSetId records the id of the category to highlight and redraws.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackCategoriesListAdapter extends BaseAdapter {
	LayoutInflater mInflater;

	List<ColorCategory> items = new ArrayList<>();
	Context context;

	public boolean xlarge = false;
	int selected = 0;
	/**
	 * Id of the highlighted category; -1 matches no row unless a category carries that id.
	 */
	int selectedId = -1;

	public FeedbackCategoriesListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		selected = 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public void checkAndSetId(int id) {

		Log.d("checkandsetid", "" + id);
		selectedId = id;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		final ColorCategory item = items.get(pos);

		convertView = inflateAndSetItem(convertView, item);
		if (convertView.getTag() != null) {

			if ((Boolean) convertView.getTag()) {
				convertView = inflateAndSetItem(convertView, item);
			} else {
				setItem(convertView, item);
			}
		}

		// A row is highlighted only when its id matches and xlarge is set; every other row gets
		// the normal message background.
		if (item.getId() == selectedId && xlarge) {
			
			convertView.setBackgroundColor(context.getResources().getColor(
					 R.color.common_google_signin_btn_text_light_pressed));
			} else {
			convertView.setBackgroundResource(R.drawable.msg_bg_left);
		}
		
		return convertView;
	}

	private View inflateAndSetItem(View convertView, ColorCategory item) {

		convertView = mInflater.inflate(R.layout.design_navigation_item_separator, null);
		convertView.setTag(false);

		setItem(convertView, item);

		return convertView;
	}

	private void setItem(View convertView, ColorCategory item) {
		TextView title = (TextView) convertView.findViewById(R.id.reject_btn);
		TextView date = (TextView) convertView.findViewById(R.id.cancel_btn);
		ImageView color = (ImageView) convertView.findViewById(R.id.schedule_list);
		
		
		color.setBackgroundColor(item.getColor());
		// The name is rendered through Html.fromHtml. The dates are shown as plain text joined by
		// " - ".
		title.setText(Html.fromHtml(item.getName()));
		date.setText(item.getDateFrom() + " - "
				+ item.getDateTo());

	}

	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
