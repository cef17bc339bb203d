/*
 * Hub for giving feedback in the category named by the "categoryId" extra, with three buttons
 * opening QuestionsActivity type 1, RatesActivity for the category, and QuestionsActivity type 2.
 * onCreate keeps the buttons unclickable behind a progress dialog while loadData fetches the
 * category's feedback. WebServiceCallback enables the buttons if the response parses into a
 * Feedback. Otherwise it tries a cached feedback.json, and it offers a retry dialog only when that
 * file does not exist or cannot be opened. The loading flag keeps retry taps from starting
 * overlapping requests. A broadcast receiver shows notification banners for several message types
 * and hides them after five seconds.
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
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackActivity extends SherlockActivity {

	/**
	 * Defaults to 0 when the extra is absent. It is used in the request URL and passed on to
	 * RatesActivity.
	 */
	int categoryId;
	Button overall, ratepanels, additional;
	private ProgressDialog progressDialog;

	/**
	 * Set by loadData and by the retry button, and cleared in onError. The retry click acts only
	 * while it is false, so repeated taps start just one request.
	 */
	private boolean loading = false;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation and theme are set before the layout is inflated by setContentView.
		categoryId = getIntent().getIntExtra("categoryId", 0);

		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_survey_question);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title comes from the "name" extra and is parsed as HTML, so entities and simple tags
		// render instead of appearing literally.
		getSupportActionBar().setTitle(Html.fromHtml(getIntent().getStringExtra("name")));

		// From API 33 the receiver is registered as not exported. Earlier versions accept only
		// senders holding the package's C2D_MESSAGE permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		overall = (Button) findViewById(R.id.ll_img_left);
		ratepanels = (Button) findViewById(R.id.element_conference_img_btn);
		ratepanels.setText(StringManager.getString(this, "rate_panels_sessions"));
		additional = (Button) findViewById(R.id.ll_arrow_right);

		overall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});

		ratepanels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, RatesActivity.class);
				intent.putExtra("categoryId", categoryId);
				startActivity(intent);
			}
		});

		additional.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});

		// setOnClickListener makes a view clickable, so disabling has to come after the listeners
		// are attached. The buttons stay inert until the feedback data is confirmed.
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);

		// The dialog is shown before the request starts. It is dismissed when a response parses,
		// when the offline file is read, or when the error dialog appears.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage("Getting data...");

		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Most recent banner handler; each new NotificationHandler cancels this one's pending hide
	 * before replacing it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Any message it receives sets the stored view to GONE. The constructor cancels the previous
	 * handler's delayed hide so that only the newest banner's timer runs.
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
	 * Handles "type" 1 (private message), 3 (news), 4 (one appointment) and 5 or 6 (calendar).
	 * Each type sets the banner's text and click target, fades the banner in and schedules its
	 * hide.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							// Passes on this activity's own "pos" extra, or -1 if it had none,
							// along with the sender id and notification type 1.
							intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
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

				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the captured broadcast intent when the
						// banner is tapped, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");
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

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Keeps the request URL so that a retry can reissue the same GET with a fresh callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Feedback feedback = parser.getFeedback(response);

			if (feedback != null) {
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);
				progressDialog.dismiss();

			} else {
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception exception) {

			// Clearing the flag first lets the retry button below start a new request.
			loading = false;
			// A cached feedback.json takes priority. The retry dialog appears only when
			// readOfflineState returns false, meaning the file is missing or could not be opened.
			if (!readOfflineState()) {

				if (exception instanceof Exception) {
					progressDialog.dismiss();
					final WarningDialog dialog = new WarningDialog(FeedbackActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.done));
					dialog.setInfoText(getString(R.string.good));
					dialog.setOkButtonText(getString(R.string.question_count_one));
					dialog.setCancelButtonText(getString(R.string.attendee));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the first tap while no request is running starts a new GET; the
							// dialog closes when it does.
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
	 * Builds the URL from the category. For example, categoryId 12 gives FEEDBACK_SERVICE + "/12".
	 * It marks a request as in flight before sending.
	 */
	private void loadData() {
		String url = NetworkUtils.FEEDBACK_SERVICE + "/" + categoryId;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Reads the whole cached file into memory in 1024-byte chunks. An IOException during the read
	 * is swallowed, so parsing runs on the bytes read so far. The method returns true whenever the
	 * file existed and opened, even if parsing fails and the buttons stay disabled. It returns
	 * false only when the file is absent or opening it throws.
	 */
	private boolean readOfflineState() {
		// se citeste din sistemul de fisiere
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/" + "feedback.json";

		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int readNum;
				byte[] buf = new byte[1024]; // can be any suitable size
				try {
					while ((readNum = fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				Feedback feedback = parser.getFeedback(bytes);

				// The buttons are enabled only for a parseable cache, but the dialog is dismissed
				// in both cases.
				if (feedback != null) {
					overall.setClickable(true);
					additional.setClickable(true);
					ratepanels.setClickable(true);
				}

				progressDialog.dismiss();
				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;

	}

}
