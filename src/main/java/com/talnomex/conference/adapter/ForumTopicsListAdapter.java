/*
 * Lists forum topics with the author's avatar and name, the title, the topic's age and its reply
 * and participant counts. A topic opens either in the side pane of MainActivity or in
 * ForumTopicActivity. Selection is tracked two ways: selected holds a row position and selectedId
 * a topic id, and getView turns a pending selectedId into a positional selection once the matching
 * row is drawn. setItems also opens the first topic in the side pane, while setItemsNoSelect and
 * addItems change only the list.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class ForumTopicsListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	private Resources res;
	List<ForumTopic> items = new ArrayList<>();
	Context context;
	private Bitmap placeholder;

	/**
	 * The last ForumTopicFragment this adapter placed in R.id.SRC.
	 */
	public ForumTopicFragment fragment;
	public boolean xlarge = false;
	int selected = 0;
	/**
	 * -1 means follow the positional selection, -2 means highlight nothing, and any other value is
	 * a topic id waiting to be selected.
	 */
	int selectedId = -1;

	public ForumTopicsListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		selected = 0;
		res = context.getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
				R.drawable.splash_background));
	}

	public void checkAndSetId(int id) {

		Log.d("checkandsetid", "" + id);
		selectedId = id;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		final ForumTopic item = items.get(pos);

		// Rows are inflated only when there is nothing to recycle; a recycled row is tagged false
		// and is refilled by setItem below.
		if (convertView == null) {
			convertView = inflateAndSetItem(convertView, item);
		}

		if (convertView.getTag() != null) {

			if ((Boolean) convertView.getTag()) {
				convertView = inflateAndSetItem(convertView, item);
			} else {
				setItem(convertView, item);
			}
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap acts only when the context is MainActivity.
				if (context instanceof MainActivity) {
					final MainActivity main = (MainActivity) context;
					// In the side-by-side layout, the tapped position becomes the selection and
					// the topic fragment replaces R.id.SRC without a back-stack entry. Otherwise
					// the topic id, title and fixed flags go to ForumTopicActivity in the intent.
					if (main.contentDetails != null) {
						selectedId = -1;
						selected = pos;
						notifyDataSetChanged();
						fragment = new ForumTopicFragment(item.getTitle(),
								item.getId(), true, 0, -1, true);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.SRC, fragment).commit();
						main.setForumTitle(item.getTitle());
					} else {
						Intent intent = new Intent(context,
								ForumTopicActivity.class);
						intent.putExtra("id", item.getId());
						intent.putExtra("name", item.getTitle());
						intent.putExtra("from_list", true);
						intent.putExtra("enabled", true);
						intent.putExtra("image_timestamp", 0);
						context.startActivity(intent);
					}
				}
			}
		});
		Log.d("selectedId", "" + selectedId);
		if (selectedId < 0) {
			if (selectedId == -2)

			{
				convertView.setBackgroundResource(R.drawable.msg_bg_left);
			} else {

				// The positional highlight applies only on xlarge screens. For example, with
				// selectedId -1 and selected 0, the first row is highlighted.
				if (selected == pos && xlarge) {

					convertView.setBackgroundColor(context.getResources()
							.getColor(
									R.color.common_google_signin_btn_text_light_pressed));
				} else {
					convertView.setBackgroundResource(R.drawable.msg_bg_left);
				}
			}
		} else {
			// When the row with the requested id is drawn, it is highlighted and, in the side
			// pane, opened. selectedId is then reset to -1 and selected is set to that row's
			// position, so later redraws keep the highlight by position and do not open the topic
			// again.
			if (selectedId == item.getId() && xlarge) {
				convertView.setBackgroundColor(context.getResources().getColor(
						R.color.common_google_signin_btn_text_light_pressed));
				if (context instanceof MainActivity) {
					final MainActivity main = (MainActivity) context;
					if (main.contentDetails != null) {
						selectedId = -1;
						selected = pos;
						notifyDataSetChanged();
						fragment = new ForumTopicFragment(item.getTitle(),
								item.getId(), true, 0, -1, true);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.SRC, fragment).commit();

						main.setForumTitle(item.getTitle());
					}
				}

			} else {
				convertView.setBackgroundResource(R.drawable.msg_bg_left);
			}
		}

		return convertView;
	}

	private View inflateAndSetItem(View convertView, ForumTopic item) {

		convertView = mInflater.inflate(R.layout.edit_description, null);
		convertView.setTag(false);

		setItem(convertView, item);

		return convertView;
	}

	private void setItem(View convertView, ForumTopic item) {
		ImageView img = (ImageView) convertView.findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_top_pointer);
		TextView authorName = (TextView) convertView.findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_text_body);

		TextView time = (TextView) convertView.findViewById(R.id.create_account_password);

		TextView postCount = (TextView) convertView.findViewById(R.id.create_account_last_name);
		TextView authorCount = (TextView) convertView.findViewById(R.id.linearLayout1);

		TextView title = (TextView) convertView.findViewById(R.id.create_account_text);

		int avatarSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
		String urlImg = Customization.STATIC_USER + item.getAuthor().getId()
				+"/" + avatarSize + "x"
				+ avatarSize + ".jpg";
		ImageManager.getInstance().getImage(img, urlImg,
				item.getAuthor().getImageTimestamp(), placeholder, true);
		authorName.setText(item.getAuthor().getFirstName() + " "
				+ item.getAuthor().getLastName());
		// getSecondsAgo is narrowed to int before Calculation formats it as a relative time.
		time.setText(Calculation.changeSecondsToDate(
				(int) item.getSecondsAgo(), context));
		title.setText(Html.fromHtml(item.getTitle()));
		postCount.setText("" + item.getReplies());
		authorCount.setText("" + item.getUsers());

	}

	public void setItems(List<ForumTopic> items) {
		this.items.clear();
		this.items.addAll(items);

		// A new list always resets the selection to position 0. In the side pane the first topic
		// is opened, and an empty list shows NextFragment instead.
		selected = 0;

		if (context instanceof MainActivity) {
			final MainActivity main = (MainActivity) context;
			if (this.items.size() > 0) {
				if (main.contentDetails != null) {
					fragment = new ForumTopicFragment(
							this.items.get(0).getTitle(), this.items.get(0)
									.getId(), true, 0, -1, true);
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.SRC, fragment).commit();
					main.setForumTitle(this.items.get(0).getTitle());
				}
			} else {
				if (main.contentDetails != null) {
					Fragment fragment = new NextFragment();
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.SRC, fragment).commit();
				}
			}
		}

		notifyDataSetChanged();
	}

	public void setItemsNoSelect(List<ForumTopic> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Appends to the end without touching the selection, so the positions of rows already shown
	 * stay the same.
	 */
	public void addItems(List<ForumTopic> items) {

		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
