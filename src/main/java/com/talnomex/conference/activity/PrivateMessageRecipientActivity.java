/*
 * Shows a paged list of attendees and lets the user search people from an action-bar field, while
 * also showing a short in-app banner for push broadcasts. Paging runs through loadPeople and
 * PeopleWebServiceCallback: each valid page is appended to attendees, page advances, and a page
 * shorter than limit ends the list. Typing calls searchPeople, which records the request URL in
 * currentSearchUrl; WebServiceCallback drops any response whose URL no longer matches. When the
 * search is cleared or collapsed, the adapter is pointed back at attendees and the list's end
 * state is restored from allLoaded. The receiver is registered in onCreate and unregistered in
 * onDestroy, and NotificationHandler hides the banner 5 seconds after it appears.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientActivity extends SherlockActivity {

	PersonSearchListAdapter adapter;
	/**
	 * Page size sent as the limit parameter by both the paging and the search URLs; a page with
	 * fewer items than this marks the end of the list.
	 */
	int limit = 10;
	/**
	 * Next page to request, starting at 1; it is advanced only after a valid page response, so a
	 * failed page is asked for again with the same number.
	 */
	int page = 1;
	/**
	 * Set by loadPeople and cleared on every outcome of PeopleWebServiceCallback, so load-more and
	 * retry never start a second page request while one is in flight.
	 */
	boolean loading = false;
	/**
	 * Copy of the list's end state, kept so it can be restored after a search, since expanding the
	 * search marks the list as fully loaded.
	 */
	boolean allLoaded = false;
	boolean firstLoaded = false;
	/**
	 * All pages fetched so far; search results never go here, and the adapter shows this list
	 * whenever no search is active.
	 */
	List<Person> attendees = new ArrayList<Person>();
	private ProgressDialog progressDialog;
	LoadMoreListView list;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run before showNoData or hideNoData; onCreate calls it before initGui, whose first page
	 * load may already use them.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg == true ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	EditText search;
	ImageButton cancel;
	/**
	 * Null when no search is active, otherwise the URL of the newest search request; both
	 * callbacks compare against it to decide whether a response still matters.
	 */
	String currentSearchUrl;

	/**
	 * search and cancel are assigned only here, so searchPeople, which uses cancel, can only be
	 * reached once the menu exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.element_user_avatar_img_btn).setIcon(
				ActionBarUtil.getSearchIcon());
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(
				R.id.element_user_avatar_img_btn).getActionView();

		search = (EditText) searchLayout
				.findViewById(com.facebook.R.id.display_always);
		cancel = (ImageButton) searchLayout
				.findViewById(com.facebook.R.id.never_display);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		search.setHint(R.string.save);
		cancel.setVisibility(View.GONE);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit starts a new request; earlier requests still in flight are discarded
				// by the URL check in WebServiceCallback.
				searchPeople(arg0.toString());

			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, which calls searchPeople with an empty
				// string and restores the attendee list.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});
		MenuItem menuItem = menu.findItem(R.id.element_user_avatar_img_btn);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// On expand the list is emptied and marked fully loaded, so scrolling during a
				// search does not fetch more attendee pages.
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				list.setAllLoaded(true);
				adapter.setItems(new ArrayList<Person>());
				showNoData(getString(R.string.no_attendees), false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				// Clearing the URL makes pending search responses drop out and lets
				// PeopleWebServiceCallback update the adapter again.
				currentSearchUrl = null;
				// Restores the list's end state to match allLoaded.
				if (!allLoaded) {
					list.setAllLoaded(false);
				} else {
					list.setAllLoaded(true);
				}
				adapter.setItems(attendees);
				if (attendees.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_attendees), false);
				}
				return true;
			}

		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and theme are set before super.onCreate and setContentView, because a theme
		// applied after the views are inflated does not affect them.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(com.facebook.R.layout.messenger_button_send_blue_round);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.jalvito_menu));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				StringManager.getString(this, "new_private_message"));

		// Register to receive notifications.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		initNoData();
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it covers the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		list = (LoadMoreListView) findViewById(R.id.SRC_OUT);
		adapter = new PersonSearchListAdapter(this);
		list.setAdapter(adapter);
		// Load-more asks for the next page only when no page request is in flight.
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			public void onLoadMore() {
				// Do the work to load more items at the end of list
				System.err.println("onLoadMore");
				if (!loading) {
					loadPeople();
				}
			}
		});
		// firstLoaded is set only by a page response, so a new instance requests the first page
		// here.
		if (!firstLoaded) {
			loadPeople();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the home item and the other item close the activity; false is returned in every
		// case.
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		case R.id.action_menu_divider: {
			finish();
			break;
		}
		}
		return false;
	}

	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Bundle.getInt returns 0 for a missing "type", which matches no branch, so such
			// broadcasts are ignored.
			int code = intent.getExtras().getInt("type");
			// Each branch fills the same banner views, sets where a tap leads, fades the banner in
			// and schedules it to hide after 5000 ms.
			if (code == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// On extra-large screens the tap goes through MainActivity with the person
						// id and type 1; otherwise it opens the conversation directly and hides
						// the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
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

				Animation fade = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(fade);
				// Creating a new handler cancels the previous one's pending hide. For banners at 0
				// s and 3 s, the banner hides at 8 s, not at 5 s.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (code == 3) {
				String newMessage = intent.getExtras().getString("message");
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
				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation fade = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(fade);
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (code == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent when the banner is tapped, not
						// when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation fade = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(fade);
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (code == 5 || code == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation fade = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_in);
				notificationBtn.startAnimation(fade);
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The most recently created NotificationHandler, which is the only one left with a pending
	 * hide.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Built in onReceive, which for a receiver registered without a handler runs on the main
	 * thread, so the handler uses that thread's Looper and can touch the view.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Passing null removes every pending message and callback of the earlier handler.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message hides the view; the message content is not checked.
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles one search request; url identifies which request this callback belongs to.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// For example, typing "an" then "ann" leaves currentSearchUrl ending in text=ann, so
			// the late reply for text=an returns here. After a clear or collapse, the null URL
			// drops every reply.
			if (!url.equals(currentSearchUrl)) {
				return;
			}
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response,
						false, "/attendees.json");
				// Search results replace the adapter items outright; search is not paged, so only
				// the first limit matches are shown.
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();
				if (resultList.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}
			} else {
				// On an invalid body, the parser's error message is shown and the current list is
				// left as it is.
				ConnectionError error = parser.getError(response);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		@Override
		public void onError(Exception exception) {
			if (!url.equals(currentSearchUrl)) {
				return;
			}
			showNoData("No People", false);
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retry resends the same URL with a fresh callback, which checks
						// currentSearchUrl again, so a retry outdated by newer typing is dropped.
						WebServiceClient.doGet(url,
								new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	private void searchPeople(String search) {
		// Non-empty text starts a search; empty text ends the search mode.
		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);
			String searchText = search;
			try {
				// Encoding keeps the text inside one query parameter; "a b&c" becomes "a+b%26c"
				// instead of adding a parameter c. If encoding throws, the raw text is used.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="
					+ searchText + "&limit=" + limit;
			// Recorded before the request is sent, so the callback's comparison sees this URL even
			// if the reply comes back at once.
			currentSearchUrl = url;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		} else {
			currentSearchUrl = null;
			cancel.setVisibility(View.GONE);
			// Same restore as on collapse: the list's end state follows allLoaded and the adapter
			// goes back to attendees.
			if (!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}
			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			if (attendees.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_attendees), false);
			}
		}
	}

	/**
	 * With page 1 and limit 10 the URL ends in ?page=1&limit=10&person_type=attendee. page is
	 * advanced only in the callback, so callers check loading to avoid asking for the same page
	 * twice.
	 */
	private void loadPeople() {
		System.err.println("loadPeople");
		loading = true;
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit="
				+ limit + "&person_type=attendee";
		WebServiceClient.doGet(url, new PeopleWebServiceCallback(url));
	}

	/**
	 * Handles one attendee page; url is kept so the retry button can request the same page again.
	 */
	private class PeopleWebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public PeopleWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response,
						false, "/attendees.json");
				// Pages are appended even while a search is shown; the adapter is refreshed only
				// when no search is active, so they appear once the search ends.
				attendees.addAll(resultList);
				if (currentSearchUrl == null) {
					adapter.setItems(attendees);
					if (attendees.size() > 0) {
						hideNoData();
					} else {
						showNoData("No People", false);
					}
				}
				list.onLoadMoreComplete();
				// A short page ends paging; with limit 10, a page of 7 ends it. A full page does
				// not, so with exactly 20 attendees a third request returns 0 items and ends it
				// then.
				if (resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				// page advances and loading clears only after the page has been stored and the end
				// check done.
				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
			} else {
				// On an invalid body, loading clears and the list's load indicator stops, but page
				// is unchanged, so the next load-more asks for the same page.
				loading = false;
				list.onLoadMoreComplete();
				ConnectionError error = parser.getError(response);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		@Override
		public void onError(Exception exception) {
			// The failed request is over, so the retry button may start a new one
			loading = false;
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap while another page load is running does nothing and leaves the
						// dialog open, so double taps or a load-more started meanwhile cannot send
						// a duplicate request.
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url,
									new PeopleWebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
