/*
 * Shows one event category's buttons, identified by the "categoryId" extra, and fetches that
 * category's info from a web service through loadData and WebServiceCallback. While the request is
 * pending, a progress dialog is shown and the data-dependent buttons stay unclickable. A parsed
 * response enables them and rewires the speakers and directions buttons. On failure,
 * readOfflineState tries a cached JSON file, and only if that also fails does a retry dialog
 * appear. A broadcast receiver shows a banner for in-app notifications, and NotificationHandler
 * hides the banner after five seconds, cancelling the previous banner's pending hide.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EventInfoCategoryActivity extends SherlockActivity {
	/**
	 * Both the home arrow and the divider item close the activity. Returning false even when
	 * handled lets normal menu processing continue.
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

	/**
	 * Shown in onCreate before the first request, dismissed on success or error, and shown again
	 * when the user retries.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set before each request and cleared in onError; the retry button checks it so repeated taps
	 * start only one request.
	 */
	private boolean loading = false;
	private boolean imageLoaded = false;
	private int mainSponsorId = -1;
	private FrameLayout mainSponsorLayout;
	private ImageButton avatar;
	private ImageButton mainSponsor;
	private int imgWidth = -1;
	private int imgHeight = -1;

	private boolean aboutLoaded = false;

	int selected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; every other device is locked to portrait.
		if (Util.isIfXlarge())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		ActionBarUtil.setTheme();
		this.setTheme( ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// From API 33, a runtime receiver must declare whether it is exported, and
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions instead
		// require senders to hold the package's C2D_MESSAGE permission. Either way, the receiver
		// is unregistered in onDestroy.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, com.facebook.R.drawable.messenger_button_send_round_shadow);
		aboutLoaded = false;
		// Requires an extras bundle, since getExtras() returns null without one. If the key is
		// missing, the id becomes 0. The id also selects the stored title, which is parsed as
		// HTML.
		categoryId = getIntent().getExtras().getInt("categoryId");
		getSupportActionBar().setTitle(Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_" + categoryId)));
		avatar = (ImageButton) findViewById(R.id.element_private_conversation_avatar);
		mainSponsor = (ImageButton) findViewById(R.id.element_private_conversation_arrow);
		mainSponsorLayout = (FrameLayout) findViewById(R.id.directions_info_www_header);

		if(mainSponsorId > 0){
			mainSponsor.setClickable(true);
			mainSponsor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("SRUTU", "TUTU3");
						Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSponsorDetailsActivity.class);
						intent.putExtra("sponsor_id", mainSponsorId);
						startActivity(intent);

					}
				});
		}
		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_compose_dark), 5));
		// The sponsor button starts disabled and unclickable.
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);
		about = (Button) findViewById(R.id.element_private_conversation_time);
		about.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoAboutActivity.class);
					startActivity(intent);
				}
			});
		directions = (Button) findViewById(R.id.element_private_conversation_message);
		directions.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
					startActivity(intent);

				}
			});
		contacts = (Button) findViewById(R.id.ll_img_right);
		contacts.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoContactsActivity.class);
					startActivity(intent);
				}
			});
		floorplan = (Button) findViewById(R.id.element_question_name);
		floorplan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventInfoCategoryActivity.this, ImagePinchActivity.class);
					startActivity(intent);
				}
			});

		// The speakers button does nothing until the fetched data supplies a speaker list;
		// onResponseReceived or readOfflineState then replaces this listener.
		sponsors = (Button) findViewById(R.id.element_question_avatar_and_text);
		sponsors.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		// setOnClickListener makes a view clickable, so these calls must come after the listeners
		// are attached. The floorplan button is not included, so it works before any data arrives.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		mainSponsor.setClickable(false);
		// The dialog is shown before loadData so it is already visible while the request is
		// pending; setting the message afterwards updates the showing dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the directions button is hidden while Play services is
		// unavailable and reappears once it becomes available.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
			directions.setVisibility(View.GONE);
		} else {
			directions.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the URL by appending the id to the service base, so category 7 requests
	 * EVENT_CATEGORY_SERVICE + "7". The callback keeps that URL so a retry repeats the same
	 * request.
	 */
	private void loadData() {
		String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Handles one request. The URL is stored so the retry button in onError can issue the same
	 * request again with a new callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The parser also takes the category id as a string. A null result is routed to
			// onError, so a bad response and a network failure follow the same offline-then-retry
			// path.
			final EventInfo eventInfo = parser.getEventInfo(response, "" + categoryId);
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				mainSponsor.setClickable(true);
				// Replaces the no-op speakers listener from onCreate with one that passes the
				// fetched speaker list.
				sponsors.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSpeakersActivity.class);
							intent.putExtra("list", eventInfo.getSpeakers());
							startActivity(intent);
						}
					});
				// A single place opens that place's details by its id, several places open the
				// map, and zero places keep the map listener set in onCreate.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoPlaceActivity.class);
								intent.putExtra("place_id", eventInfo.getPlaces().get(0).getId());
								startActivity(intent);
							}
						});
				} else if (eventInfo.getPlaces().size() > 1) {
					directions.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
								startActivity(intent);
							}
						});

				}
				// Dismissed only after the buttons are enabled, so the UI is ready when the dialog
				// disappears.
				progressDialog.dismiss();
			} else {
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception exception) {
			// Clearing the flag allows a retry. The cached file is tried first, and the warning
			// dialog appears only when no cached data could be parsed.
			loading = false;
			progressDialog.dismiss();
			if (!readOfflineState()) {
				if (exception instanceof Exception) {
					// A dialog whose OK button retries the request and whose cancel button just
					// closes it.
					final WarningDialog dialog = new WarningDialog(EventInfoCategoryActivity.this, getString(R.string.done), true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Ignores taps while a retry is running. Each attempt gets a new
								// callback for the same URL, and the dialog closes once the
								// request is sent.
								if (!loading) {
									loading = true;
									progressDialog.show();
									WebServiceClient.doGet(url, new WebServiceCallback(url));
									dialog.dismiss();
								}
							}
						});
				}
			}
		}
	}

	/**
	 * Reads a cached copy from the app's content directory, for example ".../eventinfo7.json" for
	 * category 7. Returns true only when the file exists and parses to a non-null EventInfo. A
	 * missing file or null parse returns false. Unlike the online path, this leaves the directions
	 * button on its initial map listener.
	 */
	private boolean readOfflineState() {

		String path = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + categoryId + ".json";
		File f = new File(path);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The file is read into memory in 1 KB chunks.
				byte[] buf = new byte[1024];
				try {
					// read returns -1 at end of stream, so a 2500-byte file is read as 1024, 1024
					// and 452 bytes.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				} finally {
					// The stream is closed in finally, even if a read fails; whatever was read
					// before the failure is still parsed.
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				final EventInfo eventInfo = parser.getEventInfo(bytes, "" + categoryId);
				if (eventInfo != null) {
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					mainSponsor.setClickable(true);
					sponsors.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSpeakersActivity.class);
								intent.putExtra("list", eventInfo.getSpeakers());
								startActivity(intent);
							}
						});
					// Returns true without dismissing anything, because onError dismissed the
					// progress dialog before calling this method.
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private Resources res;
	private Bitmap placeholder;

	private Button about;
	private Button directions;
	private Button contacts;
	private Button floorplan;
	private Button sponsors;
	int categoryId;

	/**
	 * Picks the banner from the "type" extra: 1 is a private message, 3 news, 4 an appointment,
	 * and 5 or 6 the calendar; any other type is ignored. Each branch fills the banner's title and
	 * body, sets where a tap leads, fades the banner in and schedules it to hide after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			// Assumes every broadcast carries an extras bundle.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				// The sender's id, name and image timestamp are captured for the tap handler
				// below.
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// On extra-large screens, the tap goes to MainActivity with the
							// notification id and type, clearing activities above it. Otherwise,
							// it opens the conversation directly and hides the banner first.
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
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				// Creating the handler cancels any hide still pending from an earlier banner, so a
				// banner shown quickly after another still stays visible for the full 5 seconds.
				NotificationHandler messageHandler = new NotificationHandler(notificationBtn);
				Message message = new Message();
				messageHandler.sendMessageDelayed(message, 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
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
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				NotificationHandler messageHandler = new NotificationHandler(notificationBtn);
				Message message = new Message();
				messageHandler.sendMessageDelayed(message, 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);

				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
							// Reads "invId" from the broadcast intent captured by the receiver,
							// not from the new intent being built here.
							intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
							intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAppointment);
						}
					});
				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				NotificationHandler messageHandler = new NotificationHandler(notificationBtn);
				Message message = new Message();
				messageHandler.sendMessageDelayed(message, 5000);
			}else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message");
				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
							// The calendar screen receives its title as an extra.
							notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						}
					});
					notifTitle.setText(context.getResources().getString(R.string.add_meeting));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
					NotificationHandler messageHandler = new NotificationHandler(notificationBtn);
					Message message = new Message();
					messageHandler.sendMessageDelayed(message, 5000);
			}
		}
	};

	/**
	 * Exceptions are swallowed so that a failed unregister, such as for a receiver that is not
	 * registered, cannot stop super.onDestroy from running.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	// Hides the given view once a message is delivered.
	private NotificationHandler hideHandler;

	/**
	 * Binds to the looper of the thread that creates it, which for the receiver's onReceive is the
	 * main thread. Each new instance clears the previous instance's queued messages and takes its
	 * place in hideHandler, so only the newest banner's timer stays pending.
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
			// Any delivered message hides the view; the message's contents are ignored.
			v.setVisibility(View.GONE);
		}
	}

}
