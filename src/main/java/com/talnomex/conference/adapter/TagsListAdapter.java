/*
 * Backs a list view of Tag items: each row is a freshly inflated layout whose TextView shows the
 * tag text, a right-hand drawable picked by the tag's checked state, and a fixed grey color. The
 * list is kept by reference and swapped through a synchronized setter and getter, which getCount
 * and getView go through while getItem reads the field directly. Item ids are the row positions.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnomex.conference.App;
import com.talnomex.conference.model.Tag;
import com.talnomex.vr.R;

import java.util.List;

public class TagsListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so edits the caller makes to this list appear on the next
	 * getCount or getView.
	 */
	private List<Tag> listAdapter;
	private LayoutInflater mInflater;
	private Resources res;
	private BaseAdapter adapter;
	private int listType;
	private Context context;
	
	/**
	 * A null observer returns here without reaching BaseAdapter's unregister call.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	public TagsListAdapter(Context context, List<Tag> listAdapter) {
		res = context.getResources();
		this.listAdapter = listAdapter;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		
		this.adapter = this;
		
		this.listType = listType;
	}
	
	@Override
	public int getCount() {
		return getListAdapter().size();
	}

	@Override
	public Tag getItem(int position) {
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Tag temp = getListAdapter().get(position);
		
		ViewHolder holder;
		
		if (getListAdapter().size() == 0) {
			return new TextView(mInflater.getContext());
		}
		
		// A new row is inflated for every call; convertView is not reused
		convertView = mInflater.inflate(R.layout.element_private_message_left_row, null);
		holder = new ViewHolder();
		
		holder.tag = (TextView) convertView.findViewById(R.id.edit_profile_first_name);
		
		convertView.setTag(holder);
		
		holder.tag.setText(temp.getTag());
		// The four arguments are left, top, right and bottom resource ids, and 0 leaves that side
		// empty, so only the right-hand drawable differs between checked and unchecked tags.
		if(temp.isChecked()) {
			holder.tag.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.first_launch_overlay, 0);
		} else {
			holder.tag.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.first_launch_overlay_shadow, 0);
		}
		holder.tag.setTextColor(App.getContext().getResources().getColor(R.color.bg_grey));
	
		return convertView;
	}

	/**
	 * Setter and getter both lock on this adapter; replacing the list does not notify observers,
	 * so the list view redraws only after notifyDataSetChanged.
	 */
	public synchronized void setListAdapter(List<Tag> listAdapter) {
		this.listAdapter = listAdapter;
	}

	public synchronized List<Tag> getListAdapter() {
		return listAdapter;
	}
	
	static class ViewHolderNew {
		EditText tagEdit;
		Button sendBtn;
	}
	
	static class ViewHolder {
		TextView tag;
	}
	
}
