/*
 * Lists the event's lead sponsors, grouped, in a ListView backed by SponsorsListAdapter.
 * setGroupId can limit the list to one group. onCreateView inflates the layout and initGui copies
 * each group's matching sponsors into new lists, drops the groups left empty and passes the result
 * to the adapter. initSessionGui builds header and image rows in leadList, with each image URL
 * sized to its view's laid-out dimensions. The broadcast receiver and NotificationHandler work as
 * in the sponsor details fragment: a notification bar that hides itself after 5000 ms, with only
 * the latest hide kept pending.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsFragment extends SherlockFragment {

	private Resources res;
	TextView text;

	ViewGroup leadList;
	ViewGroup coList;

	LayoutInflater inflater;

	View main;

	private Bitmap placeholder;

	/**
	 * Any negative value turns off group filtering, because initGui filters only when groupId >=
	 * 0.
	 */
	int groupId = -1;

	/**
	 * Must be called before onCreateView, because initGui reads groupId only once, when it builds
	 * the list.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.element_survey_answer, container,
				false);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				com.facebook.R.drawable.messenger_button_send_round_shadow);
	}

	private void initGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		ListView listView = (ListView) main.findViewById(R.id.underline);
		// Setting a null divider with zero height removes every separator between rows.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		SponsorsListAdapter adapter = new SponsorsListAdapter(getActivity(),
				false, metrics, true, true);
		// The host activity must be a MainActivity, or the cast throws ClassCastException. This
		// local main hides the field of the same name, which is left untouched.
		MainActivity main = (MainActivity) getActivity();
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}
		adapter.setMainActivity((MainActivity) getActivity());
		listView.setAdapter(adapter);

		// Group lead sponsors, keeping only the selected group when one is set
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();

		// Example: groups [[A(g2), B(g5)], [C(g5)]]. With groupId 5 the result is [[B], [C]]. With
		// groupId 2 it is [[A]], because the second group ends up empty and is dropped. With
		// groupId -1, both groups are copied whole.
		for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++) {
			List<Sponsor> l = new ArrayList<Sponsor>();
			for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i)
					.size(); j++) {
				if (groupId >= 0) {
					if (App.getEventInfo().getLeadSponsors().get(i).get(j)
							.getGroupParam() == groupId) {

						Log.d("SPONSOR", groupId
								+ " add "
								+ App.getEventInfo().getLeadSponsors().get(i)
										.get(j).getId());
						l.add(App.getEventInfo().getLeadSponsors().get(i)
								.get(j));

					}
				} else {
					l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					Log.d("SPONSOR", groupId
							+ " add "
							+ App.getEventInfo().getLeadSponsors().get(i)
									.get(j).getId());
				}
			}
			if(l.size() > 0){
			list.add(l);
			
			}
		}
		adapter.setItems(list);

		// Kept in a field for initSessionGui, which inflates its rows with it.
		inflater = LayoutInflater.from(getActivity());

	}

	private void initSessionGui() {
		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		leadList.removeAllViews();

		for (final List<Sponsor> sponsorList : App.getEventInfo()
				.getLeadSponsors()) {

			if (sponsorList.size() < 0) {
				break;
			}

			// Each group gets a reset_password header whose line2 text is the group name of the
			// list's first sponsor, followed by one element_forum_topic_row per sponsor.
			View sponsorHeader = inflater.inflate(R.layout.reset_password,
					null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader
					.findViewById(R.id.line2);

			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());

			leadList.addView(sponsorHeader);

			for (final Sponsor sponsor : sponsorList) {

				View view = inflater.inflate(R.layout.element_forum_topic_row,
						null);

				final ImageButton avatar = (ImageButton) view
						.findViewById(R.id.directions_info_www);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();

				// Width and height are 0 before layout, so the URL is built in the first layout
				// callback, and the listener then removes itself.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// For sponsor id 7 in a 120x80 view, the URL ends in "7/120x80.jpg".
						String url = Customization.STATIC_SPONSOR
								+ sponsor.getId() + "/" + avatar.getWidth()
								+ "x" + avatar.getHeight() + ".jpg";

						ImageManager.getInstance().getImage(avatar, url, 1,
								placeholder);
						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				});

				leadList.addView(view);
			}

		}

	}

	/**
	 * Type 1 opens PrivateConversationActivity with the id, name and image_timestamp extras; type
	 * 3 opens NewsActivity. The bar hides itself after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");

			if (type == 1) {

				final String newMessage = intent.getExtras().getString(
						"message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras()
						.getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = ((LinearLayout) main
						.findViewById(R.id.sign_in_text));
				final TextView notifTitle = ((TextView) main
						.findViewById(R.id.scrollView1));
				final TextView notifBody = ((TextView) main
						.findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(context,
								PrivateConversationActivity.class);

						intent.putExtra("id", personId);
						intent.putExtra("name", personName);
						intent.putExtra("image_timestamp", imageTimestamp);

						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);

					}
				});

				notifTitle.setText(newMessage);

				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));

				NotificationHandler notHandler = new NotificationHandler(
						notificationBtn);
				notHandler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {

				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = ((LinearLayout) main
						.findViewById(R.id.sign_in_text));
				final TextView notifTitle = ((TextView) main
						.findViewById(R.id.scrollView1));
				final TextView notifBody = ((TextView) main
						.findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));

				NotificationHandler notHandler = new NotificationHandler(
						notificationBtn);
				notHandler.sendMessageDelayed(new Message(), 5000);

			}
		}
	};

	/**
	 * The latest NotificationHandler; each new one clears this one's pending messages before
	 * replacing it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * handleMessage sets the view to GONE, whatever message it receives.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {

			v.setVisibility(View.GONE);
		}
	}
}
