/*
 * Binds colored event categories to rows that show a swatch, an HTML-rendered name and a "from -
 * to" range. On xlarge screens it highlights the row whose category id equals selectedId.
 * checkAndSetId changes that id and notifies observers so visible rows redraw with the new
 * highlight, while setItems replaces the list and leaves selectedId unchanged.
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

public class EventCategoriesListAdapter extends BaseAdapter {
	List<ColorCategory> items = new ArrayList<ColorCategory>();
	LayoutInflater mInflater;
	Context context;
	public boolean xlarge = false;
	int selected = 0;
	/**
	 * -1 highlights no row, as long as no category has id -1.
	 */
	int selectedId = -1;

	public EventCategoriesListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		selected = 0;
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
	 * The id is logged at debug level, then the notify redraws the rows. For example,
	 * checkAndSetId(5) gives category 5's row the pressed color on xlarge.
	 */
	public void checkAndSetId(int id){
		Log.d("checkandsetid",""+id);
		selectedId = id;
		notifyDataSetChanged();
	}
	@Override
	public long getItemId(final int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ColorCategory item = items.get(pos);
		// A new row is inflated on every call and convertView is not reused. Its tag is false, so
		// the branch below binds the item a second time through setItem.
		View view = inflateAndSetItem(convertView, item);
		if (view.getTag() != null) {
			boolean inflate = (Boolean) view.getTag();
			if (inflate) {
				view = inflateAndSetItem(view, item);
			} else {
				setItem(view, item);
			}
		}

		// The highlight matches by category id, not by position. Both branches set a background,
		// so no row shows a stale highlight.
		if (item.getId() == selectedId && xlarge)
			view.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
		else
			view.setBackgroundResource(R.drawable.msg_bg_left);

		return view;
	}
	
	private View inflateAndSetItem(View convertView, final ColorCategory item) {
		View view = mInflater.inflate(R.layout.design_navigation_item_separator, null);
		view.setTag(Boolean.valueOf(false));
		setItem(view, item);
		return view;
	}

	/**
	 * The name is parsed as HTML, and the range joins getDateFrom and getDateTo with " - ".
	 */
	private void setItem(View convertView, final ColorCategory item) {
		TextView now = (TextView) convertView.findViewById(R.id.reject_btn);
		TextView date = (TextView) convertView.findViewById(R.id.cancel_btn);
		ImageView im = (ImageView) convertView.findViewById(R.id.schedule_list);
		im.setBackgroundColor(item.getColor());
		now.setText(Html.fromHtml(item.getName()));
		date.setText(item.getDateFrom()+ " - " +item.getDateTo());
	}
	/**
	 * Copies the new items into the adapter's own list and notifies. selectedId is kept, so the
	 * same category stays highlighted if it is still present.
	 */
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}
}
