/*
 * Edits the profile description held in the static field EditProfileActivity.description. The text
 * is loaded into an EditText on start and written back when the user saves, after which the screen
 * finishes. On large screens the screen is a dialog-themed window with its own exit and send
 * buttons. On other devices it uses the action bar and registers a broadcast receiver that shows
 * an in-app banner for chat messages, news and appointment notifications. A NotificationHandler
 * hides each banner after five seconds, and only the newest handler's timer is kept. A
 * WebServiceCallback handles replies to a question post to the session service and can retry that
 * post.
 */
package com.talnomex.conference.activity;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class EditDescriptionActivity extends SherlockActivity {

	/**
	 * The text field shared by initGui, saveData and every path that hides the keyboard.
	 */
	EditText question;
	private ProgressDialog progressDialog;
	/**
	 * Session id from the "id" extra, -1 if absent; used to build the question URL in the retry
	 * path.
	 */
	int sessionId;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Branches on the "type" extra: 1 opens a private conversation, 3 news, 4 an
			// appointment, and 5 or 6 the calendar. Any other type leaves the banner untouched.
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

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// On large screens the banner opens MainActivity with
						// FLAG_ACTIVITY_CLEAR_TOP, passing the sender id as id_notification.
						// Otherwise it hides the banner and opens the conversation screen
						// directly.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				// For this type the title is the message text and the body is the "body" extra;
				// the other types use a fixed string title and put the message in the body.
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation slideUpAnimation = AnimationUtils.loadAnimation(
						context, R.anim.abc_fade_in);

				notificationBtn.startAnimation(slideUpAnimation);

				// Creating the handler cancels the previous banner's pending hide. For example,
				// with banners arriving at 0 s and 3 s, the first timer is dropped, so the banner
				// disappears at 8 s rather than 5 s.
				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) { // News feed
				String newMessage = intent.getExtras().getString("message");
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

				notifTitle.setText(context.getResources().getString(
						R.string.minutes_ago));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation slideUpAnimation = AnimationUtils.loadAnimation(
						context,
						R.anim.abc_fade_in);

				notificationBtn.startAnimation(slideUpAnimation);

				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) { // an appointment received
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast's "invId" extra when the
						// banner is clicked, not when it arrives.
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation slideUpAnimation = AnimationUtils.loadAnimation(
						context,
						R.anim.abc_fade_in);

				notificationBtn.startAnimation(slideUpAnimation);

				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.add_meeting));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation slideUpAnimation = AnimationUtils.loadAnimation(
						context,
						R.anim.abc_fade_in);

				notificationBtn.startAnimation(slideUpAnimation);

				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * The handler whose hide message is currently pending; each new NotificationHandler replaces
	 * it.
	 */
	private NotificationHandler hideHandler;

	/**
	 * Bound to the looper of the thread that constructs it, which for onReceive is the main
	 * thread, so handleMessage may change the view.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Clearing the previous handler's queue keeps an older timer from hiding a newer
			// banner early.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only hides the banner; its click listener and texts stay until the next broadcast
			// replaces them.
			v.setVisibility(View.GONE);
		}

	}

	public void onCreate(Bundle savedInstanceState) {

		// The theme and the no-title feature must be set before super.onCreate and setContentView,
		// so the screen-size check comes first.
		if (Util.isIfXlarge()) {
			setTheme(com.talnomex.wifinow.R.style.CustomHoloDialog);
			// long overload of SherlockActivity
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_media_action);

		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.jalvito_menu));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.crop_image_save);

			// The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps other apps from
			// delivering to this receiver; on older versions the sender must instead hold the
			// package's C2D_MESSAGE permission.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.talnomex.conference.DISPLAY_MESSAGE"),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
			}

			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
			getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		} else {

			// Large screens have no action bar, so exit and send are plain buttons that do what
			// the home and save menu items do on phones.
			ImageButton exit = (ImageButton) findViewById(R.id.always);
			exit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
					finish();

				}
			});

			Button send = (Button) findViewById(R.id.collapseActionView);
			send.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					saveData();
				}
			});
		}

		// Read before initGui; the value matters only for the question URL in WebServiceCallback.
		sessionId = getIntent().getIntExtra("id", -1);
		initGui();
		
		// Logs the analytics page view and event once per creation.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Send question view");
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);

		return super.onCreateOptionsMenu(menu);

	}

	private void initGui() {
		// The field starts with whatever EditProfileActivity.description holds; saveData writes it
		// back there.
		question = (EditText) findViewById(R.id.feedback_rate_layout);
		question.requestFocus();
		// Waits 200 ms so the keyboard request runs after the field has taken focus in a shown
		// window.
		question.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(question, 0);
			}
		}, 200);

		question.setText(EditProfileActivity.description);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home and the divider item both hide the keyboard and finish, leaving the description
			// unchanged.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;

		case R.id.action_menu_divider:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;

		// On phones, saving comes from this menu item; on large screens it comes from the send
		// button.
		case R.id.action_mode_bar:
				saveData();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen without calling saveData, so edits are dropped.
		finish();
		super.onBackPressed();
	}

	private void saveData() {
		// No request is sent here. The text goes straight into the static field and the screen
		// closes, so the edit reaches other code only through that field.
		EditProfileActivity.description = question.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			// On large screens the receiver is never registered, so unregistering throws; the
			// empty catch lets onDestroy continue either way.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Handles replies to a question post: success hides the keyboard and closes the screen, and an
	 * error reported by the server is shown as a toast.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			progressDialog.dismiss();

			if (parser.isValid(response)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(EditDescriptionActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {
			
			// Any failure opens a retry dialog; its OK button reposts the question text as
			// "message" to the session's questions URL built from sessionId.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditDescriptionActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						
						// For example, with sessionId 42 the URL is SESSION_SERVICE followed by
						// "/42/questions".
						String url = NetworkUtils.SESSION_SERVICE + "/"
								+ sessionId + "/questions";
						
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", question.getText().toString());
						

						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url));
						dialog.dismiss();

					}
				});
			}
		}
	};
}
