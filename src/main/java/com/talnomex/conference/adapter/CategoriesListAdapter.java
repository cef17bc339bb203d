/*
 * Binds a list of colored categories to rows that show a color swatch, an HTML-rendered name and a
 * "from - to" range. setItems copies new items into the adapter's own list and notifies observers,
 * and getView reads that list by position to build each row.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListAdapter extends BaseAdapter {
	/**
	 * The adapter's own list. setItems copies elements into it, so later changes to the caller's
	 * list are not shown until setItems runs again.
	 */
	List<ColorCategory> items = new ArrayList<ColorCategory>();
	LayoutInflater mInflater;
	Context context;
	public boolean xlarge = false;

	public CategoriesListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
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
	public long getItemId(final int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ColorCategory item = items.get(pos);
		// A new row is inflated on every call and convertView is not reused. The inflated row's
		// tag is false, so the branch below binds the same item a second time through setItem.
		View view = inflateAndSetItem(convertView, item);
		if (view.getTag() != null) {
			boolean inflate = (Boolean) view.getTag();
			if (inflate) {
				view = inflateAndSetItem(view, item);
			} else {
				setItem(view, item);
			}
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context instanceof MainActivity){
				}
			}
		});
		
		return view;
	}
	
	private View inflateAndSetItem(View convertView, final ColorCategory item) {
		View view = mInflater.inflate(R.layout.design_navigation_item_separator, null);
		view.setTag(Boolean.valueOf(false));
		setItem(view, item);
		return view;
	}

	/**
	 * Looks up the three child views by id and fills them. The name is parsed as HTML so markup in
	 * it is rendered. The range joins getDateFrom and getDateTo with " - ", so "10:00" and "11:30"
	 * show as "10:00 - 11:30".
	 */
	private void setItem(View convertView, final ColorCategory item) {
		TextView now = (TextView) convertView.findViewById(R.id.reject_btn);
		TextView date = (TextView) convertView.findViewById(R.id.cancel_btn);
		ImageView im = (ImageView) convertView.findViewById(R.id.schedule_list);
		im.setBackgroundColor(item.getColor());
		now.setText(Html.fromHtml(item.getName()));

		date.setText(item.getDateFrom()+ " - " +item.getDateTo());
	}
	public void setItems(List<ColorCategory> items) {
		this.items.clear();
		this.items.addAll(items);
		// Without this the attached list view would keep using the old count and rows.
		this.notifyDataSetChanged();
	}
}
