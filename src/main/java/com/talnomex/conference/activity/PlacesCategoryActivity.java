/*
 * Shows the places in one category, taking the category id and name from the launching intent's
 * extras. onCreate sets the title, and initGui requests the category's places from the web
 * service. On a valid response the callback stores the parsed list in lastCategoryPlaces, and
 * setPlacesCategoryFragment then builds a map tab and a list tab, or a no-data fragment if the
 * list is empty. If the request fails while nothing has loaded, the callback falls back to a
 * cached JSON file; if that file is missing, it shows a dialog whose OK button repeats the
 * request, with the loading flag stopping overlapping retries. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows an in-app banner for several message types, and
 * NotificationHandler hides that banner five seconds after the latest message.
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
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesMapFragment.PlacesMapCommunicationInterface;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PlacesCategoryListFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PlacesCategoryActivity extends SherlockFragmentActivity {

	/**
	 * Set true when a retry request starts and false once places are loaded or the error fallback
	 * runs; the retry button checks it so repeated taps start only one request.
	 */
	boolean loading = false;
	/**
	 * Starts empty and is never left null after a load, because a null parse result is replaced by
	 * an empty list. Both tab fragments get this same list, and its size decides between tabs and
	 * the no-data fragment and whether an error falls back to the cache.
	 */
	ArrayList<Place> lastCategoryPlaces = new ArrayList<Place>();;
	/**
	 * Read from the "category_id" extra in onCreate; the URL and the cache file name are built
	 * from it.
	 */
	int categoryId;
	String categoryName;

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * The home button and R.id.action_menu_divider both close the activity; other items are
	 * ignored.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Respond to the action bar's Up/Home button

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_menu_divider:
			this.finish();
			break;

		default:

			break;
		}
		return false;
	}

	/**
	 * The theme and the no-title window feature are set before super.onCreate and setContentView,
	 * because a window feature cannot be requested after content is set. Extra-large screens get a
	 * dialog theme and free orientation; other screens are locked to portrait.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_marker);

		// The action bar styling and up arrow apply only to screens that are not extra-large.
		if (!Util.isIfXlarge()) {

			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		} // not for tablet
		// The launching intent must carry extras; getExtras() returning null would throw here.
		categoryId = getIntent().getExtras().getInt("category_id");
		categoryName = getIntent().getExtras().getString("category_name");
		getSupportActionBar().setTitle(categoryName);
		initGui();

		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// this app reach it. Older versions instead require senders to hold the package's
		// C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Places category view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session, which onStop ends, so each visible period is counted once.
		FlurryAgent.onStartSession(PlacesCategoryActivity.this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(PlacesCategoryActivity.this);
	}

	/**
	 * The listener passed here reaches the map and list fragments; when a place is chosen, it
	 * opens PlaceActivity with the place as the "place" extra.
	 */
	private void initGui() {

		initPlacesCategoryMapListTabs(categoryId, new PlacesMapCommunicationInterface() {

			@Override
			public void onPlaceChosen(Place place) {

				Intent intent = new Intent(PlacesCategoryActivity.this, PlaceActivity.class);
				intent.putExtra("place", place);
				startActivity(intent);

			}
		});

	}

	/**
	 * For category 7 the URL is PLACES_CATEGORY_SERVICE followed by "?category_id=7". Results come
	 * back through the callback, which keeps the URL and id for a retry.
	 */
	public void initPlacesCategoryMapListTabs(int categoryId, final PlacesMapCommunicationInterface lPlacesMapComm) {
		String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id=" + categoryId;

		WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(url, categoryId, lPlacesMapComm));

	}

	/**
	 * Reads the cached response from the content directory, for example placescategory7.json for
	 * category 7, parses it with the parser used for live responses, and shows the result. Returns
	 * true once the file has been read; returns false if the file is absent or cannot be opened,
	 * so the caller offers a retry.
	 */
	private boolean readPlacesCategoryOfflineState(int categoryId, PlacesMapCommunicationInterface lPlacesMapComm) {

		String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + "placescategory" + categoryId + ".json";

		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1 at end of file.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						// Writes len bytes from the
						// specified byte array
						// starting at offset off to
						// this byte array output
						// stream.
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(bytes, categoryId);
				lastCategoryPlaces = resultList;
				if (lastCategoryPlaces == null) {
					lastCategoryPlaces = new ArrayList<Place>();
				}

				loading = false;
				setPlacesCategoryFragment(lPlacesMapComm);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * A non-empty list gets two tabs; an empty list gets a NoDataFragment with the no_conn text.
	 * All existing tabs are removed first, so a second load, such as one after a retry, does not
	 * add duplicate tabs.
	 */
	private void setPlacesCategoryFragment(final PlacesMapCommunicationInterface lPlacesMapComm) {

		if (lastCategoryPlaces.size() > 0) {
			ActionBar ab = getSupportActionBar();
			ab.removeAllTabs();
			TabListener listener = new TabListener() {

				@Override
				public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {

				}

				@Override
				public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
					// The tab is told apart by its text: the tab labelled R.string.loading_ gets a
					// new map fragment and any other tab a new list fragment, each time it is
					// selected.
					if (tab.getText().equals(getResources().getString(R.string.loading_))) {
						PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
						mapFragment.setData(lastCategoryPlaces);
						mapFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.event_info_about_layout, mapFragment);
					} else {
						PlacesCategoryListFragment listFragment = new PlacesCategoryListFragment();
						listFragment.setData(lastCategoryPlaces);
						listFragment.setCommInterface(lPlacesMapComm);

						ft.replace(R.id.event_info_about_layout, listFragment);
					}

				}

				@Override
				public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {

				}
			};
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			Tab mapTab = ab.newTab();
			mapTab.setText(R.string.loading_);
			mapTab.setTabListener(listener);

			Tab listTab = ab.newTab();
			listTab.setText(R.string.internet_connection_error_first);
			listTab.setTabListener(listener);
			// The list tab is added as selected, which fires onTabSelected and puts the list
			// fragment in the container first; the map tab starts unselected.
			ab.addTab(mapTab, false);
			ab.addTab(listTab, true);
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText(getString(R.string.no_conn));
			ft.replace(R.id.event_info_about_layout, noDataFrag);
			ft.commit();
		}
	}

	/**
	 * Keeps the URL, category id and listener so a retry can build an identical callback. Each
	 * instance makes its own progress dialog but does not show it; only the retry path shows it.
	 */
	private class GetPlacesCategoryWebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int categoryId;
		PlacesMapCommunicationInterface lPlacesMapComm;
		private ProgressDialog progressDialog;

		public GetPlacesCategoryWebServiceCallback(String url, int categoryId, PlacesMapCommunicationInterface lPlacesMapComm) {
			this.url = url;
			this.categoryId = categoryId;
			this.lPlacesMapComm = lPlacesMapComm;
			progressDialog = new ProgressDialog(PlacesCategoryActivity.this);
			progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// The first request never shows its dialog, so the dialog is dismissed only when it is
			// showing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			JSonParser parser = new JSonParser();
			// On a valid response the list is replaced and the tabs rebuilt; otherwise only a
			// toast with the parsed error message appears, and the places already shown stay as
			// they are.
			if (parser.isValid(response)) {
				ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(response, categoryId);
				lastCategoryPlaces = resultList;
				if (lastCategoryPlaces == null) {
					lastCategoryPlaces = new ArrayList<Place>();
				}
				loading = false;
				setPlacesCategoryFragment(lPlacesMapComm);

			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(PlacesCategoryActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			// Reacts only when no places have loaded yet; once a list is shown, a later error is
			// only logged.
			if (exception instanceof Exception && lastCategoryPlaces.size() == 0) {
				loading = false;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					System.err.println("progress dismiss");
				}

				// Fall back to the cached file; offer a retry only if that is unavailable
				if (!readPlacesCategoryOfflineState(categoryId, lPlacesMapComm)) {

					// The dialog is shown before its title, text and button labels are set.
					final WarningDialog dialog = new WarningDialog(PlacesCategoryActivity.this, "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The flag is set before the request starts, so further taps before a
							// result arrives do nothing, and the dialog closes only when a retry
							// actually starts.
							if (!loading) {
								loading = true;
								// A fresh callback gets its own progress dialog, which is shown
								// here, unlike on the first request.
								GetPlacesCategoryWebServiceCallback retryCallback = new GetPlacesCategoryWebServiceCallback(url, categoryId, lPlacesMapComm);
								retryCallback.progressDialog.show();
								WebServiceClient.doGet(url, retryCallback);
								dialog.dismiss();
							}

						}
					});

				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The exception is swallowed because unregisterReceiver throws if the receiver is not
		// registered, for example when onCreate stopped before registering it.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();

	}

	/**
	 * Branches on the "type" extra: types 1, 3, 4, 5 and 6 each fill the banner's title and body,
	 * set where a tap leads, fade the banner in and schedule it to hide after 5000 ms. Other types
	 * are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			// The message becomes the title. A tap opens MainActivity with the notification id on
			// extra-large screens; otherwise it hides the banner and opens
			// PrivateConversationActivity with the sender's id, name and image timestamp.
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);

				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (com.jalvito.util.Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							final Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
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

				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);

				notificationBtn.startAnimation(animation);

				// Creating the handler cancels any hide still pending from an earlier banner, so
				// the banner stays visible for five seconds after the latest broadcast.
				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}
			// A fixed title string is used; a tap hides the banner and opens NewsActivity.
			if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);

				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});

				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));

				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);

				notificationBtn.startAnimation(animation);

				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}
			if (type == 4) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);

				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}

				});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);

				notificationBtn.startAnimation(animation1);

				NotificationHandler mHandler1 = new NotificationHandler(notificationBtn);
				mHandler1.sendMessageDelayed(new Message(), 5000);
			}
			// Both types share a banner that opens the calendar pager, titled with the add_meeting
			// string.
			if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				final TextView notifTitle = (TextView) findViewById(R.id.scrollView1);

				final TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						final Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);

						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(notificationIntent);

					}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.abc_fade_in);

				notificationBtn.startAnimation(animation2);

				NotificationHandler mHandler2 = new NotificationHandler(notificationBtn);
				mHandler2.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * The most recently created NotificationHandler; the next one created clears its pending
	 * messages.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Each instance hides one view when its delayed message arrives; its constructor cancels the
	 * previous handler's pending message and registers itself as the current one.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			super();
			this.v = v;
			// Removing the previous handler's messages keeps an older timer from hiding a banner
			// that has just been shown again.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;

		}

		@Override
		public void handleMessage(Message msg) {

			// The banner is hidden rather than removed, so the next broadcast can show it again.
			v.setVisibility(View.GONE);
		}
	}

}
