/*
 * Shows the details of one conference session, chosen by the "ID" intent extra. onCreate finds the
 * session in App's session list and collects its speakers from the person map. initGui then builds
 * a ListView whose header holds the session details and whose footer holds the web link and rating
 * panel. Favouriting posts to a per-session URL, and WebServiceCallback stores the server's answer
 * in SessionFactory and redraws the marker. Changing the rating posts feedback JSON, and
 * rateInProgress allows only one such request at a time. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows push messages in a banner that NotificationHandler
 * hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends SherlockActivity {

	/**
	 * Set only by the lookup in onCreate. If it stays null the activity finishes before building
	 * the UI, so every later method treats it as non-null.
	 */
	private Session session;
	private TextView panelistText;
	private TextView title;
	private TextView subtitle;
	private TextView category;
	private ImageView categoryColor;
	private View categoryDot;
	private ListView listView;
	private TextView address;
	private TextView info;
	private Context con;
	private LinearLayout layoutRates;
	private RatingBar rating;
	/**
	 * Holds -1 when the "ID" extra is missing, which skips the lookup and ends the activity.
	 */
	private int sessionId;
	/**
	 * The feedback rate-panel entry whose id matches this session. The rating listener writes the
	 * new value here before sendData reads it.
	 */
	private Rate rate;

	private LinearLayout wwwBtn;
	private TextView wwwBtnTxt;
	private TextView addFavouritesBtn;
	private TextView addCalendarBtn;
	private ImageView isFavouriteImg;
	private UsersListAdapter adapter;
	private ProgressDialog progressDialog;
	/**
	 * Speakers in speakersIds order; ids with no entry in the person map are skipped. Backs the
	 * adapter and the item-click lookups.
	 */
	private List<Person> panelist = new ArrayList<Person>();
	/**
	 * Favourite endpoint for this session; for example, sessionId 42 gives SESSION_SERVICE +
	 * "/42/favourite".
	 */
	private String url;
	/**
	 * Set when the favourite error dialog's retry is tapped and cleared in onError, so repeated
	 * taps send only one retry.
	 */
	private boolean loading;

	/**
	 * True from sendData until either rates callback runs; rating changes in that window send
	 * nothing.
	 */
	private boolean rateInProgress = false;
	/**
	 * The rating loaded at start or last confirmed by the server; onError puts the bar back to
	 * this value.
	 */
	private int lastValueRate = 0;
	View topLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely, while other devices are locked to portrait before
		// the activity is created.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme must be applied before super.onCreate and setContentView, because views take
		// their styling from it when inflated.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_template_part_time);
		this.getSupportActionBar().setBackgroundDrawable(
				this.getResources()
						.getDrawable(R.drawable.jalvito_menu));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(R.string.getting_topics_);
		ActionBarUtil.initActionBar(this.getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		this.con = this;
		// From API 33 a receiver registered at runtime must state whether it is exported;
		// NOT_EXPORTED accepts only this app's broadcasts. Older versions instead limit senders to
		// holders of the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		// get session id from extras and collect its speakers
		this.sessionId = getIntent().getIntExtra("ID", -1);

		// The scan does not stop at a match. With duplicate ids the last match becomes the
		// session, and speakers from every match are appended.
		if (this.sessionId != -1) {
			for (Session ses : App.getSessionList()) {
				if (ses.getId() == sessionId) {
					this.session = ses;
					for (int i = 0; i < ses.getSpeakersIds().size(); i++) {
						Person p = App.getPersonMap().get(
								ses.getSpeakersIds().get(i));
						if (p != null) {
							panelist.add(p);
						}
					}
				}
			}
		}
		// finish() does not end onCreate, so the return keeps initGui from reading a null session.
		if (this.session == null) {
			finish();
			return;
		}
		this.initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session View");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry tracking runs from onStart to onStop, so each visible period of the screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Both the home arrow and the divider item close the screen. The method returns false in every
	 * case, so the event is reported as not consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home: // App icon in action bar clicked; go home
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	private void initGui() {
		// Session details and the footer scroll together with the speaker rows because they sit in
		// this list's header and footer.
		this.listView = (ListView) findViewById(R.id.SRC_OUT);

		LayoutInflater inflater = this.getLayoutInflater();
		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.people,
				this.listView, false);
		// The header is added as not selectable. It shifts adapter positions by one, which the
		// item click handler subtracts.
		this.listView.addHeaderView(mTop, null, false);

		this.topLine = mTop.findViewById(R.id.layout_answer);

		// set theme colors for top line
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#",
				"");
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		// prefix the RGB color with alpha 0x3E
		colorAlpha = "#3E" + colorAlpha;
		mTop.findViewById(R.id.feedback_question_closed_ratingbar_ll)
				.setBackgroundColor(Color.parseColor(colorAlpha));

		ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.page,
				this.listView, false);
		layoutRates = (LinearLayout) mBottom
				.findViewById(R.id.feedback_additional_layout);
		// The footer is also not selectable, so taps on the link or rating area never reach the
		// speaker click handler.
		this.listView.addFooterView(mBottom, null, false);

		final TextView btnRate = ((TextView) mTop.findViewById(R.id.bg));
		final TextView commentsCount = ((TextView) mTop
				.findViewById(R.id.votes_layout));
		final LinearLayout circle = ((LinearLayout) mTop
				.findViewById(R.id.progress));

		// The questions button, its count and the circle are shown only while the session is in
		// feedback; otherwise all three are GONE.
		if (session != null && session.isInFeedback()) {
			commentsCount.setText(Integer.toString(session.getQuestions()));

			btnRate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					final Intent intent = new Intent(getApplicationContext(),
							SessionQuestionsActivity.class);
					intent.putExtra("id", sessionId);
					intent.putExtra("name", session.getTitle());
					startActivity(intent);
				}
			});
		} else {
			btnRate.setVisibility(View.GONE);
			commentsCount.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
		}
		// This listener is set in both branches. Outside feedback the button is GONE, so it cannot
		// be tapped.
		btnRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				final Intent intent = new Intent(getApplicationContext(),
						SessionQuestionsActivity.class);
				intent.putExtra("id", sessionId);
				intent.putExtra("name", session.getTitle());
				startActivity(intent);
			}
		});

		this.title = (TextView) mTop
				.findViewById(R.id.feedback_question_open_et_ll);
		this.subtitle = (TextView) mTop
				.findViewById(R.id.feedback_rate_text_rl);
		this.category = (TextView) mTop
				.findViewById(R.id.feedback_question_open_et);
		this.categoryColor = (ImageView) mTop
				.findViewById(R.id.feedback_question_closed_ratingbar);
		this.categoryDot = mTop
				.findViewById(R.id.feedback_question_open_text);

		this.address = (TextView) mTop
				.findViewById(R.id.feedback_rate_ratingbar);
		this.info = (TextView) mTop.findViewById(R.id.feedback_rates_list);
		panelistText = (TextView) mTop.findViewById(R.id.votes);
		panelistText.setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));
		panelistText.setText(StringManager.getString(this,
				"panelists"));

		this.wwwBtn = (LinearLayout) mBottom
				.findViewById(R.id.feedback_additional);
		this.wwwBtnTxt = (TextView) mBottom
				.findViewById(R.id.feedback_question_closed_text);
		// set theme colors for www element
		((TextView) mBottom.findViewById(R.id.feedback_question_closed_rl))
				.setTextColor(Color.parseColor(Customization
						.getActionbarBackground()));
		this.addFavouritesBtn = (TextView) mTop
				.findViewById(R.id.feedback_rate_text2);
		this.addCalendarBtn = (TextView) mTop
				.findViewById(R.id.feedback_rate_ratingbar_ll);
		this.isFavouriteImg = (ImageView) mTop
				.findViewById(R.id.feedback_questions_list);

		this.url = NetworkUtils.SESSION_SERVICE + "/" + this.sessionId
				+ "/favourite";

		// Must run before the adapter check below, because initSessionGui creates the adapter.
		this.initSessionGui();

		if (session.isInFeedback()) {
			initRates();
		} else {
			hideRates();
		}
		// With no speakers, the divider line in the header is hidden.
		if (adapter.getCount() == 0) {
			topLine.setVisibility(View.GONE);
		}
	}

	public void hideRates() {
		this.layoutRates.setVisibility(View.GONE);
	}

	public void initRates() {

		TextView text = (TextView) findViewById(R.id.element_directions_row_btn);
		TextView text2 = (TextView) findViewById(R.id.new_place_title);
		this.rating = (RatingBar) findViewById(R.id.footer_check);

		// Without loaded feedback data the whole rating panel is hidden. With it, the first rate
		// panel whose id matches this session is used.
		if (App.getFeedback() != null) {
			for (Rate r : App.getFeedback().getRatePanels()) {
				if (this.session.getId() == r.getId()) {
					this.rate = r;
					break;
				}
			}
			// Seeds the confirmed value so a failed first send can restore the loaded rating.
			this.lastValueRate = rate.getRate();
			text.setText(getString(R.string.push_beacon_nearby2));
			text2.setVisibility(View.GONE);
			this.rating.setRating(rate.getRate());
			this.rating
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float ratingValue, boolean fromUser) {
							// The cast truncates half-star values; for example, 3.5 is stored and
							// sent as 3.
							SessionActivity.this.rate
									.setRate((int) ratingValue);
							sendData();
						}
					});

		} else {
			this.layoutRates.setVisibility(View.GONE);
		}
	}

	private void checkSessionFavourite() {
		// Shows or hides the favourite marker and swaps the button label to match. INVISIBLE keeps
		// the marker's space so the layout does not shift.
		if (SessionFactory.isSessionFavourite(this.session)) {
			this.isFavouriteImg.setVisibility(View.VISIBLE);
			this.addFavouritesBtn.setText(getResources().getString(
					R.string.artist_title));
		} else {
			this.isFavouriteImg.setVisibility(View.INVISIBLE);
			this.addFavouritesBtn.setText(getResources().getString(
					R.string.appointments));
		}
	}

	private void initSessionGui() {
		this.title.setText(this.session.getTitle());
		// An empty link hides the button; otherwise the tap handler opens the link in a browser.
		if (!this.session.getWww().equalsIgnoreCase("")) {
			this.wwwBtn.setVisibility(View.VISIBLE);
			this.wwwBtnTxt.setText(this.session.getWww());
			Log.d("WWW", this.session.getWww());
			// When the session has speakers, the link button gets a different background.
			if (this.session.getSpeakersIds().size() > 0) {
				this.wwwBtn
						.setBackgroundResource(R.drawable.notification_bar_white);
			}
			this.wwwBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String url = SessionActivity.this.session.getWww();

						if (!url.startsWith("http://")
								&& !url.startsWith("https://")) {
							url = "http://" + url;
						}
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}

				}
			});
		} else {
			this.wwwBtn.setVisibility(View.GONE);
		}

		if (this.session.getSubtitle().equalsIgnoreCase("")) {
			this.subtitle.setVisibility(View.GONE);
		} else {
			this.subtitle.setText(this.session.getSubtitle());
		}

		if (this.session.getAddress().equalsIgnoreCase("")) {
			this.address.setVisibility(View.GONE);
		} else {
			this.address.setText(this.session.getAddress());
		}

		if (this.session.getInfo().equalsIgnoreCase("")) {
			this.info.setVisibility(View.GONE);
		} else {
			this.info.setText(this.session.getInfo());
		}

		// A negative category id means no category. The three views are made INVISIBLE rather than
		// GONE, so the header layout keeps its spacing.
		if (this.session.getCategoryId() >= 0) {
			ColorCategory cc = ActionBarUtil
					.getColorCategory(this.session.getCategoryId());
			// Category names are rendered as HTML, so markup in the name affects its display.
			this.category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());

			// The dot's background must be a GradientDrawable shape for this cast to work;
			// recolouring it keeps the dot's shape.
			GradientDrawable draw = (GradientDrawable) categoryDot
					.getBackground();
			draw.setColor(cc.getColor());

		} else {
			this.category.setVisibility(View.INVISIBLE);
			this.categoryColor.setVisibility(View.INVISIBLE);
			this.categoryDot.setVisibility(View.INVISIBLE);
		}
		this.checkSessionFavourite();
		// Created here and read by initGui right after, to decide whether to hide the header line.
		adapter = new UsersListAdapter(this, panelist);
		this.listView.setAdapter(adapter);
		if (panelist.size() == 0) {
			this.panelistText.setVisibility(View.GONE);
		}
		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						Intent intent = new Intent(SessionActivity.this.con,
								ProfileActivity.class);
						// position counts the header row before the speakers
						intent.putExtra("ID", panelist.get(position - 1).getId());
						// Entries for which isCategory() is true do not open a profile.
						if (!panelist.get(position - 1).isCategory()) {
							SessionActivity.this.con.startActivity(intent);
						}
					}
				});

		this.addFavouritesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users get the login dialog. Logged-in users post an empty body, and
				// the server's reply decides whether the session is now a favourite.
				if (Util.isLogged()) {
					WebServiceClient.doPost(SessionActivity.this.url,
							new HashMap(), new WebServiceCallback(
									SessionActivity.this.url));
				} else {
					WarningDialog.initLoginDialog(SessionActivity.this.con);
				}
			}
		});

		this.addCalendarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar.getInstance();
				// Opens the calendar editor for a new event, prefilled with times in epoch
				// milliseconds. endTime is left out when the session has no end date.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime",
						SessionActivity.this.session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());
				if (SessionActivity.this.session.getEndDate() != null)
					intent.putExtra("endTime", SessionActivity.this.session
							.getEndDate().getTime());

				intent.putExtra("title", SessionActivity.this.session.getTitle());
				intent.putExtra("description",
						SessionActivity.this.session.getSubtitle());

				// Checks that some app handles the intent, which avoids ActivityNotFoundException
				// on devices without a calendar app; otherwise a toast is shown.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(
							SessionActivity.this,
							SessionActivity.this.getResources().getString(
									R.string.new_password),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is ignored, so super.onDestroy always runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	// on receive push message
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 shows a private-message banner and type 3 a news banner; any other type is
			// ignored. Both reuse the same banner views from the layout.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");

				String msgBody = intent.getExtras().getString("body");
				LinearLayout notificationBtn = ((LinearLayout) findViewById(R.id.sign_in_text));
				TextView notifTitle = ((TextView) findViewById(R.id.scrollView1));
				TextView notifBody = ((TextView) findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Extra-large screens go back to MainActivity with the person id, clearing
						// activities above it. Other screens open the conversation directly and
						// hide the banner.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									PrivateConversationActivity.class);
							intent.putExtra("id", personId);
							intent.putExtra("name", personName);
							intent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(intent);
						}

					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				// load the animation
				Animation animFadeIn = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(animFadeIn);
				// The handler's constructor cancels any earlier pending hide, so each new message
				// restarts the 5000 ms timer.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");

				LinearLayout notificationBtn = ((LinearLayout) findViewById(R.id.sign_in_text));
				TextView notifTitle = ((TextView) findViewById(R.id.scrollView1));
				TextView notifBody = ((TextView) findViewById(R.id.event_info_about_title));

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				// load the animation
				Animation animFadeIn = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(animFadeIn);
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}

		}
	};

	private void sendData() {
		// Calls made while a send is pending are ignored, so rapid changes to the bar result in a
		// single request.
		if (!rateInProgress) {
			rateInProgress = true;
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.send));
			String url = NetworkUtils.FEEDBACK_SERVICE;

			JSONObject data = new JSONObject();

			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The body has the local time as "date", an empty "answers" array and one rate
				// panel. For example, id 42 rated 4 gives
				// "rate_panels":[{"session_id":42,"question_rate":4}].
				data.put("date", dateFormat.format(Calendar.getInstance()
						.getTime()));
				JSONArray answers = new JSONArray();
				data.put("answers", answers);
				JSONArray ratepanels = new JSONArray();
				JSONObject jRate = new JSONObject();
				jRate.put("session_id", rate.getId());
				jRate.put("question_rate", rate.getRate());
				ratepanels.put(jRate);
				data.put("rate_panels", ratepanels);

				WebServiceClient.doPost(url, data,
						new WebServiceRatesCallback(url));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The most recently created banner hide handler, kept so a newer banner can cancel its pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message of the previous handler, so an older
			// timer cannot hide a newer banner early.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs when the delayed message arrives and hides the banner.
			v.setVisibility(View.GONE);
		}
	}

	private class WebServiceRatesCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceRatesCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// On any response the lock is released and the current value becomes the confirmed
			// one; only a response that isValid accepts is passed to getFeedback.
			rateInProgress = false;
			lastValueRate = rate.getRate();
			JSonParser parser = new JSonParser();

			boolean isOk = parser.isValid(response);
			if (isOk) {
				parser.getFeedback(response);
			}
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			// Puts the bar back to the last confirmed value and releases the lock before showing
			// the error dialog.
			rating.setRating(lastValueRate);
			rateInProgress = false;
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				WarningDialog dialog = new WarningDialog(SessionActivity.this,
						"Error", true, false);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.no_people));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}

				});

			}

		}

	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// A favourite value of 1 marks the session as a favourite; any other value clears it.
			// The marker is then redrawn from SessionFactory.
			int favourite = parser.getFavouriteResponse(response);
			SessionFactory
					.setSessionFavourite(SessionActivity.this.session,
							favourite == 1);
			SessionActivity.this.checkSessionFavourite();

		}

		@Override
		public void onError(Exception exception) {
			// Cleared so the retry button in the new dialog can fire once.
			SessionActivity.this.loading = false;
			if (exception instanceof Exception) {
				WarningDialog dialog = new WarningDialog(
						SessionActivity.this.con, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retries with a fresh callback for the same URL, so a repeated failure
						// opens a new dialog.
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url, new HashMap(),
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					}

				});

			}
		}

	}
}
