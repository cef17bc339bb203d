package com.talnomex.conference.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnomex.conference.model.SlideDeck;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The slide decks of a session by name; tapping one opens its file in a viewer app.
 */
public class SlideDecksListAdapter extends BaseAdapter {

	private final List<SlideDeck> items = new ArrayList<SlideDeck>();
	private final LayoutInflater mInflater;
	private final Context context;

	public SlideDecksListAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Copies the given decks; a null list leaves the adapter empty. */
	public void setItems(List<SlideDeck> slideDecks) {
		items.clear();
		if (slideDecks != null) {
			items.addAll(slideDecks);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SlideDeck getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.slide_deck_row, parent, false);
		}
		final SlideDeck deck = items.get(position);
		((TextView) convertView.findViewById(R.id.slide_deck_name)).setText(deck.getName());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deck.getUrl())));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, R.string.cant_open_pdf, Toast.LENGTH_LONG).show();
				}
			}
		});
		return convertView;
	}
}
