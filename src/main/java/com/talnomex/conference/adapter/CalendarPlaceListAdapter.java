/*
 * Shows places as rows in the given ListView, where tapping a row marks its position checked in
 * that list. Each row shows the place name, the address when there is one and the place is not
 * custom, and a thumbnail for non-custom places with a positive timestamp. The thumbnail comes
 * from the image manager's saved bitmaps or is loaded by place id and pixel size. setItems copies
 * the given list.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarPlaceListAdapter extends BaseAdapter {

	private Bitmap placeholder;
	List<Place> items = new ArrayList<Place>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
	boolean fromFragment = false;
	Context context;
	/**
	 * Kept so a tap can set the checked row directly on the list.
	 */
	ListView list;

	public CalendarPlaceListAdapter(Context ctx, ListView list) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.list = list;

		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_background);
		placeholder = ImageUtil.getRoundedSquareBitmap(bmp);
	}

	public CalendarPlaceListAdapter(Context ctx, ListView list, boolean fromF) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.list = list;

		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_background);
		placeholder = ImageUtil.getRoundedSquareBitmap(bmp);
		fromFragment = fromF;
	}

	public int getCount() {
		return items.size();
	}

	public Place getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		final Place item = items.get(pos);

		if (convertView == null) {
			convertView = inflateAndSetItem(pos, convertView, item);
		} else {
			setItem(pos, convertView, item);
		}

		// A new listener is set on every getView call so it captures the position the recycled
		// view now shows.
		convertView.setOnClickListener(new View.OnClickListener() {

		
			@Override
			public void onClick(View v) {
				Log.d("CLICKED", "" + pos);
				list.setItemChecked(pos, true);

			}
		});

		return convertView;
	}

	private View inflateAndSetItem(final int pos, View convertView, final Place item) {
		View v = mInflater.inflate(R.layout.design_navigation_item_header, null);
		v.setTag(false);
		setItem(pos, v, item);
		return v;
	}

	private void setItem(int pos, final View convertView, final Place item) {

		ImageManager imgMan = ImageManager.getInstance();

		// The image container is hidden first so a recycled row never shows the previous place's
		// picture. It is shown again only when a saved bitmap exists or a load finishes with a
		// real image.
		convertView.findViewById(R.id.message_layout).setVisibility(View.GONE);
		ImageView iv = (ImageView) convertView.findViewById(R.id.message_txt);

		// Custom places and places with a timestamp of zero or less get no image at all.
		if (!item.isCustomPlace() && item.getTimestamp() > 0) {

			// Cache key: the URL's hash code text followed by the timestamp text; a hash of 123
			// and a timestamp of 456 give "123456", so a new timestamp misses the cache.
			String hashId = String.valueOf(item.getImgUrl().hashCode()) + String.valueOf(item.getTimestamp());

			Bitmap savedBmp = imgMan.getSavedBitmap(hashId);

			if (savedBmp != null) {

				iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(savedBmp));
				convertView.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);

			} else {

				int scaledThumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
				String path = Customization.STATIC_PLACE + item.getId() + "/" + scaledThumbnailSize + "x" + scaledThumbnailSize + ".jpg";
				imgMan.getImage(iv, path, item.getTimestamp(), placeholder, true, new ImageManager.OnImageLoadedListener() {

					@Override
					public void onImageLoaded(boolean isPlaceholder) {

						// A placeholder result leaves the container hidden, so only real images
						// appear.
						if (!isPlaceholder) {
							convertView.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}

		TextView txt = (TextView) convertView.findViewById(R.id.accept_layout);
		TextView txt2 = (TextView) convertView.findViewById(R.id.accept_bg);

		txt.setText(item.getName());

		// The second line is removed for custom places and for places with an empty or null
		// address.
		if (item.isCustomPlace() || TextUtils.isEmpty(item.getAddress())) {
			txt2.setVisibility(View.GONE);
		} else {
			txt2.setVisibility(View.VISIBLE);
			txt2.setText(item.getAddress());
		}
	}

	public void setItems(List<Place> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

}
