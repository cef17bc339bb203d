/*
 * Shows the event's lead sponsors as a list, optionally narrowed to one sponsor group, and
 * overlays short in-app notification banners. onCreate sets orientation and theme, reads the
 * optional "groupId" extra, configures the action bar, registers the broadcast receiver and then
 * builds the list in initGui from App.getEventInfo(). The receiver fills a banner view in the
 * layout, fades it in and creates a NotificationHandler that hides it five seconds later. The
 * hideHandler field holds the newest handler, so a second banner cancels the first one's pending
 * hide. onDestroy unregisters the receiver that onCreate registered.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsActivity extends SherlockActivity {

	private Resources res;
	/**
	 * Decoded once in onCreate and handed to ImageManager as the bitmap shown until a sponsor
	 * image arrives.
	 */
	private Bitmap placeholder;

	TextView text;
	/**
	 * Container that initSessionGui clears and refills with one header per sponsor group followed
	 * by one row per sponsor.
	 */
	ViewGroup leadList;
	ViewGroup coList;

	/**
	 * Assigned at the end of initGui; initSessionGui inflates with it, so it can only run after
	 * initGui.
	 */
	LayoutInflater inflater;
	/**
	 * -1 means no filter. Any value of 0 or more keeps only sponsors whose getGroupParam() equals
	 * it, and the value 1 also selects a different action bar title.
	 */
	int groupId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Orientation, group id and theme are all set before super.onCreate and setContentView, so
		// the theme applies to the inflated layout. Large screens may rotate; other screens are
		// held in portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The extra is optional; without it groupId keeps its default of -1 and every sponsor is
		// shown.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("groupId")) {
			groupId = getIntent().getExtras().getInt("groupId");
		}
		
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_survey_answer);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (groupId == 1) {
			getSupportActionBar().setTitle(R.string.downloading_file_);
		} else {
			getSupportActionBar().setTitle(R.string.sign_up);
		}

		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		// From API 33 a runtime receiver must declare whether other apps can reach it;
		// RECEIVER_NOT_EXPORTED limits it to this app. Older versions instead accept only senders
		// that hold the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, com.facebook.R.drawable.messenger_button_send_round_shadow);

		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsors view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop, so each visible period counts as one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Builds a list of groups for the adapter by copying each inner list of lead sponsors.
	 * Example: groups [[A(param 1), B(param 2)], [C(param 2)]] give [[B], [C]] with groupId 2,
	 * give [[A]] with groupId 1, and are copied whole with -1.
	 */
	private void initGui() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ListView listView = (ListView) findViewById(R.id.underline);
		// Removing the divider and its height lets the adapter's rows sit flush against each
		// other.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		SponsorsListAdapter adapter = new SponsorsListAdapter(this, false, metrics, false, false);
		listView.setAdapter(adapter);

		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();

		for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++) {
			List<Sponsor> l = new ArrayList<Sponsor>();
			for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i).size(); j++) {
				if (groupId >= 0) {
					
					if (App.getEventInfo().getLeadSponsors().get(i).get(j).getGroupParam() == groupId) {
						Log.d("SPONSOR", groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
						l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					}

				} else {
					l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					Log.d("SPONSOR", groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
				}
			}
			// Groups left empty by the filter are dropped, so the adapter never gets a section
			// with no sponsors.
			if (l.size() > 0) {
				list.add(l);
			}
		}

		adapter.setItems(list);

		inflater = LayoutInflater.from(this);

	}

	/**
	 * Renders sponsors by hand into leadList instead of the adapter. The image frame of each row
	 * is 60% of the screen width tall; for example, a 1080 px wide screen gives 648 px.
	 */
	private void initSessionGui() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		leadList.removeAllViews();
		for (final List<Sponsor> sponsorList : App.getEventInfo().getLeadSponsors()) {

			if (sponsorList.size() < 0) {
				break;
			}

			View sponsorHeader = inflater.inflate(R.layout.reset_password, null);
			TextView sponsorHeaderTv = ((TextView) sponsorHeader.findViewById(R.id.line2));
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);

			for (final Sponsor sponsor : sponsorList) {
				final View view = inflater.inflate(R.layout.element_forum_topic_row, null);

				FrameLayout layout = (FrameLayout) view.findViewById(R.id.directions_info_phone);
				layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (metrics.widthPixels * 0.6)));

				final ImageView avatar = (ImageView) view.findViewById(R.id.directions_info_www);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();

				// The image URL embeds the avatar's measured size, so the request waits for the
				// first layout pass. Example: id 7 at 1080x648 appends "7/1080x648.jpg" to
				// STATIC_SPONSOR. The listener then removes itself so the image is fetched once;
				// isAlive is checked because calling a dead observer throws.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";
						ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder);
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
	 * Most recent banner handler; NotificationHandler's constructor reads and replaces it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Creating one cancels any hide still pending on the previous handler and registers itself as
	 * current. Any message it receives hides the banner view, so the message content does not
	 * matter.
	 */
	public class NotificationHandler extends Handler {

		View view;

		public NotificationHandler(View view) {
			this.view = view;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles "type" 1 (a private message, with sender id, name, image timestamp and body) and
	 * type 3 (news); any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// The banner views are looked up on each broadcast from the layout set in
				// onCreate.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Large screens go through MainActivity with CLEAR_TOP, reusing an
						// existing instance. Other screens open the conversation directly and hide
						// the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Shows the banner for 5000 ms, after which the handler sets it to GONE.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// The news banner takes its title from a string resource and shows the broadcast
				// message as its body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Both the home arrow and this menu item close the screen. The method returns false in every
	 * case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_menu_divider:
				finish();
				break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, so the exception is caught
		// and ignored to let super.onDestroy still run.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
