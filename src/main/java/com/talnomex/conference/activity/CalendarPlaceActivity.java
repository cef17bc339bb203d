/*
 * Lets the user pick a place from a list fetched from the calendar service, or type a custom one,
 * and returns it as the "place" extra with RESULT_OK. onCreate registers the message receiver,
 * sets up the no-data views and then the list, whose first load and any load-more request go
 * through loadPeople to PlacesWebServiceCallback. A valid response appends to the shared places
 * list and marks everything loaded. On failure, readOfflineState tries a cached JSON file in the
 * content directory before a retry dialog is offered. Broadcasts of type 1 or 3 show a banner that
 * a NotificationHandler hides after 5000 ms.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.CalendarPlaceListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarPlaceActivity extends SherlockActivity {
	CalendarPlaceListAdapter adapter;
	ImageButton cancel;
	LoadMoreListView list;
	EditText search;
	EditText otherPlace;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	int limit = 10;
	int page = 1;
	/**
	 * loading keeps requests from overlapping: it is set before each GET and cleared on every
	 * response, error or cache read. allLoaded and firstLoaded become true after the first
	 * successful load, and initGui checks firstLoaded before starting the initial load.
	 */
	boolean loading = false;
	boolean allLoaded = false;
	boolean firstLoaded = false;
	private ProgressDialog progressDialog;
	

	/**
	 * Accumulates every place received from the service or the cache, and the adapter is pointed
	 * at it again after each load; a repeated load appends without removing duplicates, while
	 * searchPeople filters into a separate list and leaves this one intact.
	 */
	List<Place> places = new ArrayList<Place>();

	/**
	 * Must run after setContentView and before any load result arrives, since showNoData and
	 * hideNoData use these views directly.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * showImg switches the image between VISIBLE and GONE, so a hidden image takes no layout
	 * space.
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
	public boolean onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.calendar_place_menu,
				menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Order matters here: the theme is applied before super.onCreate and setContentView, and
	 * initNoData runs before initGui because initGui may start the load whose callback uses the
	 * no-data views. RESULT_CANCELED is set first so that any exit without a confirmed choice
	 * reports a cancel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens follow the device orientation; all others are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setResult(Activity.RESULT_CANCELED);

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.h));
		
		IntentFilter messageFilter = new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE");
		// From API 33 the receiver can be registered as not exported, so only broadcasts sent from
		// within the app reach it. Older versions have no such flag; there the app's own signature
		// permission keeps out other apps' broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, messageFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, messageFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		
		initNoData();

		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each onStart opens an analytics session that the matching onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	

	/**
	 * Builds the single-choice list with a footer row for a custom place; the footer is added to
	 * the list, so it counts in list.getCount() and sits after every adapter item.
	 */
	private void initGui() {
		

		list = (LoadMoreListView) findViewById(R.id.SRC_OUT);
		// Footer row where the user can type a custom place
		View view2 = getLayoutInflater().inflate(
				R.layout.design_text_input_password_icon, null);
		otherPlace = (EditText) view2
				.findViewById(com.facebook.R.id.com_facebook_device_dialog_title);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new CalendarPlaceListAdapter(this, list);
		list.setAdapter(adapter);
		list.setDividerHeight(0);
		// Load-more requests are dropped while a request is in flight, so scrolling cannot start
		// overlapping GETs.
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			public void onLoadMore() {
				System.err.println("onLoadMore");
				if (!loading) {
					loadPeople();
				}
			}
		});
		list.addFooterView(view2);

		view2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position getCount() - 1 is taken as the footer's position. The confirm
				// action in onOptionsItemSelected uses the same test, so both must change
				// together.
				list.setItemChecked(list.getCount() - 1, true);
				otherPlace.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Forces the soft keyboard open so the user can type straight into the custom
					// place field.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});

		if (!firstLoaded) {
			loadPeople();
		}

	}

	

	/**
	 * The first two cases and the home button close with the RESULT_CANCELED set in onCreate; the
	 * confirm case needs a checked row. Example: with 5 places the footer is at position 5 (count
	 * 6 minus 1), so checking it returns a new Place carrying the typed name, while checking
	 * position 2 returns adapter item 2. Returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_menu_divider:
			finish();

			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.button_no_opinion:
			if (list.getCheckedItemCount() < 1) {
				Toast.makeText(this, R.string.incomplete_data,
						Toast.LENGTH_LONG).show();
			} else {

				Intent intent = new Intent();

				// The last row is the custom place footer
				if (list.getCheckedItemPosition() == (list.getCount() - 1)) {
					// An empty custom name shows a toast and breaks out of the switch, so the
					// activity stays open for another try.
					if (TextUtils.isEmpty(otherPlace.getText().toString())) {
						Toast.makeText(this, R.string.favorites,
								Toast.LENGTH_LONG).show();
						break;
					}
					// Ids of -1 together with the custom flag mark a place that did not come from
					// the service list.
					Place place = new Place();
					place.setId(-1);
					place.setCustomId(-1);
					place.setCustomPlace(true);
					place.setName(otherPlace.getText().toString());
					intent.putExtra("place", place);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// The checked position maps directly to an adapter item because the list has
					// no header rows.
					intent.putExtra("place", adapter.getItem(list.getCheckedItemPosition()));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {

		finish();

		super.onBackPressed();
	}

	

	/**
	 * Matches places case-insensitively on name or address into a new list; an empty query
	 * restores the full list and sets the list view's all-loaded state from allLoaded. Example:
	 * the query "Hall" matches a place named "Main hall" because both sides are lowercased.
	 */
	private void searchPeople(String search) {

		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);
			List<Place> foundPlaces = new ArrayList<Place>();
			for (Place p : places) {
				if (p.getName().toLowerCase().contains(search.toLowerCase())
						|| p.getAddress().toLowerCase()
								.contains(search.toLowerCase())) {
					foundPlaces.add(p);
				}
			}
			adapter.setItems(foundPlaces);
			adapter.notifyDataSetInvalidated();

			if (places.size() > 0)
				hideNoData();
			else
				showNoData(this.getString(R.string.no_conn), false);
		} else {
			cancel.setVisibility(View.GONE);
			if (!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}

			adapter.setItems(places);
			adapter.notifyDataSetInvalidated();
			if (places.size() > 0)
				hideNoData();
			else
				showNoData(this.getString(R.string.no_conn), false);

		}
	}

	/**
	 * Sets loading before the asynchronous GET; the callback clears it on every outcome.
	 */
	private void loadPeople() {

		loading = true;
		String url = NetworkUtils.CALENDAR_SERVICE
				+ "/places";

		WebServiceClient.doGet(url,
				new PlacesWebServiceCallback(url));
	}

	/**
	 * Keeps the URL so a retry from the error dialog can repeat the same request with a fresh
	 * callback.
	 */
	private class PlacesWebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public PlacesWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			

			// A valid response appends its places and marks the list fully loaded, so load-more
			// stops after one successful fetch. An invalid one shows the server's error message
			// and leaves the list able to load again.
			if (parser.isValid(response)) {
				
				List<Place> resultList = parser.getCalendarPlaces(response);
				
				CalendarPlaceActivity.this.places.addAll(resultList);
				CalendarPlaceActivity.this.adapter.setItems(CalendarPlaceActivity.this.places);

				list.onLoadMoreComplete();
				if (CalendarPlaceActivity.this.places.size() > 0)
					CalendarPlaceActivity.this.hideNoData();
				else
					CalendarPlaceActivity.this.showNoData(
							CalendarPlaceActivity.this.getString(R.string.no_conn), false);
				// Both the list view and the allLoaded flag are marked, so searchPeople can later
				// restore the list's state from the flag.
				list.allLoaded();

				allLoaded = true;

				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(CalendarPlaceActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
				list.onLoadMoreComplete();
				loading = false;
			}

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!CalendarPlaceActivity.this.readOfflineState()) {

				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							CalendarPlaceActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(CalendarPlaceActivity.this.getString(R.string.done));
					dialog.setInfoText(CalendarPlaceActivity.this.getString(R.string.good));
					dialog.setOkButtonText(CalendarPlaceActivity.this
							.getString(R.string.question_count_one));
					dialog.setCancelButtonText(CalendarPlaceActivity.this
							.getString(R.string.attendee));

					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (!loading) {
								loading = true;
								WebServiceClient
										.doGet(url,
												new PlacesWebServiceCallback(url));
								dialog.dismiss();
							}

						}
					});

				}

			}

		}

	}

	/**
	 * Reads the cached places JSON from the content directory and applies it in the same way as a
	 * valid service response. Returns true once the file was opened, even if reading stopped on an
	 * IOException, in which case the bytes read so far are parsed; returns false if the file is
	 * missing or cannot be opened.
	 */
	private boolean readOfflineState() {

		
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/calendarplaces.json";
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		File file = new File(filename);
		
		if (file.exists()){
				
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// Copies the file in 1024-byte chunks until read returns -1 at end of file.
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				}
				try {
					fis.close();
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				
				List<Place> resultList = parser.getCalendarPlaces(bytes);
				places.addAll(resultList);
				adapter.setItems(places);

				list.onLoadMoreComplete();
				if (CalendarPlaceActivity.this.places.size() > 0)
					CalendarPlaceActivity.this.hideNoData();
				else
					CalendarPlaceActivity.this.showNoData(
							CalendarPlaceActivity.this.getString(R.string.no_conn), false);
				list.allLoaded();

				allLoaded = true;

				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}

				return true;
			}catch (FileNotFoundException e) {

				e.printStackTrace();
			}
		}
		return false;
	
	
	
	}

	/**
	 * The try keeps an exception from unregistering, such as the receiver not being registered,
	 * from skipping super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	/**
	 * Handles type 1, which carries a message, body, id, name and image timestamp, and type 3,
	 * which carries a message shown under a fixed header; any other type is ignored. Each path
	 * shows the banner with a fade-in and schedules its hide after 5000 ms. A type 1 click opens
	 * MainActivity with the id on large screens, otherwise PrivateConversationActivity.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			
				// Extras without a type read as 0 and match neither branch.
				int type = intent.getExtras().getInt("type");
			if(type == 1){
				
				final String newMessage = intent.getExtras().getString("message");

				final int personId = intent.getExtras().getInt(
						"id");

				final String personName = intent.getExtras().getString(
						"name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString(
						"body");
				// The banner views are looked up again on each broadcast from the activity's
				// current layout.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									 MainActivity.class);

							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}

					}
				});
				
				
				
				
					notifTitle.setText(newMessage);
					notifBody.setText(msgBody);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(
							context, R.anim.abc_fade_in));
					// Creating a NotificationHandler cancels the previous handler's pending hide,
					// so only the latest banner's 5000 ms timer runs.
					new NotificationHandler(notificationBtn).sendMessageDelayed(
							new Message(), 5000);
				
				
			}else if(type == 3){
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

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
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(
							context, R.anim.abc_fade_in));
					new NotificationHandler(notificationBtn).sendMessageDelayed(
							new Message(), 5000);
			}
				
				
				}
			
				
			
	};

	/**
	 * The most recent NotificationHandler; each new one clears this one's queue before replacing
	 * it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Any message it receives hides the view it was given. It is created in onReceive, which runs
	 * on the main thread, so the hide also runs there.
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
