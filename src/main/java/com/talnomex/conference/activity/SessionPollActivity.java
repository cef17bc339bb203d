/*
 * Shows the current poll question for one conference session, lets the user vote on it, and shows
 * in-app banners pushed by broadcast. onCreate reads the session id and name from the intent,
 * registers the banner receiver, and calls getQuestion, whose WebServiceCallback rebuilds one
 * button per answer and schedules the next fetch on getQuestionHandler, so fetching repeats until
 * an error or onDestroy clears that handler. Tapping an answer posts the vote through
 * WebServiceCallbackSend, which puts the result text in the no-data area. The shared sending flag
 * stops fetch responses from closing the progress dialog while a vote is in flight, and destroyed
 * stops fetch callbacks after teardown.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.WebServiceException;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.PollQuestion.PollAnswer;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionPollActivity extends SherlockActivity{

	private LinearLayout noDataLL;

	private View noDataImg;

	private TextView noDataText;

	Handler getQuestionHandler;

	int limit = 500;
	int type = 1;	
	
	boolean loading = false;
	boolean firstLoad = true;
	/**
	 * True from an answer tap or vote retry until the vote's response or error arrives; while set,
	 * fetch callbacks leave the progress dialog open.
	 */
	boolean sending = false;
	/**
	 * Set at the start of onDestroy and checked first by both fetch callbacks, so late responses
	 * touch no views and schedule no further fetch.
	 */
	boolean destroyed = false;

	int sessionId;
	String sessionName;

	ImageButton cancel;
	EditText search;
	
	LinearLayout questionAnswers;
	LayoutInflater inflater;
	
	TextView questionText;

	private ProgressDialog progressDialog;

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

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
		// Extra-large screens may rotate freely; all other screens are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is applied before super.onCreate and setContentView so the views inflated from
		// the layout pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(com.facebook.R.layout.messenger_button_send_blue_large);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// From API 33 the receiver flag is passed, and RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app. Below that, only senders holding this package's C2D_MESSAGE
		// permission can reach the receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Falls back to -1 when the intent has no id; the value is sent as-is in both the fetch
		// query and the vote.
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		progressDialog = new ProgressDialog(this);
		
		questionAnswers = (LinearLayout) findViewById(R.id.feedback_stars1);
		questionText = (TextView) findViewById(R.id.event_info_sponsor_details_list);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(sessionName);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setLogo(R.drawable.menu_agenda);
        getSupportActionBar().setIcon(R.drawable.menu_agenda);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());

        // Set after initActionBar, so these arrow images replace any icon or logo it applied.
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		initNoData();
        
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
		
		// The first fetch shows the progress dialog and starts the repeating fetch chain.
		this.getQuestion(true);
		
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the up arrow and the action_menu_divider item close the screen; the method returns
		// false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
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

	@Override
	public void onBackPressed() {

		finish();
		super.onBackPressed();
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Handles two banner kinds from the DISPLAY_MESSAGE broadcast: type 1 for a private message
	 * with sender details, type 3 for news. Any other type is ignored.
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
						"timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens the tap goes to MainActivity with the sender id
						// and clears the stack above it. Elsewhere it opens the private
						// conversation with id, name and image timestamp, hiding the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP);

							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(
									context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id",
									personId);
							notificationIntent.putExtra(
									"name", personName);
							notificationIntent.putExtra(
									"image_timestamp",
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
				NotificationHandler notification = new NotificationHandler(
						notificationBtn);
				// Hides the banner after 5 * 1000 = 5000 ms. A new handler cancels the hide still
				// pending from an earlier banner.
				notification.sendMessageDelayed(new Message(), 5 * 1000);

			} else if (type == 3) {

				// Type 3 uses a fixed title string and the message as body; tapping opens
				// NewsActivity.
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context
						.getResources().getString(
								R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in));
				NotificationHandler notification = new NotificationHandler(
						notificationBtn);
				notification.sendMessageDelayed(new Message(), 5 * 1000);
			}
		}
	};

	/**
	 * The newest banner hider, kept so the next banner can cancel its pending hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Example: banner A at 0 s and banner B at 3 s. Clearing A's queue stops A's timer
			// from hiding B at 5 s, so B stays until 8 s.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message hides the banner view this handler was built for.
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Clearing the handler's queue ends the 3-second fetch chain. Any exception here is
		// swallowed so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			getQuestionHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	public void getQuestion(boolean showProgress) {

		if (showProgress) {
			progressDialog.show();
			progressDialog
					.setMessage(getString(R.string.fill_out_your_profile2));
		}

		// For session 42 this is GET_POLL_SERVICE followed by "?session_id=42".
		String url = NetworkUtils.GET_POLL_SERVICE  + "?session_id=" + sessionId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		// Each call installs a fresh Handler, which the response callback uses to schedule the
		// next fetch and which onError and onDestroy clear.
		getQuestionHandler = new Handler();
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (destroyed) {
				return;
			}
			JSonParser parser = new JSonParser();

			// Dismissed before the response is checked, unless a vote is sending, so the dialog
			// closes on every outcome, including the error paths below.
			if (!sending) {
				progressDialog.dismiss();
			}
			if (parser.isValid(response)) {
				Log.d("QUESTION_RESPONSE", "ok");

				PollQuestion pollQuestion = parser.getPollQuestion(response);
				// A valid response with no parsable question goes to onError, which stops fetching
				// and offers a retry.
				if (pollQuestion == null) {
					onError(new WebServiceException("response error", false));
					return;
				} else {
				
					// The answer list is rebuilt on every fetch, so a changed question or answer
					// set replaces the old buttons.
					questionAnswers.removeAllViews();
				
					questionText.setText(pollQuestion.question);
				
					for(final PollAnswer pa : pollQuestion.answers){
					
						Button b = new Button(SessionPollActivity.this);
						b.setBackgroundResource(R.drawable.notification_bar_white);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18);
						// Buttons are at least 48 dp tall and get a 10 dp margin on every side,
						// converted to pixels for this screen.
						b.setMinHeight((int) Calculation.convertDpToPixel(48, SessionPollActivity.this));
						b.setOnClickListener(new OnClickListener() {
						
							@Override
							public void onClick(View v) {
								// Set before the post so fetch responses arriving meanwhile do not
								// close the "send" dialog.
								sending = true;
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.send));

								String url = NetworkUtils.POLL_SERVICE;
								Map<String, String> params = new HashMap<String, String>();
								// The POST body carries the chosen answer id and the session id,
								// both as decimal strings.
								params.put("answer", String.valueOf(pa.id));
								params.put("session", String.valueOf(sessionId));

								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, pa.id));
							
							}
						});
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						int dp10 = (int) Calculation.convertDpToPixel(10, SessionPollActivity.this);
						lp.setMargins(dp10, dp10, dp10, dp10);
						questionAnswers.addView(b, lp);
					}
				}
				
				// Poll the question again after 3 seconds
				getQuestionHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Each scheduled fetch gets a new WebServiceCallback whose valid response
						// schedules the next one. This repeats every 3 s until onError or
						// onDestroy clears getQuestionHandler.
						String url = NetworkUtils.GET_POLL_SERVICE  + "?session_id=" + sessionId;
						loading = true;
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						
					}
				}, 3000);
				
						
			} else {
				onError(new WebServiceException("question not received", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (destroyed) {
				return;
			}
			if (!sending) {
				progressDialog.dismiss();
			}
			// Cancels any pending fetch, so the chain stays stopped until the user retries.
			getQuestionHandler.removeCallbacksAndMessages(null);
			
			final WarningDialog dialog = new WarningDialog(SessionPollActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.done));
			dialog.setInfoText(getString(R.string.good));
			dialog.setOkButtonText(getString(R.string.question_count_one));
			dialog.setCancelButtonText(getString(R.string.attendee));
			dialog.setOkButtonOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Restarts the chain without the progress dialog; getQuestion also replaces
					// getQuestionHandler.
					getQuestion(false);
					
				}
			});
			
		}
	}
	
	/**
	 * Keeps the url and answer id so a failed vote can be resent unchanged.
	 */
	private class WebServiceCallbackSend implements
	WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int vote;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// Cleared before parsing, so later fetch responses may close the dialog again whether
			// or not the vote succeeded.
			sending = false;
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				String msg = parser.getPollResult(response);
				if (msg == null) {
					onError(new WebServiceException("response error", false));
					return;
				}
				
				// The server's result text is shown without the image.
				showNoData(msg, false);
				
			} else {
				onError(new WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			// The check passes for any non-null exception; a null argument leaves sending and the
			// dialog as they are.
			if (exception instanceof Exception) {
				sending = false;
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(SessionPollActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Resends the same answer to the same url with a new callback, then closes
						// the error dialog.
						sending = true;
						progressDialog.show();
						
						Map<String, String> params = new HashMap<String, String>();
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
