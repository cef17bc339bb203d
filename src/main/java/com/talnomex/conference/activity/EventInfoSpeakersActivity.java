/*
 * Shows a list of people passed in by the launching intent, in a sectioned adapter, with an
 * empty-state panel when the list is empty, and lays in-app notification banners over the screen
 * when a matching broadcast arrives. onCreate sets orientation and theme before super.onCreate,
 * registers the broadcast receiver that onDestroy unregisters, and fills the adapter. Name
 * filtering runs on the in-memory speakers list while searchEnabled is set, and a web-service
 * callback can replace the adapter contents with parsed search results. Each banner is hidden
 * after five seconds by a NotificationHandler, and only the newest handler keeps a pending hide.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class EventInfoSpeakersActivity extends SherlockActivity {

	/**
	 * Set in onCreate to the newest instance, so holders of this static reach the most recently
	 * created screen, which need not be the one in front.
	 */
	public static EventInfoSpeakersActivity staticPeople;

	/**
	 * Both fields are static and shared by every instance; a non-empty tagClick is consumed (reset
	 * to "") by onResume or searchTag, which then turn search on.
	 */
	public static boolean searchEnabled = false;
	public static String tagClick = "";

	public EditText search;

	LoadMoreListView list;

	private EventInfoPersonWithSectionListAdapter adapter;
	public boolean firstLoaded = false;
	private boolean loading;

	int page = 1;
	boolean isAttendees = true;
	boolean clearSearch = false;
	int type = 0;

	List<Person> attendeesLoaded = new ArrayList<Person>();
	/**
	 * Cleared and refilled in place by the search callback, and the adapter is given this same
	 * list object.
	 */
	List<Person> attendeesSearched = new ArrayList<Person>();

	private TextView noDataText;

	private LinearLayout noDataLL;
	private View noDataImg;

	RelativeLayout searchLayout;
	ImageButton cancel;

	private ProgressDialog progressDialog;
	private List<Person> speakers;
	TabHost mTabHost;

	/**
	 * Must run after setContentView and before showNoData or hideNoData, which dereference these
	 * three fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * With showImg false the image uses GONE, so it takes no layout space and only the text shows.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all others are locked to portrait, set before the
		// window is created.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
		// The theme is applied before super.onCreate and setContentView so the window and inflated
		// views pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		setContentView(R.layout.item_gallery);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// From API 33 a runtime receiver must state its export status; RECEIVER_NOT_EXPORTED
		// limits delivery to this app. Older versions instead accept only senders holding the
		// package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		progressDialog = new ProgressDialog(EventInfoSpeakersActivity.this);
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));

		staticPeople = this;
		initNoData();
		list = (LoadMoreListView) findViewById(R.id.SRC_OUT);

		adapter = new EventInfoPersonWithSectionListAdapter(this);
		adapter.xlarge = false;
		// The "list" extra is required: without it speakers is null and the size check below
		// throws.
		speakers = (List<Person>) getIntent().getSerializableExtra("list");

		list.setAdapter(adapter);
		adapter.setItems(speakers, true);
		if(speakers.size() > 0){
			hideNoData();
		}else{
			showNoData(StringManager.getString(EventInfoSpeakersActivity.this, "no_speakers"), false);
		}
		System.err.println("!allLoaded");
		// After these calls the listener is registered and allLoaded is false; onResume, which
		// runs after onCreate, sets it back to true.
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the exception is swallowed
		// so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Same steps as the start of onResume: consumes a pending tag, enables search and asks for the
	 * options menu to be rebuilt.
	 */
	public void searchTag() {
		if (!tagClick.equalsIgnoreCase("")) {
			tagClick = "";
			searchEnabled = true;
			invalidateOptionsMenu();
		}

	}


	@Override
	public void onResume() {
		if (!tagClick.equalsIgnoreCase("")) {
			tagClick = "";
			searchEnabled = true;
			invalidateOptionsMenu();
		}

		// Each resume drops any custom action-bar view and shows the plain title again.
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.sign_in_with_twitter_title));
		isAttendees = false;
		list.setAllLoaded(true);
		super.onResume();

	}


	/**
	 * Replaces only the list that searchPeople filters; the adapter keeps showing its current
	 * items until the next search.
	 */
	public void setSpeakers(List<Person> speakers) {
		this.speakers = speakers;
	}
	/**
	 * Both the home icon and the divider item close the screen; false is returned in every case,
	 * even after handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home: // app icon in action bar clicked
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


	/**
	 * search must already reference a view attached to a window, since its window token is used
	 * and it is dereferenced directly.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {

		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Case-insensitive substring match on "first last": the query "ann s" matches "Anna Smith"
	 * because "anna smith" contains it, and an empty query matches everyone. Does nothing while
	 * searchEnabled is false.
	 */
	private void searchPeople(String str) {
		if (searchEnabled) {
			str = str.toLowerCase();
			ArrayList<Person> founded = new ArrayList<Person>();
			String all = "";
			for (Person p : speakers) {
				all = p.getFirstName()+" "+ p.getLastName();
				if (all.toLowerCase().contains(str)) {
					founded.add(p);
				}
			}
			adapter.setItems(founded, true);
			if(founded.size() > 0){
				hideNoData();
			}else{
				showNoData(StringManager.getString(EventInfoSpeakersActivity.this, "no_speakers"), false);
			}
		}

	}
	
	/**
	 * Keeps the request url so a retry can send the same GET again with a fresh callback.
	 */
	private class SearchWebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public SearchWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser sp = new JSonParser();
			// A valid response is parsed into people shown through attendeesSearched; otherwise
			// the parser's ConnectionError message is shown as a short toast.
			if (sp.isValid(response)) {

				List<Person> list = sp.getPeopleSearch(response, false, "/delegates.json");
				attendeesSearched.clear();
				attendeesSearched.addAll(list);
				adapter.setItems(attendeesSearched, false);
				if(attendeesSearched.size() > 0){
					hideNoData();
				}else{
					showNoData(getString(R.string.news), false);
				}
			} else {
				ConnectionError error = sp.getError(response);
				Toast.makeText(EventInfoSpeakersActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {
			// The instanceof test holds for any non-null exception, so the retry dialog appears
			// only when the adapter has no items; otherwise the error is dropped.
			if (exception instanceof Exception && adapter.getCount() == 0) {
				final WarningDialog dialog = new WarningDialog(EventInfoSpeakersActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The retry uses a new callback for the same url, and the dialog closes
						// once the request is started.
						WebServiceClient.doGet(url, new SearchWebServiceCallback(url));
						dialog.dismiss();
					}
				});

			}
		}

	}


	/**
	 * Dispatches on the int extra "type": 1, 3, 4 and 5 or 6 each fill the same banner views, set
	 * a click target, fade the banner in and schedule its hide. Any other value, including 0 when
	 * "type" is absent, shows nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// getExtras() returns null for an intent without extras, so every broadcast must carry
			// a bundle or this line throws.
			final int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int chatId = intent.getExtras().getInt("id");

				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On extra-large screens MainActivity is brought forward with CLEAR_TOP,
						// given this screen's "pos" (-1 if absent) and the chat id; otherwise the
						// banner is hidden and the conversation opens directly.
						if (Util.isIfXlarge()) {
							Intent intentMessage = new Intent(context, MainActivity.class);
							intentMessage.putExtra("pos", getIntent().getIntExtra("pos", -1));
							intentMessage.putExtra("id_notification", chatId);
							intentMessage.putExtra("type_notification", 1);
							intentMessage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentMessage);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", chatId);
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
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);

				// Creating the handler cancels the previous banner's pending hide. Example: a
				// banner at 0 s and another at 3 s leave the banner visible until 8 s, not 5 s.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						 Intent notificationIntent = new Intent(context,
						 NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						 startActivity(notificationIntent);
					}

				});

				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent when the banner is clicked, not
						// when it was received.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {						
						 Intent	notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						 notificationIntent.putExtra("title",
						 context.getString(R.string.add_meeting));
						 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 startActivity(notificationIntent);
						
					}

				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);
				notificationBtn.startAnimation(animation);

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * The most recently created NotificationHandler; the constructor uses it to cancel the older
	 * pending hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Created in onReceive, which by default runs on the main thread, so its messages are handled
	 * on the main looper where views may be touched.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message and callback of the previous handler
			// before this one takes its place.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
