/*
 * Shows the live poll question for one conference session and lets the user vote on it. onCreate
 * reads the session id and name from the intent, registers a receiver for in-app message
 * broadcasts and calls getQuestion, which issues a GET for the session's poll. WebServiceCallback
 * rebuilds one button per answer and then schedules the same GET again after 3000 ms on
 * getQuestionHandler, so the question keeps refreshing until an error or onDestroy clears that
 * handler. Tapping an answer POSTs the answer and session ids, and WebServiceCallbackSend puts the
 * returned message in the no-data panel. Failures in either flow open a dialog whose OK button
 * retries.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionPollActivityV2 extends SherlockActivity {

	/**
	 * Read from the "id" intent extra, defaulting to -1 when absent, and sent both as the poll
	 * query parameter and with every vote.
	 */
	int sessionId;
	String sessionName;
	EditText search;
	ImageButton cancel;
	LayoutInflater inflater;
	int limit = 500;
	int type = 1;
	boolean loading = false, firstLoad = true;
	/**
	 * Shared by the loading flow and the voting flow; every response and error path dismisses it.
	 */
	private ProgressDialog progressDialog;

	LinearLayout questionAnswers;
	TextView questionText;
	/**
	 * Replaced on every getQuestion call and holds the pending delayed re-poll; onError and
	 * onDestroy clear it, which ends the refresh loop.
	 */
	Handler getQuestionHandler;
	/**
	 * Set first thing in onDestroy so that poll responses arriving afterwards return before
	 * touching views.
	 */
	boolean destroyed = false;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * The lookups only work after setContentView, so onCreate calls this after setting the layout
	 * and before any vote response can arrive.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * Shows the panel with the given text, with the image visible only when showImg is true.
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
		// Extra-large screens, as judged by Util.isIfXlarge, may rotate freely; all others are
		// locked to portrait before super.onCreate runs.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(com.facebook.R.layout.messenger_button_send_blue_large);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
		// broadcast; on older versions a sender must instead hold the package's C2D_MESSAGE
		// permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");

		progressDialog = new ProgressDialog(SessionPollActivityV2.this);
		questionAnswers = (LinearLayout) findViewById(R.id.feedback_stars1);
		questionText = (TextView) findViewById(R.id.event_info_sponsor_details_list);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_agenda);
		getSupportActionBar().setIcon(R.drawable.menu_agenda);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// The back-arrow icon and logo are set after initActionBar, replacing the menu_agenda
		// drawables set above.
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);

		initNoData();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
		// The first load shows the progress dialog; later refreshes come from the delayed runnable
		// and run without it.
		getQuestion(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		initGui();
		super.onResume();
	}

	private void initGui() {
		inflater = LayoutInflater.from(this);
	}

	/**
	 * Both the home arrow and the action_menu_divider item close the screen; every path returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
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
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	public void setType(int type) {
		this.type = type;

	}
	@Override
	protected void onDestroy() {
		// The try block swallows any exception from unregistering or clearing the handler, so
		// super.onDestroy still runs.
		destroyed = true;
		try {
			unregisterReceiver(mHandleMessageReceiver);
			getQuestionHandler.removeCallbacksAndMessages(null);

		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Receiving push messages
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Only "type" values 1 and 3 show a banner; any other value is ignored.
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");

			if (type == 1) {

				String newMessage = intent.getExtras().getString("message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						// On extra-large screens the tap returns to MainActivity with the person
						// id and clears the activities above it; otherwise it hides the banner and
						// opens the private conversation with the id, name and image timestamp.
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
				// The banner fades in, and a NotificationHandler hides it again 5000 ms later.
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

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

				// For type 3 the title is a fixed string resource and the message becomes the
				// body; a tap opens NewsActivity.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * The most recently created NotificationHandler, whose pending hide is the only one still
	 * live.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {

		View v;

		/**
		 * Cancelling the previous handler's pending hide keeps an older timer from cutting a new
		 * banner short: banners at 0 s and 3 s hide at 8 s, not at 5 s.
		 */
		public NotificationHandler(View v) {
			this.v = v;
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	};

	/**
	 * The message is set after show, on the dialog that is already showing; with sessionId 42 the
	 * request goes to GET_POLL_SERVICE + "?session_id=42".
	 */
	public void getQuestion(boolean showProgress) {
		if (showProgress) {
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.fill_out_your_profile2));
		}
		String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		getQuestionHandler = new Handler();

	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;

		}
		@Override
		public void onResponseReceived(byte[] response) {
			// The activity may already be gone when the request returns, so nothing is touched in
			// that case.
			if (destroyed) {
				return;
			}
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();

			if (parser.isValid(response)) {
				Log.d("QUESTION_RESPONSE", "ok");
				PollQuestion pollQuestion = parser.getPollQuestion(response);
				// A valid response without a parseable question goes to onError, which skips the
				// rescheduling below and so ends the loop.
				if (pollQuestion == null) {
					onError(new WebServiceClient.WebServiceException("response error", false));
					return;
				} else {
					// Clearing first makes every refresh replace the previous answer buttons
					// instead of appending to them.
					questionAnswers.removeAllViews();
					questionText.setText(pollQuestion.question);

					for (final PollQuestion.PollAnswer pa : pollQuestion.answers) {
						Button b = new Button(SessionPollActivityV2.this);
						b.setBackgroundResource(R.drawable.notification_bar_white);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18);

						// The minimum height is 48 dp and the margins are 10 dp on each side, both
						// converted to pixels for this display.
						b.setMinHeight((int) Calculation.convertDpToPixel(48, SessionPollActivityV2.this));

						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The callback keeps the URL and the answer id so that a failed
								// vote can be resent unchanged from the error dialog.
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.send));
								String url = NetworkUtils.POLL_SERVICE;
								Map<String, String> params = new HashMap<>();
								params.put("answer", String.valueOf(pa.id));
								params.put("session", String.valueOf(sessionId));
								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, pa.id));
							}
						});
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						int dp10 = (int) Calculation.convertDpToPixel(10, SessionPollActivityV2.this);
						lp.setMargins(dp10, dp10, dp10, dp10);
						questionAnswers.addView(b, lp);

					}

				}

				// Poll the question again after a short delay
				getQuestionHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// Each valid response schedules one more request 3000 ms later, so the
						// question refreshes about every 3 s plus request time, with no progress
						// dialog.
						String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;
						loading = true;
						WebServiceClient.doGet(url, new WebServiceCallback(url));

					}
				}, 3000);

			} else {
				onError(new WebServiceClient.WebServiceException("question not received", false));
				return;
			}

		}
		@Override
		public void onError(Exception exception) {
			// Pending refreshes are removed here, and the loop resumes only when OK calls
			// getQuestion(false).
			progressDialog.dismiss();
			getQuestionHandler.removeCallbacksAndMessages(null);
			final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getQuestion(false);
				}
			});

		}
	}

	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		/**
		 * The answer id, reused by the retry in onError.
		 */
		int vote;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			progressDialog.dismiss();

			// The server's result message goes into the no-data panel with its image hidden; a
			// missing message is routed to onError.
			if (parser.isValid(response)) {
				String msg = parser.getPollResult(response);
				if (msg == null) {
					onError(new WebServiceClient.WebServiceException("response error", false));
					return;
				} else {
					showNoData(msg, false);
				}
			} else {
				onError(new WebServiceClient.WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The retry posts the same answer and session ids with a fresh callback
						// and then closes the dialog.
						progressDialog.show();
						Map<String, String> params = new HashMap<>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote));
						dialog.dismiss();

					}
				});

			}
		}

	}
}
